// Stand-in for the Cosmic platform's operation service: runs an entity's operation on rows, writing the host's store.
// Besides save, the evaluation task's operations: finish (its checks, then it starts now, with its evaluations, or waits
// for its start date) and suspend (a task in progress pauses); and the return of evaluators' evaluations (their tracking rows: the
// submitted sub-tasks go back to pending, the results follow; a row with none is refused, with its message).
package kd.bos.servicehelper.operation;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.hrmp.bes.business.domain.checkservice.EvalTaskAnonymousReviewerCheckHelper;
import kd.hrmp.bes.business.domain.checkservice.EvalTaskContCheckHelper;
import kd.hrmp.bes.business.domain.checkservice.EvalTaskEvaluatorRealCheckHelper;
import kd.hrmp.bes.business.domain.entityservice.evalsubtask.track.TrackEntityService;
import kd.hrmp.bes.business.domain.evalsubtask.EvalTaskSetObHelper;
import kd.hrmp.bes.business.domain.evaltask.EvalTaskDomainServiceImpl;
import kd.hrmp.bes.common.dto.CheckValidateMsg;
import kd.hrmp.bes.common.enums.EvalTaskStatusEnum;

import host.DataStore;

public class OperationServiceHelper {

    private static final EvalTaskDomainServiceImpl TASK_SERVICE = new EvalTaskDomainServiceImpl();

    public static OperationResult executeOperate(String operateKey, String entity, DynamicObject[] rows,
            OperateOption option) {
        OperationResult result = new OperationResult();
        for (DynamicObject row : rows) {
            String refused = null;
            if ("finish".equals(operateKey)) {
                refused = finish(row);
            } else if ("suspend".equals(operateKey)) {
                refused = status(row, EvalTaskStatusEnum.IN_PROGRESS, EvalTaskStatusEnum.PAUSED);
            } else if ("terminate".equals(operateKey)) {
                refused = terminate(row);
            } else if ("return".equals(operateKey)) {
                refused = TrackEntityService.of(entity).returnEvaluations(row);
            } else if (!"save".equals(operateKey)) {
                throw new UnsupportedOperationException("Operation " + operateKey + " is not run by the host");
            }
            if (refused == null) {
                result.getSuccessPkIds().add(DataStore.save(entity, row));
                if ("finish".equals(operateKey) && EvalTaskStatusEnum.IN_PROGRESS.getCode().equals(row.getString("evaltaskstatus"))) {
                    // a task that starts gets its evaluations
                    TASK_SERVICE.adjustingEvaluationRelationships(row.getLong("id"));
                } else if ("return".equals(operateKey)) {
                    TASK_SERVICE.refreshEvalResult(java.util.Collections.singletonList(row.getLong("evaltask")));
                }
            } else if ("return".equals(operateKey)) {
                result.setSuccess(false);
                result.getAllErrorOrValidateInfo().add(new OperateInfo(row.getPkValue(), refused));
            } else {
                // each row refused says why
                result.setSuccess(false);
                result.setMessage(result.getMessage() == null ? refused : result.getMessage() + "\n" + refused);
            }
        }
        return result;
    }

    /** A task on hold passes the checks of its contents, then starts by hand now, or at its start date. */
    private static String finish(DynamicObject task) {
        List<CheckValidateMsg> checks = java.util.Arrays.asList(EvalTaskContCheckHelper.scoreIndicatorSetSaveCheck(task),
                EvalTaskSetObHelper.setObInfoIsEmpty(task), "2".equals(task.getString("realorcryptonym"))
                        ? EvalTaskAnonymousReviewerCheckHelper.setAnonymousReviewerSaveCheck(task)
                        : EvalTaskEvaluatorRealCheckHelper.evaluatorSaveCheck(task));
        for (CheckValidateMsg check : checks) {
            if (!check.getPass()) {
                return String.join("\n", check.getMsgList());
            }
        }
        boolean byHand = !"1".equals(task.getString("autostart"));
        String refused = status(task, EvalTaskStatusEnum.ON_HOLD,
                byHand ? EvalTaskStatusEnum.IN_PROGRESS : EvalTaskStatusEnum.PENDING_START);
        if (refused == null && byHand) {
            // started by hand now: its start date is today's
            task.set("startdate", new java.util.Date());
        }
        return refused;
    }

    /** A task in progress or paused ends early (F) today, for the reason it carries. */
    private static String terminate(DynamicObject task) {
        String refused = status(task, EvalTaskStatusEnum.PAUSED, EvalTaskStatusEnum.TERMINATED);
        if (refused != null) {
            refused = status(task, EvalTaskStatusEnum.IN_PROGRESS, EvalTaskStatusEnum.TERMINATED);
        }
        if (refused == null) {
            task.set("enddate", new java.util.Date());
        }
        return refused;
    }

    private static String status(DynamicObject task, EvalTaskStatusEnum from, EvalTaskStatusEnum to) {
        if (!from.getCode().equals(task.getString("evaltaskstatus"))) {
            return String.format("测评任务“%s”的状态不允许此操作。", task.getString("name"));
        }
        task.set("evaltaskstatus", to.getCode());
        return null;
    }
}
