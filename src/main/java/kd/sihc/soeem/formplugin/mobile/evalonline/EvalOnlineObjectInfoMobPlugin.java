/*
 * Shows the header of one evaluated object, either a person or an organization, in a mobile form
 * before its data is bound. The object, its display fields, its type and its status come from
 * custom parameters, and the total score comes from the parent view's page cache. The private
 * header helper writes the score label and the header labels. The caller then hides the score when
 * the status is D and fills the info line.
 */
package kd.sihc.soeem.formplugin.mobile.evalonline;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.hr.hbp.common.util.HRImageUrlUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sihc.soeem.business.formservice.EvalViewFormService;
import kd.sihc.soeem.common.constants.EvalPreviewConstants;

/**
 * 在线评估对象详情插件
 */
public class EvalOnlineObjectInfoMobPlugin extends AbstractMobFormPlugin implements EvalPreviewConstants {
    private final EvalViewFormService EVAL_VIEW_FORM_SERVICE = new EvalViewFormService();

    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        // Only type 10 is treated as a person; any other value, null included, takes the
        // organization branch.
        String evalObjType = (String) getView().getFormShowParameter().getCustomParam("evaledobjtype");
        String status = (String) getView().getFormShowParameter().getCustomParam("status");
        DynamicObject paramDyn = (DynamicObject) SerializationUtils.deSerializeFromBase64((String) getView().getFormShowParameter().getCustomParam("paramdyn"));
        Map<Boolean, List<String>> discMap = (Map<Boolean, List<String>>) SerializationUtils.deSerializeFromBase64((String) getView().getFormShowParameter().getCustomParam("discMapStr"));
        // Only keys listed under true may be shown; setHeadInfo hides any header field missing
        // from this list.
        List<String> disField = discMap.get(true);
        if ("10".equals(evalObjType)) {
            getView().setVisible(Boolean.TRUE, new String[]{"perinfoflex"});
            getView().setVisible(Boolean.FALSE, new String[]{"orginfoflex"});
            // 设置状态样式
            EVAL_VIEW_FORM_SERVICE.setInfoStatus(this.getView(), "per", status);

            //获取并设置头像
            Object headSculpture = paramDyn.get("headsculpture");
            Image avatar = (Image)this.getControl("headsculpture");
            // A null or empty head image leaves the avatar control untouched.
            if (headSculpture != null && !"".equals(headSculpture)) {
                String imageFullUrl = HRImageUrlUtil.getImageFullUrl(headSculpture.toString());
                avatar.setUrl(imageFullUrl);
            }
            //设置姓名、总分部分
            setHeadInfo("perscore", paramDyn, disField, HEADPERINFO);
            // This hide runs after setHeadInfo, so status D hides the score even when a cached
            // total was written.
            if (HRStringUtils.equals(status, "D")) {
                getView().setVisible(Boolean.FALSE, new String[]{"perscore"});
            }
            //设置员工信息
            StringBuilder disCon = EVAL_VIEW_FORM_SERVICE.setPerInfoCon(paramDyn, disField);
            if (disCon.length() > 0) {
                // The info text's final character is dropped before it is shown; an empty builder
                // hides the label instead.
                disCon.deleteCharAt(disCon.length() - 1);
                getView().getModel().setValue("perinfos", disCon.toString());
            } else {
                getView().setVisible(Boolean.FALSE, new String[]{"perinfos"});
            }
        } else {
            getView().setVisible(Boolean.TRUE, new String[]{"orginfoflex"});
            getView().setVisible(Boolean.FALSE, new String[]{"perinfoflex"});
            // 设置状态样式
            EVAL_VIEW_FORM_SERVICE.setInfoStatus(this.getView(), "org", status);
            this.setHeadInfo("orgscore", paramDyn, disField, HEADORGINFO);

            if (HRStringUtils.equals(status, "D")) {
                getView().setVisible(Boolean.FALSE, new String[]{"orgscore"});
            }
            //设置组织信息
            StringBuilder disCon = EVAL_VIEW_FORM_SERVICE.setOrgInfoCon(paramDyn, disField);
            if (disCon.length() > 0) {
                disCon.deleteCharAt(disCon.length() - 1);
                getView().getModel().setValue("orginfos", disCon.toString());
            } else {
                getView().setVisible(Boolean.FALSE, new String[]{"orginfos"});
            }
        }
        // The content flex is shown only after every header control has been set, for both
        // branches.
        getView().setVisible(Boolean.TRUE, new String[]{"contentflex"});
    }

    private void setHeadInfo(String totalNum, DynamicObject paramDyn, List<String> disField, String[] disInfo) {
        // The parent view must exist; its cached total is used as-is, and a missing total hides
        // the score label.
        String total = (String) this.getView().getParentView().getPageCache().get("cache_total");

        //对总分进行数据的展现
        if (total != null) {
            Label totalLab = (Label)this.getControl(totalNum);
            // The total gets a localized unit suffix appended, so a cached total of 85 shows as 85
            // followed by that suffix.
            totalLab.setText(total + ResManager.loadKDString("分", "EvalOnlineObjectInfoMobPlugin_0", "sihc-soeem-formplugin", new Object[0]));
        } else {
            getView().setVisible(Boolean.FALSE, new String[]{totalNum});
        }

        for (String head : disInfo) {
            String text = paramDyn.getString(head);
            // A header field is shown only when it has text and is in the display list; the label
            // set is keyed with a card suffix.
            if (HRStringUtils.isNotEmpty(text) && disField.contains(head)) {
                Label headLab = (Label)this.getControl(head + "card");
                headLab.setText(text);
            } else {
                // Otherwise the control named by the bare key is hidden, not the label with the
                // card suffix.
                getView().setVisible(Boolean.FALSE, new String[]{head});
            }
        }
    }
}
