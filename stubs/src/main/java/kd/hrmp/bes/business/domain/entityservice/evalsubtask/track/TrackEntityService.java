// Stand-in for the evaluation service's tracking rows of a task's content (one row an evaluated object or an evaluator),
// shared by its track entity services: rows of the host's store, each with its progress worked out from its sub-tasks
// (rows of bes_evalsubtask): completeevalnum given (taskstatus C submitted or D waived) of totalevalnum, reviewednum
// submitted, waiverevalnum waived; the results of a row, worked out from its submitted sub-tasks' answers, are stored,
// with a named evaluator's state (evalstatus A pending, B done).
package kd.hrmp.bes.business.domain.entityservice.evalsubtask.track;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hrmp.bes.common.enums.EvalSubTaskStatusEnum;

import host.DataStore;

public abstract class TrackEntityService {

    private final String entityName;
    private final String numberField;

    /** The entity of the rows, and the field of the code a row names its object or evaluator by. */
    protected TrackEntityService(String entityName, String numberField) {
        this.entityName = entityName;
        this.numberField = numberField;
    }

    /** The service of the tracking rows of an entity (the track entities of evaluators, whose operations the host runs). */
    public static TrackEntityService of(String entityName) {
        return entityName.endsWith("trackevaluatoranon") ? new TrackEvaluatorAnonEntityService()
                : new TrackEvaluatorRealEntityService();
    }

    /** Of the sub-tasks of the row's task and content, those of its object or evaluator. */
    protected abstract QFilter subTaskFilter(DynamicObject row);

    public List<DynamicObject> subTasks(DynamicObject row) {
        return DataStore.query("bes_evalsubtask", new QFilter("evaltask.id", "=", row.getLong("evaltask")),
                new QFilter("taskcontentid", "=", row.getLong("taskcontentid")), subTaskFilter(row));
    }

    /** The rows that pass the filters (filters on the progress too), with their progress, which the stored rows keep. */
    protected List<DynamicObject> query(QFilter... filters) {
        return DataStore.rows(entityName).stream().map(this::withProgress)
                .filter(row -> Arrays.stream(filters).allMatch(filter -> filter == null || filter.matches(row)))
                .map(DataStore::copy).collect(Collectors.toList());
    }

    public List<DynamicObject> queryOriginalList(String selectFields, QFilter[] filters) {
        return query(filters);
    }

    public DynamicObject[] queryByIds(List<Object> ids) {
        return query(new QFilter("id", "in", ids)).toArray(new DynamicObject[0]);
    }

    protected DynamicObject queryById(Object id) {
        return query(new QFilter("id", "=", id)).stream().findFirst().orElse(null);
    }

    public DynamicObject queryAllById(Object id) {
        return queryById(id);
    }

    public DynamicObject queryAllPropById(Long id) {
        return queryById(id);
    }

    public DynamicObject[] queryByTaskIdAndContentId(Long taskId, Long contentId) {
        return query(new QFilter("evaltask.id", "=", taskId), new QFilter("taskcontentid", "=", contentId))
                .toArray(new DynamicObject[0]);
    }

    private DynamicObject withProgress(DynamicObject row) {
        return withProgress(row, subTasks(row));
    }

    private static DynamicObject withProgress(DynamicObject row, List<DynamicObject> subTasks) {
        row.set("totalevalnum", (long) subTasks.size());
        row.set("completeevalnum", subTasks.stream()
                .filter(subTask -> EvalSubTaskStatusEnum.isGiven(subTask.getString("taskstatus"))).count());
        row.set("reviewednum", subTasks.stream().filter(subTask -> "C".equals(subTask.getString("taskstatus"))).count());
        row.set("waiverevalnum", subTasks.stream().filter(subTask -> "D".equals(subTask.getString("taskstatus"))).count());
        return row;
    }

    /** The services of the tracking rows of a task's evaluated objects and evaluators. */
    public static List<TrackEntityService> all() {
        return Arrays.asList(new TrackEvalObjPerEntityService(), new TrackEvalObjOrgEntityService(),
                new TrackEvaluatorRealEntityService(), new TrackEvaluatorAnonEntityService());
    }

    /**
     * Works out and stores the content's rows: their progress, and from their submitted sub-tasks' answers their total
     * (totalscore: the evaluators' totals, each the score area's scores weighted by the indicators' weights or summed as
     * the content's calculation method says, averaged within an evaluation subject and weighted by the subjects'
     * weights where the content has subjects, at the content's accuracy and carry rule), each scored indicator's
     * weighted average, highest and lowest score (scoreentry) and the votes of the options of the indicators without
     * scores (noscoreentry).
     */
    public void refresh(DynamicObject task, DynamicObject content) {
        for (DynamicObject row : DataStore.query(entityName, new QFilter("evaltask.id", "=", task.getPkValue()),
                new QFilter("taskcontentid", "=", content.getPkValue()))) {
            List<DynamicObject> subTasks = subTasks(row);
            withProgress(row, subTasks);
            keepState(row, subTasks);
            List<DynamicObject> submitted = subTasks.stream().filter(subTask -> "C".equals(subTask.getString("taskstatus")))
                    .collect(Collectors.toList());
            row.set("totalscore", weighted(content, submitted, subTask -> total(content, subTask)));
            DynamicObjectCollection scores = row.getDynamicObjectCollection("scoreentry");
            DynamicObjectCollection votes = row.getDynamicObjectCollection("noscoreentry");
            scores.clear();
            votes.clear();
            for (DynamicObject indicator : content.getDynamicObjectCollection("indicatorsubentry")) {
                List<DynamicObject> options = content.getDynamicObjectCollection("optsubentry").stream()
                        .filter(option -> option.getLong("indicator") == indicator.getLong("id")).collect(Collectors.toList());
                List<BigDecimal> given = submitted.stream().map(subTask -> score(content, answer(subTask, indicator)))
                        .filter(Objects::nonNull).collect(Collectors.toList());
                if (!given.isEmpty()) {
                    DynamicObject score = scores.addNew();
                    score.set("scoreevalindientryid", indicator.getPkValue());
                    score.set("weightedavgscore", weighted(content, submitted, subTask -> score(content, answer(subTask, indicator))));
                    score.set("maxval", given.stream().max(BigDecimal::compareTo).get());
                    score.set("minval", given.stream().min(BigDecimal::compareTo).get());
                } else if (!options.isEmpty() && options.stream().allMatch(option -> option.get("optscore") == null)) {
                    List<List<String>> chosen = submitted.stream().map(subTask -> chosen(answer(subTask, indicator)))
                            .filter(choice -> !choice.isEmpty()).collect(Collectors.toList());
                    for (DynamicObject option : options) {
                        long count = chosen.stream().filter(choice -> choice.contains(option.getString("optsindicaseq"))).count();
                        DynamicObject vote = votes.addNew();
                        vote.set("indicator", indicator.getPkValue());
                        vote.set("evalindicatorentryid", option.getPkValue());
                        vote.set("optvotes", count);
                        vote.set("optratio", chosen.isEmpty() ? BigDecimal.ZERO
                                : BigDecimal.valueOf(count).divide(BigDecimal.valueOf(chosen.size()), 4, RoundingMode.HALF_UP));
                    }
                }
            }
            DataStore.save(entityName, row);
        }
    }

    /** Whether the rows' figures weigh their evaluations by evaluation subject, as an evaluated object's do. */
    protected boolean weighsSubjects() {
        return true;
    }

    /** Keeps what else a refreshed row shows of its sub-tasks (nothing but its progress and results here). */
    protected void keepState(DynamicObject row, List<DynamicObject> subTasks) {
    }

    /**
     * The sub-tasks' values averaged within each evaluation subject, the subjects weighted by their weights (alike when
     * none has one) where the content evaluates by subject (evalmainbody 10) and the rows weigh subjects, at the
     * content's accuracy and carry rule; none counts as zero.
     */
    private BigDecimal weighted(DynamicObject content, List<DynamicObject> subTasks,
            java.util.function.Function<DynamicObject, BigDecimal> value) {
        Map<String, List<BigDecimal>> bySubject = new LinkedHashMap<>();
        Map<String, BigDecimal> weights = new LinkedHashMap<>();
        boolean bySubjects = weighsSubjects() && "10".equals(content.getString("evalmainbody"));
        for (DynamicObject subTask : subTasks) {
            BigDecimal given = value.apply(subTask);
            if (given == null) {
                continue;
            }
            DynamicObject relation = subjectRow(content, subTask);
            String subject = "";
            BigDecimal weight = BigDecimal.ONE;
            boolean named = relation != null && relation.get("evalbody") != null;
            if (bySubjects && relation != null && !Objects.toString(relation.get(named ? "evalbody" : "evalbodynameanon"), "").isEmpty()) {
                subject = relation.getString(named ? "evalbody.id" : "evalbodynameanon");
                weight = relation.getBigDecimal(named ? "evalbodyweightreal" : "evalbodyweightanon");
            }
            bySubject.computeIfAbsent(subject, key -> new ArrayList<>()).add(given);
            weights.put(subject, weight);
        }
        BigDecimal sum = BigDecimal.ZERO;
        BigDecimal weightSum = BigDecimal.ZERO;
        BigDecimal averages = BigDecimal.ZERO;
        for (Map.Entry<String, List<BigDecimal>> subject : bySubject.entrySet()) {
            BigDecimal average = subject.getValue().stream().reduce(BigDecimal.ZERO, BigDecimal::add)
                    .divide(BigDecimal.valueOf(subject.getValue().size()), 10, RoundingMode.HALF_UP);
            sum = sum.add(average.multiply(weights.get(subject.getKey())));
            weightSum = weightSum.add(weights.get(subject.getKey()));
            averages = averages.add(average);
        }
        if (weightSum.signum() == 0) {
            // subjects without weights count alike
            sum = averages;
            weightSum = BigDecimal.valueOf(bySubject.size());
        }
        return rounded(content, weightSum.signum() == 0 ? BigDecimal.ZERO : sum.divide(weightSum, 10, RoundingMode.HALF_UP));
    }

    /** A value at the content's accuracy and carry rule. */
    private static BigDecimal rounded(DynamicObject content, BigDecimal value) {
        String carryType = content.getString("carrytype");
        RoundingMode rounding = "20".equals(carryType) ? RoundingMode.UP : "30".equals(carryType) ? RoundingMode.DOWN
                : RoundingMode.HALF_UP;
        return value.setScale(content.getInt("scoreaccuracy"), rounding);
    }

    /** The row of the content that gives a sub-task its evaluation subject: its relation, or its anonymous account. */
    private static DynamicObject subjectRow(DynamicObject content, DynamicObject subTask) {
        boolean anonymous = subTask.get("accountanon") != null;
        return content.getDynamicObjectCollection(anonymous ? "evaluatoranonsubentry" : "evaluatorrealsubentry").stream()
                .filter(row -> anonymous ? Objects.equals(row.getString("accountanon"), subTask.getString("accountanon"))
                        : row.getLong("id") == subTask.getLong("evaluatorrealentryid")).findFirst().orElse(null);
    }

    /**
     * An evaluator's total, as the evaluation page shows it: the scores of the score area's answers, weighted by the
     * indicators' weights (calcmethod 1), at the content's accuracy and carry rule.
     */
    private static BigDecimal total(DynamicObject content, DynamicObject subTask) {
        BigDecimal total = BigDecimal.ZERO;
        for (DynamicObject indicator : content.getDynamicObjectCollection("indicatorsubentry")) {
            BigDecimal score = score(content, answer(subTask, indicator));
            if (score != null && "0".equals(indicator.getString("areacode")) && !"2".equals(indicator.getString("indicatorclassify"))) {
                total = total.add("1".equals(content.getString("calcmethod"))
                        ? score.multiply(indicator.getBigDecimal("weight")).movePointLeft(2) : score);
            }
        }
        return rounded(content, total);
    }

    private static DynamicObject answer(DynamicObject subTask, DynamicObject indicator) {
        return subTask.getDynamicObjectCollection("entryentity").stream()
                .filter(answer -> answer.getLong("evalindicatorentryid") == indicator.getLong("id")).findFirst().orElse(null);
    }

    /** The options an answer chose, by their sequence numbers. */
    private static List<String> chosen(DynamicObject answer) {
        List<String> chosen = new ArrayList<>();
        if (answer != null && answer.getString("singlechoice") != null && !answer.getString("singlechoice").isEmpty()) {
            chosen.add(answer.getString("singlechoice"));
        }
        if (answer != null && answer.getString("multiplechoice") != null && !answer.getString("multiplechoice").isEmpty()) {
            chosen.addAll(Arrays.asList(answer.getString("multiplechoice").split(",")));
        }
        return chosen;
    }

    /** An answer's score: a numeric answer's value, or the scores of the options chosen; none where it has none. */
    private static BigDecimal score(DynamicObject content, DynamicObject answer) {
        if (answer != null && answer.get("numerical") != null) {
            return answer.getBigDecimal("numerical");
        }
        List<String> chosen = chosen(answer);
        return content.getDynamicObjectCollection("optsubentry").stream()
                .filter(option -> answer != null && option.getLong("indicator") == answer.getLong("evalindicatorentryid")
                        && chosen.contains(option.getString("optsindicaseq")) && option.get("optscore") != null)
                .map(option -> option.getBigDecimal("optscore")).reduce(BigDecimal::add).orElse(null);
    }

    /**
     * The return of an evaluator's evaluations: its submitted and waived sub-tasks go back to pending, with their
     * answers; the refusal ("number：reason") when it has none given.
     */
    public String returnEvaluations(DynamicObject row) {
        List<DynamicObject> given = subTasks(row).stream().filter(subTask -> EvalSubTaskStatusEnum.isGiven(
                subTask.getString("taskstatus"))).collect(Collectors.toList());
        if (given.isEmpty()) {
            return row.getString(numberField) + "：没有已评价或弃权的评价，无需退回。";
        }
        for (DynamicObject subTask : given) {
            subTask.set("taskstatus", "B");
            subTask.set("endtime", null);
            DataStore.save("bes_evalsubtask", subTask);
        }
        return null;
    }
}
