/*
 * Once data is bound, loads the attachments stored in the advconap field of the soeem_evaltask
 * record whose id matches this page's data entity, and binds them to this page's advconap
 * attachment panel so the task's files appear here.
 */
package kd.sihc.soeem.formplugin.web.evaluation.track;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.AttachmentPanel;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * @description 评估任务详细页面附件插件:将评估任务的附件绑定到附件控件
 */
public class EvalTaskInfoAttachmentPlugin extends HRDataBaseEdit {

    @Override
    public void afterBindData(EventObject e) {
        super.beforeBindData(e);
        Object pkValue = getView().getModel().getDataEntity().getPkValue();
        copyAttachment(pkValue);
    }

    private void copyAttachment(Object pkId) {
        AttachmentPanel panel = (AttachmentPanel) this.getControl("advconap");
        List<Map<String, Object>> srcAttachments = AttachmentServiceHelper.getAttachments("soeem_evaltask", pkId, "advconap");
        panel.bindData(srcAttachments);
    }

}
