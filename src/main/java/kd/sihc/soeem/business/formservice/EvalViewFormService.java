package kd.sihc.soeem.business.formservice;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.cardentry.CardEntry;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sihc.soeem.common.constants.EvalPreviewConstants;

/**
 * 测评预览：按指标类型填充指标卡片（单选、多选、数值、简答）及评估理由
 */
public class EvalViewFormService implements EvalPreviewConstants {

    private static final String[] PANELS = {"cardentrysingle", "cardentrymultiple", "cardentrynum", "cardentryreason",
            "cardentrytext"};

    /**
     * 通栏布局
     */
    private static final String FULL_ROW_LAYOUT = "10";

    /**
     * 单选题：显示选项（至多20个），有需要原因的选项时显示填写理由
     */
    public void handleSingle(IFormView view, String layout, List<DynamicObject> options, CardEntry cardEntry,
            int index) {
        handleChoice(view, "cardentrysingle", FULL_ROW_LAYOUT.equals(layout) ? SIN_SELECTS_DIRE : SIN_SELECTS,
                FULL_ROW_LAYOUT.equals(layout) ? "sin_textdire" : "sin_text", options, cardEntry, index);
    }

    /**
     * 多选题：显示选项（至多20个），有需要原因的选项时显示填写理由
     */
    public void handleMultiple(IFormView view, String layout, List<DynamicObject> options, CardEntry cardEntry,
            int index) {
        handleChoice(view, "cardentrymultiple", FULL_ROW_LAYOUT.equals(layout) ? MUL_SELECTS_DIRE : MUL_SELECTS,
                FULL_ROW_LAYOUT.equals(layout) ? "mul_textdire" : "mul_text", options, cardEntry, index);
    }

    private void handleChoice(IFormView view, String panel, String[] selects, String textPrefix,
            List<DynamicObject> options, CardEntry cardEntry, int index) {
        showPanel(cardEntry, panel, index);
        cardEntry.setChildVisible(false, index, SIN_SELECTS);
        cardEntry.setChildVisible(false, index, SIN_SELECTS_DIRE);
        cardEntry.setChildVisible(false, index, MUL_SELECTS);
        cardEntry.setChildVisible(false, index, MUL_SELECTS_DIRE);
        cardEntry.setChildVisible(false, index, "numvalue");
        if (options == null) {
            return;
        }
        for (int optIndex = 0; optIndex < Math.min(options.size(), selects.length); optIndex++) {
            cardEntry.setChildVisible(true, index, selects[optIndex]);
            view.getModel().setValue(textPrefix + optIndex, options.get(optIndex).getString("optname"), index);
            if (options.get(optIndex).getBoolean("isneedresopt")) {
                cardEntry.setChildVisible(true, index, "cardentryreason");
            }
        }
    }

    /**
     * 数值题：分值范围（按分值精度舍去），默认分值；预置指标（指标分类为2）不可录入分值
     */
    public void handleNum(IFormView view, DynamicObject indicator, CardEntry cardEntry, int scoreAccuracy, int index) {
        showPanel(cardEntry, "cardentrynum", index);
        if (HRStringUtils.equals("2", indicator.getString("indicatorclassify"))) {
            cardEntry.setChildEnable(false, index, "score");
        }
        BigDecimal minimum = indicator.getBigDecimal("minimum").setScale(scoreAccuracy, RoundingMode.DOWN);
        BigDecimal maximum = indicator.getBigDecimal("maximum").setScale(scoreAccuracy, RoundingMode.DOWN);
        String text = ResManager.loadKDString("分值范围：", "EvalViewFormService_5", "hrmp-bes-business") + minimum
                + " - " + maximum + "，" + scoreAccuracy
                + ResManager.loadKDString("位小数", "EvalViewFormService_7", "hrmp-bes-business");
        view.getModel().setValue("numvalue", text, index);
        if (indicator.get("defaultmum") != null) {
            view.getModel().setValue("score", indicator.getBigDecimal("defaultmum").setScale(scoreAccuracy,
                    RoundingMode.DOWN), index);
        }
    }

    /**
     * 简答题
     */
    public void handleText(CardEntry cardEntry, int index) {
        showPanel(cardEntry, "cardentrytext", index);
        cardEntry.setChildVisible(false, index, "numvalue");
    }

    /**
     * 评估理由：指标要求填写理由时显示
     */
    public void setIndicatorReasonShow(CardEntry cardEntry, DynamicObject indicator, int scoreAccuracy, int index) {
        if (indicator.getBoolean("isresrequired")) {
            cardEntry.setChildVisible(true, index, "cardentryreason");
        }
    }

    private static void showPanel(CardEntry cardEntry, String panel, int index) {
        for (String other : PANELS) {
            cardEntry.setChildVisible(other.equals(panel), index, other);
        }
    }
}
