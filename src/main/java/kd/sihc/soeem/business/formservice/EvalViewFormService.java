/*
 * Fills the evaluation preview and online-evaluation forms. It sets the task header and the button
 * visibility, and builds the left-hand card entries for evaluated persons, organisations or
 * indicators, with their status and score totals. It also fills each indicator card by indicator
 * type. A click on a left card goes through handleSinEntryRowClick or handleMulEntryRowClick,
 * which build FormShowParameter objects with childParameter or groupParameters and pass them to
 * showChildren. showChildren removes the panels whose keys it cached last time, creates new ones
 * through showInPanels and caches the new keys and page IDs. setButtonClick depends on
 * setPageHideField having already stored the option sequences for the row.
 */
package kd.sihc.soeem.business.formservice;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.ObjIntConsumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Container;
import kd.bos.form.control.Label;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.hr.hbp.common.util.HRImageUrlUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.bes.business.domain.evalpreview.EvalViewDomainServiceImpl;
import kd.hrmp.bes.common.dto.LoginParamDTO;
import kd.hrmp.bes.common.dto.ResultObjectDTO;
import kd.hrmp.bes.common.enums.EvaluatorTypeEnum;
import kd.sihc.soeem.common.constants.EvalPreviewConstants;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 测评预览与在线评价：任务信息与按钮，左侧被评对象（指标）卡片及其评价状态、总分，按指标类型填充指标卡片（单选、多选、数值、简答）
 * 及评估理由，点击左侧卡片时在指标区显示分组指标或单个指标的被评对象；在线评价时点选选项，记录答案所需的隐藏字段
 */
public class EvalViewFormService implements EvalPreviewConstants {

    /**
     * The five sub-panels of an indicator card row. showPanel shows only the one it is given,
     * which also hides cardentryreason. Any reason-panel visibility must therefore be set after
     * the type handler has run, or it is reset.
     */
    private static final String[] PANELS = {"cardentrysingle", "cardentrymultiple", "cardentrynum", "cardentryreason",
            "cardentrytext"};

    /**
     * 通栏布局
     */
    private static final String FULL_ROW_LAYOUT = "10";

    /**
     * 左侧卡片：被评人员、被评组织、指标
     */
    private static final String[] INFO_ENTRIES = {"perinfoentity", "orginfoentity", "indinfoentity"};

    /**
     * 指标区：点击左侧卡片时显示的子表单所在的容器
     */
    private static final String GROUP_FLEX = "groupflex";

    /**
     * 缓存：指标区中上次新建的面板
     */
    private static final String CACHE_CHILD_FLEX = "cache_childflex";

    /**
     * 缓存：指标区子页面的页面ID（JSON）
     */
    private static final String CACHE_SUB_PAGES = "subpages";

    /**
     * Resource project name passed to ResManager.loadKDString. handleNum passes the same literal
     * directly.
     */
    private static final String PROJECT = "hrmp-bes-business";

    /**
     * 单选题：显示选项（至多20个），有需要原因的选项时显示填写理由
     */
    public void handleSingle(IFormView view, String layout, List<DynamicObject> options, CardEntry cardEntry,
            int index) {
        // Preview mode: layout "10" uses SIN_SELECTS_DIRE with the text prefix "sin_textdire", and
        // every other layout uses SIN_SELECTS with "sin_text". reasonByOption is true, so the
        // reason panel appears when any option needs a reason.
        handleChoice(view, "cardentrysingle", FULL_ROW_LAYOUT.equals(layout) ? SIN_SELECTS_DIRE : SIN_SELECTS,
                FULL_ROW_LAYOUT.equals(layout) ? "sin_textdire" : "sin_text", options, cardEntry, index, true);
    }

    /**
     * 在线评价的单选题：选项为按钮（至多20个），点选时选中；布局10（移动端即用此布局）的按钮为 sin_selectbox，其他布局的为
     * sin_selectboxdire；填写理由在选中需要原因的选项时显示
     */
    public void handleSingleButton(IFormView view, String layout, List<DynamicObject> options, CardEntry cardEntry,
            int index) {
        // The layout-to-control mapping is the reverse of handleSingle. reasonByOption is false,
        // so the reason panel is left to setIndicatorReason.
        handleChoice(view, "cardentrysingle", FULL_ROW_LAYOUT.equals(layout) ? SIN_SELECTS : SIN_SELECTS_DIRE,
                FULL_ROW_LAYOUT.equals(layout) ? "sin_text" : "sin_textdire", options, cardEntry, index, false);
    }

    /**
     * 多选题：显示选项（至多20个），有需要原因的选项时显示填写理由
     */
    public void handleMultiple(IFormView view, String layout, List<DynamicObject> options, CardEntry cardEntry,
            int index) {
        // Same choice as handleSingle, but with the multiple-choice controls and the "mul_text"
        // prefixes. Options that need a reason also show the reason panel.
        handleChoice(view, "cardentrymultiple", FULL_ROW_LAYOUT.equals(layout) ? MUL_SELECTS_DIRE : MUL_SELECTS,
                FULL_ROW_LAYOUT.equals(layout) ? "mul_textdire" : "mul_text", options, cardEntry, index, true);
    }

    /**
     * 在线评价的多选题：选项为按钮（至多20个），点选时选中或取消；布局10（移动端即用此布局）的按钮为 mul_selectbox，其他布局的为
     * mul_selectboxdire；填写理由在选中需要原因的选项时显示
     */
    public void handleMultipleButton(IFormView view, String layout, List<DynamicObject> options, CardEntry cardEntry,
            int index) {
        // Reverse mapping of handleMultiple, used for clickable option buttons. The reason panel
        // is not shown from the options here.
        handleChoice(view, "cardentrymultiple", FULL_ROW_LAYOUT.equals(layout) ? MUL_SELECTS : MUL_SELECTS_DIRE,
                FULL_ROW_LAYOUT.equals(layout) ? "mul_text" : "mul_textdire", options, cardEntry, index, false);
    }

    /**
     * Shared body of the four choice handlers. selects lists the option controls in display order.
     * textPrefix plus the option position gives the model field that receives that option's name.
     */
    private void handleChoice(IFormView view, String panel, String[] selects, String textPrefix,
            List<DynamicObject> options, CardEntry cardEntry, int index, boolean reasonByOption) {
        // Runs first so that the row shows only the panel given here, and so that the reason panel
        // starts hidden.
        showPanel(cardEntry, panel, index);
        // All four option groups and the numeric range text are hidden. This stops controls from
        // the other layout or another indicator type staying visible on the row; only the options
        // set below are shown again.
        cardEntry.setChildVisible(false, index, SIN_SELECTS);
        cardEntry.setChildVisible(false, index, SIN_SELECTS_DIRE);
        cardEntry.setChildVisible(false, index, MUL_SELECTS);
        cardEntry.setChildVisible(false, index, MUL_SELECTS_DIRE);
        cardEntry.setChildVisible(false, index, "numvalue");
        // With no options, the choice panel is visible but contains no option controls.
        if (options == null) {
            return;
        }
        // Options beyond the number of controls in selects are dropped. For example, 3 options
        // show selects[0], selects[1] and selects[2], and write names into prefix+"0", prefix+"1"
        // and prefix+"2".
        for (int optIndex = 0; optIndex < Math.min(options.size(), selects.length); optIndex++) {
            cardEntry.setChildVisible(true, index, selects[optIndex]);
            view.getModel().setValue(textPrefix + optIndex, options.get(optIndex).getString("optname"), index);
            // One option that needs a reason is enough to show the reason panel. This loop never
            // hides it again.
            if (reasonByOption && options.get(optIndex).getBoolean("isneedresopt")) {
                cardEntry.setChildVisible(true, index, "cardentryreason");
            }
        }
    }

    /**
     * 数值题：分值范围（按分值精度舍去），默认分值；预置指标（指标分类为2）不可录入分值
     */
    public void handleNum(IFormView view, DynamicObject indicator, CardEntry cardEntry, int scoreAccuracy, int index) {
        showPanel(cardEntry, "cardentrynum", index);
        // Indicator class "2" keeps the score field visible but not editable.
        if (HRStringUtils.equals("2", indicator.getString("indicatorclassify"))) {
            cardEntry.setChildEnable(false, index, "score");
        }
        // RoundingMode.DOWN truncates to the score precision. For example, with scoreAccuracy 1, a
        // minimum of 2.75 becomes 2.7 and a maximum of 10 becomes 10.0.
        BigDecimal minimum = indicator.getBigDecimal("minimum").setScale(scoreAccuracy, RoundingMode.DOWN);
        BigDecimal maximum = indicator.getBigDecimal("maximum").setScale(scoreAccuracy, RoundingMode.DOWN);
        // Builds the range hint. With the values above, the text reads "分值范围：2.7 - 10.0，1位小数".
        String text = ResManager.loadKDString("分值范围：", "EvalViewFormService_5", "hrmp-bes-business") + minimum
                + " - " + maximum + "，" + scoreAccuracy
                + ResManager.loadKDString("位小数", "EvalViewFormService_7", "hrmp-bes-business");
        view.getModel().setValue("numvalue", text, index);
        // The default score is written only when the indicator has one, and it is truncated in the
        // same way as the range.
        if (indicator.get("defaultmum") != null) {
            view.getModel().setValue("score", indicator.getBigDecimal("defaultmum").setScale(scoreAccuracy,
                    RoundingMode.DOWN), index);
        }
    }

    /**
     * 简答题
     */
    public void handleText(CardEntry cardEntry, int index) {
        // Shows only the text panel and hides the numeric range hint, because showPanel does not
        // cover numvalue.
        showPanel(cardEntry, "cardentrytext", index);
        cardEntry.setChildVisible(false, index, "numvalue");
    }

    /**
     * 评估理由：指标要求填写理由时显示
     */
    public void setIndicatorReasonShow(CardEntry cardEntry, DynamicObject indicator, int scoreAccuracy, int index) {
        // Only ever shows the reason panel. It relies on showPanel having hidden it earlier, so it
        // must run after the type handler for the row.
        if (indicator.getBoolean("isresrequired")) {
            cardEntry.setChildVisible(true, index, "cardentryreason");
        }
    }

    /**
     * 在线评价的评估理由：指标要求填写理由时显示，否则待选中需要原因的选项时显示
     */
    public void setIndicatorReason(CardEntry cardEntry, DynamicObject indicator, int scoreAccuracy, int index) {
        // Sets the reason panel visibility both ways, so it is hidden whenever the indicator does
        // not require a reason.
        cardEntry.setChildVisible(indicator.getBoolean("isresrequired"), index, "cardentryreason");
    }

    /**
     * 在线评价的指标卡片隐藏字段：被评对象、指标、指标类型及分类、是否必填理由，选项按钮依次对应的选项序号、需要原因的选项序号
     * （逗号分隔），数值题的分值范围
     */
    public void setPageHideField(IFormView view, List<DynamicObject> options, long evalObjId, int index,
            DynamicObject indicator, String indicatorType) {
        // Stores the evaluated object row ID on the card row, under the field name evnlonobjid.
        view.getModel().setValue("evnlonobjid", evalObjId, index);
        view.getModel().setValue("indicatorid", indicator.getLong("id"), index);
        view.getModel().setValue("indicatortype", indicatorType, index);
        view.getModel().setValue("indicatorclassify", indicator.getString("indicatorclassify"), index);
        view.getModel().setValue("isresrequired", indicator.getBoolean("isresrequired"), index);
        // optsindicaseqs keeps option sequences in the same order as the option buttons;
        // setButtonClick uses a button's digit as the position in this list. For example, options
        // with sequences 3, 1 and 2 give "3,1,2". needreasonopts holds the subset whose options
        // need a reason, such as "1".
        if (options != null) {
            view.getModel().setValue("optsindicaseqs", options.stream().map(option -> option.getString("optsindicaseq"))
                    .collect(Collectors.joining(",")), index);
            view.getModel().setValue("needreasonopts", options.stream().filter(option -> option.getBoolean("isneedresopt"))
                    .map(option -> option.getString("optsindicaseq")).collect(Collectors.joining(",")), index);
        }
        // Only numeric ("C") indicators get minimum and maximum stored. These values are not
        // truncated, unlike the text handleNum shows.
        if (HRStringUtils.equals("C", indicatorType)) {
            view.getModel().setValue("minimum", indicator.getBigDecimal("minimum"), index);
            view.getModel().setValue("maximum", indicator.getBigDecimal("maximum"), index);
        }
    }

    /**
     * 点选选项按钮：当前指标行的单选题选中该选项，多选题选中或取消该选项；记下的是选项序号（多选以逗号分隔）；
     * 查看状态（已提交、已放弃的评价）不可点选
     */
    public void setButtonClick(IFormView view, String key) {
        // The key prefix tells a single-choice button from a multiple-choice button; the
        // directional variants share these prefixes.
        boolean single = key.startsWith("sin_selectbox");
        // Because && binds tighter than ||, the method returns for any key that is not an option
        // button, and for any click while the form is in VIEW status.
        if (!single && !key.startsWith("mul_selectbox")
                || OperationStatus.VIEW.equals(view.getFormShowParameter().getStatus())) {
            return;
        }
        // Works on the current row of entryentity, so the clicked card's row must be the current
        // one.
        int row = view.getModel().getEntryCurrentRowIndex("entryentity");
        String seqs = (String) view.getModel().getValue("optsindicaseqs", row);
        // Strips every non-digit from the key and uses the result as a position in optsindicaseqs.
        // For example, "sin_selectboxdire3" with sequences "5,7,9,11" selects "11". A position
        // past the end of the list throws ArrayIndexOutOfBoundsException.
        String option = seqs.split(",")[Integer.parseInt(key.replaceAll("\\D", ""))];
        // A single choice simply replaces the previous answer.
        if (single) {
            view.getModel().setValue("singlechoice", option, row);
            return;
        }
        // A multiple choice toggles the option. With "2,5" stored, clicking option 5 leaves "2",
        // and clicking option 7 gives "2,5,7". An empty value starts a new list.
        String chosen = (String) view.getModel().getValue("multiplechoice", row);
        List<String> options = HRStringUtils.isEmpty(chosen) ? new ArrayList<>(1)
                : new ArrayList<>(Arrays.asList(chosen.split(",")));
        // remove returns false when the option was not chosen, and only then is the option added.
        if (!options.remove(option)) {
            options.add(option);
        }
        view.getModel().setValue("multiplechoice", String.join(",", options), row);
    }

    /**
     * 分数输入框的小数位数：分值精度
     */
    public void setScoreAccuracy(IFormView view, int scoreAccuracy) {
        // Sets the "scale" metadata of the score control so that the input allows scoreAccuracy
        // decimal places.
        Map<String, Object> metadata = new HashMap<>(1);
        metadata.put("scale", scoreAccuracy);
        view.updateControlMetadata("score", metadata);
    }

    /**
     * 任务基本信息：任务名称，实名或匿名测评方式的提示
     */
    public void setEvalTaskInfo(IFormView view, DynamicObject evalTask) {
        view.getModel().setValue("name", evalTask.getString("name"));
        Label tip = view.getControl("tip");
        // Only the code "1" counts as real-name. Any other value, including none, shows the
        // anonymous-evaluation tip.
        if (HRStringUtils.equals("1", evalTask.getString("realorcryptonym"))) {
            tip.setText(ResManager.loadKDString("当前为实名测评方式。", "EvalViewFormService_9", PROJECT));
        } else {
            tip.setText(ResManager.loadKDString("当前为匿名测评方式，系统将不会记录您的信息，请放心进行评价。",
                    "EvalViewFormService_10", PROJECT));
        }
    }

    /**
     * 评价按钮：实名评估人按对象评价时逐个保存、提交（sinflex）；匿名评估人或按指标评价时全部提交，
     * 匿名评估人按对象评价且任务允许放弃时可匿名放弃。评估人身份取页面缓存cache_evaluatorenum
     */
    public void setPreviewButtonCommon(IFormView view, String responseMode, String allow) {
        // The evaluator counts as named only when the cached evaluator type equals the REAL code.
        // A missing cache entry counts as not named.
        boolean named = HRStringUtils.equals(EvaluatorTypeEnum.REAL.getCode(),
                view.getPageCache().get("cache_evaluatorenum"));
        // Response mode "1" means the evaluation is done per object.
        boolean byObject = HRStringUtils.equals("1", responseMode);
        // For a named evaluator working per object, the per-object save and submit group is shown
        // and submit-all is hidden; in every other case submit-all is shown. The abandon button
        // needs per-object mode, an evaluator who is not named, and allow equal to "1".
        view.setVisible(byObject && named, "sinflex");
        view.setVisible(!(byObject && named), "suballbutton");
        view.setVisible(byObject && !named && HRStringUtils.equals("1", allow), "annoabsbutton");
    }

    /**
     * 在线评价的按钮：上一个、下一个（按当前第几个）；实名评估人按对象评价时逐个保存、提交（sinflex），匿名评估人或按指标评价时
     * 在最后一个全部提交（suballbutton），匿名评估人按对象评价且任务允许放弃时可放弃（annoabsbutton）
     */
    public void setInfoEntityButtonCommon(IFormView view, String responseMode, String curNum, String totalNum,
            String allow) {
        // Compares the position strings directly. For example, "3" and "3" means the last object;
        // "1" and "1" means there is one object only, so neither previous nor next is shown.
        boolean last = HRStringUtils.equals(curNum, totalNum);
        // Anonymity is decided by membership in GNETASKANONTYPE, not by the REAL check that
        // setPreviewButtonCommon uses.
        boolean anonymous = GNETASKANONTYPE.contains(view.getPageCache().get("cache_evaluatorenum"));
        boolean byObject = HRStringUtils.equals("1", responseMode);
        // Previous is hidden only on position "1", which matches the curnum of 1 that
        // setInfoEntityCommon sets.
        view.setVisible(!HRStringUtils.equals("1", curNum), "btn_previous");
        view.setVisible(!last, "btn_next");
        view.setVisible(byObject && !anonymous, "sinflex");
        // Submit-all is shown only on the last position, and only for anonymous evaluators or when
        // evaluating per indicator.
        view.setVisible((anonymous || !byObject) && last, "suballbutton");
        view.setVisible(byObject && anonymous && HRStringUtils.equals("1", allow), "annoabsbutton");
    }

    /**
     * 分数合计：按对象评价（响应方式1）且关键指标参与评价（指标评价方式不为10）时显示
     */
    public boolean isPerTotalShow(String responseMode, String indicatorEvalType) {
        // True only for response mode "1" together with an indicator evaluation type other than
        // "10".
        return HRStringUtils.equals("1", responseMode) && !HRStringUtils.equals("10", indicatorEvalType);
    }

    /**
     * 左侧卡片：A 按对象评价人员，C 按对象评价组织，B、D 按指标评价（人员、组织）；评价人数（组织数、指标数）及当前第1个
     */
    public void setInfoEntityCommon(IFormView view, String type, int size) {
        String entry;
        String desc;
        // "A" selects persons and "C" selects organisations; every other non-null type falls to
        // the indicator entry. A null type makes the string switch throw NullPointerException.
        switch (type) {
            case "A":
                entry = "perinfoentity";
                desc = ResManager.loadKDString("评价人数", "EvalViewFormService_4", PROJECT);
                break;
            case "C":
                entry = "orginfoentity";
                desc = ResManager.loadKDString("评价组织数", "EvalViewFormService_8", PROJECT);
                break;
            default:
                entry = "indinfoentity";
                desc = ResManager.loadKDString("评价指标数", "EvalViewFormService_6", PROJECT);
                break;
        }
        // Shows the chosen entry and hides the other two.
        for (String infoEntry : INFO_ENTRIES) {
            view.setVisible(infoEntry.equals(entry), infoEntry);
        }
        Label descNum = view.getControl("descnum");
        descNum.setText(desc);
        // Resets the counter to the first of size items; the navigation buttons read this as
        // curnum and totalnum.
        view.getModel().setValue("totalnum", size);
        view.getModel().setValue("curnum", 1);
    }

    /**
     * 被评人员卡片：每人一行（perid 为被评人员行ID），内容项，分数合计
     */
    public void setPerInfoEntity(IFormView view, String entryName, List<DynamicObject> evalPerList,
            Map<Boolean, List<String>> discMap, boolean isTotalShow) {
        // Passes setPerInfo as the row filler, so each person row gets its content items right
        // after its ID is set.
        setObjInfoEntity(view, entryName, evalPerList, "perid", "perscore", isTotalShow,
                (per, index) -> setPerInfo(view, entryName, per, discMap, index));
    }

    /**
     * 被评组织卡片：每个组织一行（orgid 为被评组织行ID），内容项，分数合计
     */
    public void setOrgInfoEntity(IFormView view, String entryName, List<DynamicObject> evalOrgList,
            Map<Boolean, List<String>> discMap, boolean isTotalShow) {
        setObjInfoEntity(view, entryName, evalOrgList, "orgid", "orgscore", isTotalShow,
                (org, index) -> setOrgInfo(view, entryName, org, discMap, index));
    }

    /**
     * 在线评价的被评人员卡片：另显示各人的评价状态（无子任务状态的为待评价）
     */
    public void setPerInfoEntity(IFormView view, String entryName, List<DynamicObject> evalPerList,
            Map<Boolean, List<String>> discMap, Map<Long, String> evalSubStatusMap, boolean isTotalShow) {
        // Status is set after the rows are created, because setObjInfoStatus walks every row in
        // the entry.
        setPerInfoEntity(view, entryName, evalPerList, discMap, isTotalShow);
        setObjInfoStatus(view, entryName, "perid", evalSubStatusMap);
    }

    /**
     * 在线评价的被评组织卡片：另显示各组织的评价状态（无子任务状态的为待评价）
     */
    public void setOrgInfoEntity(IFormView view, String entryName, List<DynamicObject> evalOrgList,
            Map<Boolean, List<String>> discMap, Map<Long, String> evalSubStatusMap, boolean isTotalShow) {
        setOrgInfoEntity(view, entryName, evalOrgList, discMap, isTotalShow);
        setObjInfoStatus(view, entryName, "orgid", evalSubStatusMap);
    }

    /**
     * Looks up each row's object ID in the sub-task status map. A null map, or an ID that is
     * missing from it, shows "B" (pending).
     */
    private void setObjInfoStatus(IFormView view, String entryName, String idField, Map<Long, String> evalSubStatusMap) {
        for (int index = 0; index < view.getModel().getEntryRowCount(entryName); index++) {
            String status = evalSubStatusMap == null ? null
                    : evalSubStatusMap.get(view.getModel().getEntryRowEntity(entryName, index).getLong(idField));
            setInfoStatus(view, entryName, status == null ? "B" : status, index);
            // An abandoned ("D") object hides its score field. The field is orgscore for
            // organisation rows and perscore otherwise.
            if ("D".equals(status)) {
                // 已放弃的评价没有分数合计
                ((CardEntry) view.getControl(entryName)).setChildVisible(false, index,
                        "orgid".equals(idField) ? "orgscore" : "perscore");
            }
        }
    }

    /**
     * 评价状态（B 待评价，C 已提交，D 已放弃）：显示于“前缀+status”（con 按指标评价的表头，per、org 被评对象详情），无状态时隐藏
     */
    public void setInfoStatus(IFormView view, String key, String status) {
        // The field is key plus "status", for example "constatus". A null or empty status writes
        // an empty name and hides the field.
        view.getModel().setValue(key + "status", statusName(status));
        view.setVisible(!HRStringUtils.isEmpty(status), key + "status");
    }

    /**
     * 左侧卡片一行的评价状态：perinfoentity 的 perstatus，orginfoentity 的 orgstatus
     */
    public void setInfoStatus(IFormView view, String entryName, String status, int rowIndex) {
        // Derives the field name by replacing "infoentity" with "status", so "perinfoentity"
        // becomes "perstatus" and "orginfoentity" becomes "orgstatus".
        view.getModel().setValue(entryName.replace("infoentity", "status"), statusName(status), rowIndex);
    }

    /**
     * 按指标评价时全部被评对象的状态：有待评价的为B，全部放弃的为D，否则C；无子任务时无状态
     */
    public String getMulStatus(Map<Long, String> evalSubStatusMap) {
        // A null or empty map gives null; setInfoStatus then hides the status.
        if (evalSubStatusMap == null || evalSubStatusMap.isEmpty()) {
            return null;
        }
        // Any pending or null status makes the whole set pending.
        if (evalSubStatusMap.values().stream().anyMatch(status -> status == null || "B".equals(status))) {
            return "B";
        }
        // Null values are already ruled out here. For example, {1:"C", 2:"D"} gives "C", and
        // {1:"D", 2:"D"} gives "D".
        return evalSubStatusMap.values().stream().allMatch("D"::equals) ? "D" : "C";
    }

    /**
     * Maps status codes to display names. Null and unknown codes give "".
     */
    private static String statusName(String status) {
        switch (status == null ? "" : status) {
            case "B":
                return ResManager.loadKDString("待评价", "EvalViewFormService_17", PROJECT);
            case "C":
                return ResManager.loadKDString("已提交", "EvalViewFormService_18", PROJECT);
            case "D":
                return ResManager.loadKDString("已放弃", "EvalViewFormService_19", PROJECT);
            default:
                return "";
        }
    }

    /**
     * 评估人各子任务（按被评对象）已保存答案的总分，按分值精度；已放弃的没有总分
     */
    public Map<Long, String> getPerTotal(IFormView view, long evalTaskId, long evalContentId, String evalObjType,
            int scoreAccuracy) {
        EvalViewDomainServiceImpl domainService = new EvalViewDomainServiceImpl();
        DynamicObject evalContent = domainService.getEvalContentById(evalTaskId, evalContentId);
        // The login parameters from the mobile form service are passed to getEvalSubTasks to
        // select the sub-tasks.
        LoginParamDTO loginParam = new EvalOnlineMobFormService().getLoginParam(view);
        Map<Long, String> totals = new HashMap<>(16);
        for (DynamicObject subTask : domainService.getEvalSubTasks(evalTaskId, evalContentId, loginParam)) {
            // Abandoned sub-tasks get no entry, so setAllPerTotal leaves their rows unchanged.
            if ("D".equals(subTask.getString("taskstatus"))) {
                continue;
            }
            // The map is keyed by the evaluated person or organisation ID, chosen according to
            // evalObjType.
            long objId = EvalViewDomainServiceImpl.getObjId(subTask, evalObjType);
            // toPlainString keeps the total free of exponent notation, so 10 is never shown as
            // 1E+1.
            totals.put(objId, new EvalOnlineButtonFormService().getTotalScore(evalContent, objId,
                    domainService.getSubTaskResult(subTask), scoreAccuracy).toPlainString());
        }
        return totals;
    }

    /**
     * 左侧卡片各行的总分（perinfoentity 按 perid，orginfoentity 按 orgid）
     */
    public void setAllPerTotal(IFormView view, String entryName, Map<Long, String> perTotal) {
        // Any entry name other than orginfoentity is treated as the person entry.
        boolean org = "orginfoentity".equals(entryName);
        for (int index = 0; index < view.getModel().getEntryRowCount(entryName); index++) {
            String total = perTotal.get(view.getModel().getEntryRowEntity(entryName, index).getLong(org ? "orgid" : "perid"));
            // Rows without a total keep their current value, such as the zero set by
            // setDefaultTotalByScoreAccuracy. A total of "8.50" is shown as "8.50分".
            if (total != null) {
                view.getModel().setValue(org ? "orgscore" : "perscore",
                        total + ResManager.loadKDString("分", "EvalViewFormService_16", PROJECT), index);
            }
        }
    }

    /**
     * 按指标评价时缓存各被评对象的总分（totalscore：被评对象ID到总分），由这些指标的答案算出，供总分指标显示
     */
    public void putTotalScoreCache(IFormView view, List<Long> indicatorIds, DynamicObject evalContent) {
        // Only the keys of cache_evalobj (the evaluated object IDs) are used. If deserialising
        // gives null, nothing is written to totalscore.
        Map<Long, List<String>> evalObjs = SerializationUtils.deSerializeFromBase64(view.getPageCache().get("cache_evalobj"));
        if (evalObjs == null) {
            return;
        }
        EvalOnlineMobFormService onlineFormService = new EvalOnlineMobFormService();
        HashMap<Long, BigDecimal> totals = new HashMap<>(16);
        for (Long objId : evalObjs.keySet()) {
            // Copies the result map so that retainAll does not change the map returned by
            // getObjResultMap.
            Map<Long, ResultObjectDTO> results = new HashMap<>(onlineFormService.getObjResultMap(view, objId, false));
            // Keeps only the answers for the given indicators.
            results.keySet().retainAll(indicatorIds);
            totals.put(objId, new EvalOnlineButtonFormService().getTotalScore(evalContent, objId, results,
                    evalContent.getInt("scoreaccuracy")));
        }
        // Declared as HashMap so that the value written to the page cache is a serialisable type.
        view.getPageCache().put("totalscore", SerializationUtils.serializeToBase64(totals));
    }

    /**
     * Appends one row per object and never clears existing rows, so a second call duplicates the
     * list.
     */
    private void setObjInfoEntity(IFormView view, String entryName, List<DynamicObject> evalObjList, String idField,
            String scoreField, boolean isTotalShow, ObjIntConsumer<DynamicObject> setInfo) {
        CardEntry cardEntry = view.getControl(entryName);
        for (DynamicObject evalObj : evalObjList) {
            // The ID is set before setInfo runs, and the score field visibility is set per row
            // afterwards.
            int index = view.getModel().createNewEntryRow(entryName);
            view.getModel().setValue(idField, evalObj.getLong("id"), index);
            setInfo.accept(evalObj, index);
            cardEntry.setChildVisible(isTotalShow, index, scoreField);
        }
    }

    /**
     * 分数合计的默认值：0分，按分值精度
     */
    public void setDefaultTotalByScoreAccuracy(IFormView view, String entryName, int scoreAccuracy) {
        String scoreField = "orginfoentity".equals(entryName) ? "orgscore" : "perscore";
        // With scoreAccuracy 2, the text is "0.00分".
        String total = BigDecimal.ZERO.setScale(scoreAccuracy, RoundingMode.DOWN)
                + ResManager.loadKDString("分", "EvalViewFormService_16", PROJECT);
        for (int index = 0; index < view.getModel().getEntryRowCount(entryName); index++) {
            view.getModel().setValue(scoreField, total, index);
        }
    }

    /**
     * 指标卡片：按分组顺序每个指标一行（indicatorid、序号num、名称、类型）
     *
     * @return 指标数
     */
    public int setIndInfoEntity(IFormView view, List<Pair<String, List<DynamicObject>>> indList) {
        // Numbering runs on across groups. Groups of 2 and 3 indicators give 1. to 5., and the
        // method returns 5.
        int count = 0;
        for (Pair<String, List<DynamicObject>> group : indList) {
            for (DynamicObject indicator : group.getValue()) {
                int index = view.getModel().createNewEntryRow("indinfoentity");
                count++;
                view.getModel().setValue("indicatorid", indicator.getLong("id"), index);
                view.getModel().setValue("num", count + ".", index);
                view.getModel().setValue("name", indicator.getString("indicatorname"), index);
                view.getModel().setValue("type", typeName(indicator.getString("indicatortype")), index);
            }
        }
        return count;
    }

    /**
     * 按指标评价时点击指标卡片：在指标区显示该指标及全部被评对象（表单formId）
     *
     * @param results 可选：评估结果（按被评对象ID），传给子表单的evalSubResultEntry
     */
    public void handleMulEntryRowClick(IFormView view, String formId, OperationStatus status, String num,
            String groupName, List<DynamicObject> subEntry, String evalObjType, DynamicObject indicator,
            List<DynamicObject> option, Map<Boolean, List<String>> discMap, int scoreAccuracy, Object... results) {
        // Only the first element of results is used, as the per-object answers.
        FormShowParameter parameter = childParameter(new FormShowParameter(), formId, status, scoreAccuracy, results);
        parameter.setCustomParam("groupname", groupName);
        parameter.setCustomParam("num", num);
        parameter.setCustomParam("indicator", SerializationUtils.serializeToBase64(indicator));
        // The lists are copied into ArrayList before serialising. A null option list is serialised
        // as null.
        parameter.setCustomParam("option",
                SerializationUtils.serializeToBase64(option == null ? null : new ArrayList<>(option)));
        parameter.setCustomParam("subentry", SerializationUtils.serializeToBase64(new ArrayList<>(subEntry)));
        // Copies discMap into a HashMap with ArrayList values. A null discMap is sent as an empty
        // map.
        Map<Boolean, List<String>> discontent = new HashMap<>(2);
        if (discMap != null) {
            discMap.forEach((shown, items) -> discontent.put(shown, new ArrayList<>(items)));
        }
        parameter.setCustomParam("discontent", SerializationUtils.serializeToBase64(discontent));
        parameter.setCustomParam("type", evalObjType);
        // One child form, shown in panel "child0".
        showChildren(view, Collections.singletonList(parameter));
    }

    /**
     * 按对象评价时点击被评对象卡片：在指标区按分组显示全部指标（表单formId，每组一个）
     *
     * @param evalObjId 被评对象行ID，传给子表单的evnlonobjid
     * @param results   可选：评估结果（按指标ID），传给子表单的evalSubResultEntry
     */
    public void handleSinEntryRowClick(IFormView view, String formId, OperationStatus status,
            List<Pair<String, List<DynamicObject>>> indList, Map<Long, List<DynamicObject>> optionMap, long evalObjId,
            int scoreAccuracy, Object... results) {
        // One child form per indicator group, in panels child0, child1 and so on.
        showChildren(view, groupParameters(FormShowParameter::new, formId, status, indList, optionMap, evalObjId,
                scoreAccuracy, results));
    }

    /**
     * 按分组显示一个被评对象全部指标的子表单参数（每组一个）
     */
    static List<FormShowParameter> groupParameters(Supplier<FormShowParameter> newParameter, String formId,
            OperationStatus status, List<Pair<String, List<DynamicObject>>> indList, Map<Long, List<DynamicObject>> optionMap,
            long evalObjId, int scoreAccuracy, Object... results) {
        // The option map is serialised once and shared by every group's parameter. A null
        // optionMap fails in the HashMap constructor.
        String options = SerializationUtils.serializeToBase64(new HashMap<>(optionMap));
        List<FormShowParameter> parameters = new ArrayList<>(indList.size());
        for (Pair<String, List<DynamicObject>> group : indList) {
            FormShowParameter parameter = childParameter(newParameter.get(), formId, status, scoreAccuracy, results);
            // Each child receives its group name and a copy of that group's indicators as one
            // Pair.
            parameter.setCustomParam("indicatorpair",
                    SerializationUtils.serializeToBase64(Pair.of(group.getKey(), new ArrayList<>(group.getValue()))));
            parameter.setCustomParam("optionmap", options);
            parameter.setCustomParam("evnlonobjid", evalObjId);
            parameters.add(parameter);
        }
        return parameters;
    }

    /**
     * 单个指标（按指标评价）的标题：分组名称，序号，名称，类型，描述，权重，必填
     */
    public void setMulIndicatorInfo(IFormView view, DynamicObject indicator, String num, String groupName) {
        // A blank group name hides the group title instead of setting it.
        setGroupIndicatorName(view, groupName);
        view.getModel().setValue("num", num);
        view.getModel().setValue("name", indicator.getString("indicatorname"));
        view.getModel().setValue("type", typeName(indicator.getString("indicatortype")));
        if (!HRStringUtils.isBlank(indicator.getString("indicatordescription"))) {
            view.getModel().setValue("desc", indicator.getString("indicatordescription"));
        } else {
            view.setVisible(false, "desc");
        }
        // A weight of 20, for example, is shown as "20%".
        if (hasWeight(indicator)) {
            view.getModel().setValue("weight", indicator.getString("weight") + "%");
        } else {
            view.setVisible(false, "weight");
        }
        view.setVisible(indicator.getBoolean("isrequired"), "must");
    }

    /**
     * 被评人员的内容项：显示的内容项填入“标识+card”，姓名、工号之外的连成一行（perinfos），其余隐藏；头像
     */
    public void setPerInfo(IFormView view, String entryName, DynamicObject per, Map<Boolean, List<String>> discMap,
            int index) {
        CardEntry cardEntry = view.getControl(entryName);
        // Items in discMap under TRUE are shown. Every other PERALLINFO item is hidden on the row.
        List<String> shown = shownItems(discMap);
        for (String item : PERALLINFO) {
            cardEntry.setChildVisible(shown.contains(item), index, item);
            String text = perText(per, item);
            // The field written is the item plus "card". Empty values leave the field untouched.
            if (shown.contains(item) && !HRStringUtils.isEmpty(text)) {
                view.getModel().setValue(item + "card", text, index);
            }
        }
        // Items other than those with their own card field are joined with " | ", as built by
        // perInfos.
        view.getModel().setValue("perinfos", String.join(" | ", perInfos(per, shown)), index);
        String headSculpture = per.getString("headsculpture");
        // A stored head image path is expanded to a full URL through HRImageUrlUtil.
        if (!HRStringUtils.isEmpty(headSculpture)) {
            view.getModel().setValue("headsculpture", HRImageUrlUtil.getImageFullUrl(headSculpture), index);
        }
    }

    /**
     * 被评组织的内容项：显示的内容项填入“标识+card”，上级行政组织、所属公司带名称连成一行（orginfos），其余隐藏
     */
    public void setOrgInfo(IFormView view, String entryName, DynamicObject org, Map<Boolean, List<String>> discMap,
            int index) {
        CardEntry cardEntry = view.getControl(entryName);
        List<String> shown = shownItems(discMap);
        // Same rule as setPerInfo, applied to ORGALLINFO. The raw string value of each item is
        // used.
        for (String item : ORGALLINFO) {
            cardEntry.setChildVisible(shown.contains(item), index, item);
            String text = org.getString(item);
            if (shown.contains(item) && !HRStringUtils.isEmpty(text)) {
                view.getModel().setValue(item + "card", text, index);
            }
        }
        // The superior organisation and company lines, with their labels, are joined with " | ".
        view.getModel().setValue("orginfos", String.join(" | ", orgInfos(org, shown)), index);
    }

    /**
     * 移动端被评对象卡片头部（姓名、工号或组织名称、编码）：显示的内容项填入“标识+card”，其余隐藏
     */
    public void setHeadInfo(IFormView view, String[] disInfo, DynamicObject paramDyn, List<String> disField, int index,
            CardEntry cardEntry) {
        for (String head : disInfo) {
            String text = paramDyn.getString(head);
            // The value is written only when it is non-empty and also listed in disField;
            // otherwise the head item is hidden.
            if (HRStringUtils.isNotEmpty(text) && disField.contains(head)) {
                view.getModel().setValue(head + "card", text, index);
            } else {
                cardEntry.setChildVisible(false, index, head);
            }
        }
    }

    /**
     * 被评人员显示的信息（姓名、工号之外的内容项），各项后接“|”
     */
    public StringBuilder setPerInfoCon(DynamicObject paramDyn, List<String> disField) {
        StringBuilder infos = new StringBuilder();
        // Each item is followed by "|", so two items give "A|B|" and no items give an empty
        // builder. The separator differs from the " | " used in setPerInfo.
        perInfos(paramDyn, disField).forEach(info -> infos.append(info).append('|'));
        return infos;
    }

    /**
     * 被评组织显示的信息（上级行政组织、所属公司，带名称），各项后接“|”
     */
    public StringBuilder setOrgInfoCon(DynamicObject paramDyn, List<String> disField) {
        StringBuilder infos = new StringBuilder();
        orgInfos(paramDyn, disField).forEach(info -> infos.append(info).append('|'));
        return infos;
    }

    private static String perText(DynamicObject per, String item) {
        if (!"birthday".equals(item)) {
            return per.getString(item);
        }
        // birthday is read as a date and formatted yyyy-MM-dd. A missing date gives "".
        return per.getDate(item) == null ? "" : new SimpleDateFormat("yyyy-MM-dd").format(per.getDate(item));
    }

    private static List<String> perInfos(DynamicObject per, List<String> shown) {
        List<String> infos = new ArrayList<>(PERINFO.length);
        for (String item : PERINFO) {
            String text = perText(per, item);
            // An age of "0" is left out, together with empty values and items that are not shown.
            if (shown.contains(item) && !HRStringUtils.isEmpty(text) && !("age".equals(item) && "0".equals(text))) {
                infos.add(text);
            }
        }
        return infos;
    }

    private static List<String> orgInfos(DynamicObject org, List<String> shown) {
        List<String> infos = new ArrayList<>(ORGINFO.length);
        for (String item : ORGINFO) {
            String text = org.getString(item);
            if (shown.contains(item) && !HRStringUtils.isEmpty(text)) {
                // parmanageorg gets the superior-organisation label. Every other ORGINFO item gets
                // the company label.
                infos.add(("parmanageorg".equals(item) ? ResManager.loadKDString("上级行政组织：", "EvalViewFormService_11", PROJECT)
                        : ResManager.loadKDString("所属公司：", "EvalViewFormService_13", PROJECT)) + text);
            }
        }
        return infos;
    }

    /**
     * 分组名称，无名称（未分组）时隐藏分组标题
     */
    public void setGroupIndicatorName(IFormView view, String groupName) {
        if (!HRStringUtils.isBlank(groupName)) {
            view.getModel().setValue("groupname", groupName);
        } else {
            view.setVisible(false, "flexgroup");
        }
    }

    /**
     * 分组中一个指标卡片的基本信息：序号，名称，描述，权重，必填
     */
    public void setGroupIndicatorInfo(CardEntry cardEntry, IFormView view, DynamicObject indicator, int scoreAccuracy,
            int index) {
        // Numbering uses index + 1, so it restarts at 1 within each group, unlike
        // setIndInfoEntity.
        view.getModel().setValue("num", (index + 1) + ".", index);
        view.getModel().setValue("name", indicator.getString("indicatorname"), index);
        if (!HRStringUtils.isBlank(indicator.getString("indicatordescription"))) {
            view.getModel().setValue("desc", indicator.getString("indicatordescription"), index);
        } else {
            cardEntry.setChildVisible(false, index, "desc");
        }
        if (hasWeight(indicator)) {
            view.getModel().setValue("weight", indicator.getString("weight") + "%", index);
        } else {
            cardEntry.setChildVisible(false, index, "weight");
        }
        cardEntry.setChildVisible(indicator.getBoolean("isrequired"), index, "must");
    }

    private static boolean hasWeight(DynamicObject indicator) {
        // The weight is hidden when it is null or exactly the string "0".
        return indicator.get("weight") != null && !HRStringUtils.equals(indicator.getString("weight"), "0");
    }

    private static String typeName(String indicatorType) {
        // Null and unknown types give "".
        switch (indicatorType == null ? "" : indicatorType) {
            case "A":
                return ResManager.loadKDString("【单选】", "EvalViewFormService_0", PROJECT);
            case "B":
                return ResManager.loadKDString("【多选】", "EvalViewFormService_1", PROJECT);
            case "C":
                return ResManager.loadKDString("【数值】", "EvalViewFormService_2", PROJECT);
            case "D":
                return ResManager.loadKDString("【简答】", "EvalViewFormService_3", PROJECT);
            default:
                return "";
        }
    }

    private static List<String> shownItems(Map<Boolean, List<String>> discMap) {
        // A null map, or one with no TRUE entry, gives an empty list, so every content item is
        // hidden.
        List<String> shown = discMap == null ? null : discMap.get(Boolean.TRUE);
        return shown == null ? Collections.emptyList() : shown;
    }

    static <T extends FormShowParameter> T childParameter(T parameter, String formId, OperationStatus status,
            int scoreAccuracy, Object... results) {
        parameter.setFormId(formId);
        parameter.setStatus(status);
        parameter.setCustomParam("scoreaccuracy", scoreAccuracy);
        // evalSubResultEntry is set only when a non-null first result is passed.
        if (results.length > 0 && results[0] != null) {
            parameter.setCustomParam("evalSubResultEntry", SerializationUtils.serializeToBase64(results[0]));
        }
        return parameter;
    }

    /**
     * 在指标区逐个新建面板显示子表单（先移除上次新建的面板），子页面ID缓存于subpages
     */
    private static void showChildren(IFormView view, List<FormShowParameter> parameters) {
        Container container = view.getControl(GROUP_FLEX);
        // Deletes the panels cached by the previous call, so only one set of child forms stays in
        // the group area.
        String lastFlexes = view.getPageCache().get(CACHE_CHILD_FLEX);
        if (!HRStringUtils.isEmpty(lastFlexes)) {
            container.deleteControls(lastFlexes.split(","));
        }
        List<String> pageIds = showInPanels(view, GROUP_FLEX, "child", 0, parameters);
        // Rebuilds the keys that showInPanels created with prefix "child" from 0. For example,
        // three groups are cached as "child0,child1,child2".
        List<String> flexKeys = new ArrayList<>(parameters.size());
        for (int index = 0; index < parameters.size(); index++) {
            flexKeys.add("child" + index);
        }
        view.getPageCache().put(CACHE_CHILD_FLEX, String.join(",", flexKeys));
        // Page IDs are cached as a JSON list, in panel order.
        view.getPageCache().put(CACHE_SUB_PAGES, SerializationUtils.toJsonString(pageIds));
    }

    /**
     * 在容器中逐个新建面板（前缀+序号，序号自first起）显示子表单
     *
     * @return 子页面的页面ID
     */
    static List<String> showInPanels(IFormView view, String containerKey, String panelPrefix, int first,
            List<FormShowParameter> parameters) {
        Container container = view.getControl(containerKey);
        List<String> pageIds = new ArrayList<>(parameters.size());
        for (FormShowParameter parameter : parameters) {
            FlexPanelAp flex = new FlexPanelAp();
            // The key is the prefix plus first plus the count already shown. For example, first 0
            // gives child0, child1 and so on.
            flex.setKey(panelPrefix + (first + pageIds.size()));
            // The panel is loaded at once and neither grows nor shrinks in the flex layout.
            flex.setLazyLoad(false);
            flex.setGrow(0);
            flex.setShrink(0);
            // The panel is added to the container before showForm targets it by key.
            container.addControls(Collections.singletonList(flex.createControl()));
            parameter.getOpenStyle().setShowType(ShowType.InContainer);
            parameter.getOpenStyle().setTargetKey(flex.getKey());
            view.showForm(parameter);
            // The page ID is read after showForm, once the form has been shown in the panel.
            pageIds.add(parameter.getPageId());
        }
        return pageIds;
    }

    private static void showPanel(CardEntry cardEntry, String panel, int index) {
        for (String other : PANELS) {
            // Each row shows only the given panel and hides the other four.
            cardEntry.setChildVisible(other.equals(panel), index, other);
        }
    }
}
