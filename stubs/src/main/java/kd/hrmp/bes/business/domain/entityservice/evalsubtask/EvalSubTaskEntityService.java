// Stand-in for the evaluation service's data service of evaluation sub-tasks (bes_evalsubtask: an evaluator's answers
// for one evaluated object, objinfoperentryid or objinfoorgentryid) on the host's store.
package kd.hrmp.bes.business.domain.entityservice.evalsubtask;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class EvalSubTaskEntityService extends HRBaseServiceHelper {

    public EvalSubTaskEntityService() {
        super("bes_evalsubtask");
    }

    /** The sub-tasks of an evaluated person (the data source is not kept apart in the host's rows). */
    public DynamicObject[] queryEvalSubTaskByEvalObjPerId(Long taskId, Long contentId, Long objEntryId,
            String dataSource) {
        return byObject(taskId, contentId, "objinfoperentryid", objEntryId, null);
    }

    public DynamicObject[] queryEvalSubTaskByEvalObjOrgId(Long taskId, Long contentId, Long objEntryId,
            String dataSource) {
        return byObject(taskId, contentId, "objinfoorgentryid", objEntryId, null);
    }

    public DynamicObject[] queryByEvaluatorNumbersPer(List<String> numbers, Long taskId, Long contentId,
            Long objEntryId) {
        return byObject(taskId, contentId, "objinfoperentryid", objEntryId, new QFilter("evaluatornumber", "in", numbers));
    }

    public DynamicObject[] queryByEvaluatorNumbersOrg(List<String> numbers, Long taskId, Long contentId,
            Long objEntryId) {
        return byObject(taskId, contentId, "objinfoorgentryid", objEntryId, new QFilter("evaluatornumber", "in", numbers));
    }

    public DynamicObject[] queryByEvaluatorAccountsPer(List<String> accounts, Long taskId, Long contentId,
            Long objEntryId) {
        return byObject(taskId, contentId, "objinfoperentryid", objEntryId, new QFilter("accountanon", "in", accounts));
    }

    public DynamicObject[] queryByEvaluatorAccountsOrg(List<String> accounts, Long taskId, Long contentId,
            Long objEntryId) {
        return byObject(taskId, contentId, "objinfoorgentryid", objEntryId, new QFilter("accountanon", "in", accounts));
    }

    /** An evaluator's sub-tasks of the task's content: by employee, outer person, number or anonymous account. */
    public DynamicObject[] queryByEvalInterId(Object evaluatorId, Object taskId, Object contentId) {
        return byEvaluator(taskId, contentId, new QFilter("evalinternalper.id", "=", evaluatorId));
    }

    public DynamicObject[] queryByEvalOutEntryId(Object evaluatorId, Object taskId, Object contentId) {
        return byEvaluator(taskId, contentId, new QFilter("evaloutsiderentryid", "=", evaluatorId));
    }

    public DynamicObject[] queryByevaluatorNumber(Object evaluatorNumber, Object taskId, Object contentId) {
        return byEvaluator(taskId, contentId, new QFilter("evaluatornumber", "=", evaluatorNumber));
    }

    public DynamicObject[] queryByEvaluatorAnonEntryId(Object anonEntryId, Object taskId, Object contentId) {
        return byEvaluator(taskId, contentId, new QFilter("evaluatoranonentryid", "=", anonEntryId));
    }

    private DynamicObject[] byEvaluator(Object taskId, Object contentId, QFilter evaluator) {
        return loadDynamicObjectArray(new QFilter[] {new QFilter("evaltask.id", "=", taskId)
                .and(new QFilter("taskcontentid", "=", contentId)).and(evaluator)});
    }

    public DynamicObject[] queryByIds(List<Long> ids) {
        return loadDynamicObjectArray(new QFilter[] {new QFilter("id", "in", ids)});
    }

    private DynamicObject[] byObject(Long taskId, Long contentId, String objField, Long objEntryId, QFilter more) {
        QFilter filter = new QFilter("evaltask.id", "=", taskId).and(new QFilter("taskcontentid", "=", contentId))
                .and(new QFilter(objField, "=", objEntryId));
        return loadDynamicObjectArray(new QFilter[] {more == null ? filter : filter.and(more)});
    }
}
