// Stand-in for the evaluation service's parameter configuration: the stored row of the evaluation parameters, if any.
package kd.hrmp.bes.business.domain.config;

import host.DataStore;
import kd.bos.dataentity.entity.DynamicObject;

public class EvalParamConfigService {

    public static DynamicObject getConfigDyn() {
        return DataStore.query("bes_evalparamconfig").stream().findFirst().orElse(null);
    }
}
