// Stand-in for the Cosmic platform's business data service: a stored row by its primary key.
package kd.bos.servicehelper;

import host.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return DataStore.query(entityName, new QFilter("id", "=", pk)).stream().findFirst().orElse(null);
    }
}
