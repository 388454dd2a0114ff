// Stand-in for the evaluation service's checks while an evaluator evaluates online: the task is still in progress, the
// evaluator still evaluates the content, the evaluated object is still the evaluator's. The refusals by their kind.
package kd.hrmp.bes.business.domain.evaltask;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.hrmp.bes.business.domain.evalpreview.EvalViewDomainServiceImpl;
import kd.hrmp.bes.business.domain.login.LoginEvalInfoServiceHelper;
import kd.hrmp.bes.common.dto.LoginParamDTO;
import kd.hrmp.bes.common.enums.EvalValidTypeEnum;

public class EvalTaskComValidatorService {

    private static final String PROJECT = "hrmp-bes-business";

    /** The first refusal, by its kind (the code of EvalValidTypeEnum); none when all is well. No object is 0. */
    public Map<String, String> evalOnlineComValid(IFormView view, LoginParamDTO loginParam, Long objId,
            DynamicObject evalTask, DynamicObject content) {
        Map<String, String> tips = new LinkedHashMap<>(1);
        String statusMessage = LoginEvalInfoServiceHelper.taskStatusMessage(evalTask);
        if (!statusMessage.isEmpty()) {
            tips.put(EvalValidTypeEnum.EVAL_TASK_STATUS_ENUM.getCode(), statusMessage);
        } else if (loginParam.getEvaluatorId() != 0L && "10".equals(content.getString("specificevaluator"))
                && !isEvaluator(content, loginParam)) {
            tips.put(EvalValidTypeEnum.EVALUATOR_DEL_ENUM.getCode(),
                    ResManager.loadKDString("抱歉，您已不是当前测评任务的评价人。", "EvalTaskComValidatorService_0", PROJECT));
        } else if (objId != null && objId != 0L && !isEvaluatorsObject(content, loginParam, objId)) {
            tips.put(EvalValidTypeEnum.OBJ_DEL_ENUM.getCode(),
                    ResManager.loadKDString("抱歉，该评价对象已被移除，您无需再对其进行评价。", "EvalTaskComValidatorService_1", PROJECT));
        }
        return tips;
    }

    /** The evaluator is one of the content's: an employee of its relations, an outer person of them, or its anonymous account. */
    private static boolean isEvaluator(DynamicObject content, LoginParamDTO loginParam) {
        long evaluatorId = loginParam.getEvaluatorId();
        if ("3".equals(loginParam.getEvaluatorType())) {
            return content.getDynamicObjectCollection("evaluatoranonsubentry").stream()
                    .anyMatch(anon -> anon.getLong("id") == evaluatorId);
        }
        return content.getDynamicObjectCollection("evaluatorrealsubentry").stream().anyMatch(relation ->
                "2".equals(loginParam.getEvaluatorType())
                        ? java.util.Arrays.asList(String.valueOf(relation.getString("outevaluator_tag")).split(","))
                                .contains(String.valueOf(evaluatorId))
                        : relation.getDynamicObjectCollection("inevaluator").stream()
                                .anyMatch(in -> in.getLong("fbasedataid_id") == evaluatorId));
    }

    /** The content still has the object, and the evaluator signed in (if any) still has a sub-task for it. */
    private static boolean isEvaluatorsObject(DynamicObject content, LoginParamDTO loginParam, long objId) {
        EvalViewDomainServiceImpl domainService = new EvalViewDomainServiceImpl();
        boolean inContent = domainService.getEvalObjByEntryId(content, null).stream().anyMatch(obj -> obj.getLong("id") == objId);
        return inContent && (loginParam.getEvaluatorId() == 0L || domainService
                .getEvalSubTasks(loginParam.getEvalTaskId(), loginParam.getEvalContentId(), loginParam).stream()
                .anyMatch(subTask -> EvalViewDomainServiceImpl.getObjId(subTask, content.getString("evaledobjtype")) == objId));
    }
}
