// Stand-in for the Cosmic platform's query service: reads the host's store.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

import host.DataStore;

public class QueryServiceHelper {

    /** The first row that passes the filters (every field is read, whatever the select list names), or none. */
    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        return DataStore.query(entity, filters).stream().findFirst().orElse(null);
    }
}
