// Stand-in for the evaluation service's view service of a task, on the host's store: also an evaluator's sub-tasks
// (rows of bes_evalsubtask: the answers of one evaluator for one evaluated object, taskstatus B pending, C submitted,
// D waived) and the storing of their answers.
package kd.hrmp.bes.business.domain.evalpreview;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hrmp.bes.business.domain.evaltask.EvalTaskDomainServiceImpl;
import kd.hrmp.bes.common.dto.LoginParamDTO;
import kd.hrmp.bes.common.dto.ResultObjectDTO;
import kd.hrmp.bes.common.enums.EvalSubTaskStatusEnum;

import host.DataStore;

public class EvalViewDomainServiceImpl implements EvalViewDomainService {

    /** The fields of an answer row that hold the answer. */
    private static final List<String> ANSWER_FIELDS = Arrays.asList("singlechoice", "multiplechoice", "numerical",
            "shortanswer", "reason");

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
     * indicators of no group come last, by area: the total area's (acode 2) titled "总体评价", the others untitled.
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
            add(groups, "2".equals(area.getString("acode")) ? "总体评价" : "", indicators.stream().filter(indicator -> indicator.getLong("group") == 0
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

    /** The content's evaluated persons (type 10) or organisations (20) in order; given sub-task statuses, those that have one. */
    @Override
    public List<DynamicObject> getEvalObjByEntryId(DynamicObject evalContent, Map<Long, String> evalSubStatusMap) {
        String entry = "20".equals(evalContent.getString("evaledobjtype")) ? "objinfoorgsubentry" : "objinfopersubentry";
        return evalContent.getDynamicObjectCollection(entry).stream()
                .filter(obj -> evalSubStatusMap == null || evalSubStatusMap.containsKey(obj.getLong("id")))
                .sorted(Comparator.comparing(obj -> obj.getInt("seq"))).collect(Collectors.toList());
    }

    /** The sub-tasks of the evaluator signed in, for the content's evaluated objects; none for no evaluator. */
    public List<DynamicObject> getEvalSubTasks(long evalTaskId, long evalContentId, LoginParamDTO loginParam) {
        if (loginParam.getEvaluatorId() == null || loginParam.getEvaluatorId() == 0L) {
            return Collections.emptyList();
        }
        QFilter evaluator;
        if ("2".equals(loginParam.getEvaluatorType())) {
            evaluator = new QFilter("evaloutsiderentryid", "=", loginParam.getEvaluatorId());
        } else if ("3".equals(loginParam.getEvaluatorType())) {
            DynamicObject content = getEvalContentById(evalTaskId, evalContentId);
            String account = content == null ? null : content.getDynamicObjectCollection("evaluatoranonsubentry").stream()
                    .filter(anon -> anon.getLong("id") == loginParam.getEvaluatorId())
                    .map(anon -> anon.getString("accountanon")).findFirst().orElse(null);
            evaluator = new QFilter("accountanon", "=", account);
        } else {
            evaluator = new QFilter("evalinternalper.id", "=", loginParam.getEvaluatorId());
        }
        return DataStore.query("bes_evalsubtask", new QFilter("evaltask.id", "=", evalTaskId),
                new QFilter("taskcontentid", "=", evalContentId), evaluator);
    }

    /** The evaluated object of a sub-task: its person or organisation row of the content. */
    public static long getObjId(DynamicObject subTask, String evalObjType) {
        return subTask.getLong("20".equals(evalObjType) ? "objinfoorgentryid" : "objinfoperentryid");
    }

    /** A sub-task's answers by indicator (of one still to be given, an indicator not answered yet has none). */
    public Map<Long, ResultObjectDTO> getSubTaskResult(DynamicObject subTask) {
        Map<Long, ResultObjectDTO> results = new HashMap<>(16);
        for (DynamicObject answer : subTask.getDynamicObjectCollection("entryentity")) {
            if (!EvalSubTaskStatusEnum.isGiven(subTask.getString("taskstatus"))
                    && ANSWER_FIELDS.stream().allMatch(field -> answer.get(field) == null)) {
                continue;
            }
            ResultObjectDTO result = new ResultObjectDTO();
            result.setIndicatorId(answer.getLong("evalindicatorentryid"));
            result.setIndicatorType(answer.getString("indicatortype"));
            result.setIndicatorClassify(answer.getString("indicatorclassify"));
            result.setSingleChoice(answer.getString("singlechoice"));
            result.setMultipleChoice(answer.getString("multiplechoice"));
            result.setNumerical(answer.get("numerical") == null ? null : answer.getBigDecimal("numerical"));
            result.setEvaluate(answer.getString("shortanswer"));
            result.setReason(answer.getString("reason"));
            results.put(result.getIndicatorId(), result);
        }
        return results;
    }

    /**
     * Stores the answers and status of the evaluator's pending sub-tasks, by evaluated object (one already given stays
     * as it is): a submitted (C) or waived (D) sub-task gets its end time, a waived one keeps no answers. The preview's
     * link (evaluator enum 1) stores nothing.
     */
    public void mulUpdateSubTaskResultEntry(String evaluatorEnum, String evalObjType, LoginParamDTO loginParam,
            Map<Long, List<ResultObjectDTO>> resultMap, Map<Long, String> statusMap, DynamicObject evalTask,
            DynamicObject evalContent) {
        if ("1".equals(evaluatorEnum)) {
            return;
        }
        for (DynamicObject subTask : getEvalSubTasks(evalTask.getLong("id"), evalContent.getLong("id"), loginParam)) {
            long objId = getObjId(subTask, evalObjType);
            String status = statusMap.get(objId);
            if (status == null || EvalSubTaskStatusEnum.isGiven(subTask.getString("taskstatus"))) {
                continue;
            }
            // one answer row an indicator: a waived evaluation's rows keep no answer, the others take the results
            DynamicObjectCollection answers = subTask.getDynamicObjectCollection("entryentity");
            answers.forEach(answer -> ANSWER_FIELDS.forEach(field -> answer.set(field, null)));
            if (!"D".equals(status) && resultMap.get(objId) != null) {
                for (ResultObjectDTO result : resultMap.get(objId)) {
                    DynamicObject answer = answers.stream()
                            .filter(row -> Objects.equals(row.get("evalindicatorentryid"), result.getIndicatorId())).findFirst()
                            .orElseGet(answers::addNew);
                    answer.set("evalindicatorentryid", result.getIndicatorId());
                    answer.set("indicatortype", result.getIndicatorType());
                    answer.set("indicatorclassify", result.getIndicatorClassify());
                    answer.set("singlechoice", result.getSingleChoice());
                    answer.set("multiplechoice", result.getMultipleChoice());
                    answer.set("numerical", result.getNumerical());
                    answer.set("shortanswer", result.getEvaluate());
                    answer.set("reason", result.getReason());
                }
            }
            subTask.set("taskstatus", status);
            if (EvalSubTaskStatusEnum.isGiven(status)) {
                subTask.set("endtime", new Date());
                // a given evaluation's text columns left without an answer are stored empty, as the platform stores them
                answers.forEach(answer -> ANSWER_FIELDS.stream().filter(field -> !"numerical".equals(field))
                        .forEach(field -> answer.set(field, Objects.toString(answer.get(field), ""))));
            }
            DataStore.save("bes_evalsubtask", subTask);
        }
        new EvalTaskDomainServiceImpl().refreshEvalResult(Collections.singletonList(evalTask.getLong("id")));
    }
}
