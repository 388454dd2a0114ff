/*
 * Drives the start, suspend, complete and end actions for a single evaluation task, whose id every
 * handler reads from the form's custom parameter "taskid" and loads from the bes_evaltask entity.
 * Each action runs in up to three steps: beforeDoOperation checks preconditions, afterDoOperation
 * asks the user to confirm or opens a dialog, and confirmCallBack or closedCallBack carries out
 * the change. The three steps are joined by callback ids: "start_ShowForm", "autoEnd_ShowForm",
 * "button_suspendShowForm" and "soeem_endevaltask". The suspend message template id found before
 * the operation runs is put in the page cache under "msgtplid" and read back when the suspend is
 * confirmed.
 */
package kd.sihc.soeem.formplugin.web.evaluation.track;

import com.google.common.collect.Lists;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRBaseUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hrmp.bes.business.domain.BesServiceFactory;
import kd.hrmp.bes.business.domain.entityservice.evalsubtask.EvalTaskEntityService;
import kd.hrmp.bes.business.domain.entityservice.evalsubtask.track.TrackEvalObjOrgEntityService;
import kd.hrmp.bes.business.domain.entityservice.evalsubtask.track.TrackEvalObjPerEntityService;
import kd.hrmp.bes.business.domain.evaltask.EvalTaskDomainServiceImpl;
import kd.hrmp.bes.business.domain.evaltask.IEvalTaskDomainService;
import kd.hrmp.bes.common.enums.EvalMsgOpEnum;
import kd.hrmp.bes.common.enums.EvalTaskStatusEnum;
import kd.hrmp.bes.common.enums.ProcessModeEnum;
import kd.hrmp.bes.common.utils.NumberNameConvertUtils;
import kd.sihc.soeem.business.domain.msg.EvalMsgSendDomainService;
import kd.sihc.soeem.formplugin.web.evaluation.tpl.AppLogUtils;

import org.apache.commons.collections4.CollectionUtils;

public class EvalTrackListButtonPlugin extends HRDynamicFormBasePlugin {

    private static final Log LOGGER = LogFactory.getLog(EvalTrackListButtonPlugin.class);

    /**
     * Entity services for the person and organisation evaluation objects; confirmCallBack uses
     * them to find objects with no completed evaluation before a task is completed.
     */
    private final TrackEvalObjPerEntityService evalObjPerEntityService = BesServiceFactory.getService(TrackEvalObjPerEntityService.class);
    private final TrackEvalObjOrgEntityService evalObjOrgEntityService =BesServiceFactory.getService(TrackEvalObjOrgEntityService.class);

    private final EvalTaskEntityService evalTaskEntityService = new EvalTaskEntityService();
    /**
     * Static helpers are built once per class and shared by every plugin instance; TASK_HELPER
     * reads and updates rows of bes_evaltask by id.
     */
    private static final HRBaseServiceHelper TASK_HELPER = new HRBaseServiceHelper("bes_evaltask");
    private static final EvalMsgSendDomainService EVAL_MSG_SEND_DOMAIN_SERVICE = new EvalMsgSendDomainService();
    private static final IEvalTaskDomainService TASK_DOMAIN_SERVICE = new EvalTaskDomainServiceImpl();

    // Message template used when the suspend notification is sent
    private Long MSGTPLID = null;

    /**
     * Runs before the platform executes a toolbar operation, so setting cancel here stops the
     * operation from running at all.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        Object taskID = getView().getFormShowParameter().getCustomParam("taskid");
        // The task is loaded for every operation key, but only the "start" branch reads it.
        DynamicObject task = TASK_HELPER.loadDynamicObject(new QFilter("id", "=", taskID));
        if (HRObjectUtils.equals(operateKey, "start")) {
            // Start of today in UTC+8
            LocalDate localDate = LocalDate.now();
            // LocalDate.now() takes the date in the JVM's default zone, and that date's midnight
            // is then fixed at UTC+8. If planenddate is yesterday, nowDate is after it and start
            // is refused. If planenddate is exactly today's midnight at UTC+8, after() returns
            // false and start is allowed.
            Date nowDate = Date.from(localDate.atStartOfDay(ZoneOffset.ofHours(8)).toInstant());
            Date planenddate = task.getDate("planenddate");
            boolean result = nowDate.after(planenddate);
            if (result) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("\u5df2\u8d85\u8fc7\u8ba1\u5212\u7ed3\u675f\u65e5\u671f\uff0c\u8bf7\u8c03\u6574\u540e\u518d\u8fdb\u884c\u542f\u52a8\u3002", "EvalTrackListButtonPlugin_4", "sihc-soeem-formplugin", new Object[0]));
                // Cancelling stops the "start" operation, so no confirm dialog opens and
                // confirmCallBack does nothing for this start.
                args.setCancel(true);
            } else {
                // The status change happens only in confirmCallBack once the user answers Yes;
                // this step only opens the dialog.
                ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("start_ShowForm", this);
                this.getView().showConfirm(ResManager.loadKDString("\u542f\u52a8\u540e\u5c06\u8fdb\u5165\u8ddf\u8e2a\u72b6\u6001\uff0c\u662f\u5426\u786e\u5b9a\uff1f", "EvalTrackListButtonPlugin_5", "sihc-soeem-formplugin", new Object[0]),
                        MessageBoxOptions.OKCancel, confirmCallBackListener);
            }
        }
        if (HRObjectUtils.equals(operateKey, "suspend")) {
            // The custom parameter is cast straight to Long, so "taskid" has to hold a Long value
            // here.
            progressSuspend(args, (Long) taskID);
        }
    }

    /**
     * Checks that a suspend message template exists when a message has to be sent.
     *
     * @param args
     * @param taskID
     */
    private void progressSuspend(BeforeDoOperationEventArgs args, Long taskID) {
        // The message service works on lists of task ids, so the single task is wrapped in a list.
        List<Long> taskIds = Lists.newArrayListWithExpectedSize(10);
        taskIds.add(taskID);
        // The template lookup runs only when the service reports that a suspend message has to be
        // sent; if none is needed, nothing is cached and suspend goes ahead.
        if (EVAL_MSG_SEND_DOMAIN_SERVICE.isNeedSendMsg(taskIds, EvalMsgOpEnum.SUSPEND)) {
            Long suspendId = EVAL_MSG_SEND_DOMAIN_SERVICE.mateMsgTemp(EvalMsgOpEnum.SUSPEND);
            // With no matching template the suspend operation is cancelled, so the user cannot
            // suspend a task whose notification could not be sent.
            if (Objects.isNull(suspendId)) {
                getView().showErrorNotification(ResManager.loadKDString("\u6682\u505c\u5931\u8d25\uff0c\u672a\u627e\u5230\u7b26\u5408\u6761\u4ef6\u7684\u6d88\u606f\u6a21\u677f\uff0c\u8bf7\u68c0\u67e5\u6d88\u606f\u6a21\u677f\u6570\u636e\u3002", "EvalTrackListButtonPlugin_10", "sihc-soeem-formplugin", new Object[0]));
                args.setCancel(Boolean.TRUE);
            } else {
                MSGTPLID = suspendId;
                // The page cache holds the template id until suspendButtonTrue, which reads it
                // back from the cache and overwrites the field.
                getPageCache().put("msgtplid", String.valueOf(suspendId));
            }
        }

    }

    /**
     * Runs after the platform operation, and turns the "complete", "suspend" and "endevaltask"
     * keys into dialogs; the real changes are made in the callbacks.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);

        Object taskID = getView().getFormShowParameter().getCustomParam("taskid");
        DynamicObject task = TASK_HELPER.loadDynamicObject(new QFilter("id", "=", taskID));
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if (operateKey.equals("complete")) {
            int totalSubTask = task.getInt("totalsubtask");
            int completedSubTask = task.getInt("completedsubtask");
            String autoEnd = task.getString("autoend");
            // Subtasks count as all done only when the two counters match and the total is not
            // zero. For example, 5 of 5 gives true, 3 of 5 gives false, and 0 of 0 is forced to
            // false by the check below.
            boolean completedTaskFlag = totalSubTask == completedSubTask;
            if (totalSubTask == 0) {
                completedTaskFlag = false;
            }
            // Auto end applies only when the autoend field holds the string "1"; any other value,
            // null included, counts as off.
            boolean autoEndFlag = "1".equals(autoEnd);
            String processmode = task.getString("processmode");
            String processModeName = ProcessModeEnum.getName(processmode);
            // The four if-blocks below cover every combination of the two flags, so exactly one
            // confirm is shown. They differ only in the message key and whether the process mode
            // name fills its placeholder; all of them share the "autoEnd_ShowForm" callback, so
            // confirmCallBack treats them the same way.
            if (autoEndFlag && completedTaskFlag) {
                ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("autoEnd_ShowForm", this);
                this.getView().showConfirm(ResManager.loadKDString("\u5f53\u524d\u4e3a\u5b9a\u65f6\u4efb\u52a1\u7ed3\u675f\u6a21\u5f0f\uff0c\u5c06\u66f4\u65b0\u5b9a\u65f6\u4efb\u52a1\u7ed3\u675f\u4e3a\u5426\uff0c\u662f\u5426\u786e\u5b9a\uff1f", "EvalTrackListButtonPlugin_0", "sihc-soeem-formplugin", new Object[0]),
                        MessageBoxOptions.OKCancel, confirmCallBackListener);
            }
            if (autoEndFlag && !completedTaskFlag) {
                ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("autoEnd_ShowForm", this);
                this.getView().showConfirm(ResManager.loadKDString("\u5f53\u524d\u4e3a\u5b9a\u65f6\u4efb\u52a1\u7ed3\u675f\u6a21\u5f0f\u5b58\u5728\u672a\u53c2\u4e0e\u8bc4\u4ef7\u8005\uff0c\u5c06\u66f4\u65b0\u5b9a\u65f6\u4efb\u52a1\u7ed3\u675f\u4e3a\u5426\uff0c\u672a\u53c2\u4e0e\u8bc4\u4ef7\u8005\u5c06\u6309\u7167%s\u5904\u7406\uff0c\u662f\u5426\u786e\u5b9a\uff1f", "EvalTrackListButtonPlugin_1", "sihc-soeem-formplugin", new Object[]{processModeName}),
                        MessageBoxOptions.OKCancel, confirmCallBackListener);
            }
            if (!autoEndFlag && completedTaskFlag) {
                ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("autoEnd_ShowForm", this);
                this.getView().showConfirm(ResManager.loadKDString("\u5b8c\u6210\u5f53\u524d\u6d4b\u8bc4\u4efb\u52a1\uff0c\u662f\u5426\u786e\u5b9a\uff1f", "EvalTrackListButtonPlugin_2", "sihc-soeem-formplugin", new Object[0]),
                        MessageBoxOptions.OKCancel, confirmCallBackListener);
            }
            if (!autoEndFlag && !completedTaskFlag) {
                ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("autoEnd_ShowForm", this);
                this.getView().showConfirm(ResManager.loadKDString("\u5b58\u5728\u672a\u53c2\u4e0e\u8bc4\u4ef7\u8005\uff0c\u672a\u53c2\u4e0e\u8bc4\u4ef7\u8005\u5c06\u6309\u7167%s\u5904\u7406\uff0c\u662f\u5426\u786e\u5b9a\uff1f", "EvalTrackListButtonPlugin_3", "sihc-soeem-formplugin", new Object[]{processModeName}),
                        MessageBoxOptions.OKCancel, confirmCallBackListener);
            }
        }
        // Suspend reaches this confirm only if beforeDoOperation did not cancel it, meaning either
        // no message was needed or a template id was cached.
        if (operateKey.equals("suspend")) {
            suspendButtonHandle();
        }
        // Ending the task is done by the soeem_endevaltask dialog; its result comes back through
        // closedCallBack.
        if (operateKey.equals("endevaltask")) {
            showEndEvalTaskForm();
        }
    }

    /**
     * Opens the end-task dialog as a modal form.
     */
    private void showEndEvalTaskForm() {
        // The dialog gets the same task id through its own "taskid" custom parameter, and its
        // close callback id is the same as the form id, which closedCallBack matches on.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("soeem_endevaltask");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCaption(ResManager.loadKDString("\u7ec8\u6b62", "EvalTrackListButtonPlugin_18", "sihc-soeem-formplugin", new Object[0]));
        CloseCallBack callBack = new CloseCallBack(this, "soeem_endevaltask");
        parameter.setCloseCallBack(callBack);
        Long taskID = (Long) getView().getFormShowParameter().getCustomParam("taskid");
        parameter.setCustomParam("taskid", taskID);
        this.getView().showForm(parameter);
    }

    private void suspendButtonHandle() {

        // A Cancel answer still reaches confirmCallBack under this id, where suspendButtonTrue
        // checks the result.
        ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("button_suspendShowForm", this);
        this.getView().showConfirm(ResManager.loadKDString("\u6682\u505c\u540e\uff0c\u8bc4\u4ef7\u8005\u5c06\u4e0d\u80fd\u8fdb\u884c\u7ebf\u4e0a\u8bc4\u4ef7\uff0c\u786e\u5b9a\u6682\u505c\uff1f", "EvalTrackListButtonPlugin_8", "sihc-soeem-formplugin", new Object[0]),
                MessageBoxOptions.OKCancel, confirmCallBackListener);
    }

    /**
     * Handles the end-task dialog's return value, which is expected to be an OperationResult.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        if (HRStringUtils.equals(actionId, "soeem_endevaltask")) {
            OperationResult operationResult = (OperationResult) closedCallBackEvent.getReturnData();
            // A null return value means the dialog closed without a result, so the method returns
            // before the refresh.
            if (Objects.isNull(operationResult)) {
                return;
            }
            if (!operationResult.isSuccess()) {
                // On failure the platform shows the operation's own error details.
                getView().showOperationResult(operationResult);
            } else {
                this.getView().showSuccessNotification(ResManager.loadKDString("\u7ec8\u6b62\u6210\u529f\u3002", "EvalTrackListButtonPlugin_16", "sihc-soeem-formplugin", new Object[0]));
                // On success the form switches to view status and shows the "endlabelap" control
                // before it is redrawn.
                this.getView().setStatus(OperationStatus.VIEW);
                this.getView().setVisible(true, "endlabelap");
                this.getView().updateView();
                this.getView().sendFormAction(this.getView());
            }
            // The refresh runs after both success and failure, so the list always shows the stored
            // task state.
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * Carries out the confirmed action. Each branch matches one callback id; the start and
     * complete branches act only on a Yes answer, while the suspend branch passes the answer on.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        Object taskID = getView().getFormShowParameter().getCustomParam("taskid");

        // The task-level services take id lists, so the single task id is wrapped in a one-element
        // list.
        List<Long> taskList = new ArrayList<>(1);
        taskList.add((Long) taskID);

        // Loaded on every callback, but only the suspend branch uses it.
        DynamicObject[] task = getTaskDy();
        if ("autoEnd_ShowForm".equals(callBackId) && MessageBoxResult.Yes.equals(result)) {
            // Before completing, the user is checked for a permission item on soeem_evaltask; a
            // denial is shown and also written to the application log with the action label.
            boolean hasPerm = hasPerm("34P3K29SIP9E");
            if (!hasPerm) {
                getView().showErrorNotification(HRBaseUtils.getNoPermMsg());
                AppLogUtils.record(getView().getFormShowParameter().getFormId(), ResManager.loadKDString("\u5b8c\u6210", "EvalTrackListButtonPlugin_21", "sihc-soeem-formplugin", new Object[0]), HRBaseUtils.getNoPermMsg(), getView().getFormShowParameter().getAppId());
                return;
            }
            // The task is reloaded here rather than reused from afterDoOperation, so the status
            // check sees the current stored status.
            DynamicObject taskDot = TASK_HELPER.loadDynamicObject(new QFilter("id", "=", taskID));
            taskDot.getInt("completedsubtask");
            String status = taskDot.getString("evaltaskstatus");
            long evalTaskId = taskDot.getLong("id");

            // Evaluation objects of this task that nobody has evaluated yet
            QFilter evalTaskFilter = new QFilter("evaltask.id", "=", evalTaskId);
            // Only objects with completeevalnum equal to 0 are returned, meaning objects that no
            // one has evaluated yet.
            QFilter evalNumFilter = new QFilter("completeevalnum", "=", 0);
            QFilter[] filters = {evalTaskFilter, evalNumFilter};
            List<DynamicObject> evalObjPer = evalObjPerEntityService.queryOriginalList("id,evaltask,perdatasource,pername,pernumber,telephone", filters);
            // Grouping by evaltask gives at most one group, because the filter already limits rows
            // to this task; the lookup by evalTaskId below then returns null when nothing matched,
            // which isNotEmpty handles.
            Map<Long, List<DynamicObject>> evalObjPerGroup = evalObjPer.stream().collect(Collectors.groupingBy(obj -> obj.getLong("evaltask")));
            List<DynamicObject> evalObjOrg = evalObjOrgEntityService.queryOriginalList("id,evaltask,orgname", filters);
            Map<Long, List<DynamicObject>> evalObjOrgGroup = evalObjOrg.stream().collect(Collectors.groupingBy(obj -> obj.getLong("evaltask")));
            List<String> tipEvalObj = Lists.newArrayList();

            List<DynamicObject> evalObjPerNoEvalList = evalObjPerGroup.get(evalTaskId);
            if (CollectionUtils.isNotEmpty(evalObjPerNoEvalList)) {
                // Person objects are turned into display names through NumberNameConvertUtils;
                // only the map's values end up in the tip list.
                Map<Long, String> evaluatorNumber = NumberNameConvertUtils.getNumberNameMapEvalObj(evalObjPerNoEvalList.toArray(new DynamicObject[0]));
                tipEvalObj.addAll(evaluatorNumber.values());
            }
            List<DynamicObject> evalObjOrgNoEvalList = evalObjOrgGroup.get(evalTaskId);
            if (CollectionUtils.isNotEmpty(evalObjOrgNoEvalList)) {
                List<String> orgNameList = evalObjOrgNoEvalList.stream().map(obj -> obj.getString("orgname")).collect(Collectors.toList());
                tipEvalObj.addAll(orgNameList);
            }
            // Completion goes ahead only when the task's status equals the IN_PROGRESS code and no
            // person or organisation is still unevaluated; the domain service does the status
            // change, and the view shows "completelabelap".
            if (HRStringUtils.equals(status, EvalTaskStatusEnum.IN_PROGRESS.getCode()) && CollectionUtils.isEmpty(tipEvalObj)) {
                TASK_DOMAIN_SERVICE.completedEvalTask(taskList);
                getView().setVisible(true, "completelabelap");
                getView().updateView();

            } else {
                // A status other than IN_PROGRESS is reported first, so unevaluated objects are
                // listed only for an in-progress task.
                if (!HRStringUtils.equals(status, EvalTaskStatusEnum.IN_PROGRESS.getCode())) {
                    getView().showTipNotification(
                            ResManager.loadKDString("\u53ea\u6709\u201d\u8fdb\u884c\u4e2d\u201c\u7684\u6d4b\u8bc4\u4efb\u52a1\u5141\u8bb8\u64cd\u4f5c\u5b8c\u6210\u3002", "EvalTrackListButtonPlugin_13", "sihc-soeem-formplugin", new Object[0]));
                    AppLogUtils.record(getView().getFormShowParameter().getFormId(), ResManager.loadKDString("\u5b8c\u6210", "EvalTrackListButtonPlugin_21", "sihc-soeem-formplugin", new Object[0]), ResManager.loadKDString("\u53ea\u6709\u201d\u8fdb\u884c\u4e2d\u201c\u7684\u6d4b\u8bc4\u4efb\u52a1\u5141\u8bb8\u64cd\u4f5c\u5b8c\u6210\u3002", "EvalTrackListButtonPlugin_13", "sihc-soeem-formplugin", new Object[0]), getView().getFormShowParameter().getAppId());
                    return;
                }
                if (EvalTaskStatusEnum.IN_PROGRESS.getCode().equals(status) && CollectionUtils.isNotEmpty(tipEvalObj)) {
                    // Each name is wrapped in the two quote characters and joined with the
                    // separator. For example, two people and one organisation give three quoted
                    // names in one string, which fills the message placeholder.
                    String tipStr = tipEvalObj.stream().map(nameStr -> "\u201c" + nameStr + "\u201d").collect(Collectors.joining("\u3001"));
                    getView().showTipNotification(
                            ResManager.loadKDString("\u88ab\u6d4b\u8bc4\u5bf9\u8c61%s\u672a\u88ab\u8bc4\u4ef7\uff0c\u4e0d\u5141\u8bb8\u64cd\u4f5c\u5b8c\u6210\u3002", "EvalTrackListButtonPlugin_17", "sihc-soeem-formplugin", new Object[]{tipStr}));
                    AppLogUtils.record(getView().getFormShowParameter().getFormId(), ResManager.loadKDString("\u5b8c\u6210", "EvalTrackListButtonPlugin_21", "sihc-soeem-formplugin", new Object[0]), ResManager.loadKDString("\u88ab\u6d4b\u8bc4\u5bf9\u8c61%s\u672a\u88ab\u8bc4\u4ef7\uff0c\u4e0d\u5141\u8bb8\u64cd\u4f5c\u5b8c\u6210\u3002", "EvalTrackListButtonPlugin_17", "sihc-soeem-formplugin", new Object[]{tipStr}), getView().getFormShowParameter().getAppId());
                    return;
                }
            }
        }
        // Start applies only after a Yes answer and a second permission check, separate from the
        // plan-end-date check in beforeDoOperation.
        if ("start_ShowForm".equals(callBackId) && MessageBoxResult.Yes.equals(result)) {
            boolean hasPerm = hasPerm("1//K7E3YE3D6");
            if (!hasPerm) {
                getView().showErrorNotification(HRBaseUtils.getNoPermMsg());
                AppLogUtils.record(getView().getFormShowParameter().getFormId(), ResManager.loadKDString("\u542f\u52a8", "EvalTrackListButtonPlugin_20", "sihc-soeem-formplugin", new Object[0]), HRBaseUtils.getNoPermMsg(), getView().getFormShowParameter().getAppId());
                return;
            }

            DynamicObject taskDot = TASK_HELPER.loadDynamicObject(new QFilter("id", "=", taskID));
            // Only a suspended task ("D") may be started
            String status = taskDot.getString("evaltaskstatus");
            // The status check reads the reloaded row; any status other than "D" is refused and
            // logged.
            if (!status.equals("D")) {
                getView().showTipNotification(
                        ResManager.loadKDString("\u53ea\u6709\u201d\u6682\u505c\u4e2d\u201c\u7684\u6d4b\u8bc4\u4efb\u52a1\u5141\u8bb8\u542f\u52a8\u3002", "EvalTrackListButtonPlugin_14", "sihc-soeem-formplugin", new Object[0]));
                AppLogUtils.record(getView().getFormShowParameter().getFormId(), ResManager.loadKDString("\u542f\u52a8", "EvalTrackListButtonPlugin_20", "sihc-soeem-formplugin", new Object[0]), ResManager.loadKDString("\u53ea\u6709\u201d\u6682\u505c\u4e2d\u201c\u7684\u6d4b\u8bc4\u4efb\u52a1\u5141\u8bb8\u542f\u52a8\u3002", "EvalTrackListButtonPlugin_14", "sihc-soeem-formplugin", new Object[0]), getView().getFormShowParameter().getAppId());
                return;
            }
            // The task is loaded again through the entity service, so the save below goes through
            // that same service.
            DynamicObject[] evalTaskArr = getDynamicArrByIds(taskList);
            for (DynamicObject evalTaskObj : evalTaskArr) {
                evalTaskObj.set("evaltaskstatus", EvalTaskStatusEnum.IN_PROGRESS.getCode());
            }
            // The status is saved before the BEGIN message is sent, so the message is sent only
            // after the task is already in progress.
            evalTaskEntityService.save(evalTaskArr);
            EVAL_MSG_SEND_DOMAIN_SERVICE.send(taskList, EvalMsgOpEnum.BEGIN);
            // The "suspend" button and the in-progress label are made visible, then the list is
            // refreshed.
            this.getView().setVisible(true, "suspend");
            this.getView().setVisible(true, "inprogresslabelap");
            this.getView().invokeOperation("refresh");
            this.getView().updateView();
            this.getView().showSuccessNotification(ResManager.loadKDString("\u542f\u52a8\u6210\u529f\u3002", "EvalTrackListButtonPlugin_6", "sihc-soeem-formplugin", new Object[0]));
        }
        if ("button_suspendShowForm".equals(callBackId)) {
            // Receives every answer, including Cancel, along with the task rows loaded at the
            // start of this callback.
            suspendButtonTrue(result, task);

        }


    }

    /**
     * Loads the task rows whose ids are in the list with one "in" query; an id with no row is
     * simply left out of the result.
     */
    private DynamicObject[] getDynamicArrByIds(List<Long> ids) {
        QFilter qFilter = new QFilter("id", "in", ids);
        return evalTaskEntityService.loadDynamicObjectArray(qFilter.toArray());
    }

    /**
     * Loads the form's own task as an array through TASK_HELPER, using the same "taskid" parameter
     * as the other handlers.
     */
    private DynamicObject[] getTaskDy() {
        Object taskID = getView().getFormShowParameter().getCustomParam("taskid");
        DynamicObject[] dynamicObjectArray = TASK_HELPER.loadDynamicObjectArray(new QFilter("id", "=", taskID).toArray());
        return dynamicObjectArray;
    }

    private void suspendButtonTrue(MessageBoxResult result, DynamicObject[] task) {
        // The permission is checked before the answer is, so a user without it sees the error even
        // after choosing Cancel.
        boolean hasPerm = hasPerm("1AQKD3=G8Y8C");
        if (!hasPerm) {
            getView().showErrorNotification(HRBaseUtils.getNoPermMsg());
            return;
        }
        if (MessageBoxResult.Yes.equals(result)) {
            // Only an in-progress task ("C") may be suspended
            if (!HRStringUtils.equals(task[0].getString("evaltaskstatus"), "C")) {
                getView().showTipNotification(
                        ResManager.loadKDString("\u53ea\u6709\u201d\u8fdb\u884c\u4e2d\u201c\u7684\u6d4b\u8bc4\u4efb\u52a1\u5141\u8bb8\u6682\u505c\u3002", "EvalTrackListButtonPlugin_12", "sihc-soeem-formplugin", new Object[0]));
                return;
            }

            // The status is written to "D" on the loaded row and stored with TASK_HELPER.update
            // before any message is sent.
            task[0].set("evaltaskstatus", "D");
            TASK_HELPER.update(task);
            List<Long> suspendTasks = Lists.newArrayListWithExpectedSize(10);
            suspendTasks.add(task[0].getLong("id"));

            // Reading the page cache brings back the template id stored by progressSuspend; if
            // nothing was cached, a null template id goes to the send call.
            String msgTplId = getPageCache().get("msgtplid");
            MSGTPLID = msgTplId == null ? null : Long.valueOf(msgTplId);
            // A failure while sending is caught and logged at info level, so the saved status
            // change stays and the success tip is still shown.
            try {
                EVAL_MSG_SEND_DOMAIN_SERVICE.send(suspendTasks, MSGTPLID, EvalMsgOpEnum.SUSPEND);
            } catch (Exception e) {
                LOGGER.info("An exception occurred: " + e.getMessage());
            }
            this.getView().showSuccessNotification(ResManager.loadKDString("\u6682\u505c\u6210\u529f\u3002", "EvalTrackListButtonPlugin_9", "sihc-soeem-formplugin", new Object[0]));
            // The "start" button and the suspended label are made visible, so the user can start
            // the task again.
            this.getView().setVisible(true, "start");
            this.getView().setVisible(true, "suspendlabelap");
            this.getView().invokeOperation("refresh");
            this.getView().updateView();
        }

    }


    /**
     * Checks whether the current user holds the given permission item on the evaluation task.
     *
     * @param permItemId permission item id
     * @return true if the permission is granted
     */
    private boolean hasPerm(String permItemId) {
        // The user id comes from the request context as a string and is parsed to long; the check
        // is made for app "soeem" on entity "soeem_evaltask".
        long userId = Long.parseLong(RequestContext.get().getUserId());
        return PermissionServiceHelper.hasSpecificPerm(userId, "soeem", "soeem_evaltask", permItemId);
    }
}
