// Stand-in for the evaluation service's template preview helper: a stored template, its indicators by group and its options by indicator.
package kd.hrmp.bes.business.domain.evalpreview;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

import host.DataStore;

public class EvalTempViewHelper {

    public DynamicObject queryById(long id) {
        return DataStore.query("bes_evaltemp", new QFilter("id", "=", id)).stream().findFirst().orElse(null);
    }

    /** The template's indicators in order, by the id of their group (0 for none). */
    public Map<Long, List<DynamicObject>> getIndicatorMap(DynamicObject template) {
        return groupBy(template, "indicatorentryentity", "group");
    }

    /** The template's options in order, by the id of their indicator row. */
    public Map<Long, List<DynamicObject>> getOptionMap(DynamicObject template) {
        return groupBy(template, "optentryentity", "indicator");
    }

    /** A stored evaluation task. */
    public DynamicObject queryTaskById(long id) {
        return DataStore.query("bes_evaltask", new QFilter("id", "=", id)).stream().findFirst().orElse(null);
    }

    /** A task content's indicators in order, by the id of their group (0 for none). */
    public Map<Long, List<DynamicObject>> getTaskIndicatorMap(DynamicObject content) {
        return groupBy(content, "indicatorsubentry", "group");
    }

    /** A task content's options in order, by the id of their indicator row. */
    public Map<Long, List<DynamicObject>> getTaskOptionMap(DynamicObject content) {
        return groupBy(content, "optsubentry", "indicator");
    }

    private static Map<Long, List<DynamicObject>> groupBy(DynamicObject template, String entry, String key) {
        Map<Long, List<DynamicObject>> rows = new LinkedHashMap<>();
        template.getDynamicObjectCollection(entry).stream().sorted(Comparator.comparing(row -> row.getInt("seq")))
                .forEach(row -> rows.computeIfAbsent(row.getLong(key), k -> new ArrayList<>()).add(row));
        return rows;
    }
}
