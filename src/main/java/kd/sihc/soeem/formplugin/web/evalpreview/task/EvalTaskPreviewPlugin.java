/*
 * Opens the evaluation task preview in two forms inside this page, one for PC and one for mobile.
 * It reads the content ID and evaluation task ID from the page's custom parameters and passes both
 * IDs to each form. If either ID is missing, neither form is shown.
 */
package kd.sihc.soeem.formplugin.web.evalpreview.task;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.sihc.soeem.common.constants.EvalPreviewConstants;

public class EvalTaskPreviewPlugin extends AbstractFormPlugin implements EvalPreviewConstants {

    /**
     * 创建页面完成后触发事件：向PC端与移动端预览页传递考评内容ID、考评任务ID
     */
    @Override
    public void afterCreateNewData(EventObject event) {
        Object contentObj = this.getView().getFormShowParameter().getCustomParam("contententryentityid");
        Object evalTaskObj = this.getView().getFormShowParameter().getCustomParam("evalTaskId");

        // 必传参数check
        if(HRObjectUtils.isEmpty(contentObj) || HRObjectUtils.isEmpty(evalTaskObj)) return;

        // Both values are parsed from their string form, so a value that is not a number throws
        // NumberFormatException here. Note that the incoming key contententryentityid is passed on
        // under the name contentId.
        long contentId = Long.parseLong(contentObj.toString());
        long evalTaskId = Long.parseLong(evalTaskObj.toString());

        // pc端
        FormShowParameter showParameterPC = new FormShowParameter();
        showParameterPC.setFormId("soeem_evaltaskview_pc");
        showParameterPC.setCustomParam("evalTaskId", evalTaskId);
        showParameterPC.setCustomParam("contentId", contentId);
        // InContainer with a target key places the form inside the pcflex panel of this page
        // instead of opening it separately.
        showParameterPC.getOpenStyle().setShowType(ShowType.InContainer);
        showParameterPC.getOpenStyle().setTargetKey("pcflex");
        this.getView().showForm(showParameterPC);

        // 移动端
        FormShowParameter showParameterMob = new FormShowParameter();
        showParameterMob.setFormId("soeem_evaltaskview_mobile");
        showParameterMob.setCustomParam("evalTaskId", evalTaskId);
        showParameterMob.setCustomParam("contentId", contentId);
        showParameterMob.getOpenStyle().setShowType(ShowType.InContainer);
        showParameterMob.getOpenStyle().setTargetKey("mobflex");
        this.getView().showForm(showParameterMob);
    }
}
