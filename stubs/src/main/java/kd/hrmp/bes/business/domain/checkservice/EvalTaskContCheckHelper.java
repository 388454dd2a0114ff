// Stand-in for the evaluation service's task content checks: the score settings of each content of a task, as a template's.
package kd.hrmp.bes.business.domain.checkservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hrmp.bes.common.dto.CheckValidateMsg;

public class EvalTaskContCheckHelper {

    public static CheckValidateMsg scoreIndicatorSetSaveCheck(DynamicObject evalTask) {
        CheckValidateMsg msg = new CheckValidateMsg();
        for (DynamicObject content : evalTask.getDynamicObjectCollection("contententryentity")) {
            if (!IndicatorCheckHelper.check(content.getDynamicObjectCollection("indicatorsubentry"),
                    content.getString("calcmethod"), msg)) {
                break;
            }
        }
        return msg;
    }
}
