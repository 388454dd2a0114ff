// Stand-in for the evaluation service's checks of the evaluation relations adjusted on a running task's form.
package kd.hrmp.bes.business.domain.checkservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.hrmp.bes.common.dto.CheckValidateMsg;

public class AdjustEvalRelationCheckHelper {

    /**
     * The task on the form passes the checks of its named evaluators: each relation of a content with named
     * evaluators has one, each outer evaluator a name and a phone.
     */
    public static CheckValidateMsg evaluatorSaveCheck(IFormView view) {
        DynamicObject evalTask = view.getModel().getDataEntity(true);
        CheckValidateMsg msg = EvalTaskEvaluatorRealCheckHelper.evaluatorSaveCheck(evalTask);
        EvalTaskEvaluatorRealCheckHelper.outEvaluatorSaveValid(evalTask).getMsgList()
                .forEach(message -> EvalTaskEvaluatorRealCheckHelper.fail(msg, message));
        return msg;
    }
}
