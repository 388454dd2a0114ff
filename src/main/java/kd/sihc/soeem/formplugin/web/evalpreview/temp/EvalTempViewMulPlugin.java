/*
 * Renders one group of indicators as card-entry rows in an embedded preview form.
 * afterCreateNewData reads the group title, indicator list, score accuracy and type from the show
 * parameters. It creates one row per indicator in list order and fills in the number, name,
 * description, weight and required marker. It then passes the row to a handler chosen by indicator
 * type, and the handlers build the answer area through EvalViewFormService. Each handler
 * deserializes the indicator list again and finds its indicator by row index, so row index and
 * list position must stay equal.
 */
package kd.sihc.soeem.formplugin.web.evalpreview.temp;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sihc.soeem.business.formservice.EvalViewFormService;
import kd.sihc.soeem.common.constants.EvalPreviewConstants;

/**
 * 评价模板维护-多个指标
 */
public class EvalTempViewMulPlugin extends AbstractFormPlugin implements EvalPreviewConstants {

    /**
     * One service instance per plugin, shared by all rows and all handlers.
     */
    private final EvalViewFormService EVAL_VIEW_FORM_SERVICE = new EvalViewFormService();

    @Override
    public void afterCreateNewData(EventObject evt) {
        // 接收分组名称
        String groupName = (String) this.getView().getFormShowParameter().getCustomParam("groupname");
        // The list arrives as a Base64 string and is deserialized here with the same utility the
        // sender used; its order decides the row order.
        List<DynamicObject> indicatorList = (List<DynamicObject>) SerializationUtils.deSerializeFromBase64(
                (String) this.getView().getFormShowParameter().getCustomParam("indicatorlist"));
        // A blank title hides the flexgroup header, so an untitled group shows only its rows.
        if (!HRStringUtils.isBlank(groupName)) {
            this.getModel().setValue("groupname", groupName);
        } else {
            this.getView().setVisible(false, "flexgroup");
        }
        // 逐个指标生成卡片行
        for (int index = 0; index < indicatorList.size(); index++) {
            final DynamicObject indicator = indicatorList.get(index);
            // Rows are appended one per indicator, so indicator i is expected at row i. Every
            // setValue and setChildVisible call that takes index below relies on this.
            this.getModel().createNewEntryRow("entryentity");
            CardEntry cardEntry = (CardEntry) this.getView().getControl("entryentity");
            // 指标类型
            final String indicatorType = indicator.getString("indicatortype");
            // 序号
            this.getModel().setValue("num", (index + 1) + ".", index);
            // 指标名称
            this.getModel().setValue("name", indicator.getString("indicatorname"), index);
            // 指标描述
            if (!HRStringUtils.isBlank(indicator.getString("indicatordescription"))){
                this.getModel().setValue("desc", indicator.getString("indicatordescription"), index);
            }else {
                // Without a description, the desc field is hidden for this row only.
                cardEntry.setChildVisible(false, index, new String[]{"desc"});
            }
            // Weight is shown as its string plus a percent sign, so 30 becomes 30%. A null weight
            // or the exact string 0 hides the field instead.
            if (indicator.get("weight") != null && !(HRStringUtils.equals(indicator.getString("weight"), "0"))){
                this.getModel().setValue("weight", indicator.getString("weight")+"%", index);
            }else {
                cardEntry.setChildVisible(false, index, new String[]{"weight"});
            }
            // The score accuracy is the same for all rows but is read on each pass. The parameter
            // must be present, because the cast unboxes to int.
            final int scoreAccuracy = (int) this.getView().getFormShowParameter().getCustomParam("scoreaccuracy");
            boolean isRequired = indicator.getBoolean("isrequired");
            // The required marker is set in both directions, so every row's visibility is given
            // explicitly.
            if (isRequired){
                cardEntry.setChildVisible(true, index, new String[]{"must"});
            }else{
                cardEntry.setChildVisible(false, index, new String[]{"must"});
            }
            // A switch on a null String throws NullPointerException, so indicatortype must be set.
            // An unrecognised code gets no type label and no answer area, but the reason display
            // below still runs.
            switch (indicatorType) {
                case "A":
                  // 单选题
                  handleSingle(cardEntry, index);
                  break;
                case "B":
                  // 多选题
                  handleMultiple(cardEntry, index);
                  break;
                case "C":
                  // 数值题
                  handleNum(cardEntry, index);
                  break;
                case "D":
                  // 简答题
                  handleText(cardEntry, index);
                  break;
                default:
                  break;
            }
            // Runs after the type handler for every row, whatever its type, using the accuracy
            // read above.
            EVAL_VIEW_FORM_SERVICE.setIndicatorReasonShow(cardEntry, indicator, scoreAccuracy, index);
        }
    }


    /**
     * 单选题
     *
     * @param cardEntry cardEntry
     * @param index     index
     */
    private void handleSingle(final CardEntry cardEntry, final int index) {
        // Both maps are deserialized again on every call, so this work repeats once per
        // single-choice row.
        this.getModel().setValue("type", ResManager.loadKDString("【单选】", "EvalTempViewMulPlugin_0", "sihc-soeem-formplugin", new Object[0]), index);
        Map<Long, List<DynamicObject>> optionMap = (Map<Long, List<DynamicObject>>) SerializationUtils.deSerializeFromBase64(
                (String) this.getView().getFormShowParameter().getCustomParam("optionmap"));
        List<DynamicObject> indicatorList = (List<DynamicObject>) SerializationUtils.deSerializeFromBase64(
                (String) this.getView().getFormShowParameter().getCustomParam("indicatorlist"));
        final DynamicObject indicator = indicatorList.get(index);
        // Options are keyed by the indicator's id; an indicator with no entry passes null to the
        // service.
        final List<DynamicObject> option = optionMap.get(indicator.getLong("id"));
        String pcLayout = indicator.getString("pclayout");
        final String type = (String) this.getView().getFormShowParameter().getCustomParam("type");
        // For the mob type, the fixed layout value 20 replaces the indicator's pclayout. Any other
        // type, including a missing one, uses pclayout.
        if (HRStringUtils.equals("mob", type)) {
            EVAL_VIEW_FORM_SERVICE.handleSingle(this.getView(), "20", option, cardEntry, index);
        } else {
            EVAL_VIEW_FORM_SERVICE.handleSingle(this.getView(), pcLayout, option, cardEntry, index);
        }
    }

    /**
     * 多选题
     *
     * @param cardEntry cardEntry
     * @param index     index
     */
    private void handleMultiple(final CardEntry cardEntry, final int index) {
        // Same lookup and mob/pclayout choice as handleSingle, but delegates to the
        // multiple-choice builder.
        this.getModel().setValue("type", ResManager.loadKDString("【多选】", "EvalTempViewMulPlugin_1", "sihc-soeem-formplugin", new Object[0]), index);
        Map<Long, List<DynamicObject>> optionMap = (Map<Long, List<DynamicObject>>) SerializationUtils.deSerializeFromBase64(
                (String) this.getView().getFormShowParameter().getCustomParam("optionmap"));
        List<DynamicObject> indicatorList = (List<DynamicObject>) SerializationUtils.deSerializeFromBase64(
                (String) this.getView().getFormShowParameter().getCustomParam("indicatorlist"));
        final DynamicObject indicator = indicatorList.get(index);
        final List<DynamicObject> option = optionMap.get(indicator.getLong("id"));
        final String type = (String) this.getView().getFormShowParameter().getCustomParam("type");
        final String pcLayout = indicator.getString("pclayout");
        if (HRStringUtils.equals("mob", type)) {
            EVAL_VIEW_FORM_SERVICE.handleMultiple(this.getView(), "20", option, cardEntry, index);
        } else {
            EVAL_VIEW_FORM_SERVICE.handleMultiple(this.getView(), pcLayout, option, cardEntry, index);
        }
    }

    /**
     * 数值题
     *
     * @param cardEntry cardEntry
     * @param index     index
     */
    private void handleNum(final CardEntry cardEntry, final int index) {
        this.getModel().setValue("type", ResManager.loadKDString("【数值】", "EvalTempViewMulPlugin_2", "sihc-soeem-formplugin", new Object[0]), index);
        List<DynamicObject> indicatorList = (List<DynamicObject>) SerializationUtils.deSerializeFromBase64(
                (String) this.getView().getFormShowParameter().getCustomParam("indicatorlist"));
        final DynamicObject indicator = indicatorList.get(index);
        // Numeric rows also need the score accuracy, which is read from the show parameters rather
        // than passed in.
        final int scoreAccuracy = (int) this.getView().getFormShowParameter().getCustomParam("scoreaccuracy");
        EVAL_VIEW_FORM_SERVICE.handleNum(this.getView(), indicator, cardEntry, scoreAccuracy, index);
    }

    /**
     * 简答题
     *
     * @param cardEntry cardEntry
     * @param index     index
     */
    private void  handleText(final CardEntry cardEntry, final int index) {
        // Text answers need neither options nor the indicator, so only the card entry and row
        // index are passed on.
        this.getModel().setValue("type", ResManager.loadKDString("【简答】", "EvalTempViewMulPlugin_3", "sihc-soeem-formplugin", new Object[0]), index);
        EVAL_VIEW_FORM_SERVICE.handleText(cardEntry, index);
    }

}
