// Stand-in for the HR micro-service call helper: the services these plug-ins call, answered from the host's store.
package kd.hr.hbp.business.servicehelper;

import java.util.Arrays;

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
}
