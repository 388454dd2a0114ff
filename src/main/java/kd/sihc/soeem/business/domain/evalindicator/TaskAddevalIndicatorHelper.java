package kd.sihc.soeem.business.domain.evalindicator;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.id.ID;

/**
 * 测评任务的评价内容：从测评模板带出评价内容的指标（indicatorsubentry）及选项（optsubentry）
 */
public final class TaskAddevalIndicatorHelper {

    private static final String[] INDICATOR_FIELDS = {"istemporary", "indicatorbase", "indicatortype", "indicatorname",
        "indicatordescription", "weight", "maximum", "minimum", "defaultmum", "isrequired", "needresscorebelow",
        "needresscorehigh", "isresrequired", "eval", "pclayout", "indicatorclassify"};

    private static final String[] OPTION_FIELDS = {"optname", "optscore", "isneedresopt", "optindicatortype",
        "istemporaryopt", "groupoptentryentityid", "isrequiredopt", "isresrequiredopt", "isscoredisplayopt",
        "indoptentryentityid"};

    private TaskAddevalIndicatorHelper() {
    }

    /**
     * 设置模板相关字段至评价内容下：评价内容的区域、分组已按模板生成，按模板指标及选项重建评价内容的指标及选项，
     * 指标的区域、分组及选项的指标对应到评价内容中的新行
     */
    public static void setEvalDataToTask(DynamicObject evalTemp, IFormView contentView) {
        Object contentId = contentView.getFormShowParameter().getCustomParam("contententryentityid");
        DynamicObject content = contentView.getParentView().getModel().getEntryEntity("contententryentity").stream()
                .filter(row -> Objects.equals(String.valueOf(contentId), row.getString("id"))).findFirst().orElse(null);
        if (content == null) {
            return;
        }
        Map<Long, DynamicObject> templateGroups = new HashMap<>();
        evalTemp.getDynamicObjectCollection("groupentryentity").forEach(group -> templateGroups.put(group.getLong("id"), group));
        DynamicObjectCollection indicators = content.getDynamicObjectCollection("indicatorsubentry");
        DynamicObjectCollection options = content.getDynamicObjectCollection("optsubentry");
        indicators.clear();
        options.clear();
        Map<Long, Long> newIndicatorIds = new HashMap<>();
        for (DynamicObject tplIndicator : evalTemp.getDynamicObjectCollection("indicatorentryentity")) {
            DynamicObject indicator = newRow(indicators);
            newIndicatorIds.put(tplIndicator.getLong("id"), indicator.getLong("id"));
            String areaCode = tplIndicator.getString("areacode");
            indicator.set("areacode", areaCode);
            indicator.set("area", content.getDynamicObjectCollection("areasubentry").stream()
                    .filter(area -> Objects.equals(areaCode, area.getString("acode"))).findFirst()
                    .map(area -> area.getLong("id")).orElse(0L));
            DynamicObject tplGroup = templateGroups.get(tplIndicator.getLong("group"));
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
            option.set("indicator", newIndicatorIds.get(tplOption.getLong("indicator")));
            for (String field : OPTION_FIELDS) {
                option.set(field, tplOption.get(field));
            }
        }
        contentView.getParentView().updateView("indicatorsubentry");
        contentView.getParentView().updateView("optsubentry");
        contentView.sendFormAction(contentView.getParentView());
    }

    private static DynamicObject newRow(DynamicObjectCollection rows) {
        DynamicObject row = rows.addNew();
        row.set("id", ID.genLongId());
        row.set("seq", rows.size());
        return row;
    }
}
