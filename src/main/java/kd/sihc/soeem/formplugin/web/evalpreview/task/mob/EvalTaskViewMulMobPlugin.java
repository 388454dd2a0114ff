/*
 * Fills the mobile preview of one indicator rated across several subjects, with one card entry row
 * per subject in the Base64-serialized subentry collection. For each row, the "type" parameter
 * decides whether a person panel or an organisation panel is filled. Only the content fields named
 * in the discontent list are shown, and some of them are also joined into a one-line summary. The
 * answer area is then filled from the single indicator and option list that all rows share, and
 * EvalViewFormService handles the reason display for each row.
 */
package kd.sihc.soeem.formplugin.web.evalpreview.task.mob;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.hr.hbp.common.util.HRImageUrlUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sihc.soeem.business.formservice.EvalViewFormService;
import kd.sihc.soeem.common.constants.EvalPreviewConstants;

/**
 * @Description 移动端-多人评估预览插件
 */
public class EvalTaskViewMulMobPlugin extends AbstractFormPlugin implements EvalPreviewConstants {
    /**
     * One service instance, used for the reason display of every subject row.
     */
    private final EvalViewFormService EVAL_VIEW_FORM_SERVICE = new EvalViewFormService();

    @Override
    public void afterCreateNewData(EventObject event) {
        // This one indicator applies to every subject row. Its type code picks the same answer
        // handler for all rows.
        DynamicObject indicator = (DynamicObject) SerializationUtils.deSerializeFromBase64((String) this.getView().getFormShowParameter().getCustomParam("indicator"));

        String indicatorType = indicator.getString("indicatortype");

        DynamicObjectCollection subEntry = (DynamicObjectCollection) SerializationUtils.deSerializeFromBase64((String) this.getView().getFormShowParameter().getCustomParam("subentry"));
        // This list holds the content field names to display. Person or organisation keys not in
        // it are hidden on each row.
        List<String> discontentNameList = (List<String>) SerializationUtils.deSerializeFromBase64((String) this.getView().getFormShowParameter().getCustomParam("discontent"));
        // The value must match "10" or "20" exactly. Any other value leaves both info panels
        // untouched.
        String evalObjType = (String) this.getView().getFormShowParameter().getCustomParam("type");

        // This starts as every person field key. After the displayed names are removed below, the
        // remaining keys are the ones to hide.
        List<String> personAllContent = new ArrayList<>(10);
        personAllContent.add("pernumber");
        personAllContent.add("pername");
        personAllContent.add("gender");
        personAllContent.add("birthday");
        personAllContent.add("age");
        personAllContent.add("percompany");
        personAllContent.add("peradminorg");
        personAllContent.add("perposition");
        personAllContent.add("perstdpos");
        personAllContent.add("perjob");
        personAllContent.add("cadrecategory");

        // This holds the organisation field keys and is handled the same way as the person list.
        List<String> orgAllContent = new ArrayList<>(10);
        orgAllContent.add("orgnumber");
        orgAllContent.add("orgname");
        orgAllContent.add("parmanageorg");
        orgAllContent.add("subcompany");

        for (int index = 0; index < subEntry.size(); index++) {
            // The row is appended at position index, so the setValue and visibility calls for this
            // subject use the loop index.
            CardEntry cardEntry = (CardEntry)this.getView().getControl("entryentity");
            this.getModel().createNewEntryRow("entryentity");
            switch (evalObjType) {
                //评估主体类型：10 人员，20 组织
                case "10":
                    // 填充人员显示模型
                    personAllContent.removeAll(discontentNameList);
                    cardEntry.setChildVisible(true, index, new String[]{"perinfoflex"});
                    cardEntry.setChildVisible(false, index, new String[]{"orginfoflex"});

                    // Subject rows and card rows line up by index.
                    DynamicObject perSub = subEntry.get(index);
                    List<String> perInfo = new ArrayList<>(10);
                    // PERALLINFO sets the order in which fields are checked, and therefore the
                    // order of the summary.
                    for (String contentName : PERALLINFO) {
                        if (discontentNameList.contains(contentName)) {
                            //内容展示 名称与模型内容对应的
                            String text = "";
                            if (HRStringUtils.equals("birthday", contentName)) {
                                if (perSub.getDate("birthday") != null) {
                                    // A birthday is shown as a date without time, for example
                                    // 1990-05-01. A null birthday leaves the text empty.
                                    text = new SimpleDateFormat("yyyy-MM-dd").format(perSub.getDate("birthday"));
                                }
                            } else {
                                // All other person fields are read as plain strings under the same
                                // key.
                                text = perSub.getString(contentName);
                            }
                            // An empty value skips both the card field and the summary, but the
                            // control is still made visible below.
                            if (!HRStringUtils.isEmpty(text)) {
                                // The card control key is the content name followed by "card", for
                                // example pernamecard.
                                this.getModel().setValue(contentName + "card", text, index);
                                // 是否在考评内容中
                                if (Arrays.asList(PERINFO).contains(contentName)) {
                                    // 是否年龄
                                    if (HRStringUtils.equals("age", contentName)) {
                                        // 是不是 0
                                        if (!HRStringUtils.equals(text, "0")) {
                                            // An age of "0" is left out of the summary, but it has
                                            // already been written to the card field.
                                            perInfo.add(text);
                                        }
                                    }else {
                                        // Only fields that are both displayed and listed in
                                        // PERINFO are added to the summary.
                                        perInfo.add(text);
                                    }
                                }
                            }
                            // A listed field's control is shown even when its value is empty.
                            cardEntry.setChildVisible(true, index, new String[]{contentName});
                        }
                    }
                    // 人员有关考评内容展示
                    String textShow = String.join(" | ", perInfo);
                    // Summary parts are joined with " | ". For example, values A, B and C give "A
                    // | B | C", and no parts give an empty string.
                    this.getModel().setValue("perinfos", textShow, index);

                    for (String perContent : personAllContent) {
                        // Each person key not in the display list is hidden on this row.
                        cardEntry.setChildVisible(false, index, new String[]{ perContent});
                    }
                    // A stored head image path is turned into a full URL. When the path is empty,
                    // the headsculpture field is not set.
                    String personHeadImage = perSub.getString("headsculpture");
                    if (!HRStringUtils.isEmpty(personHeadImage)){
                        personHeadImage=HRImageUrlUtil.getImageFullUrl(personHeadImage);
                        getModel().setValue("headsculpture", personHeadImage, index);
                    }
                    break;

                case "20":
                    // Organisation rows follow the same pattern as person rows: show the org
                    // panel, fill the listed fields, build a summary, then hide the unlisted keys.
                    orgAllContent.removeAll(discontentNameList);
                    cardEntry.setChildVisible(true, index, new String[]{"orginfoflex"});
                    cardEntry.setChildVisible(false, index, new String[]{"perinfoflex"});

                    DynamicObject orgSub = subEntry.get(index);
                    List<String> orgInfo = new ArrayList<>(10);
                    for (String contentName : ORGALLINFO) {
                        if (discontentNameList.contains(contentName)) {
                            // Organisation values are read as plain strings, with no date or zero
                            // handling.
                            String text = orgSub.getString(contentName);
                            if (!HRStringUtils.isEmpty(text)) {
                                this.getModel().setValue(contentName + "card", text, index);
                                // 是否在考评内容中
                                if (Arrays.asList(ORGINFO).contains(contentName)) {
                                    // 考评内容展示
                                    StringBuilder labText = new StringBuilder();
                                    // 上级行政组织编号/所属公司编号-转中文
                                    if ("parmanageorg".equals(contentName)) {
                                        // The parent administrative organisation gets its own
                                        // label. Any other ORGINFO field falls into the else
                                        // branch and gets the company label.
                                        labText.append(ResManager
                                                .loadKDString("上级行政组织：",
                                                        "EvalViewFormService_11", "hrmp-bes-business"));
                                    } else {
                                        labText.append(ResManager
                                                .loadKDString("所属公司：",
                                                        "EvalViewFormService_13", "hrmp-bes-business"));
                                    }
                                    // Each summary part is the label followed directly by the
                                    // value.
                                    labText.append(text);
                                    orgInfo.add(labText.toString());
                                }
                            }
                            // As with persons, a listed control is shown even when its value is
                            // empty.
                            cardEntry.setChildVisible(true, index, new String[]{contentName});
                        }
                    }
                    // 组织有关考评内容展示
                    String text = String.join(" | ", orgInfo);
                    // Organisation summary parts are joined with the same " | " separator.
                    this.getModel().setValue("orginfos", text, index);

                    for (String orgContent : orgAllContent) {
                        // Each organisation key not in the display list is hidden.
                        cardEntry.setChildVisible(false, index, new String[]{orgContent});
                    }
                    break;
                default:
                    break;
            }
            // scoreaccuracy must be an Integer. It is read again for every row and passed to the
            // reason service.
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
                // An unrecognised indicator type leaves the answer area as it is, and only the
                // reason service runs.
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
        // 小组件可见
        cardEntry.setChildVisible(true, index, new String[]{"cardentrysingle"});
        // The reason panel is hidden first and is shown again only if an option requires a reason.
        cardEntry.setChildVisible(false, index, new String[]{"cardentrymultiple", "cardentrynum", "cardentryreason", "cardentrytext"});

        // The same option list applies to every row. It is deserialized again for each row.
        List<DynamicObject> option = (List<DynamicObject>) SerializationUtils
                .deSerializeFromBase64((String) this.getView().getFormShowParameter().getCustomParam("option"));

        // 先全部不可见
        cardEntry.setChildVisible(false, index, SIN_SELECTS);

        // The choice controls are already hidden, so a missing list leaves the row with no
        // choices.
        if (option == null) {
            return;
        }
        // 填充入口
        for (int opIndex = 0; opIndex < Math.min(option.size(), 20); opIndex++) {
            // Keys are built as a prefix plus the option position, for example sin_text0 and
            // sin_selectbox0. At most 20 options are filled.
            StringBuilder select = new StringBuilder("sin_text");
            StringBuilder selectName = new StringBuilder("sin_selectbox");

            selectName.append(opIndex);
            cardEntry.setChildVisible(true, index, new String[]{selectName.toString()});

            select.append(opIndex);
            this.getModel().setValue(select.toString(), option.get(opIndex).getString("optname"), index);

            // If any option needs a reason, the reason panel is shown for this row.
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
        // 小组件可见
        cardEntry.setChildVisible(true, index, new String[]{"cardentrymultiple"});
        // The multiple-choice branch follows the single-choice steps with the mul_ controls and
        // MUL_SELECTS.
        cardEntry.setChildVisible(false, index, new String[]{"cardentrysingle", "cardentrynum", "cardentryreason", "cardentrytext"});

        List<DynamicObject> option = (List<DynamicObject>) SerializationUtils
                .deSerializeFromBase64((String) this.getView().getFormShowParameter().getCustomParam("option"));

        // 先全部不可见
        cardEntry.setChildVisible(false, index, MUL_SELECTS);

        // Without options, the multiple-choice controls stay hidden.
        if (option == null) {
            return;
        }

        // 填充入口
        for (int opIndex = 0; opIndex < Math.min(option.size(), 20); opIndex++) {
            // Keys are the mul_ prefix plus the option position, for example mul_text5. Only the
            // first 20 options are filled.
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
        // Only the numeric panel is visible, so no reason panel is shown here.
        cardEntry.setChildVisible(true, index, new String[]{"cardentrynum"});
        cardEntry.setChildVisible(false, index, new String[]{"cardentrysingle", "cardentrymultiple", "cardentryreason", "cardentrytext"});

        // This is the same shared indicator read in afterCreateNewData, deserialized again.
        DynamicObject indicator = (DynamicObject) SerializationUtils.deSerializeFromBase64((String) this.getView().getFormShowParameter().getCustomParam("indicator"));

        int scoreAccuracy = (Integer) this.getView().getFormShowParameter().getCustomParam("scoreaccuracy");

        // A classification of "2" disables score input, while the range and default value are
        // still shown.
        if (indicator.getString("indicatorclassify").equals("2")) {
            // 定性，禁用
            cardEntry.setChildEnable(false, index, new String[]{"score"});
        }
        //分值范围
        BigDecimal minimum = indicator.getBigDecimal("minimum").setScale(scoreAccuracy, RoundingMode.DOWN);
        // Both bounds are truncated toward zero to scoreAccuracy decimals. For example, with
        // accuracy 2, a minimum of 0 becomes 0.00 and a maximum of 9.999 becomes 9.99.
        BigDecimal maximum = indicator.getBigDecimal("maximum").setScale(scoreAccuracy, RoundingMode.DOWN);

        //分值范围：min - max，X位小数           例样：分值范围：0 - 10，2位小数
        String textMumStr = ResManager.loadKDString("分值范围：",
                "EvalViewFormService_5", "hrmp-bes-business");
        String textStr = ResManager.loadKDString("位小数",
                "EvalViewFormService_7", "hrmp-bes-business");
        // With the default Chinese resources and those values, the text reads "分值范围：0.00 -
        // 9.99，2位小数".
        String text = textMumStr + minimum + " - " + maximum + "，" + scoreAccuracy + textStr;

        this.getModel().setValue("numvalue", text, index);
        // The default score is set only when present, and it is truncated to the same precision as
        // the bounds.
        if (indicator.getBigDecimal("defaultmum") != null) {
            BigDecimal defaultMum = indicator.getBigDecimal("defaultmum").setScale(scoreAccuracy, RoundingMode.DOWN);
            this.getModel().setValue("score", defaultMum, index);
        }
    }

    /**
     * 文本
     */
    private void handleText(CardEntry cardEntry, int index) {
        // A text row shows only the short-answer panel and hides the numeric, choice and reason
        // panels.
        cardEntry.setChildVisible(true, index, new String[]{"cardentrytext"});
        cardEntry.setChildVisible(false, index, new String[]{"cardentrynum", "cardentrysingle", "cardentryreason", "cardentrymultiple"});
    }
}
