// Stand-in for the evaluation service's task domain service: an evaluation task made from a template, stored in the
// host's store; the end of tasks.
package kd.hrmp.bes.business.domain.evaltask;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.hrmp.bes.common.enums.EvalTaskStatusEnum;
import kd.hrmp.bes.common.enums.EvaluatorTypeEnum;
import kd.hrmp.bes.common.enums.ProcessModeEnum;

import host.DataStore;

public class EvalTaskDomainServiceImpl implements IEvalTaskDomainService {

    /**
     * A new task with one content that takes the template's areas, groups, indicators and options, with new ids
     * (an indicator's area and group, an option's indicator follow).
     */
    @Override
    public DynamicObject createEvalTaskByTpl(Long templateId) {
        DynamicObject template = DataStore.query("bes_evaltemp", new QFilter("id", "=", templateId)).get(0);
        DynamicObject task = new DynamicObject(new DynamicObjectType("bes_evaltask"));
        task.set("name", template.get("name"));
        task.set("evaltemp", template.getPkValue());
        DynamicObject content = task.getDynamicObjectCollection("contententryentity").addNew();
        content.set("id", ID.genLongId());
        content.set("evaltemp", template.getPkValue());
        Map<Long, Long> newIds = new HashMap<>();
        copy(template, "areaentryentity", content, "areasubentry", newIds);
        copy(template, "groupentryentity", content, "groupsubentry", newIds);
        copy(template, "indicatorentryentity", content, "indicatorsubentry", newIds);
        copy(template, "optentryentity", content, "optsubentry", newIds);
        for (DynamicObject indicator : content.getDynamicObjectCollection("indicatorsubentry")) {
            indicator.set("area", newIds.get(indicator.getLong("area")));
            indicator.set("group", newIds.getOrDefault(indicator.getLong("group"), 0L));
        }
        for (DynamicObject option : content.getDynamicObjectCollection("optsubentry")) {
            option.set("indicator", newIds.get(option.getLong("indicator")));
        }
        DataStore.save("bes_evaltask", task);
        return task;
    }

    private static void copy(DynamicObject template, String entry, DynamicObject content, String subEntry,
            Map<Long, Long> newIds) {
        DynamicObjectCollection rows = content.getDynamicObjectCollection(subEntry);
        for (DynamicObject row : template.getDynamicObjectCollection(entry)) {
            DynamicObject copy = DataStore.copy(row);
            copy.set("id", ID.genLongId());
            newIds.put(row.getLong("id"), copy.getLong("id"));
            rows.add(copy);
        }
    }

    /**
     * Ends the tasks: ended (E) with today as their end date; the evaluations not given (sub-tasks neither submitted
     * nor waived) are treated as the task's process mode says (waive: they become waived, D).
     */
    @Override
    public void completedEvalTask(List<Long> evalTaskIds) {
        for (DynamicObject task : DataStore.query("bes_evaltask", new QFilter("id", "in", evalTaskIds))) {
            task.set("evaltaskstatus", EvalTaskStatusEnum.ENDED.getCode());
            task.set("enddate", new Date());
            DataStore.save("bes_evaltask", task);
            if (!ProcessModeEnum.WAIVE.getCode().equals(task.getString("processmode"))) {
                continue;
            }
            for (DynamicObject subTask : DataStore.query("bes_evalsubtask", new QFilter("evaltask.id", "=", task.getPkValue()),
                    new QFilter("taskstatus", "not in", Arrays.asList("C", "D")))) {
                subTask.set("taskstatus", "D");
                DataStore.save("bes_evalsubtask", subTask);
            }
        }
    }

    /** Counts again the tasks' sub-tasks (totalsubtask) and those given, submitted or waived (completedsubtask). */
    public void refreshEvalResult(List<Long> evalTaskIds) {
        for (DynamicObject task : DataStore.query("bes_evaltask", new QFilter("id", "in", evalTaskIds))) {
            List<DynamicObject> subTasks = DataStore.query("bes_evalsubtask", new QFilter("evaltask.id", "=", task.getPkValue()));
            task.set("totalsubtask", subTasks.size());
            task.set("completedsubtask", (int) subTasks.stream()
                    .filter(subTask -> Arrays.asList("C", "D").contains(subTask.getString("taskstatus"))).count());
            DataStore.save("bes_evaltask", task);
        }
    }

    /** The kind of evaluator of a task's content: named or anonymous, as the task says; none for no such content. */
    public EvaluatorTypeEnum getEvaluatorTypeEnumByTask(long evalTaskId, long contentId) {
        DynamicObject task = DataStore.query("bes_evaltask", new QFilter("id", "=", evalTaskId)).stream().findFirst().orElse(null);
        if (task == null || task.getDynamicObjectCollection("contententryentity").stream()
                .noneMatch(content -> content.getLong("id") == contentId)) {
            return null;
        }
        return EvaluatorTypeEnum.getEnumByCode(task.getString("realorcryptonym"));
    }
}
