// Stand-in for the evaluation service's tracking rows of named evaluators (bes_trackevaluatorreal: the task, its content,
// evaluatorsource 1 an employee evalinternalper or 2 an outer person evaloutsiderentryid, evaloroutnumber,
// evaloroutname, evalbody; the evaluator's user, the task's number and name, evalstatus, removemark, createtime, which
// the evaluator's participation list shows).
package kd.hrmp.bes.business.domain.entityservice.evalsubtask.track;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class TrackEvaluatorRealEntityService extends TrackEntityService {

    public TrackEvaluatorRealEntityService() {
        super("bes_trackevaluatorreal", "evaloroutnumber");
    }

    @Override
    protected QFilter subTaskFilter(DynamicObject row) {
        return "2".equals(row.getString("evaluatorsource"))
                ? new QFilter("evaloutsiderentryid", "=", row.getLong("evaloutsiderentryid"))
                : new QFilter("evalinternalper.id", "=", row.getLong("evalinternalper"));
    }

    /** An evaluator's figures average his own evaluations, whatever subject he evaluates each object under. */
    @Override
    protected boolean weighsSubjects() {
        return false;
    }

    /** The evaluator's participation: pending (A) until each of its evaluations is given (B). */
    @Override
    protected void keepState(DynamicObject row, List<DynamicObject> subTasks) {
        row.set("evalstatus", subTasks.isEmpty() || row.getLong("completeevalnum") < subTasks.size() ? "A" : "B");
    }

    /** The task content's named evaluators whose employee or outer person is one of the ids. */
    public DynamicObject[] queryAllRealByIds(List<Long> evaluatorIds, Long taskId, Long contentId) {
        return query(new QFilter("evaltask.id", "=", taskId), new QFilter("taskcontentid", "=", contentId),
                new QFilter("evalinternalper.id", "in", evaluatorIds).or(new QFilter("evaloutsiderentryid", "in", evaluatorIds)))
                .toArray(new DynamicObject[0]);
    }

    public DynamicObject[] queryByPkIds(List<Object> ids) {
        return queryByIds(ids);
    }

    public DynamicObject queryOnById(Object id) {
        return queryById(id);
    }
}
