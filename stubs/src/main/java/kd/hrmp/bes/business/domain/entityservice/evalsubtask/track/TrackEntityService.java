// Stand-in for the evaluation service's tracking rows of a task's content (one row an evaluated object or an evaluator),
// shared by its track entity services: rows of the host's store, each with its progress worked out from its sub-tasks
// (rows of bes_evalsubtask): completeevalnum given (taskstatus C submitted or D waived) of totalevalnum, reviewednum
// submitted, waiverevalnum waived.
package kd.hrmp.bes.business.domain.entityservice.evalsubtask.track;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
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

    /** The rows that pass the filters (filters on the progress too), with their progress. */
    protected List<DynamicObject> query(QFilter... filters) {
        return DataStore.query(entityName).stream().map(this::withProgress)
                .filter(row -> Arrays.stream(filters).allMatch(filter -> filter == null || filter.matches(row)))
                .collect(Collectors.toList());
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
        List<DynamicObject> subTasks = subTasks(row);
        row.set("totalevalnum", (long) subTasks.size());
        row.set("completeevalnum", subTasks.stream()
                .filter(subTask -> EvalSubTaskStatusEnum.isGiven(subTask.getString("taskstatus"))).count());
        row.set("reviewednum", subTasks.stream().filter(subTask -> "C".equals(subTask.getString("taskstatus"))).count());
        row.set("waiverevalnum", subTasks.stream().filter(subTask -> "D".equals(subTask.getString("taskstatus"))).count());
        return row;
    }

    /**
     * The return of an evaluator's evaluations: its submitted sub-tasks go back to pending, with their answers; the
     * refusal ("number：reason") when it has none submitted.
     */
    public String returnEvaluations(DynamicObject row) {
        List<DynamicObject> submitted = subTasks(row).stream().filter(subTask -> "C".equals(subTask.getString("taskstatus")))
                .collect(Collectors.toList());
        if (submitted.isEmpty()) {
            return row.getString(numberField) + "：没有已提交的评价，无需退回。";
        }
        for (DynamicObject subTask : submitted) {
            subTask.set("taskstatus", "B");
            subTask.set("endtime", null);
            DataStore.save("bes_evalsubtask", subTask);
        }
        return null;
    }
}
