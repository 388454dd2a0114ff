// Stand-in for the evaluation service's group helper of a template: the group grids of the set-group form, and the indicators' group field.
package kd.hrmp.bes.business.domain.evalindicator;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;

public class EvalSetGroupHelper {

    /** One row per open-design indicator: its name and the sequence of its group ("" for none). */
    public static void createOPenDesignData(List<DynamicObject> indicators, IFormView view) {
        fill(indicators, view, templateGroups(view), "entryentity", "pointername", "combofield", "1");
    }

    /** One row per score indicator: its name and the sequence of its group ("" for none). */
    public static void createScoreData(List<DynamicObject> indicators, IFormView view) {
        fill(indicators, view, templateGroups(view), "scoreentryentity", "indicatorname", "group", "0");
    }

    private static DynamicObjectCollection templateGroups(IFormView view) {
        return view.getParentView().getModel().getEntryEntity("groupentryentity");
    }

    protected static void fill(List<DynamicObject> indicators, IFormView view, DynamicObjectCollection groups,
            String entry, String nameField, String groupField, String areaCode) {
        view.getModel().deleteEntryData(entry);
        int[] rows = view.getModel().batchCreateNewEntryRow(entry, indicators.size());
        for (int i = 0; i < rows.length; i++) {
            DynamicObject indicator = indicators.get(i);
            DynamicObject row = view.getModel().getEntryEntity(entry).get(rows[i]);
            row.set(nameField, indicator.getString("indicatorname"));
            row.set(groupField, groups.stream().filter(group -> group.getLong("id") == indicator.getLong("group")
                    && areaCode.equals(group.getString("groupareacode"))).findFirst()
                    .map(group -> String.valueOf(group.getLong("groupareaseq"))).orElse(""));
        }
    }

    /** An indicator of the score or open-design area whose group is gone goes to its area's first group. */
    public static void refreshField(IFormView templateView) {
        refresh(templateView.getModel().getEntryEntity("groupentryentity"),
                templateView.getModel().getEntryEntity("indicatorentryentity"));
    }

    protected static void refresh(DynamicObjectCollection groups, DynamicObjectCollection indicators) {
        for (DynamicObject indicator : indicators) {
            String areaCode = indicator.getString("areacode");
            boolean valid = groups.stream().anyMatch(group -> group.getLong("id") == indicator.getLong("group")
                    && group.getString("groupareacode").equals(areaCode));
            if (!valid && ("0".equals(areaCode) || "1".equals(areaCode))) {
                indicator.set("group", groups.stream().filter(group -> areaCode.equals(group.getString("groupareacode")))
                        .min((a, b) -> Long.compare(a.getLong("groupareaseq"), b.getLong("groupareaseq")))
                        .map(group -> group.getLong("id")).orElse(0L));
            }
        }
    }
}
