// Stand-in for the HR micro-service call helper: the services these plug-ins call, answered from the host's store.
package kd.hr.hbp.business.servicehelper;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import host.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class HRMServiceHelper {

    /** A business service of an app: the message templates of the evaluation base data ("getMsgTemps"). */
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        if ("IEvalMsgTempService".equals(serviceName) && "getMsgTemps".equals(methodName)) {
            return DataStore.query("soebs_msgtemplate", Arrays.stream(params).map(QFilter.class::cast).toArray(QFilter[]::new))
                    .toArray(new DynamicObject[0]);
        }
        throw new UnsupportedOperationException(appId + "." + serviceName + "." + methodName);
    }

    /**
     * A service of the HR master data: the organisation facts of these administrative organisations
     * ("IHAOSBatchAdminOrgInfoQueryService.adminOrgInfoQuery", by id as text; the date is not versioned in the host).
     */
    public static Object invokeHRMPService(String appId, String serviceName, String methodName, Object... params) {
        if ("IHAOSBatchAdminOrgInfoQueryService".equals(serviceName) && "adminOrgInfoQuery".equals(methodName)) {
            Map<String, Map<String, Object>> infos = new LinkedHashMap<>();
            for (DynamicObject org : DataStore.query("haos_adminorghr", new QFilter("id", "in", params[0]))) {
                Map<String, Object> info = new LinkedHashMap<>();
                info.put("id", org.getLong("id"));
                info.put("vid", org.get("vid"));
                info.put("number", org.get("number"));
                info.put("name", org.get("name"));
                info.put("adminorgtypename", org.get("adminorgtype.name"));
                info.put("parentorg", org.get("parentorg.id"));
                info.put("establishmentdate", org.getDate("establishmentdate"));
                info.put("companyname", org.get("company.name"));
                infos.put(org.getString("id"), info);
            }
            return infos;
        }
        throw new UnsupportedOperationException(appId + "." + serviceName + "." + methodName);
    }
}
