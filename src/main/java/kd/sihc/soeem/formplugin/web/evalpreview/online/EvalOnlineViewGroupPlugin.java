/*
 * Fills a card entry with the indicators of one indicator group and keeps its controls in step
 * with input. On creation it decodes the group's indicator pair and option map from Base64 custom
 * parameters and adds one entry row per indicator. Each row gets a label for its answer type and
 * the matching single-choice, multiple-choice, numeric or short-answer controls, built through
 * EvalViewFormService. When a result map was passed in, saved answers are filled in. After that,
 * clicks, field post-backs and property changes go to the two form services, and every property
 * change is also sent to the parent view.
 */
package kd.sihc.soeem.formplugin.web.evalpreview.online;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.hrmp.bes.common.dto.ResultObjectDTO;
import kd.sihc.soeem.business.formservice.EvalOnlineMobFormService;
import kd.sihc.soeem.business.formservice.EvalViewFormService;
import kd.sihc.soeem.common.constants.EvalPreviewConstants;

import org.apache.commons.lang3.tuple.Pair;

public class EvalOnlineViewGroupPlugin extends AbstractFormPlugin implements EvalPreviewConstants {

    private final EvalViewFormService EVAL_VIEW_FORM_SERVICE = new EvalViewFormService();
    private final EvalOnlineMobFormService EVAL_ONLINE_FORM_SERVICE = new EvalOnlineMobFormService();

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        // Every control key in these four constant arrays is registered, so click() is only
        // reached for those keys.
        this.addClickListeners(SIN_SELECTS);
        this.addClickListeners(MUL_SELECTS);
        this.addClickListeners(SIN_SELECTS_DIRE);
        this.addClickListeners(MUL_SELECTS_DIRE);
    }

    @Override
    public void afterCreateNewData(EventObject evt) {
        if (OperationStatus.VIEW.equals(this.getView().getFormShowParameter().getStatus())) {
        }

        // The pair's key is the group name and its value is the list of the group's indicators.
        // optionMap holds option lists keyed by indicator id.
        Pair<String, List<DynamicObject>> indicatorPair = (Pair<String, List<DynamicObject>>)SerializationUtils.deSerializeFromBase64((String)this.getView().getFormShowParameter().getCustomParam("indicatorpair"));
        Map<Long, List<DynamicObject>> optionMap = (Map<Long, List<DynamicObject>>)SerializationUtils.deSerializeFromBase64((String)this.getView().getFormShowParameter().getCustomParam("optionmap"));
        // A missing scoreaccuracy parameter throws NullPointerException when unboxed.
        int scoreAccuracy = (Integer)this.getView().getFormShowParameter().getCustomParam("scoreaccuracy");

        Long evnLonObjId = (Long)this.getView().getFormShowParameter().getCustomParam("evnlonobjid");
        String groupName = indicatorPair.getKey();
        EVAL_VIEW_FORM_SERVICE.setGroupIndicatorName(this.getView(), groupName);
        // The loop index doubles as the entry row index. Each pass appends exactly one row, so the
        // two line up only while the entry is empty when the loop starts.
        for(int index = 0; index < ((List)indicatorPair.getValue()).size(); ++index) {
            DynamicObject indicator = (DynamicObject)((List)indicatorPair.getValue()).get(index);
            CardEntry cardEntry = (CardEntry)this.getView().getControl("entryentity");
            this.getView().getModel().createNewEntryRow("entryentity");
            EVAL_VIEW_FORM_SERVICE.setGroupIndicatorInfo(cardEntry, this.getView(), indicator, scoreAccuracy, index);
            EVAL_VIEW_FORM_SERVICE.setIndicatorReason(cardEntry, indicator, scoreAccuracy, index);
            String indicatorType = indicator.getString("indicatortype");
            // Type A gets single-choice buttons and B multiple-choice buttons, both built from the
            // indicator's options and laid out by pclayout. C gets a numeric field at
            // scoreAccuracy and D a short-answer field. Any other type gets no label and no answer
            // control, and a null type throws NullPointerException in the switch.
            switch(indicatorType) {
                case "A":
                    this.getModel().setValue("type", ResManager.loadKDString("【单选】", "EvalTempViewMulPlugin_0", "sihc-soeem-formplugin", new Object[0]), index);
                    EVAL_VIEW_FORM_SERVICE.handleSingleButton(this.getView(), indicator.getString("pclayout"), (List)optionMap.get(indicator.getLong("id")), cardEntry, index);
                    break;
                case "B":
                    this.getModel().setValue("type", ResManager.loadKDString("【多选】", "EvalTempViewMulPlugin_1", "sihc-soeem-formplugin", new Object[0]), index);
                    EVAL_VIEW_FORM_SERVICE.handleMultipleButton(this.getView(), indicator.getString("pclayout"), (List)optionMap.get(indicator.getLong("id")), cardEntry, index);
                    break;
                case "C":
                    this.getModel().setValue("type", ResManager.loadKDString("【数值】", "EvalTempViewMulPlugin_2", "sihc-soeem-formplugin", new Object[0]), index);
                    EVAL_VIEW_FORM_SERVICE.handleNum(this.getView(), indicator, cardEntry, scoreAccuracy, index);
                    break;
                case "D":
                    this.getModel().setValue("type", ResManager.loadKDString("【简答】", "EvalTempViewMulPlugin_3", "sihc-soeem-formplugin", new Object[0]), index);
                    EVAL_VIEW_FORM_SERVICE.handleText(cardEntry, index);
            }

            // optionMap.get returns null for an indicator with no options in the map, and that
            // null is passed on to setPageHideField unchanged.
            List<DynamicObject> option = optionMap.get(indicator.getLong("id"));
            EVAL_VIEW_FORM_SERVICE.setPageHideField(this.getView(), option, evnLonObjId, index, indicator, indicatorType);

            // The saved-result map is decoded again for each indicator. An absent or empty map
            // sets no answer, and an indicator with no entry passes null as its result to
            // setPageEntryLineValue.
            if (this.getView().getFormShowParameter().getCustomParam("evalSubResultEntry") != null) {
                Map<Long, ResultObjectDTO> evalSubResultEntry = (Map<Long, ResultObjectDTO>) SerializationUtils.deSerializeFromBase64((String)this.getView().getFormShowParameter().getCustomParam("evalSubResultEntry"));
                if (evalSubResultEntry != null && evalSubResultEntry.size() > 0) {
                    // 单个员工赋值
                    EVAL_ONLINE_FORM_SERVICE.setPageEntryLineValue(this.getView(), indicator.getString("pclayout"), evalSubResultEntry.get(indicator.getLong("id")), index);
                }
            }
        }

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control)evt.getSource();
        String key = source.getKey();
        // Every registered click is handled by the service using only the control's key.
        EVAL_VIEW_FORM_SERVICE.setButtonClick(this.getView(), key);
    }

    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent beforeFieldPostBackEvent) {
        super.beforeFieldPostBack(beforeFieldPostBackEvent);
        EVAL_ONLINE_FORM_SERVICE.setFiledMessage(this.getView(), beforeFieldPostBackEvent);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        // Visibility is updated before the changed value is forwarded to the parent view. The
        // multi-object plugin does not forward its changes.
        EVAL_ONLINE_FORM_SERVICE.setInfoVisible(this.getView(), args);
        EVAL_ONLINE_FORM_SERVICE.sendParentViewResultDto(args, this.getView());
    }

    @Override
    public void afterBindData(EventObject evt) {
        // Read again from the custom parameters, as in afterCreateNewData, and a missing value
        // throws NullPointerException on unboxing.
        int scoreAccuracy = (Integer)this.getView().getFormShowParameter().getCustomParam("scoreaccuracy");
        EVAL_VIEW_FORM_SERVICE.setScoreAccuracy(this.getView(), scoreAccuracy);
        EVAL_ONLINE_FORM_SERVICE.setAssignInfoVisible(this.getView(), scoreAccuracy);
    }

}
