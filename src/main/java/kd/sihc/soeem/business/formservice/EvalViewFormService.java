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
import kd.hrmp.bes.common.enums.EvaluatorTypeEnum;
import kd.sihc.soeem.common.constants.EvalPreviewConstants;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 测评预览：任务信息与按钮，左侧被评对象（指标）卡片，按指标类型填充指标卡片（单选、多选、数值、简答）及评估理由，
 * 点击左侧卡片时在指标区显示分组指标或单个指标的被评对象
 */
public class EvalViewFormService implements EvalPreviewConstants {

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

    private static final String PROJECT = "hrmp-bes-business";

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

    /**
     * 任务基本信息：任务名称，实名或匿名测评方式的提示
     */
    public void setEvalTaskInfo(IFormView view, DynamicObject evalTask) {
        view.getModel().setValue("name", evalTask.getString("name"));
        Label tip = view.getControl("tip");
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
        boolean named = HRStringUtils.equals(EvaluatorTypeEnum.REAL.getCode(),
                view.getPageCache().get("cache_evaluatorenum"));
        boolean byObject = HRStringUtils.equals("1", responseMode);
        view.setVisible(byObject && named, "sinflex");
        view.setVisible(!(byObject && named), "suballbutton");
        view.setVisible(byObject && !named && HRStringUtils.equals("1", allow), "annoabsbutton");
    }

    /**
     * 分数合计：按对象评价（响应方式1）且关键指标参与评价（指标评价方式不为10）时显示
     */
    public boolean isPerTotalShow(String responseMode, String indicatorEvalType) {
        return HRStringUtils.equals("1", responseMode) && !HRStringUtils.equals("10", indicatorEvalType);
    }

    /**
     * 左侧卡片：A 按对象评价人员，C 按对象评价组织，B、D 按指标评价（人员、组织）；评价人数（组织数、指标数）及当前第1个
     */
    public void setInfoEntityCommon(IFormView view, String type, int size) {
        String entry;
        String desc;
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
        for (String infoEntry : INFO_ENTRIES) {
            view.setVisible(infoEntry.equals(entry), infoEntry);
        }
        Label descNum = view.getControl("descnum");
        descNum.setText(desc);
        view.getModel().setValue("totalnum", size);
        view.getModel().setValue("curnum", 1);
    }

    /**
     * 被评人员卡片：每人一行（perid 为被评人员行ID），内容项，分数合计
     */
    public void setPerInfoEntity(IFormView view, String entryName, List<DynamicObject> evalPerList,
            Map<Boolean, List<String>> discMap, boolean isTotalShow) {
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

    private void setObjInfoEntity(IFormView view, String entryName, List<DynamicObject> evalObjList, String idField,
            String scoreField, boolean isTotalShow, ObjIntConsumer<DynamicObject> setInfo) {
        CardEntry cardEntry = view.getControl(entryName);
        for (DynamicObject evalObj : evalObjList) {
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
        FormShowParameter parameter = childParameter(formId, status, scoreAccuracy, results);
        parameter.setCustomParam("groupname", groupName);
        parameter.setCustomParam("num", num);
        parameter.setCustomParam("indicator", SerializationUtils.serializeToBase64(indicator));
        parameter.setCustomParam("option",
                SerializationUtils.serializeToBase64(option == null ? null : new ArrayList<>(option)));
        parameter.setCustomParam("subentry", SerializationUtils.serializeToBase64(new ArrayList<>(subEntry)));
        Map<Boolean, List<String>> discontent = new HashMap<>(2);
        if (discMap != null) {
            discMap.forEach((shown, items) -> discontent.put(shown, new ArrayList<>(items)));
        }
        parameter.setCustomParam("discontent", SerializationUtils.serializeToBase64(discontent));
        parameter.setCustomParam("type", evalObjType);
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
        String options = SerializationUtils.serializeToBase64(new HashMap<>(optionMap));
        List<FormShowParameter> parameters = new ArrayList<>(indList.size());
        for (Pair<String, List<DynamicObject>> group : indList) {
            FormShowParameter parameter = childParameter(formId, status, scoreAccuracy, results);
            parameter.setCustomParam("indicatorpair",
                    SerializationUtils.serializeToBase64(Pair.of(group.getKey(), new ArrayList<>(group.getValue()))));
            parameter.setCustomParam("optionmap", options);
            parameter.setCustomParam("evnlonobjid", evalObjId);
            parameters.add(parameter);
        }
        showChildren(view, parameters);
    }

    /**
     * 单个指标（按指标评价）的标题：分组名称，序号，名称，类型，描述，权重，必填
     */
    public void setMulIndicatorInfo(IFormView view, DynamicObject indicator, String num, String groupName) {
        setGroupIndicatorName(view, groupName);
        view.getModel().setValue("num", num);
        view.getModel().setValue("name", indicator.getString("indicatorname"));
        view.getModel().setValue("type", typeName(indicator.getString("indicatortype")));
        if (!HRStringUtils.isBlank(indicator.getString("indicatordescription"))) {
            view.getModel().setValue("desc", indicator.getString("indicatordescription"));
        } else {
            view.setVisible(false, "desc");
        }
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
        List<String> shown = shownItems(discMap);
        List<String> infos = new ArrayList<>(PERINFO.length);
        for (String item : PERALLINFO) {
            cardEntry.setChildVisible(shown.contains(item), index, item);
            if (!shown.contains(item)) {
                continue;
            }
            String text = !"birthday".equals(item) ? per.getString(item)
                    : per.getDate(item) == null ? "" : new SimpleDateFormat("yyyy-MM-dd").format(per.getDate(item));
            if (HRStringUtils.isEmpty(text)) {
                continue;
            }
            view.getModel().setValue(item + "card", text, index);
            if (Arrays.asList(PERINFO).contains(item) && !("age".equals(item) && "0".equals(text))) {
                infos.add(text);
            }
        }
        view.getModel().setValue("perinfos", String.join(" | ", infos), index);
        String headSculpture = per.getString("headsculpture");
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
        List<String> infos = new ArrayList<>(ORGINFO.length);
        for (String item : ORGALLINFO) {
            cardEntry.setChildVisible(shown.contains(item), index, item);
            String text = org.getString(item);
            if (!shown.contains(item) || HRStringUtils.isEmpty(text)) {
                continue;
            }
            view.getModel().setValue(item + "card", text, index);
            if ("parmanageorg".equals(item)) {
                infos.add(ResManager.loadKDString("上级行政组织：", "EvalViewFormService_11", PROJECT) + text);
            } else if (Arrays.asList(ORGINFO).contains(item)) {
                infos.add(ResManager.loadKDString("所属公司：", "EvalViewFormService_13", PROJECT) + text);
            }
        }
        view.getModel().setValue("orginfos", String.join(" | ", infos), index);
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
        return indicator.get("weight") != null && !HRStringUtils.equals(indicator.getString("weight"), "0");
    }

    private static String typeName(String indicatorType) {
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
        List<String> shown = discMap == null ? null : discMap.get(Boolean.TRUE);
        return shown == null ? Collections.emptyList() : shown;
    }

    private static FormShowParameter childParameter(String formId, OperationStatus status, int scoreAccuracy,
            Object... results) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setStatus(status);
        parameter.setCustomParam("scoreaccuracy", scoreAccuracy);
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
        String lastFlexes = view.getPageCache().get(CACHE_CHILD_FLEX);
        if (!HRStringUtils.isEmpty(lastFlexes)) {
            container.deleteControls(lastFlexes.split(","));
        }
        List<String> flexKeys = new ArrayList<>(parameters.size());
        List<String> pageIds = new ArrayList<>(parameters.size());
        for (FormShowParameter parameter : parameters) {
            FlexPanelAp flex = new FlexPanelAp();
            flex.setKey("child" + flexKeys.size());
            flex.setLazyLoad(false);
            flex.setGrow(0);
            flex.setShrink(0);
            container.addControls(Collections.singletonList(flex.createControl()));
            parameter.getOpenStyle().setShowType(ShowType.InContainer);
            parameter.getOpenStyle().setTargetKey(flex.getKey());
            view.showForm(parameter);
            flexKeys.add(flex.getKey());
            pageIds.add(parameter.getPageId());
        }
        view.getPageCache().put(CACHE_CHILD_FLEX, String.join(",", flexKeys));
        view.getPageCache().put(CACHE_SUB_PAGES, SerializationUtils.toJsonString(pageIds));
    }

    private static void showPanel(CardEntry cardEntry, String panel, int index) {
        for (String other : PANELS) {
            cardEntry.setChildVisible(other.equals(panel), index, other);
        }
    }
}
