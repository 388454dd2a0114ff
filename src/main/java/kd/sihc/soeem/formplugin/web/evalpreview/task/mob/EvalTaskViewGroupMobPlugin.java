/*
 * Fills the mobile preview card for one group of indicators. The group name, a Base64-serialized
 * indicator list, an option map and the score precision all come from the form's custom
 * parameters. Each indicator gets one card entry row, with its number, name, description and
 * required marker. The row's answer area is then filled according to the indicator type code. Each
 * type handler shows its own sub-panel and hides the others, including the reason panel, and
 * EvalViewFormService then handles the reason display for that same row.
 */
package kd.sihc.soeem.formplugin.web.evalpreview.task.mob;

import java.math.BigDecimal;
import java.math.RoundingMode;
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
 * @Description 移动端-分组标题预览插件
 */
public class EvalTaskViewGroupMobPlugin extends AbstractFormPlugin implements EvalPreviewConstants {

    /**
     * One service instance, used for the reason display of every row this form builds.
     */
    private final EvalViewFormService EVAL_VIEW_FORM_SERVICE = new EvalViewFormService();

    @Override
    public void afterCreateNewData(EventObject event) {
        String groupName = (String) this.getView().getFormShowParameter().getCustomParam("groupname");
        // The list order sets the row order. Each handler finds its indicator again by looking up
        // this same list at the row index.
        List<DynamicObject> indicatorList = (List<DynamicObject>) SerializationUtils.deSerializeFromBase64((String) this.getView().getFormShowParameter().getCustomParam("indicatorlist"));

        // 填充分组名
        if (!HRStringUtils.isBlank(groupName)) {
            this.getModel().setValue("groupname", groupName);
        } else {
            // When the name is blank, the whole group header panel is hidden rather than shown
            // empty.
            this.getView().setVisible(false, new String[]{"flexgroup"});
        }
        // 填充指标信息
        for (int index = 0; index < indicatorList.size(); index++) {
            DynamicObject indicator = indicatorList.get(index);
            // The row is appended before any values are set, so row index equals list index. All
            // setValue and visibility calls below address the row by that index.
            this.getModel().createNewEntryRow("entryentity");
            CardEntry cardEntry = (CardEntry)this.getView().getControl("entryentity");
            String indicatorType = indicator.getString("indicatortype");
            // The display number is 1-based. For example, index 0 shows "1." and index 4 shows
            // "5.".
            this.getModel().setValue("num", index + 1 + ".", index);
            this.getModel().setValue("name", indicator.getString("indicatorname"), index);
            if (!HRStringUtils.isBlank(indicator.getString("indicatordescription"))) {
                this.getModel().setValue("desc", indicator.getString("indicatordescription"), index);
            } else {
                // A blank description hides the description control for this row only.
                cardEntry.setChildVisible(false, index, new String[]{"desc"});
            }
            boolean isRequired = indicator.getBoolean("isrequired");
            if (isRequired) {
                cardEntry.setChildVisible(true, index, new String[]{"must"});
            } else {
                cardEntry.setChildVisible(false, index, new String[]{"must"});
            }
            // scoreaccuracy must be passed as an Integer, because the cast and unboxing fail on
            // any other value. The same precision is handed to the reason service and to the
            // numeric handler.
            int scoreAccuracy = (Integer) this.getView().getFormShowParameter().getCustomParam("scoreaccuracy");

            // 按指标类型填充
            switch (indicatorType) {
                case "A":
                    this.handleSingle(cardEntry, index);
                    break;
                case "B":
                    this.handleMultiple(cardEntry, index);
                    break;
                case "C":
                    this.handleNum(cardEntry, index);
                    break;
                case "D":
                    this.handleText(cardEntry, index);
                    break;
                // An unrecognised type code fills no answer area, so the row keeps only the common
                // fields set above.
                default:
                    break;
            }
            // 填充评估理由：必填、字数统计
            EVAL_VIEW_FORM_SERVICE.setIndicatorReasonShow(cardEntry, indicator, scoreAccuracy, index);
        }
    }

    /**
     * 单选
     */
    private void handleSingle(CardEntry cardEntry, int index) {
        // The type label is loaded through ResManager, so it can be localized.
        this.getModel().setValue("type", ResManager.loadKDString("【单选】","EvalTempViewMulPlugin_0", "sihc-soeem-formplugin", new Object[0]), index);
        cardEntry.setChildVisible(true, index, new String[]{"cardentrysingle"});
        // The reason panel is hidden here and is shown again only if one of the options below
        // requires a reason.
        cardEntry.setChildVisible(false, index, new String[]{"cardentrymultiple","cardentrynum", "cardentryreason", "cardentrytext"});

        // The option map is keyed by indicator id. It is deserialized again on every call, once
        // per single-choice row.
        Map<Long, List<DynamicObject>> optionMap = (Map<Long, List<DynamicObject>>) SerializationUtils.deSerializeFromBase64((String) this.getView().getFormShowParameter().getCustomParam("optionmap"));
        List<DynamicObject> indicatorList = (List<DynamicObject>) SerializationUtils.deSerializeFromBase64((String) this.getView().getFormShowParameter().getCustomParam("indicatorlist"));

        DynamicObject indicator = indicatorList.get(index);
        // If the map has no entry for this id, option is null and the row ends up with no choices.
        List<DynamicObject> option = optionMap.get(indicator.getLong("id"));

        // 先全部不可见
        cardEntry.setChildVisible(false, index, SIN_SELECTS);
        // A single-choice row shows no score range.
        cardEntry.setChildVisible(false, index, new String[]{"numvalue"});

        // The choice controls were already hidden above, so a null option list leaves the row with
        // no visible choices.
        if ( option == null ) return;
        // 填充入口
        for (int opIndex = 0; opIndex < Math.min(option.size(), 20); opIndex++) {
            // Control keys are built by adding the option position to a fixed prefix. For example,
            // opIndex 3 gives sin_text3 and sin_selectbox3. At most 20 options are filled, so with
            // 25 options only positions 0 to 19 appear.
            StringBuilder select = new StringBuilder("sin_text");
            StringBuilder selectName = new StringBuilder("sin_selectbox");

            selectName.append(opIndex);
            cardEntry.setChildVisible(true, index, new String[]{selectName.toString()});

            select.append(opIndex);
            this.getModel().setValue(select.toString(), option.get(opIndex).getString("optname"), index);

            // If any single option is flagged isneedresopt, the reason panel is shown for the
            // whole row.
            if (option.get(opIndex).getBoolean("isneedresopt")) {
                // 【填写理由】可见
                cardEntry.setChildVisible(true, index, new String[]{"cardentryreason"});
            }
        }
    }

    /**
     * 多选
     */
    private void handleMultiple(CardEntry cardEntry, int index) {
        // The multiple-choice branch works like the single-choice one, but with the mul_ control
        // keys and the MUL_SELECTS set.
        this.getModel().setValue("type", ResManager.loadKDString("【多选】","EvalTempViewMulPlugin_1", "sihc-soeem-formplugin", new Object[0]), index);
        // 小组件可见
        cardEntry.setChildVisible(true, index, new String[]{"cardentrymultiple"});
        cardEntry.setChildVisible(false, index, new String[]{"cardentrysingle","cardentrynum", "cardentryreason", "cardentrytext"});

        Map<Long, List<DynamicObject>> optionMap = (Map<Long, List<DynamicObject>>) SerializationUtils.deSerializeFromBase64((String) this.getView().getFormShowParameter().getCustomParam("optionmap"));
        List<DynamicObject> indicatorList = (List<DynamicObject>) SerializationUtils.deSerializeFromBase64((String) this.getView().getFormShowParameter().getCustomParam("indicatorlist"));

        DynamicObject indicator = indicatorList.get(index);
        List<DynamicObject> option = optionMap.get(indicator.getLong("id"));

        // 先全部不可见
        cardEntry.setChildVisible(false, index, MUL_SELECTS);
        cardEntry.setChildVisible(false, index, new String[]{"numvalue"});

        // A null option list leaves all multiple-choice controls hidden.
        if ( option == null ) return;
        // 填充入口
        for (int opIndex = 0; opIndex < Math.min(option.size(), 20); opIndex++) {
            // Keys are the mul_ prefix plus the option position, for example mul_selectbox2 and
            // mul_text2. Like the single-choice branch, it stops at 20 options.
            cardEntry.setChildVisible(true, index, new String[]{"mul_selectbox" + opIndex});
            this.getModel().setValue("mul_text" + opIndex, option.get(opIndex).getString("optname"), index);
            if (option.get(opIndex).getBoolean("isneedresopt")) {
                cardEntry.setChildVisible(true, index, new String[]{"cardentryreason"});
            }
        }
    }

    /**
     * 数值型
     */
    private void handleNum(CardEntry cardEntry, int index) {
        this.getModel().setValue("type", ResManager.loadKDString("【数值】","EvalTempViewMulPlugin_2", "sihc-soeem-formplugin", new Object[0]), index);
        cardEntry.setChildVisible(true, index, new String[]{"cardentrynum"});
        cardEntry.setChildVisible(false, index, new String[]{"cardentrysingle","cardentrymultiple", "cardentryreason", "cardentrytext"});

        List<DynamicObject> indicatorList = (List<DynamicObject>) SerializationUtils.deSerializeFromBase64((String) this.getView().getFormShowParameter().getCustomParam("indicatorlist"));

        DynamicObject indicator = indicatorList.get(index);
        int scoreAccuracy = (Integer) this.getView().getFormShowParameter().getCustomParam("scoreaccuracy");

        // A classification of "2" disables score input, but the range and default value below are
        // still filled in.
        if (indicator.getString("indicatorclassify").equals("2")) {
            // 定性，禁用
            cardEntry.setChildEnable(false, index, new String[]{"score"});
        }
        //分值范围
        BigDecimal minimum = indicator.getBigDecimal("minimum").setScale(scoreAccuracy, RoundingMode.DOWN);
        // Both bounds are truncated, not rounded, to scoreAccuracy decimals. For example, with
        // accuracy 1, a minimum of 0.99 becomes 0.9 and a maximum of 10 becomes 10.0.
        BigDecimal maximum = indicator.getBigDecimal("maximum").setScale(scoreAccuracy, RoundingMode.DOWN);
        // With those values the range text reads "（0.9 - 10.0）".
        String text = "（" + minimum + " - " + maximum + "）";

        this.getModel().setValue("numvalue", text, index);
        // The default score is set only when present, and it is truncated in the same way as the
        // bounds.
        if (indicator.getBigDecimal("defaultmum") != null) {
            BigDecimal defaultMum = indicator.getBigDecimal("defaultmum").setScale(scoreAccuracy, RoundingMode.DOWN);
            this.getModel().setValue("score", defaultMum, index);
        }
    }

    /**
     * 文本
     */
    private void handleText(CardEntry cardEntry, int index) {
        this.getModel().setValue("type", ResManager.loadKDString("【简答】","EvalTempViewMulPlugin_3", "sihc-soeem-formplugin", new Object[0]), index);
        cardEntry.setChildVisible(true, index, new String[]{"cardentrytext"});
        // A short-answer row shows only the text panel, and every other answer panel, including
        // the reason panel, is hidden.
        cardEntry.setChildVisible(false, index, new String[]{"cardentrynum","cardentrysingle","cardentryreason","cardentrymultiple"});

        // 隐藏分值范围
        cardEntry.setChildVisible(false, index, new String[]{"numvalue"});
    }
}
