/*
 * Builds the rows of the indicator settings panel from indicators and their options, and writes
 * panel edits back to the owning page's indicator and option entries. Each panel entry has its own
 * field suffix and its own field holding the indicator id. indicatorId finds that id on a changed
 * row, and the sync methods use it to locate the indicator or its options in a two-element array
 * of indicator and option entries. The public sync methods take that array from the parent view's
 * template entries, while subclasses pass other entries and views to the package-level
 * syncIndicator, syncOption and syncOptionScore. A reason-required field is enabled on a row only
 * when that row has reason options or score lines.
 */
package kd.sihc.soeem.business.domain.setindicator;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.id.ID;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 指标设置：按模板指标生成设置面板的分录（开放设计单选、多选、问答，评分设置数字评分、下拉选择），
 * 面板上的修改同步回模板的指标分录（indicatorentryentity）及选项分录（optentryentity）
 */
public class SetIndicatorHelper {

    private static final String INDICATOR_ENTRY = "indicatorentryentity";
    private static final String OPTION_ENTRY = "optentryentity";
    /**
     * Upper bound for the option0 to option19 and score0 to score19 pairs on a score-select row.
     */
    private static final int MAX_OPTION = 20;

    /**
     * 面板各分录中存放模板指标ID的字段
     */
    private static final List<String> ID_FIELDS = Arrays.asList("indicator", "indicatorom", "indicatoran",
            "indicatorsn", "indicatorss");

    /**
     * Protected so that a subclass such as EvalTaskSetIndicatorHelper can extend this class.
     */
    protected SetIndicatorHelper() {
    }

    /**
     * 开放设计-单选题
     */
    public static void createOpenDesignSelectEntryEntity(IFormView view, List<DynamicObject> indicators,
            Map<Long, List<DynamicObject>> indicatorToOption, boolean isViewStatus) {
        // Single select uses an empty suffix, so its fields are isrequired, pclayout and
        // needreasonoption. The required field is passed separately because its name does not
        // follow the suffix.
        createOpenDesignChoiceRows(view, "openselectentryentity", "indicator", "", "isresrequired", indicators,
                indicatorToOption);
    }

    /**
     * 开放设计-多选题
     */
    public static void createOpenDesignMultipleSelectEntryEntity(IFormView view, List<DynamicObject> indicators,
            Map<Long, List<DynamicObject>> indicatorToOption, boolean isViewStatus) {
        // Multi-select fields carry the om suffix, while its required flag is isresrequiredoa.
        createOpenDesignChoiceRows(view, "openmultientryentity", "indicatorom", "om", "isresrequiredoa", indicators,
                indicatorToOption);
    }

    private static void createOpenDesignChoiceRows(IFormView view, String entry, String idField, String suffix,
            String requiredField, List<DynamicObject> indicators, Map<Long, List<DynamicObject>> indicatorToOption) {
        // The panel entry is emptied first, so rows are rebuilt from scratch and seq starts at 1.
        DynamicObjectCollection rows = clear(view, entry);
        for (DynamicObject indicator : indicators) {
            DynamicObject row = newRow(rows, idField, indicator);
            row.set("isrequired" + suffix, indicator.get("isrequired"));
            row.set("pclayout" + suffix, indicator.get("pclayout"));
            // This must run after newRow has appended the row, because setReasonOption enables the
            // field at index rows.size() - 1.
            setReasonOption(view, rows, row, "needreasonoption" + suffix, requiredField, indicator, indicatorToOption);
        }
    }

    /**
     * 开放设计-问答题
     */
    public static void createOpenDesignAnswerEntryEntity(IFormView view, List<DynamicObject> indicators) {
        DynamicObjectCollection rows = clear(view, "openanswerentryentity");
        for (DynamicObject indicator : indicators) {
            DynamicObject row = newRow(rows, "indicatoran", indicator);
            row.set("isrequiredan", indicator.get("isrequired"));
        }
    }

    /**
     * 评分设置-数字评分
     */
    public static void createScoreNumberEntryEntity(IFormView view, List<DynamicObject> indicators) {
        DynamicObjectCollection rows = clear(view, "scorenumberentryentity");
        for (DynamicObject indicator : indicators) {
            DynamicObject row = newRow(rows, "indicatorsn", indicator);
            for (String field : Arrays.asList("weight", "maximum", "minimum", "defaultmum", "needresscorebelow",
                    "needresscorehigh")) {
                row.set(field, indicator.get(field));
            }
            row.set("isrequiredsn", indicator.get("isrequired"));
            // A score line exists when either threshold is filled. With needresscorebelow 60 and
            // no upper value, isresrequiredsn stays editable and takes the indicator's setting;
            // with both thresholds empty it is forced to false and locked.
            boolean noScoreLine = indicator.get("needresscorebelow") == null && indicator.get("needresscorehigh") == null;
            row.set("isresrequiredsn", !noScoreLine && indicator.getBoolean("isresrequired"));
            // rows.size() - 1 is the index of the row newRow just added.
            view.setEnable(!noScoreLine, rows.size() - 1, "isresrequiredsn");
        }
    }

    /**
     * 评分设置-下拉选择
     */
    public static void createScoreSelectEntryEntity(IFormView view, List<DynamicObject> indicators,
            Map<Long, List<DynamicObject>> indicatorToOption, boolean isViewStatus) {
        DynamicObjectCollection rows = clear(view, "scoreselectentryentity");
        for (DynamicObject indicator : indicators) {
            DynamicObject row = newRow(rows, "indicatorss", indicator);
            row.set("weightss", indicator.get("weight"));
            row.set("isrequiredss", indicator.get("isrequired"));
            // Options are looked up by indicator id; an indicator without options gets no option
            // or score fields filled.
            List<DynamicObject> options = indicatorToOption.getOrDefault(indicator.getLong("id"), Collections.emptyList());
            // Only the first 20 options are shown, and option k fills optionk and scorek; three
            // options fill option0 to option2.
            for (int index = 0; index < options.size() && index < MAX_OPTION; index++) {
                row.set("option" + index, options.get(index).getString("optname"));
                row.set("score" + index, options.get(index).get("optscore"));
            }
            setReasonOption(view, rows, row, "needreasonoptionss", "isresrequiredss", indicator, indicatorToOption);
        }
    }

    private static DynamicObjectCollection clear(IFormView view, String entry) {
        DynamicObjectCollection rows = view.getModel().getEntryEntity(entry);
        // Clearing in place keeps the model's own collection, so the returned object is the one
        // that rows are then added to.
        rows.clear();
        return rows;
    }

    private static DynamicObject newRow(DynamicObjectCollection rows, String idField, DynamicObject indicator) {
        DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
        row.set("id", ID.genLongId());
        // seq continues from the current size, so it starts at 1 after a clear.
        row.set("seq", rows.size() + 1);
        row.set(idField, indicator.getLong("id"));
        row.set("indicatorname", indicator.get("indicatorname"));
        rows.add(row);
        return row;
    }

    /**
     * 需要原因的选项（名称以分号连接）；没有需要原因的选项时，原因是否必填不可编辑
     */
    private static void setReasonOption(IFormView view, DynamicObjectCollection rows, DynamicObject row,
            String reasonField, String requiredField, DynamicObject indicator,
            Map<Long, List<DynamicObject>> indicatorToOption) {
        // For example, options A (needs a reason), B, and C (needs a reason) give "A;C". When none
        // needs a reason the text is empty, the required flag is forced to false and the field is
        // locked.
        String reasonOptions = indicatorToOption.getOrDefault(indicator.getLong("id"), Collections.emptyList())
                .stream().filter(option -> option.getBoolean("isneedresopt")).map(option -> option.getString("optname"))
                .collect(Collectors.joining(";"));
        row.set(reasonField, reasonOptions);
        row.set(requiredField, !reasonOptions.isEmpty() && indicator.getBoolean("isresrequired"));
        view.setEnable(!reasonOptions.isEmpty(), rows.size() - 1, requiredField);
    }

    public static void batchSettingOpenSelect(IFormView view, ClosedCallBackEvent evt, String entryKey) {
        batchSetting(view, evt, entryKey, "");
    }

    public static void batchSettingOpenMultiSelect(IFormView view, ClosedCallBackEvent evt, String entryKey) {
        batchSetting(view, evt, entryKey, "om");
    }

    public static void batchSettingOpenAnswer(IFormView view, ClosedCallBackEvent evt, String entryKey) {
        batchSetting(view, evt, entryKey, "an");
    }

    public static void batchSettingScoreNumber(IFormView view, ClosedCallBackEvent evt, String entryKey) {
        batchSetting(view, evt, entryKey, "sn");
    }

    public static void batchSettingScoreSelect(IFormView view, ClosedCallBackEvent evt, String entryKey) {
        batchSetting(view, evt, entryKey, "ss");
    }

    /**
     * 批量设置：弹窗返回的设置值（字段名 - 值）写入所选行；面板字段名为设置字段名加分录后缀，没有时即设置字段名
     */
    @SuppressWarnings("unchecked")
    private static void batchSetting(IFormView view, ClosedCallBackEvent evt, String entryKey, String suffix) {
        // A return value that is not a map changes nothing.
        if (!(evt.getReturnData() instanceof Map)) {
            return;
        }
        Map<String, Object> settings = (Map<String, Object>) evt.getReturnData();
        IDataModel model = view.getModel();
        EntryGrid grid = view.getControl(entryKey);
        // Only the rows selected in the grid are changed; a selected index with no row behind it
        // is skipped.
        for (int rowIndex : grid.getSelectRows()) {
            DynamicObject row = model.getEntryRowEntity(entryKey, rowIndex);
            if (row == null) {
                continue;
            }
            settings.forEach((field, value) -> {
                // The suffixed name wins when the row has it, so with suffix om a setting named
                // isrequired is written to isrequiredom. A setting the row has under neither name
                // is ignored.
                String panelField = row.toMap().containsKey(field + suffix) ? field + suffix : field;
                if (row.toMap().containsKey(panelField)) {
                    model.setValue(panelField, value, rowIndex);
                }
            });
        }
    }

    /**
     * 设置原因是否必填：选择了需要原因的选项时可编辑，否则置否且不可编辑
     */
    public static void setReasonRequired(String selectedOptions, IFormView view, int rowIndex, String fieldKey) {
        // Either ; or , separates names, and blank pieces do not count. So "A;" has an option,
        // while null or ";" has none.
        boolean hasOption = selectedOptions != null && Arrays.stream(selectedOptions.split("[;,]"))
                .anyMatch(HRStringUtils::isNotEmpty);
        if (!hasOption) {
            // The flag is cleared before the field is locked, so a locked field never keeps true.
            view.getModel().setValue(fieldKey, Boolean.FALSE, rowIndex);
        }
        view.setEnable(hasOption, rowIndex, fieldKey);
    }

    /**
     * 面板指标字段修改同步到模板指标
     */
    public static void syncIndicatorToParent(IFormView view, String parentField, ChangeData changeData) {
        // Writes into the parent template's entries and refreshes the parent view.
        syncIndicator(view, view.getParentView(), templateEntries(view), parentField, changeData);
    }

    /**
     * 需要原因的选项（名称以分号连接）同步到模板选项的是否需要原因
     */
    public static void syncOptionToParent(IFormView view, String parentField, ChangeData changeData) {
        syncOption(view, view.getParentView(), templateEntries(view), parentField, changeData);
    }

    /**
     * 下拉选择第 k 个选项的分数（字段 scorek）同步到模板指标的第 k 个选项
     */
    public static void syncOptionScoreToParent(IFormView view, String parentField, ChangeData changeData,
            String fieldName) {
        syncOptionScore(view, view.getParentView(), templateEntries(view), parentField, changeData, fieldName);
    }

    /**
     * 模板的指标分录及选项分录
     */
    private static DynamicObjectCollection[] templateEntries(IFormView view) {
        IFormView parentView = view.getParentView();
        // Null when the panel has no parent, which makes every sync method return without doing
        // anything.
        return parentView == null ? null : new DynamicObjectCollection[]{
                parentView.getModel().getEntryEntity(INDICATOR_ENTRY), parentView.getModel().getEntryEntity(OPTION_ENTRY)};
    }

    /**
     * 面板行对应的指标（entries：指标分录、选项分录）的字段同步为新值，并刷新其所在界面
     */
    static void syncIndicator(IFormView view, IFormView ownerView, DynamicObjectCollection[] entries,
            String field, ChangeData changeData) {
        // An id of 0 means the changed row has none of the indicator id fields, so nothing is
        // written.
        long indicatorId = indicatorId(changeData.getDataEntity());
        if (entries == null || indicatorId == 0L) {
            return;
        }
        entries[0].stream().filter(indicator -> indicator.getLong("id") == indicatorId).findFirst()
                .ifPresent(indicator -> {
                    indicator.set(field, changeData.getNewValue());
                    // sendFormAction pushes the owner view's updates so the changed indicator
                    // shows there; it runs only when a matching indicator was found.
                    view.sendFormAction(ownerView);
                });
    }

    static void syncOption(IFormView view, IFormView ownerView, DynamicObjectCollection[] entries, String field,
            ChangeData changeData) {
        if (entries == null) {
            return;
        }
        // The new value is the semicolon-joined list of reason options, and names are trimmed, so
        // "A; B" matches options A and B.
        Set<String> names = changeData.getNewValue() == null ? Collections.emptySet()
                : Arrays.stream(changeData.getNewValue().toString().split(";")).map(String::trim)
                .collect(Collectors.toSet());
        for (DynamicObject option : options(entries, indicatorId(changeData.getDataEntity()))) {
            // Every option of the indicator is rewritten and becomes true only when its name is
            // listed. "A;C" over A, B, C gives true, false, true, and a null value sets all of
            // them to false.
            option.set(field, names.contains(option.getString("optname")));
        }
        view.sendFormAction(ownerView);
    }

    static void syncOptionScore(IFormView view, IFormView ownerView, DynamicObjectCollection[] entries, String field,
            ChangeData changeData, String fieldName) {
        if (entries == null) {
            return;
        }
        // The number in the field name is the option position, so score2 addresses the third
        // option of the indicator in option-entry order.
        int optionNo = Integer.parseInt(fieldName.substring("score".length()));
        List<DynamicObject> options = options(entries, indicatorId(changeData.getDataEntity()));
        // A position beyond the indicator's options is ignored, and no refresh is sent.
        if (optionNo < options.size()) {
            options.get(optionNo).set(field, changeData.getNewValue());
            view.sendFormAction(ownerView);
        }
    }

    private static List<DynamicObject> options(DynamicObjectCollection[] entries, long indicatorId) {
        // An id of 0 matches no option, so the list is then empty.
        return entries[1].stream().filter(option -> indicatorId != 0L && option.getLong("indicator") == indicatorId)
                .collect(Collectors.toList());
    }

    /**
     * 数字评分：低于/高于分数值都未填写时，原因是否必填置否且不可编辑
     */
    public static void setNumberReasonRequired(IFormView view, String fieldName, ChangeData changeData) {
        // Only the two threshold fields affect whether a reason can be required.
        if (!"needresscorebelow".equals(fieldName) && !"needresscorehigh".equals(fieldName)) {
            return;
        }
        int rowIndex = changeData.getRowIndex();
        DynamicObject row = changeData.getDataEntity();
        // This reads the changed row after the edit, so clearing the last filled threshold locks
        // the flag and filling either threshold unlocks it.
        boolean noScoreLine = row.get("needresscorebelow") == null && row.get("needresscorehigh") == null;
        if (noScoreLine) {
            view.getModel().setValue("isresrequiredsn", Boolean.FALSE, rowIndex);
        }
        view.setEnable(!noScoreLine, rowIndex, "isresrequiredsn");
    }

    private static long indicatorId(DynamicObject panelRow) {
        // The first id field present on the row is used, since each panel entry stores the
        // indicator id under its own name; a row with none of them gives 0.
        return ID_FIELDS.stream().filter(field -> panelRow.toMap().containsKey(field)).findFirst()
                .map(panelRow::getLong).orElse(0L);
    }
}
