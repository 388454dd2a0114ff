/*
 * Handles the confirm button of the terminate dialog. It requires a termination reason and writes
 * it onto the task loaded by the taskid parameter. It then runs the terminate operation and hands
 * the operation result back to the opening page before closing.
 */
package kd.sihc.soeem.formplugin.web.evaluation.track;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 终止测评任务（跟踪页面的“终止”弹窗）：填写终止原因，确定后终止任务，并将终止操作的结果返回跟踪页面
 */
public class EndEvalTaskPlugin extends AbstractFormPlugin {

    /**
     * One helper for the evaluation task entity is shared by every instance of this dialog.
     */
    private static final HRBaseServiceHelper EVAL_TASK_HELPER = HRBaseServiceHelper.create("soeem_evaltask");

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // Every other operation of the form passes through with no extra work.
        if (!HRStringUtils.equals(afterDoOperationEventArgs.getOperateKey(), "btnok")) {
            return;
        }
        String reason = (String) this.getModel().getValue("terminatersn");
        // An empty reason keeps the dialog open with a tip, so the user can fill it in and confirm
        // again.
        if (HRStringUtils.isEmpty(reason)) {
            this.getView().showTipNotification(ResManager.loadKDString("请填写“终止原因”。", "EndEvalTaskPlugin_0",
                    "sihc-soeem-formplugin", new Object[0]));
            return;
        }
        // The task id comes from the custom parameter that the opening page set when it showed the
        // dialog.
        DynamicObject evalTask = EVAL_TASK_HELPER.loadSingle(this.getView().getFormShowParameter().getCustomParam("taskid"));
        evalTask.set("terminatersn", reason);
        OperationResult operationResult = OperationServiceHelper.executeOperate("terminate", "soeem_evaltask",
                new DynamicObject[]{evalTask}, OperateOption.create());
        // The result goes back before the dialog closes, so the opening page gets it whether the
        // termination succeeded or failed.
        this.getView().returnDataToParent(operationResult);
        this.getView().close();
    }
}
