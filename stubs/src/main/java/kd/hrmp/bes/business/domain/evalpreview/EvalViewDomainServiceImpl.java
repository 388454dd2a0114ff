// Stand-in for the evaluation service's view service of a task, on the host's store.
package kd.hrmp.bes.business.domain.evalpreview;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

import host.DataStore;

public class EvalViewDomainServiceImpl implements EvalViewDomainService {

    /** The task, with the fields of the content (its evaluated-object type, ...) as the evaluation pages read them. */
    @Override
    public DynamicObject getEvalTaskById(long evalTaskId, long evalContentId) {
        DynamicObject task = DataStore.query("bes_evaltask", new QFilter("id", "=", evalTaskId)).stream().findFirst().orElse(null);
        DynamicObject content = task == null ? null : content(task, evalContentId);
        if (content == null) {
            return null;
        }
        content.toMap().forEach((name, value) -> {
            if (!"id".equals(name) && !(value instanceof DynamicObjectCollection) && !task.toMap().containsKey(name)) {
                task.set(name, value);
            }
        });
        return task;
    }

    @Override
    public DynamicObject getEvalContentById(long evalTaskId, long evalContentId) {
        DynamicObject task = DataStore.query("bes_evaltask", new QFilter("id", "=", evalTaskId)).stream().findFirst().orElse(null);
        return task == null ? null : content(task, evalContentId);
    }

    private static DynamicObject content(DynamicObject task, long contentId) {
        return task.getDynamicObjectCollection("contententryentity").stream()
                .filter(content -> content.getLong("id") == contentId).findFirst().orElse(null);
    }

    /**
     * The indicators by group, in the order of the areas and of the groups in them (name, indicators in order); the
     * indicators of no group (the total area's) come last under their area's name.
     */
    @Override
    public List<Pair<String, List<DynamicObject>>> getEvalIndGroupByContent(DynamicObject evalContent) {
        List<DynamicObject> indicators = evalContent.getDynamicObjectCollection("indicatorsubentry").stream()
                .sorted(Comparator.comparing(row -> row.getInt("seq"))).collect(Collectors.toList());
        List<Pair<String, List<DynamicObject>>> groups = new ArrayList<>();
        evalContent.getDynamicObjectCollection("groupsubentry").stream()
                .sorted(Comparator.comparing((DynamicObject group) -> group.getString("groupareacode"))
                        .thenComparing(group -> group.getInt("groupareaseq")))
                .forEach(group -> add(groups, group.getString("groupname"), indicators.stream()
                        .filter(indicator -> indicator.getLong("group") == group.getLong("id")).collect(Collectors.toList())));
        for (DynamicObject area : evalContent.getDynamicObjectCollection("areasubentry")) {
            add(groups, area.getString("areaname"), indicators.stream().filter(indicator -> indicator.getLong("group") == 0
                    && indicator.getLong("area") == area.getLong("id")).collect(Collectors.toList()));
        }
        return groups;
    }

    private static void add(List<Pair<String, List<DynamicObject>>> groups, String name, List<DynamicObject> indicators) {
        if (!indicators.isEmpty()) {
            groups.add(Pair.of(name, indicators));
        }
    }

    /** The options in order, by the id of their indicator. */
    @Override
    public Map<Long, List<DynamicObject>> getEvalIndOptionByContent(DynamicObject evalContent) {
        Map<Long, List<DynamicObject>> options = new LinkedHashMap<>();
        evalContent.getDynamicObjectCollection("optsubentry").stream().sorted(Comparator.comparing(row -> row.getInt("seq")))
                .forEach(option -> options.computeIfAbsent(option.getLong("indicator"), k -> new ArrayList<>()).add(option));
        return options;
    }

    /**
     * The object content items, as the field each one shows ("identifying"): TRUE those the content shows (its
     * discontent), FALSE the other items of its evaluated-object type.
     */
    @Override
    public Map<Boolean, List<String>> getEvalDiscByContent(DynamicObject evalContent) {
        Set<Long> shown = evalContent.getDynamicObjectCollection("discontent").stream()
                .map(row -> row.getLong("fbasedataid_id")).collect(Collectors.toSet());
        return DataStore.query("bes_evaledobjdiscont", new QFilter("evaledobjtype", "=", evalContent.getString("evaledobjtype")))
                .stream().collect(Collectors.partitioningBy(item -> shown.contains(item.getLong("id")),
                        Collectors.mapping(item -> item.getString("identifying"), Collectors.toList())));
    }
}
