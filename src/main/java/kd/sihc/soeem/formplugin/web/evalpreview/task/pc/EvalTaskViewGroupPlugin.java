/*
 * Builds a read-only preview of one indicator group as a list of cards. The caller passes three
 * custom parameters: the group as a Base64-serialized pair of group name and indicators, a
 * serialized map of options keyed by indicator id, and the score accuracy. Once new data is
 * created, each indicator gets its own card row. The row is filled with the indicator's basic
 * info, a type label and a type-specific layout, then its reason area. Rows follow the order of
 * the indicator list.
 */
package kd.sihc.soeem.formplugin.web.evalpreview.task.pc;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.sihc.soeem.business.formservice.EvalViewFormService;
import kd.sihc.soeem.common.constants.EvalPreviewConstants;

import org.apache.commons.lang3.tuple.Pair;

/**
 * @description: 任务-点评岗分组单选
 */
public class EvalTaskViewGroupPlugin extends AbstractFormPlugin implements EvalPreviewConstants {

    /**
     * Helper that performs every field and layout change made to the rows below.
     */
    private final EvalViewFormService EVAL_VIEW_FORM_SERVICE = new EvalViewFormService();


    @Override
    public void afterCreateNewData(EventObject evt) {
        Pair<String, List<DynamicObject>> indicatorPair = SerializationUtils.deSerializeFromBase64((String) this.getView().getFormShowParameter().getCustomParam("indicatorpair"));
        Map<Long, List<DynamicObject>> optionMap = SerializationUtils.deSerializeFromBase64((String) this.getView().getFormShowParameter().getCustomParam("optionmap"));
        // The cast unboxes the stored parameter, so the caller must store an int; a missing
        // parameter fails here before any row is built.
        int scoreAccuracy = (int)this.getView().getFormShowParameter().getCustomParam("scoreaccuracy");
        String groupName=indicatorPair.getKey();
        EVAL_VIEW_FORM_SERVICE.setGroupIndicatorName(this.getView(),groupName);
        // index doubles as the card row number, so each createNewEntryRow call is expected to add
        // its row at that same position; for example, the third indicator (index 2) is written to
        // row 2.
        for (int index = 0; index < indicatorPair.getValue().size(); index++) {
            DynamicObject indicator = indicatorPair.getValue().get(index);
            CardEntry cardEntry = this.getView().getControl("entryentity");
            // The row must exist before the service and setValue calls below address it by index.
            this.getView().getModel().createNewEntryRow("entryentity");
            // 设置指标基本信息
            EVAL_VIEW_FORM_SERVICE.setGroupIndicatorInfo(cardEntry, this.getView(), indicator,scoreAccuracy, index);
            // 处理指标布局
            String indicatorType = indicator.getString("indicatortype");
            switch (indicatorType) {
                case "A":
                    this.getModel().setValue("type", ResManager.loadKDString("【单选】",
                            "EvalTempViewMulPlugin_0", "sihc-soeem-formplugin"), index);
                    // Options are looked up by indicator id; an indicator with no entry in the map
                    // passes null to the layout handler.
                    EVAL_VIEW_FORM_SERVICE.handleSingle(this.getView(), indicator.getString("pclayout"), optionMap.get(indicator.getLong("id")), cardEntry, index);
                    break;
                case "B":
                    this.getModel().setValue("type", ResManager.loadKDString("【多选】",
                            "EvalTempViewMulPlugin_1", "sihc-soeem-formplugin"), index);
                    EVAL_VIEW_FORM_SERVICE.handleMultiple(this.getView(), indicator.getString("pclayout"), optionMap.get(indicator.getLong("id")), cardEntry, index);
                    break;
                case "C":
                    this.getModel().setValue("type", ResManager.loadKDString("【数值】",
                            "EvalTempViewMulPlugin_2", "sihc-soeem-formplugin"), index);
                    EVAL_VIEW_FORM_SERVICE.handleNum(this.getView(), indicator, cardEntry, scoreAccuracy, index);
                    break;
                case "D":
                    this.getModel().setValue("type", ResManager.loadKDString("【简答】",
                            "EvalTempViewMulPlugin_3", "sihc-soeem-formplugin"), index);
                    EVAL_VIEW_FORM_SERVICE.handleText(cardEntry, index);
                    break;
                // An unknown indicator type gets neither a type label nor a layout, but still
                // reaches the reason display below.
                default:
                    break;
            }
            EVAL_VIEW_FORM_SERVICE.setIndicatorReasonShow(cardEntry, indicator, scoreAccuracy, index);
        }
    }

}
