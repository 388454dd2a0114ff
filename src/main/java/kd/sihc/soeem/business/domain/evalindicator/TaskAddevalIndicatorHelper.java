/*
 * Applies the template card logic to an evaluation task's content rows. The indicator list view's
 * parent is the content view, whose parent is the task view. The content row is found through the
 * content view's "contententryentityid" custom parameter. saveDataToEvalTmp and appendEntity pass
 * that row's indicatorsubentry, optsubentry and areasubentry to the inherited saveData and append.
 * setEvalDataToTask rebuilds a content row's indicators and options from a template, linking each
 * copy to the content's own area, group and indicator rows. Static methods with the same
 * signatures hide the parent's methods rather than override them, so callers must name this class
 * to get the task behaviour.
 */
package kd.sihc.soeem.business.domain.evalindicator;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.id.ID;

/**
 * 测评任务的评价内容指标：与测评模板的选择指标相同（区域卡片、名称校验、选项），指标及选项保存在测评任务评价内容行的
 * 指标子分录（indicatorsubentry）及选项子分录（optsubentry）；指标列表界面的上级为评价内容界面，再上级为测评任务界面
 */
public final class TaskAddevalIndicatorHelper extends AddevalIndicatorHelper {

    /**
     * Copied as they are from each template indicator. id, seq, area, group and areacode are set
     * separately, because they must point at rows of the content.
     */
    private static final String[] INDICATOR_FIELDS = {"istemporary", "indicatorbase", "indicatortype", "indicatorname",
        "indicatordescription", "weight", "maximum", "minimum", "defaultmum", "isrequired", "needresscorebelow",
        "needresscorehigh", "isresrequired", "eval", "pclayout", "indicatorclassify"};

    /**
     * Copied as they are from each template option. The indicator reference is mapped to the new
     * indicator row.
     */
    private static final String[] OPTION_FIELDS = {"optname", "optscore", "isneedresopt", "optindicatortype",
        "istemporaryopt", "groupoptentryentityid", "isrequiredopt", "isresrequiredopt", "isscoredisplayopt",
        "indoptentryentityid"};

    private TaskAddevalIndicatorHelper() {
        super();
    }

    /**
     * 设置模板相关字段至评价内容下：评价内容的区域、分组已按模板生成，按模板指标及选项重建评价内容的指标及选项，
     * 指标的区域、分组及选项的指标对应到评价内容中的新行
     */
    public static void setEvalDataToTask(DynamicObject evalTemp, IFormView contentView) {
        // Both sides are compared as strings, so the parameter matches whether it holds a number
        // or text.
        Object contentId = contentView.getFormShowParameter().getCustomParam("contententryentityid");
        DynamicObject content = contentView.getParentView().getModel().getEntryEntity("contententryentity").stream()
                .filter(row -> Objects.equals(String.valueOf(contentId), row.getString("id"))).findFirst().orElse(null);
        // Without a matching content row, nothing is changed or refreshed.
        if (content == null) {
            return;
        }
        Map<Long, DynamicObject> templateGroups = new HashMap<>();
        evalTemp.getDynamicObjectCollection("groupentryentity").forEach(group -> templateGroups.put(group.getLong("id"), group));
        DynamicObjectCollection indicators = content.getDynamicObjectCollection("indicatorsubentry");
        DynamicObjectCollection options = content.getDynamicObjectCollection("optsubentry");
        // Both entries are cleared, so the template replaces any indicators and options the
        // content already had.
        indicators.clear();
        options.clear();
        // Maps each template indicator id to its new row id, so the options below can be relinked.
        Map<Long, Long> newIndicatorIds = new HashMap<>();
        for (DynamicObject tplIndicator : evalTemp.getDynamicObjectCollection("indicatorentryentity")) {
            DynamicObject indicator = newRow(indicators);
            newIndicatorIds.put(tplIndicator.getLong("id"), indicator.getLong("id"));
            String areaCode = tplIndicator.getString("areacode");
            indicator.set("areacode", areaCode);
            // The area is the content's area row with the same code, or 0 when there is none.
            indicator.set("area", content.getDynamicObjectCollection("areasubentry").stream()
                    .filter(area -> Objects.equals(areaCode, area.getString("acode"))).findFirst()
                    .map(area -> area.getLong("id")).orElse(0L));
            DynamicObject tplGroup = templateGroups.get(tplIndicator.getLong("group"));
            // Content groups have their own ids, so a template group is matched by area code and
            // sequence within the area. A missing template group, or no match, gives 0.
            indicator.set("group", tplGroup == null ? 0L : content.getDynamicObjectCollection("groupsubentry").stream()
                    .filter(group -> Objects.equals(tplGroup.getString("groupareacode"), group.getString("groupareacode"))
                            && tplGroup.getLong("groupareaseq") == group.getLong("groupareaseq")).findFirst()
                    .map(group -> group.getLong("id")).orElse(0L));
            for (String field : INDICATOR_FIELDS) {
                indicator.set(field, tplIndicator.get(field));
            }
        }
        for (DynamicObject tplOption : evalTemp.getDynamicObjectCollection("optentryentity")) {
            DynamicObject option = newRow(options);
            // An option whose template indicator was not copied gets a null indicator.
            option.set("indicator", newIndicatorIds.get(tplOption.getLong("indicator")));
            for (String field : OPTION_FIELDS) {
                option.set(field, tplOption.get(field));
            }
        }
        // Both subentries live on the task view, so that view is refreshed and then receives the
        // form action.
        contentView.getParentView().updateView("indicatorsubentry");
        contentView.getParentView().updateView("optsubentry");
        contentView.sendFormAction(contentView.getParentView());
    }

    /**
     * 评价内容集合中 ID 为 contentId 的评价内容行，没有时为空
     */
    public static DynamicObject getContentDy(DynamicObjectCollection contents, Long contentId) {
        // The primary key and contentId must be equal as the same boxed type for a match.
        // Otherwise the result is null.
        return contents.stream().filter(content -> Objects.equals(content.getPkValue(), contentId)).findFirst().orElse(null);
    }

    /**
     * 评价内容行在其界面（view）上级的测评任务评价内容分录中的行号
     */
    public static int getContentIndex(DynamicObject content, IFormView view) {
        // Returns the zero-based index, or -1 when the row is not in the task view's content
        // entry.
        return indexOf(content, view.getParentView().getModel().getEntryEntity("contententryentity"));
    }

    /**
     * 评价内容行在调整评价关系界面（view，其模型即测评任务）的评价内容分录中的行号
     */
    public static int getTrackContentIndex(DynamicObject content, IFormView view) {
        return indexOf(content, view.getModel().getEntryEntity("contententryentity"));
    }

    private static int indexOf(DynamicObject content, DynamicObjectCollection contents) {
        for (int index = 0; index < contents.size(); index++) {
            if (Objects.equals(contents.get(index).getPkValue(), content.getPkValue())) {
                return index;
            }
        }
        return -1;
    }

    /**
     * 指标列表界面所属的评价内容行
     */
    public static DynamicObject getContent(IFormView view) {
        // Goes up from the indicator list view to the content view, which holds the content id,
        // and to the task view, which holds the content entry.
        IFormView contentView = view.getParentView();
        return getContentDy(contentView.getParentView().getModel().getEntryEntity("contententryentity"),
                contentView.getFormShowParameter().getCustomParam("contententryentityid"));
    }

    /**
     * 区域卡片的指标保存到评价内容的指标及选项
     */
    public static void saveDataToEvalTmp(IFormView view, String area) {
        DynamicObject content = getContent(view);
        if (content != null) {
            // The owner view passed is the task view, two levels up, so saveData's form action
            // goes to the view that holds the content rows.
            saveData(view, area, view.getParentView().getParentView(), content.getDynamicObjectCollection("indicatorsubentry"),
                    content.getDynamicObjectCollection("optsubentry"), content.getDynamicObjectCollection("areasubentry"));
        }
    }

    /**
     * 指标库的指标追加到评价内容的指标及选项
     */
    public static void appendEntity(IFormView view, DynamicObject[] indicators) {
        DynamicObject content = getContent(view);
        if (content != null) {
            append(view, indicators, content.getDynamicObjectCollection("indicatorsubentry"),
                    content.getDynamicObjectCollection("optsubentry"), content.getDynamicObjectCollection("areasubentry"));
        }
    }

    /**
     * addNew has already appended the row, so the size is its position. For example, the first row
     * gets seq 1, unlike the base class, which adds one before appending.
     */
    private static DynamicObject newRow(DynamicObjectCollection rows) {
        DynamicObject row = rows.addNew();
        row.set("id", ID.genLongId());
        row.set("seq", rows.size());
        return row;
    }
}
