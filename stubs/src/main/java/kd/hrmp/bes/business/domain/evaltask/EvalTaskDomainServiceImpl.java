// Stand-in for the evaluation service's task domain service: an evaluation task made from a template, stored in the
// host's store; the start and end of tasks; the sub-tasks and tracking rows of a running task's objects and relations;
// its results worked out from the evaluations.
package kd.hrmp.bes.business.domain.evaltask;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.hrmp.bes.business.domain.checkservice.EvalTaskEvaluatorRealCheckHelper;
import kd.hrmp.bes.business.domain.entityservice.evalsubtask.track.TrackEntityService;
import kd.hrmp.bes.common.enums.EvalSubTaskStatusEnum;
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
     * Ends the tasks: ended (E) with today as their end date, no longer ended by schedule; the evaluations not given
     * (sub-tasks neither submitted nor waived) are treated as the task's process mode says (waive: they become waived, D).
     */
    @Override
    public void completedEvalTask(List<Long> evalTaskIds) {
        for (DynamicObject task : DataStore.query("bes_evaltask", new QFilter("id", "in", evalTaskIds))) {
            task.set("evaltaskstatus", EvalTaskStatusEnum.ENDED.getCode());
            task.set("enddate", new Date());
            task.set("autoend", "0");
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
        refreshEvalResult(evalTaskIds);
    }

    /**
     * Brings a running task's sub-tasks in line with its stored evaluation relations (a task that starts gets them
     * all): a pending sub-task (B) for each inner or outer evaluator of a relation that has none (by the relation's id,
     * evaluatorrealentryid), and for each anonymous account of an anonymous task with each evaluated object; the
     * pending ones of relations or objects gone are removed (those given stay); the evaluated objects' and evaluators'
     * tracking rows follow (a new evaluator gets one, one left without sub-tasks is marked removed), and the task's
     * counts and results.
     */
    @Override
    public void adjustingEvaluationRelationships(Long evalTaskId) {
        DynamicObject task = DataStore.query("bes_evaltask", new QFilter("id", "=", evalTaskId)).get(0);
        for (DynamicObject content : task.getDynamicObjectCollection("contententryentity")) {
            QFilter[] ofContent = {new QFilter("evaltask.id", "=", evalTaskId), new QFilter("taskcontentid", "=", content.getPkValue())};
            followObjects(task, content, ofContent);
            Map<String, DynamicObject> wanted = new LinkedHashMap<>();
            for (DynamicObject relation : content.getDynamicObjectCollection("evaluatorrealsubentry")) {
                relation.getDynamicObjectCollection("inevaluator").forEach(inner ->
                        wanted.put(relation.getPkValue() + "/1/" + inner.getLong("fbasedataid_id"), relation));
                EvalTaskEvaluatorRealCheckHelper.outerIds(content, relation)
                        .forEach(outer -> wanted.put(relation.getPkValue() + "/2/" + outer, relation));
            }
            List<DynamicObject> subTasks = DataStore.query("bes_evalsubtask", ofContent);
            for (DynamicObject subTask : subTasks) {
                String key = subTaskKey(subTask);
                if (subTask.get("accountanon") == null && wanted.remove(key) == null && "B".equals(subTask.getString("taskstatus"))) {
                    remove("bes_evalsubtask", subTask);
                }
            }
            wanted.forEach((key, relation) -> DataStore.add("bes_evalsubtask", newSubTask(task, content, relation, key.split("/"))));
            if ("2".equals(task.getString("realorcryptonym"))) {
                followAccounts(task, content, subTasks);
            }
            List<DynamicObject> left = DataStore.query("bes_evalsubtask", ofContent);
            for (DynamicObject subTask : left) {
                if (subTask.get("accountanon") == null) {
                    addTrackRow(task, content, subTask);
                }
            }
            for (DynamicObject row : DataStore.query("bes_trackevaluatorreal", ofContent)) {
                String evaluator = "2".equals(row.getString("evaluatorsource")) ? row.getString("evaloutsiderentryid")
                        : String.valueOf(row.getLong("evalinternalper"));
                row.set("removemark", left.stream().noneMatch(subTask -> subTaskKey(subTask).endsWith(
                        "/" + row.getString("evaluatorsource") + "/" + evaluator)));
                if ("2".equals(row.getString("evaluatorsource"))) {
                    // an outer evaluator is tracked with his name and phone as the content now gives them
                    setOuterDetails(row, content, row.getLong("evaloutsiderentryid"));
                }
                DataStore.save("bes_trackevaluatorreal", row);
            }
        }
        refreshEvalResult(Collections.singletonList(evalTaskId));
    }

    /** A row's reference to its task, as the seed gives it: the task's id and start date. */
    private static DynamicObject taskReference(DynamicObject task) {
        DynamicObject reference = new DynamicObject(new DynamicObjectType("evaltask"));
        reference.set("id", task.getPkValue());
        reference.set("startdate", task.get("startdate"));
        return reference;
    }

    /** Removes the stored row of an entity. */
    private static void remove(String entity, DynamicObject row) {
        DataStore.rows(entity).removeIf(stored -> QFilter.compare(stored.getPkValue(), row.getPkValue()) == 0);
    }

    /** The evaluated objects' tracking rows follow the content's objects: a row for a new one, none for one removed. */
    private static void followObjects(DynamicObject task, DynamicObject content, QFilter[] ofContent) {
        boolean person = !"20".equals(content.getString("evaledobjtype"));
        String entity = person ? "bes_trackevalobjper" : "bes_trackevalobjorg";
        String key = person ? "objinfoperentryid" : "objinfoorgentryid";
        List<String> fields = person ? Arrays.asList("pername", "pernumber", "perdatasource", "telephone", "percompany",
                "peradminorg", "perposition", "perstdpos", "perjob") : Arrays.asList("orgname", "orgnumber", "institutionaltype",
                "registerdate", "subcompany", "parmanageorg");
        Map<Long, DynamicObject> objects = new LinkedHashMap<>();
        content.getDynamicObjectCollection(person ? "objinfopersubentry" : "objinfoorgsubentry").forEach(o -> objects.put(o.getLong("id"), o));
        for (DynamicObject row : DataStore.query(entity, ofContent)) {
            if (objects.remove(row.getLong(key)) == null) {
                remove(entity, row);
            }
        }
        objects.forEach((id, object) -> {
            DynamicObject row = new DynamicObject(new DynamicObjectType(entity));
            row.set("id", ID.genLongId());
            row.set("evaltask", taskReference(task));
            row.set("taskcontentid", content.getPkValue());
            row.set(key, id);
            fields.forEach(field -> row.set(field, object.get(field)));
            DataStore.add(entity, row);
        });
    }

    /**
     * Each anonymous account of the content evaluates each evaluated object: a pending sub-task where it has none (the
     * pending ones of objects gone are removed), and the account's tracking row (its number, the 3 digits of its place
     * among the accounts).
     */
    private static void followAccounts(DynamicObject task, DynamicObject content, List<DynamicObject> subTasks) {
        boolean person = !"20".equals(content.getString("evaledobjtype"));
        String objectKey = person ? "objinfoperentryid" : "objinfoorgentryid";
        DynamicObjectCollection objects = content.getDynamicObjectCollection(person ? "objinfopersubentry" : "objinfoorgsubentry");
        for (DynamicObject subTask : subTasks) {
            if (subTask.get("accountanon") != null && "B".equals(subTask.getString("taskstatus"))
                    && objects.stream().noneMatch(object -> object.getLong("id") == subTask.getLong(objectKey))) {
                remove("bes_evalsubtask", subTask);
            }
        }
        DynamicObjectCollection accounts = content.getDynamicObjectCollection("evaluatoranonsubentry");
        for (DynamicObject account : accounts) {
            String number = String.format("%03d", accounts.indexOf(account) + 1);
            for (DynamicObject object : objects) {
                if (subTasks.stream().noneMatch(subTask -> account.getString("accountanon").equals(subTask.getString("accountanon"))
                        && subTask.getLong(objectKey) == object.getLong("id"))) {
                    DynamicObject subTask = anonymousRow("bes_evalsubtask", task, content, account, number);
                    subTask.set(objectKey, object.getPkValue());
                    subTask.set("perdatasource", object.getString("perdatasource"));
                    subTask.set("evalbodynameanon", account.get("evalbodynameanon"));
                    subTask.set("evalbodyweight", account.get("evalbodyweightanon"));
                    subTask.set("taskstatus", "B");
                    DataStore.add("bes_evalsubtask", withAnswerRows(content, subTask));
                }
            }
            if (DataStore.query("bes_trackevaluatoranon", new QFilter("evaltask.id", "=", task.getPkValue()),
                    new QFilter("taskcontentid", "=", content.getPkValue()), new QFilter("accountanon", "=", account.getString("accountanon"))).isEmpty()) {
                DynamicObject row = anonymousRow("bes_trackevaluatoranon", task, content, account, number);
                row.set("evalbodynameanon", account.get("evalbodynameanon"));
                row.set("evalbodyweightanon", account.get("evalbodyweightanon"));
                DataStore.add("bes_trackevaluatoranon", row);
            }
        }
    }

    private static DynamicObject anonymousRow(String entity, DynamicObject task, DynamicObject content, DynamicObject account,
            String number) {
        DynamicObject row = new DynamicObject(new DynamicObjectType(entity));
        row.set("id", ID.genLongId());
        row.set("evaltask", taskReference(task));
        row.set("taskcontentid", content.getPkValue());
        row.set("accountanon", account.getString("accountanon"));
        row.set("evaluatoranonentryid", account.getPkValue());
        row.set("evaluatornumber", number);
        return row;
    }

    /** A sub-task's relation, evaluator source and evaluator: "relation/1/employee" or "relation/2/outer". */
    private static String subTaskKey(DynamicObject subTask) {
        return subTask.getLong("evaluatorrealentryid") + "/" + subTask.getString("evaluatorsource") + "/"
                + ("2".equals(subTask.getString("evaluatorsource")) ? subTask.getLong("evaloutsiderentryid")
                : subTask.getLong("evalinternalper"));
    }

    private static DynamicObject newSubTask(DynamicObject task, DynamicObject content, DynamicObject relation, String[] key) {
        boolean person = !"20".equals(content.getString("evaledobjtype"));
        DynamicObject object = content.getDynamicObjectCollection(person ? "objinfopersubentry" : "objinfoorgsubentry").stream()
                .filter(row -> row.getLong("id") == relation.getLong("evaledobj")).findFirst().orElse(new DynamicObject());
        DynamicObject subTask = new DynamicObject(new DynamicObjectType("bes_evalsubtask"));
        subTask.set("id", ID.genLongId());
        subTask.set("evaltask", task.getPkValue());
        subTask.set("taskcontentid", content.getPkValue());
        subTask.set(person ? "objinfoperentryid" : "objinfoorgentryid", relation.getLong("evaledobj"));
        subTask.set("perdatasource", object.getString("perdatasource"));
        subTask.set("evaluatorrealentryid", relation.getPkValue());
        subTask.set("evaluatorsource", key[1]);
        subTask.set("1".equals(key[1]) ? "evalinternalper" : "evaloutsiderentryid", Long.valueOf(key[2]));
        subTask.set("taskstatus", "B");
        return withAnswerRows(content, subTask);
    }

    /** A new sub-task's answer rows: one for each indicator of the content, not yet answered. */
    private static DynamicObject withAnswerRows(DynamicObject content, DynamicObject subTask) {
        for (DynamicObject indicator : content.getDynamicObjectCollection("indicatorsubentry")) {
            DynamicObject answer = subTask.getDynamicObjectCollection("entryentity").addNew();
            answer.set("id", ID.genLongId());
            answer.set("evalindicatorentryid", indicator.getPkValue());
            answer.set("indicatortype", indicator.get("indicatortype"));
            answer.set("indicatorclassify", indicator.get("indicatorclassify"));
        }
        return subTask;
    }

    /** An outer evaluator's tracking row: his phone (as its number) and name, as the content's outer evaluator row gives them. */
    private static void setOuterDetails(DynamicObject row, DynamicObject content, long outerId) {
        content.getDynamicObjectCollection("realoutsidersubentry").stream().filter(o -> o.getLong("id") == outerId)
                .findFirst().ifPresent(person -> {
                    row.set("evaloroutnumber", person.getString("evalorouttel"));
                    row.set("evaloroutname", person.getString("evaloroutname"));
                });
    }

    /** The tracking row of a sub-task's evaluator, added when the content has none for it. */
    private static void addTrackRow(DynamicObject task, DynamicObject content, DynamicObject subTask) {
        boolean outer = "2".equals(subTask.getString("evaluatorsource"));
        long evaluator = subTask.getLong(outer ? "evaloutsiderentryid" : "evalinternalper");
        if (!DataStore.query("bes_trackevaluatorreal", new QFilter("evaltask.id", "=", task.getPkValue()),
                new QFilter("taskcontentid", "=", content.getPkValue()),
                new QFilter(outer ? "evaloutsiderentryid" : "evalinternalper.id", "=", evaluator)).isEmpty()) {
            return;
        }
        DynamicObject row = new DynamicObject(new DynamicObjectType("bes_trackevaluatorreal"));
        row.set("id", ID.genLongId());
        row.set("evaltask", taskReference(task));
        row.set("taskcontentid", content.getPkValue());
        row.set("evaluatorsource", outer ? "2" : "1");
        if (outer) {
            row.set("evaloutsiderentryid", evaluator);
            setOuterDetails(row, content, evaluator);
        } else {
            DynamicObject employee = DataStore.query("hrpi_employee", new QFilter("id", "=", evaluator)).get(0);
            row.set("evalinternalper", employee);
            row.set("user", employee.get("user"));
            row.set("evaloroutnumber", employee.getString("empnumber"));
            row.set("evaloroutname", employee.getString("person.name"));
        }
        row.set("number", task.getString("number"));
        row.set("name", task.getString("name"));
        row.set("evalstatus", "A");
        row.set("removemark", false);
        row.set("createtime", new Date());
        DataStore.add("bes_trackevaluatorreal", row);
    }

    /**
     * Counts again the tasks' sub-tasks (totalsubtask) and those given, submitted or waived (completedsubtask), and
     * works out their tracking rows' progress and results.
     */
    public void refreshEvalResult(List<Long> evalTaskIds) {
        for (DynamicObject task : DataStore.query("bes_evaltask", new QFilter("id", "in", evalTaskIds))) {
            task.getDynamicObjectCollection("contententryentity").forEach(content ->
                    TrackEntityService.all().forEach(rows -> rows.refresh(task, content)));
            List<DynamicObject> subTasks = DataStore.query("bes_evalsubtask", new QFilter("evaltask.id", "=", task.getPkValue()));
            task.set("totalsubtask", subTasks.size());
            task.set("completedsubtask", (int) subTasks.stream()
                    .filter(subTask -> EvalSubTaskStatusEnum.isGiven(subTask.getString("taskstatus"))).count());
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
