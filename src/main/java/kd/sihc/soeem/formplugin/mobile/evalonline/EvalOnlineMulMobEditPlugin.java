/*
 * Fills a mobile card form with one row per evaluated object, all scored against a single
 * indicator. When the bill data is created, it reads the object list, the indicator, an optional
 * option list, a map of display fields and the score precision from Base64-serialized custom
 * parameters. The object type comes from the parent view's page cache. Each row gets a person or
 * organization header, then input handling for the indicator type. Saved answers and a total score
 * from the parent are filled in afterwards.
 */
package kd.sihc.soeem.formplugin.mobile.evalonline;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.bill.MobileBillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRImageUrlUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.bes.common.dto.ResultObjectDTO;
import kd.sihc.soeem.business.formservice.EvalOnlineMobFormService;
import kd.sihc.soeem.business.formservice.EvalViewFormService;
import kd.sihc.soeem.common.constants.EvalPreviewConstants;

/**
 * 在线评估评估对象详情插件
 */
public class EvalOnlineMulMobEditPlugin extends AbstractMobBillPlugIn implements EvalPreviewConstants {
    private static final Log LOG = LogFactory.getLog(EvalOnlineMulMobEditPlugin.class);

    private final EvalViewFormService EVAL_VIEW_FORM_SERVICE = new EvalViewFormService();

    private final EvalOnlineMobFormService EVAL_ONLINE_FORM_SERVICE = new EvalOnlineMobFormService();

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        //组件注册监听
        addClickListeners(SIN_SELECTS);
        addClickListeners(MUL_SELECTS);
    }

    public void afterCreateNewData(EventObject evt) {
        MobileBillShowParameter mobileBillShowParameter = (MobileBillShowParameter) getView().getFormShowParameter();
        OperationStatus status = mobileBillShowParameter.getStatus();
        // In view status the content flex is disabled, so no row can be edited.
        if (OperationStatus.VIEW.equals(status)) {
            //若为查看页面，不可编辑
            getView().setEnable(Boolean.FALSE, "contentflex");
        }

        // 获取页面参数
        List<DynamicObject> evalObjList = (List<DynamicObject>) SerializationUtils.deSerializeFromBase64((String) getView().getFormShowParameter().getCustomParam("paramdyn"));
        // One indicator is shared by every row, so options and layout are the same for each
        // evaluated object.
        DynamicObject indicator = (DynamicObject) SerializationUtils.deSerializeFromBase64((String) getView().getFormShowParameter().getCustomParam("indicator"));
        List<DynamicObject> optionList = null;
        // The option list is optional; without it, null is passed to the choice handlers and to
        // setPageHideField.
        if (getView().getFormShowParameter().getCustomParam("optionmap") != null) {
            optionList = (List<DynamicObject>) SerializationUtils.deSerializeFromBase64((String) getView().getFormShowParameter().getCustomParam("optionmap"));

        }
        Map<Boolean, List<String>> discMap = (Map<Boolean, List<String>>) SerializationUtils.deSerializeFromBase64((String) getView().getFormShowParameter().getCustomParam("discMapStr"));
        // Only the field keys stored under true are treated as displayable; setEntityHeadInfo and
        // the header helpers check against this list.
        List<String> disField = discMap.get(true);
        //获取打分位数
        int scoreAccuracy = (Integer) getView().getFormShowParameter().getCustomParam("scoreaccuracy");
        // This form must be opened from a parent view whose page cache holds the object type; a
        // null type throws at the switch in setEntityHeadInfo.
        String evalObjType = getView().getParentView().getPageCache().get("cache_evaledobjtype");
        // Creates one row per evaluated object before the loop, so each index passed to the
        // setters refers to an existing row.
        getView().getModel().batchCreateNewEntryRow("entryentity", evalObjList.size());
        for (int index = 0; index < evalObjList.size(); index++) {
            CardEntry cardEntry = (CardEntry) getView().getControl("entryentity");
            //获取当前的评估对象
            DynamicObject paramDyn = evalObjList.get(index);
            // The header is filled before the answer area, using this object's own data and the
            // shared display field list.
            setEntityHeadInfo(disField, evalObjType, index, cardEntry, paramDyn);
            //设置评语
            EVAL_VIEW_FORM_SERVICE.setIndicatorReason(cardEntry, indicator, scoreAccuracy, index);
            //获取当前单据的指标类型
            String indicatorType = indicator.getString("indicatortype");
            //设置页面中指标内容卡片的展示结构
            indicator.set("pclayout", "20");
            //根据不同类型做不同处理
            switch (indicatorType) {
                // Unlike the group plugin, no type tag is written to the row; codes other than A
                // to D get only the reason and the hidden-field step.
                case "A":
                    EVAL_VIEW_FORM_SERVICE.handleSingleButton(getView(), "10", optionList, cardEntry, index);
                    break;
                case "B":
                    EVAL_VIEW_FORM_SERVICE.handleMultipleButton(getView(), "10", optionList, cardEntry, index);
                    break;
                case "C":
                    //数字输入框
                    EVAL_VIEW_FORM_SERVICE.handleNum(getView(), indicator, cardEntry, scoreAccuracy, index);
                    break;
                case "D":
                    //文本输入框
                    EVAL_VIEW_FORM_SERVICE.handleText(cardEntry, index);
                    break;
            }
            //针对不同指标类型进行数据的自动带出
            EVAL_VIEW_FORM_SERVICE.setPageHideField(getView(), optionList, evalObjList.get(index).getLong("id"), index, indicator, indicatorType);
        }
        //设置打分位数
        EVAL_VIEW_FORM_SERVICE.setScoreAccuracy(getView(), scoreAccuracy);
        // Saved answers are matched by each row's evnlonobjid field, not by indicator id, because
        // rows here are objects.
        if (getView().getFormShowParameter().getCustomParam("evalSubResultEntry") != null) {
            // 获取子结果单分录
            Map<Long, ResultObjectDTO> evalSubResultEntry = (Map<Long, ResultObjectDTO>) SerializationUtils.deSerializeFromBase64((String) getView().getFormShowParameter().getCustomParam("evalSubResultEntry"));
            //自动赋值分录
            EVAL_ONLINE_FORM_SERVICE.setPageEntryValue(getView(), "10", evalSubResultEntry, "evnlonobjid");
        }

        //对多人评估的总分进行数据回显
        if (getView().getParentView().getPageCache().get("totalscore") != null) {
            // The multi-person total is filled only when the parent view has already cached a
            // total score.
            EVAL_ONLINE_FORM_SERVICE.mulPerTotalScoreSetValue(getView());
        }

    }

    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        int scoreAccuracy = (Integer) getView().getFormShowParameter().getCustomParam("scoreaccuracy");
        //对指标分和被评估对象总分进行取位设置
        EVAL_ONLINE_FORM_SERVICE.setAssignInfoVisible(getView(), scoreAccuracy);

    }

    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent beforeFieldPostBackEvent) {
        super.beforeFieldPostBack(beforeFieldPostBackEvent);
        EVAL_ONLINE_FORM_SERVICE.setFiledMessage(getView(), beforeFieldPostBackEvent);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        // Property changes are applied only to this view; nothing is sent to the parent.
        EVAL_ONLINE_FORM_SERVICE.setInfoVisible(getView(), args);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        //点击事件获取来源元素
        Control source = (Control) evt.getSource();
        //获取来源元素标识
        String key = source.getKey();
        // Every click key, including the registered option buttons, is passed to setButtonClick.
        EVAL_VIEW_FORM_SERVICE.setButtonClick(getView(), key);
    }


    /**
     * @description 设置总分组部分和组内信息数据
     */
    private void setEntityHeadInfo(List<String> disField, String evalObjType, int index, CardEntry cardEntry, DynamicObject paramDyn) {
        // 设置总分和组内信息数据
        switch (evalObjType) {
            // Type 10 is a person: the person header flex is shown and the organization flex
            // hidden for this row only.
            case "10":
                cardEntry.setChildVisible(true, index, "perinfoflex");
                cardEntry.setChildVisible(false, index, "orginfoflex");
                String personHeadImage = paramDyn.getString("headsculpture");
                // An empty or null head image is left unset; otherwise the stored value is turned
                // into a full URL before it is written to the row.
                if (HRStringUtils.isNotEmpty(personHeadImage)) {
                    personHeadImage = HRImageUrlUtil.getImageFullUrl(personHeadImage);
                    getView().getModel().setValue("headsculpture", personHeadImage, index);
                }
                EVAL_VIEW_FORM_SERVICE.setHeadInfo(getView(), HEADPERINFO, paramDyn, disField, index, cardEntry);
                // The built text's last character is dropped before display, so a builder of
                // length 6 shows its first 5 characters.
                StringBuilder disCon = EVAL_VIEW_FORM_SERVICE.setPerInfoCon(paramDyn, disField);
                if (disCon.length() > 0) {
                    disCon.deleteCharAt(disCon.length() - 1);
                    getView().getModel().setValue("perinfos", disCon.toString(), index);
                } else {
                    // With no text to show, the row's person info label is hidden rather than left
                    // blank.
                    cardEntry.setChildVisible(false, index, "perinfos");
                }
                break;
            // Type 20 is an organization and follows the same steps with the organization fields;
            // any other type sets neither flex.
            case "20":
                cardEntry.setChildVisible(true, index, "orginfoflex");
                cardEntry.setChildVisible(false, index, "perinfoflex");
                EVAL_VIEW_FORM_SERVICE.setHeadInfo(getView(), HEADORGINFO, paramDyn, disField, index, cardEntry);
                StringBuilder disOrgCon = EVAL_VIEW_FORM_SERVICE.setOrgInfoCon(paramDyn, disField);
                if (disOrgCon.length() > 0) {
                    disOrgCon.deleteCharAt(disOrgCon.length() - 1);
                    getView().getModel().setValue("orginfos", disOrgCon.toString(), index);
                } else {
                    cardEntry.setChildVisible(false, index, "orginfos");
                }
                break;
        }
    }
}
