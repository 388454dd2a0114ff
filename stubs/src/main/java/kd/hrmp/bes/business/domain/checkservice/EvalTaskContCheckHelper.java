// Stand-in for the evaluation service's task content checks: each content of a task has its template, and its score
// settings are checked as a template's.
package kd.hrmp.bes.business.domain.checkservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FieldTip;
import kd.bos.form.IFormView;
import kd.hrmp.bes.common.dto.CheckValidateMsg;

public class EvalTaskContCheckHelper {

    public static CheckValidateMsg scoreIndicatorSetSaveCheck(DynamicObject evalTask) {
        CheckValidateMsg msg = new CheckValidateMsg();
        for (DynamicObject content : evalTask.getDynamicObjectCollection("contententryentity")) {
            if (content.get("evaltemp") == null) {
                // a content is evaluated by its template's indicators
                msg.setPass(false);
                msg.getMsgList().add(String.format("测评内容“%s”请选择测评模板。", content.getString("contentname")));
                break;
            }
            if (!IndicatorCheckHelper.check(content.getDynamicObjectCollection("indicatorsubentry"),
                    content.getString("calcmethod"), msg)) {
                break;
            }
        }
        return msg;
    }

    /** On the content page being edited, a tip at each required field of its content that has no value. */
    public static void showContPageFieldTip(IFormView taskView, IFormView contentPage, String contentFormId) {
        if (contentPage == null || !contentFormId.equals(contentPage.getFormShowParameter().getFormId())) {
            return;
        }
        Object contentId = contentPage.getFormShowParameter().getCustomParam("contententryentityid");
        for (DynamicObject content : taskView.getModel().getEntryEntity("contententryentity")) {
            if (String.valueOf(contentId).equals(content.getString("id"))) {
                for (String field : new String[]{"contentname", "evaledobjtype", "evaltemp"}) {
                    if (content.get(field) == null || content.getString(field).isEmpty()) {
                        FieldTip tip = new FieldTip();
                        tip.setFieldKey(field);
                        tip.setTip("值不能为空");
                        contentPage.showFieldTip(tip);
                    }
                }
            }
        }
    }
}
