// Stand-in for the Cosmic platform's base-data service: which base-data rows an organisation may use.
package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {

    /** Rows created by the organisation or by none (shared); every row when no organisation is given. */
    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        if (orgId == null) {
            return new QFilter("id", "is not null", null);
        }
        return new QFilter("createorg.id", "=", orgId).or(new QFilter("createorg", "is null", null));
    }
}
