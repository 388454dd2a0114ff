// Stand-in for the evaluation service's checks of a task's anonymous reviewers before it is finished.
package kd.hrmp.bes.business.domain.checkservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hrmp.bes.common.dto.CheckValidateMsg;

public class EvalTaskAnonymousReviewerCheckHelper {

    /**
     * Where reviewers are specific, a content whose user is not the subject has its number of reviewers, and one by
     * account mode (10) or by subjects has its reviewers generated.
     */
    public static CheckValidateMsg setAnonymousReviewerSaveCheck(DynamicObject evalTask) {
        CheckValidateMsg msg = new CheckValidateMsg();
        for (DynamicObject content : evalTask.getDynamicObjectCollection("contententryentity")) {
            if (!"10".equals(content.getString("specificevaluator"))) {
                continue;
            }
            String name = content.getString("contentname");
            boolean bySubjects = "10".equals(content.getString("evalmainbody"));
            if (!bySubjects && content.getInt("evaluatornummax") == 0) {
                EvalTaskEvaluatorRealCheckHelper.fail(msg, String.format("请设置测评内容“%s”的评价者人数上限。", name));
            } else if ((bySubjects || "10".equals(content.getString("anonmode")))
                    && content.getDynamicObjectCollection("evaluatoranonsubentry").isEmpty()) {
                EvalTaskEvaluatorRealCheckHelper.fail(msg, String.format("请生成测评内容“%s”的评价者。", name));
            }
        }
        return msg;
    }
}
