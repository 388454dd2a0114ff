// Stand-in for the evaluation service's checks of who opens an online evaluation page: the task must be in progress
// and someone must have signed in; the page shows what is wrong (an empty message when all is well).
package kd.hrmp.bes.business.domain.login;

import java.util.function.BiConsumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.hrmp.bes.business.domain.evalpreview.EvalViewDomainServiceImpl;
import kd.hrmp.bes.common.dto.LoginParamDTO;
import kd.hrmp.bes.common.enums.EvalTaskStatusEnum;

public class LoginEvalInfoServiceHelper {

    private static final String PROJECT = "hrmp-bes-business";

    public static boolean handleTaskStatusValidate(IFormView view, BiConsumer<IFormView, String> showErrorMsg) {
        LoginParamDTO loginParam = LoginBizParamDomainService.getInstance().getLoginParam(view.getFormShowParameter());
        DynamicObject evalTask = loginParam.getEvalTaskId() == null || loginParam.getEvalContentId() == null ? null
                : new EvalViewDomainServiceImpl().getEvalTaskById(loginParam.getEvalTaskId(), loginParam.getEvalContentId());
        String errorMsg = evalTask == null
                ? ResManager.loadKDString("抱歉，没有找到您的评价任务。", "LoginEvalInfoServiceHelper_0", PROJECT)
                : taskStatusMessage(evalTask);
        showErrorMsg.accept(view, errorMsg);
        return errorMsg.isEmpty();
    }

    public static boolean handleEvaluatorValidate(IFormView view, BiConsumer<IFormView, String> showErrorMsg) {
        LoginParamDTO loginParam = LoginBizParamDomainService.getInstance().getLoginParam(view.getFormShowParameter());
        String errorMsg = "";
        if (loginParam.getEvaluatorId() == 0L) {
            errorMsg = view.getFormShowParameter().getCustomParam("account") != null
                    ? ResManager.loadKDString("账号或密码错误。", "LoginEvalInfoServiceHelper_1", PROJECT)
                    : ResManager.loadKDString("抱歉，没有找到您的评价任务。", "LoginEvalInfoServiceHelper_0", PROJECT);
        }
        showErrorMsg.accept(view, errorMsg);
        return errorMsg.isEmpty();
    }

    /** Why a task takes no evaluation now; empty while it is in progress. */
    public static String taskStatusMessage(DynamicObject evalTask) {
        EvalTaskStatusEnum status = EvalTaskStatusEnum.getEnumByCode(String.valueOf(evalTask.getString("evaltaskstatus")));
        if (status == EvalTaskStatusEnum.IN_PROGRESS) {
            return "";
        }
        if (status == EvalTaskStatusEnum.ENDED) {
            return ResManager.loadKDString("抱歉，当前测评任务已完成，您不能再进行评价。", "LoginEvalInfoServiceHelper_2", PROJECT);
        }
        if (status == EvalTaskStatusEnum.TERMINATED) {
            return ResManager.loadKDString("抱歉，当前测评任务已终止，您不能再进行评价。", "LoginEvalInfoServiceHelper_5", PROJECT);
        }
        if (status == EvalTaskStatusEnum.PAUSED) {
            return ResManager.loadKDString("抱歉，当前测评任务已暂停，您暂时不能进行评价。", "LoginEvalInfoServiceHelper_3", PROJECT);
        }
        return ResManager.loadKDString("抱歉，当前测评任务尚未开始。", "LoginEvalInfoServiceHelper_4", PROJECT);
    }
}
