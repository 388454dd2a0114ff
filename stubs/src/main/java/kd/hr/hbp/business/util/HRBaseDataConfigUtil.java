// Stand-in for the HR base app's base-data settings: whether an entity's data goes through audit, from the store's "hbp_basedataconfig" rows.
package kd.hr.hbp.business.util;

import kd.bos.orm.query.QFilter;

import host.DataStore;

public class HRBaseDataConfigUtil {

    public static boolean getAudit(String formId) {
        return DataStore.query("hbp_basedataconfig", new QFilter("entity", "=", formId)).stream()
                .anyMatch(config -> config.getBoolean("audit"));
    }
}
