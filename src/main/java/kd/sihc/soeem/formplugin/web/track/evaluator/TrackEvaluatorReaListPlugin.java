/*
 * Drives the evaluator list on a process-tracking page. It sorts the rows, fills an
 * evaluation-progress column, and shows or hides the proxy-evaluation, urge and return buttons
 * based on parameters passed by the opening page. Before urge or return runs, beforeDoOperation
 * reloads the task, checks its status and finds a message template, storing the selected keys in
 * idArr and the template id in msgTplId. afterDoOperation then reads those fields to rewrite error
 * messages and to send messages for the rows that succeeded. Proxy evaluation and progress detail
 * open other forms in new main tabs, passing the task, content and evaluator ids as custom
 * parameters.
 */
package kd.sihc.soeem.formplugin.web.track.evaluator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListGridView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hrmp.bes.business.domain.entityservice.evalsubtask.EvalTaskEntityService;
import kd.hrmp.bes.business.domain.entityservice.evalsubtask.track.TrackEvaluatorRealEntityService;
import kd.hrmp.bes.common.enums.EvalMsgOpEnum;
import kd.hrmp.bes.common.enums.EvalTaskStatusEnum;
import kd.hrmp.bes.common.utils.NumberNameConvertUtils;
import kd.sihc.soeem.business.domain.msg.EvalMsgSendDomainService;

/**
 * @Description 汇总报告 过程追踪页面 评价人列表插件
 */
public class TrackEvaluatorReaListPlugin extends HRDataBaseList {

    /**
     * 成员变量
     */
    private Object[] idArr = null;
    /**
     * Template id picked in beforeDoOperation for urge or return and read by sendMsgMethod; it is
     * reset to null after each send and at the end of return handling, so a later operation starts
     * without it.
     */
    private Long msgTplId = null;
    private final static TrackEvaluatorRealEntityService trackEvaluatorRealEntityService = new TrackEvaluatorRealEntityService();
    private final static EvalMsgSendDomainService evalMsgSendDomainService = new EvalMsgSendDomainService();
    private final static EvalTaskEntityService evalTaskEntityService = new EvalTaskEntityService();
    /**
     * Maps row id (Long from getLong) to a "completed/total" string for the current page;
     * beforePackageData rebuilds it and packageData reads it.
     */
    private Map<Object, String> PROGRESS_MAP = new HashMap<>(16);

    private final static Log LOG = LogFactory.getLog(TrackEvaluatorReaListPlugin.class);

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // Sorts by evaluator source, then evaluator number, with id last so rows that tie on
        // source and number still have a fixed order between pages.
        e.setOrderBy("evaluatorsource asc,evaloroutnumber asc,id asc");
    }

    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);

        // The grid is fetched up front because both checks below toggle its selection checkboxes.
        ListGridView listGridview = (ListGridView) this.getView().getControl("gridview");

        FormShowParameter parentParam = this.getView().getFormShowParameter();

        /************   模型赋值  ************/
        this.getModel().setValue("captain", ResManager.loadKDString("%s", "TrackEvaluatorReaListPlugin_4", "sihc-soeem-formplugin", parentParam.getCustomParam("captain").toString()));

        // Proxy, urge, return and the checkboxes are hidden when the task source is not "1", the
        // specific evaluator is "20", or the passed status is not in progress. The second check
        // then re-shows only urge and the checkboxes when the task is in progress and the app is
        // soecadm, so in that app urge appears even for task sources that hide the other two.
        String appId = this.getView().getFormShowParameter().getAppId();
        //将[代评、催办、退回]按钮隐藏

        if (!HRStringUtils.equals("1", (String) parentParam.getCustomParam("tasksource"))
                || HRStringUtils.equals((String) parentParam.getCustomParam("specificevaluator"), "20")
                || !HRStringUtils.equals((String) parentParam.getCustomParam("evaltaskstatus"), EvalTaskStatusEnum.IN_PROGRESS.getCode())) {
            // 隐藏代评按钮
            this.getView().setVisible(false, "proxyrecord");
            // 隐藏催办按钮
            this.getView().setVisible(false, "urge");
            // 隐藏退回按钮
            this.getView().setVisible(false, "return");
            // 取消复选框
            listGridview.setShowSelCheckbox(false);
        }

        // 测评任务为“进行中”且应用为 soecadm 时，显示催办按钮
        if (!HRStringUtils.equals(EvalTaskStatusEnum.IN_PROGRESS.getCode(), (String) parentParam.getCustomParam("evaltaskstatus"))
                || !HRStringUtils.equals("soecadm", appId)) {
            // Leaves the visibility set by the first check unchanged.
            return;
        }
        // 显示催办按钮
        this.getView().setVisible(true, "urge");
        //显示复选框
        listGridview.setShowSelCheckbox(true);

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // 所有按钮点击前做的操作判断；
        FormOperate source = (FormOperate) args.getSource();
        // 操作按钮标识
        String operateKey = source.getOperateKey();

        FormShowParameter parentParam = this.getView().getFormShowParameter();
        // The task is re-read by id so the checks below use its stored status, not the
        // evaltaskstatus parameter beforeBindData used when the page opened.
        Long taskId = (Long) parentParam.getCustomParam("taskId");
        DynamicObject taskDy = evalTaskEntityService.queryOneById(taskId);
        // If the task cannot be found, none of the per-operation checks below run.
        if (Objects.isNull(taskDy)) {
            return;
        }
        String evalTaskStatus = taskDy.getString("evaltaskstatus");
        // Only these three operations have pre-checks; progressdetail and any other key pass
        // through unchanged.
        switch (operateKey) {
            case "optproxyrecord":
                progressProxyRecord(args);
                break;
            case "opturge":
                progressUrge(args, taskId, evalTaskStatus);
                break;
            case "optreturn":
                progressReturn(args, taskId, evalTaskStatus);
                break;
            default:
                break;
        }

    }

    @Override
    public void beforePackageData(BeforePackageDataEvent evt) {
        super.beforePackageData(evt);
        // Collects the ids of the rows on this page and loads their real-evaluator records in one
        // query, so packageData fills each cell from the map instead of querying per row.
        DynamicObjectCollection pageData = evt.getPageData();
        List<Object> pkIds = new ArrayList<>(pageData.size());
        for (DynamicObject pageDatum : pageData) {
            pkIds.add(pageDatum.get("id"));
        }
        DynamicObject[] realPersons = trackEvaluatorRealEntityService.queryByPkIds(pkIds);
        // Builds the progress text from the two counts; for example completeevalnum 3 and
        // totalevalnum 5 give "3/5".
        PROGRESS_MAP = Arrays.stream(realPersons).collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy.getString("completeevalnum") + "/" + dy.getString("totalevalnum")));
    }

    @Override
    public void packageData(PackageDataEvent evt) {
        super.packageData(evt);
        // The lookup runs for every cell, but only the evalprogress column gets the value as its
        // display text.
        String progress = PROGRESS_MAP.get(evt.getRowData().get("id"));
        AbstractColumnDesc source = (AbstractColumnDesc) evt.getSource();
        String fieldKey = source.getFieldKey();
        if (HRStringUtils.equals(fieldKey, "evalprogress")) {
            evt.setFormatValue(progress);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // 所有按钮点击后的操作；
        String operateKey = args.getOperateKey();

        // Runs after the server operation; urge and return use the idArr and msgTplId saved in
        // beforeDoOperation.
        switch (operateKey) {
            case "progressdetail":// [进度详情]
                showProgressDetail(args);
                break;
            // 代评记录
            case "optproxyrecord":
                showProxyRecordForm(args);
                break;
            // 催办
            case "opturge":
                afterDoProgressUrge(args);
                break;
            // 退回
            case "optreturn":
                afterDoProgressReturn(args);
                break;
            default:
                break;
        }

    }

    /**
     * Checks the status, then looks up the RETURN template and asks the message service whether
     * this task needs messages; either failure shows a tip and cancels. Otherwise it saves the
     * selected keys and the template id for afterDoProgressReturn.
     */
    private void progressReturn(BeforeDoOperationEventArgs args, Long taskId, String evalTaskStatus) {
        // 校验：只有“进行中”的测评任务允许退回
        if (!HRStringUtils.equals(evalTaskStatus, EvalTaskStatusEnum.IN_PROGRESS.getCode())) {
            this.getView().showTipNotification(ResManager.loadKDString("只有“进行中”的测评任务允许退回，请刷新查看最新测评任务状态。",
                    "TrackEvaluatorReaListPlugin_3", "sihc-soeem-formplugin"));
            args.setCancel(true);
        }

        // 返回退回消息模板id
        Long returnTplId = evalMsgSendDomainService.mateMsgTemp(EvalMsgOpEnum.RETURN);
        // One-element list because isNeedSendMsg takes a list of task ids.
        List<Long> taskIds = new ArrayList<>(1);
        taskIds.add(taskId);
        // 判断消息模板是否为空，和是否需要发送消息
        if (Objects.isNull(returnTplId) || !evalMsgSendDomainService.isNeedSendMsg(taskIds, EvalMsgOpEnum.RETURN)) {
            this.getView().showTipNotification(ResManager.loadKDString("退回失败，未找到符合条件的消息模板，请检查消息模板数据。",
                    "TrackEvaluatorReaListPlugin_2", "sihc-soeem-formplugin"));
            args.setCancel(true);
        } else {
            // Keys are copied to an Object[] so that handleOperationResult can later load these
            // records and label failures by evaluator.
            idArr = Arrays.stream(args.getListSelectedData().getPrimaryKeyValues()).toArray();
            msgTplId = returnTplId;
        }
    }

    /**
     * Same steps as progressReturn, but it uses the URGING template and its own messages.
     */
    private void progressUrge(BeforeDoOperationEventArgs args, Long taskId, String evalTaskStatus) {
        // 校验：只有“进行中”的测评任务允许操作催办
        if (!HRStringUtils.equals(evalTaskStatus, EvalTaskStatusEnum.IN_PROGRESS.getCode())) {
            this.getView().showTipNotification(ResManager.loadKDString("只有“进行中”的测评任务允许操作催办，请刷新查看最新测评任务状态。",
                    "TrackEvaluatorReaListPlugin_6", "sihc-soeem-formplugin"));
            args.setCancel(true);
        }

        // 返回催办消息模板id
        Long urgeMsgId = evalMsgSendDomainService.mateMsgTemp(EvalMsgOpEnum.URGING);
        List<Long> taskIds = new ArrayList<>(1);
        taskIds.add(taskId);
        // 判断消息模板是否为空，和是否需要发送消息
        if (Objects.isNull(urgeMsgId) || !evalMsgSendDomainService.isNeedSendMsg(taskIds, EvalMsgOpEnum.URGING)) {
            this.getView().showTipNotification(ResManager.loadKDString("催办失败，未找到符合条件的消息模板，请检查消息模板数据。",
                    "TrackEvaluatorReaListPlugin_1", "sihc-soeem-formplugin"));
            args.setCancel(true);
        } else {
            idArr = Arrays.stream(args.getListSelectedData().getPrimaryKeyValues()).toArray();
            msgTplId = urgeMsgId;
        }
    }

    private void progressProxyRecord(BeforeDoOperationEventArgs args) {
        // 一次仅能对一位评价者进行代评价,勾选多行，给出提示：“一次仅能对一位评价者进行代评价。
        ListSelectedRowCollection listSelectedData = args.getListSelectedData();
        // Cancels with a tip when more than one row is selected; showProxyRecordForm later opens
        // the form for the first success key only.
        if (listSelectedData.size() > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("一次仅能对一位评价者进行代评价。",
                    "TrackEvaluatorReaListPlugin_0", "sihc-soeem-formplugin"));
            args.setCancel(true);
        }
    }

    /**
     * When the result is not fully successful, error messages are first relabelled with evaluator
     * number and name, and idArr is cleared.
     */
    private void afterDoProgressReturn(AfterDoOperationEventArgs args) {
        FormShowParameter parentParam = this.getView().getFormShowParameter();
        Boolean isSuccess = args.getOperationResult().isSuccess();
        if (!isSuccess) {
            handleOperationResult(args.getOperationResult(), idArr);
            idArr = null;
        }

        // 该评测当前内容当前任务下的人员；
        Long taskId = (Long) parentParam.getCustomParam("taskId");
        LOG.info("TrackEvaluatorReaListPlugin.afterDoOperation.afterDoProgressReturn taskId:{},msgTplId:{}", taskId, msgTplId);

        // Rows that did succeed still get messages even if the overall result failed; the list and
        // the parent's tree are then refreshed.
        List<Object> successPkIds = args.getOperationResult().getSuccessPkIds();
        if (successPkIds.size() != 0) {
            // 发送消息
            sendMsgMethod(taskId, successPkIds, EvalMsgOpEnum.RETURN);

            // 退回成功后刷新本界面与父界面
            this.getView().invokeOperation("refresh");
            this.getView().getParentView().invokeOperation("refreshtree");
            // Pushes the actions queued on the parent view, including its tree refresh, to the
            // client.
            this.getView().sendFormAction(this.getView().getParentView());
        }
        // Also cleared here when nothing succeeded and sendMsgMethod did not run.
        msgTplId = null;
    }

    private void afterDoProgressUrge(AfterDoOperationEventArgs args) {

        Boolean isSuccess = args.getOperationResult().isSuccess();
        FormShowParameter parentParam = this.getView().getFormShowParameter();

        if (!isSuccess) {
            handleOperationResult(args.getOperationResult(), idArr);
            idArr = null;
        }
        // 该评测当前内容当前任务下的人员；
        Long taskId = (Long) parentParam.getCustomParam("taskId");
        LOG.info("TrackEvaluatorReaListPlugin.afterDoOperation.afterDoProgressUrge taskId:{},msgTplId:{}", taskId, msgTplId);
        List<Object> successPkIds = args.getOperationResult().getSuccessPkIds();
        // Unlike return, urge sends messages only and refreshes nothing.
        if (successPkIds.size() == 0) {
            return;
        }
        // 发送消息
        sendMsgMethod(taskId, successPkIds, EvalMsgOpEnum.URGING);
    }

    /**
     * Loads the succeeded bes_trackevaluatorreal records and splits them by evaluatorsource.
     * Source "2" adds evaloutsiderentryid to the outsider set, source "1" adds the evalinternalper
     * id to the inner set, and other values are skipped. Sets drop repeated ids. Both sets,
     * msgTplId and the page's single content id are passed to send.
     */
    private void sendMsgMethod(Long taskId, List<Object> successPkIds, EvalMsgOpEnum sceneEnum) {
        List<Long> taskIds = new ArrayList<>(1);
        taskIds.add(taskId);
        //查询该测评内容的评测人员
        Set<Long> realOutsiderIds = new HashSet<>();
        Set<Long> realInnerIds = new HashSet<>();
        Object[] pkIdArray = successPkIds.toArray();

        DynamicObject[] realEvaluatorDys = HRBaseServiceHelper.create("bes_trackevaluatorreal").loadDynamicObjectArray(pkIdArray);
        for (DynamicObject realEvaluatorDy : realEvaluatorDys) {
            String source = realEvaluatorDy.getString("evaluatorsource");
            switch (source) {
                case "2":
                    realOutsiderIds.add(realEvaluatorDy.getLong("evaloutsiderentryid"));
                    break;
                case "1":
                    realInnerIds.add(realEvaluatorDy.getLong("evalinternalper.id"));
                    break;
                default:
                    break;
            }
        }
        // Content id comes from the page parameters, not from the records, so all recipients share
        // one content.
        Long contentId = (Long) this.getView().getFormShowParameter().getCustomParam("contentId");
        Set<Long> contentIds = new HashSet<>(1);
        contentIds.add(contentId);
        LOG.info("TrackEvaluatorReaListPlugin.afterDoOperation.afterDoProgressUrge.sendMsgMethod " +
                        "taskIds:{},msgTplId:{},sceneEnum:{},realOutsiderIds:{},realInnerIds:{}",
                taskIds, msgTplId, sceneEnum, realOutsiderIds, realInnerIds);
        evalMsgSendDomainService.send(taskIds, msgTplId, sceneEnum, realOutsiderIds, realInnerIds, contentIds);
        msgTplId = null;
    }

    /**
     * 显示代评记录表单
     *
     * @param args 操作后事件参数
     */
    private void showProxyRecordForm(AfterDoOperationEventArgs args) {
        // 如果操作成功 进行跳转；失败则不跳转
        if (args.getOperationResult().isSuccess()) {
            // Uses only the first success key; progressProxyRecord already limits the selection to
            // one row.
            OperationResult operationResult = args.getOperationResult();
            List<Object> successPkIds = operationResult.getSuccessPkIds();
            Object personId = successPkIds.get(0);
            DynamicObject evaluatorDy = trackEvaluatorRealEntityService.queryOnById(personId);
            // If the record is gone, no form opens.
            if (Objects.isNull(evaluatorDy)) {
                return;
            }
            String evaluatorSource = evaluatorDy.getString("evaluatorsource");
            // Both the internal and the outsider id are read regardless of source; showFormMethod
            // chooses between them by source.
            Long empId = evaluatorDy.getLong("evalinternalper.id");
            Long outEntryId = (evaluatorDy.getLong("evaloutsiderentryid"));
            Long evalBodyId = evaluatorDy.getLong("evalbody.id");
            showFormMethod(personId, evaluatorSource, empId, outEntryId, evalBodyId);
        }
    }

    private void showFormMethod(Object personId, String evaluatorSource, Long empId, Long outEntryId, Long evalBodyId) {
        FormShowParameter parentParam = this.getView().getFormShowParameter();
        String evalMainBody = (String) parentParam.getCustomParam("evalmainbody");

        FormShowParameter formParam = new FormShowParameter();
        // Main body "10" passes the evaluated-body id, "20" passes null explicitly, and any other
        // value leaves evalbodyId unset.
        switch (evalMainBody) {
            // 主体为被测评人时，传[被测评人Id];
            case "10":
                formParam.setCustomParam("evalbodyId", evalBodyId);
                break;

            // 测评主体为团队时，传null
            case "20":
                formParam.setCustomParam("evalbodyId", null);
                break;

            default:
                break;
        }

        // For source "2" the employeeId parameter carries the outsider entry id, not an employee
        // id; any other source leaves it unset.
        switch (evaluatorSource) {
            // 内部人员取员工id
            case "1":
                formParam.setCustomParam("employeeId", empId);
                break;
            // 外部人员
            case "2":
                formParam.setCustomParam("employeeId", outEntryId);
                break;

            default:
                break;
        }
        formParam.setCustomParam("evaluatorsource", evaluatorSource);
        // 测评任务id
        formParam.setCustomParam("taskId", parentParam.getCustomParam("taskId"));
        formParam.setCustomParam("contentId", parentParam.getCustomParam("contentId"));
        // The "1" flag and the current user id as recorder tell the report form it was opened for
        // proxy evaluation.
        formParam.setCustomParam("ispoxyrecord", "1");
        formParam.setCustomParam("recorderid", UserServiceHelper.getCurrentUserId());

        formParam.getOpenStyle().setShowType(ShowType.MainNewTabPage);

        // [测评上报] 的界面id
        formParam.setFormId("soeem_evalonlinepc");
        formParam.setCaption((String) parentParam.getCustomParam("contentName"));
        // Page id is the parent page id plus the row id plus "record"; for example parent "P1" and
        // row 100 give "P1_100record", so reopening for the same evaluator reuses the same page
        // id.
        formParam.setPageId(this.getView().getParentView().getPageId() + "_" + personId + "record");
        this.getView().showForm(formParam);
    }

    private void showProgressDetail(AfterDoOperationEventArgs args) {
        FormShowParameter parentParam = this.getView().getFormShowParameter();
        OperationResult operationResult = args.getOperationResult();
        List<Object> successPkIds = operationResult.getSuccessPkIds();

        // Only the first success key is used.
        Object personId = successPkIds.get(0);
        DynamicObject evaluatorDy = trackEvaluatorRealEntityService.queryOnById(personId);
        String evaluatorSource = evaluatorDy.getString("evaluatorsource");
        // 评价者实际id->内部人员-员工id，外部人员-外部人员信息明细id
        Object evaluatorId = evaluatorDy.getLong("evaluatorrealentryid");
        Object source = parentParam.getCustomParam("tasksource");
        FormShowParameter param = new FormShowParameter();
        param.setFormId("soeem_trackevaldetail");
        // Uses the suffix "detail", so for row 100 under "P1" it is "P1_100detail", which differs
        // from that row's proxy-record page id.
        param.setPageId(this.getView().getParentView().getPageId() + "_" + personId + "detail");
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);

        param.setCaption(ResManager.loadKDString("进度详情-%s", "TrackEvaluatorReaListPlugin_5", "sihc-soeem-formplugin",
                evaluatorDy.getString("evaloroutname")));
        param.setCustomParam("taskId", parentParam.getCustomParam("taskId"));
        param.setCustomParam("contentId", parentParam.getCustomParam("contentId"));
        param.setCustomParam("evaluatorsource", evaluatorSource);
        // The realorcryptonym flag is always passed as "1".
        param.setCustomParam("realorcryptonym", "1");
        param.setCustomParam("evaluatorid", evaluatorId);
        param.setCustomParam("id", personId);
        param.setCustomParam("tasksource", source);

        this.getView().showForm(param);

    }

    /**
     * 提取操作返回信息中的编码，并且翻译成编码+名称
     *
     * @param operationResult 返回结果集
     */
    private void handleOperationResult(OperationResult operationResult, Object[] idArr) {

        // Loads the records for the keys saved before the operation and maps each id to its
        // number-name text.
        DynamicObject[] realPersons = HRBaseServiceHelper.create("bes_trackevaluatorreal").loadDynamicObjectArray(idArr);
        Map<Long, String> numberNameMap = NumberNameConvertUtils.getNumberNameMap(realPersons);

        // Messages are rewritten only when more than one row was selected; with a single row they
        // stay as returned.
        if (idArr.length > 1) {
            for (IOperateInfo iOperateInfo : operationResult.getAllErrorOrValidateInfo()) {
                OperateInfo operateInfo = (OperateInfo) iOperateInfo;
                String message = operateInfo.getMessage();
                // Splits on the full-width colon and keeps the text after the first colon; for
                // example "abc：reason" becomes the evaluator's number-name text, then "：reason".
                String[] msg = message.split("：");
                // The key is turned into a string and parsed to Long to match the map's key type.
                String appendMsg = numberNameMap.get(Long.parseLong(String.valueOf(operateInfo.getPkValue())));
                // With no entry for the key, the original message is kept.
                if (HRStringUtils.isNotEmpty(appendMsg)) {
                    operateInfo.setMessage(appendMsg + "：" + msg[1]);
                }
            }
        }

    }
}
