/*
 * Drives the list of anonymous evaluators for a tracked evaluation task, opened from a parent view
 * that passes its context as custom parameters. beforeBindData sets the caption and hides actions
 * and columns according to task source, task status, anonymity mode and evaluation subject.
 * beforePackageData loads progress for the current page into PROGRESS_MAP, and packageData reads
 * it cell by cell. The optreturn operation is checked in beforeDoOperation, which stores the
 * selected ids in idArr. afterDoOperation finishes it by rewriting error messages and refreshing
 * this list and the parent. progressdetail opens a detail tab for one evaluator.
 */
package kd.sihc.soeem.formplugin.web.track.evaluator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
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
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hrmp.bes.business.domain.entityservice.evalsubtask.EvalTaskEntityService;
import kd.hrmp.bes.business.domain.entityservice.evalsubtask.track.TrackEvaluatorAnonEntityService;
import kd.hrmp.bes.common.enums.EvalTaskStatusEnum;
import kd.hrmp.bes.common.utils.NumberNameConvertUtils;

/**
 * 匿名测评人列表
 */
public class TrackEvaluatorAnoListPlugin extends HRDataBaseList {

    private static final TrackEvaluatorAnonEntityService trackEvaluatorAnonEntityService =
            new TrackEvaluatorAnonEntityService();

    /**
     * Maps an evaluator id to its "completed/total" text for the page being packaged;
     * beforePackageData replaces it wholesale for each page.
     */
    private Map<Object, String> PROGRESS_MAP = new HashMap<>(16);

    private static final EvalTaskEntityService taskEntityService = new EvalTaskEntityService();

    /**
     * Primary keys selected when optreturn passed its status check; set in progressReturn and read
     * by afterDoProgressReturn to label evaluators in error messages.
     */
    private Object[] idArr = null;

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // Rows are always ordered by id ascending, whatever ordering the base filter set.
        e.setOrderBy("id asc");
    }

    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        FormShowParameter parentParam = getView().getFormShowParameter();
        // The caption goes through a "%s" resource, so only the captain parameter's text appears;
        // toString throws if that parameter is absent.
        this.getModel().setValue("captain",
                ResManager.loadKDString("%s", "TrackEvaluatorAnoListPlugin_0", "sihc-soeem-formplugin",
                        new Object[]{parentParam.getCustomParam("captain").toString()}));
        String anoMode = (String) parentParam.getCustomParam("anonmode");
        String specifIcEvaluator = (String) parentParam.getCustomParam("specificevaluator");
        ListGridView listGridview = (ListGridView) this.getView().getControl("gridview");
        // proxyrecord and urge are hidden whatever the task source.
        this.getView().setVisible(Boolean.FALSE, new String[]{"proxyrecord"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"urge"});
        String evalMainBody = (String) parentParam.getCustomParam("evalmainbody");
        // The return button and row selection stay available only when tasksource is "1", the task
        // is in progress, and both specificevaluator and anonmode are "10"; each failed check
        // below hides them.
        if (!HRStringUtils.equals("1", (String) parentParam.getCustomParam("tasksource"))) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"proxyrecord"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"urge"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"return"});
            listGridview.setShowSelCheckbox(false);
        }
        //测评任务非进行中时不允许退回
        if (!HRStringUtils.equals(EvalTaskStatusEnum.IN_PROGRESS.getCode(),
                (String) parentParam.getCustomParam("evaltaskstatus"))) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"return"});
            listGridview.setShowSelCheckbox(false);
        }
        if ((!HRStringUtils.equals(specifIcEvaluator, "10")) || (!HRStringUtils.equals(anoMode, "10"))) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"return"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"accountanon"});
            listGridview.setShowSelCheckbox(false);
        }
        // When evalmainbody is "20", the evaluation subject name and weight columns are hidden.
        if (HRStringUtils.equals(evalMainBody, "20")) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"evalbodynameanon"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"evalbodyweightanon"});
        }
    }

    @Override
    public void beforePackageData(BeforePackageDataEvent evt) {
        super.beforePackageData(evt);
        DynamicObjectCollection pageData = evt.getPageData();
        List<Object> pkIds = new ArrayList<>(pageData.size());
        for (DynamicObject pageDatum : pageData) {
            pkIds.add(pageDatum.get("id"));
        }
        // Progress is fetched once per page for all of its row ids rather than once per cell.
        DynamicObject[] anoPersons = trackEvaluatorAnonEntityService.queryByPkIds(pkIds);
        // Keys come from getLong, so packageData finds a row only when its id value is a Long; an
        // evaluator with 3 of 5 evaluations done maps to "3/5".
        PROGRESS_MAP = Arrays.stream(anoPersons).collect(Collectors.toMap(dy -> dy.getLong("id"),
                dy -> dy.getString("completeevalnum") + "/"
                        + dy.getString("totalevalnum")));
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        switch (operateKey) {
            case "optreturn":
                progressReturn(args);
                break;
            default:
                break;
        }
    }

    /**
     * 进度退回
     */
    private void progressReturn(final BeforeDoOperationEventArgs args) {
        FormShowParameter parentParam = getView().getFormShowParameter();
        // Task status is re-read from storage rather than taken from the evaltaskstatus parameter,
        // since the task may have changed after the list opened; the taskId parameter must be a
        // Long for this cast.
        Long taskId = (Long) parentParam.getCustomParam("taskId");
        DynamicObject taskDy = taskEntityService.queryOneById(taskId);
        String evalTaskStatus = taskDy.getString("evaltaskstatus");
        if (!HRStringUtils.equals(evalTaskStatus, EvalTaskStatusEnum.IN_PROGRESS.getCode())) {
            this.getView().showErrorNotification(ResManager.loadKDString(
                    "只有“进行中”的测评任务允许退回，请刷新查看最新测评任务状态。", "TrackEvaluatorReaListPlugin_3",
                    "sihc-soeem-formplugin", new Object[]{}));
            args.setCancel(true);
        } else {
            // The selected keys are kept in idArr so afterDoProgressReturn can load the matching
            // evaluators once the operation has run.
            idArr = Arrays.stream(args.getListSelectedData().getPrimaryKeyValues()).toArray();
        }
    }

    @Override
    public void packageData(PackageDataEvent evt) {
        super.packageData(evt);
        // This runs for every cell; the lookup happens for each column, but only the evalprogress
        // column takes the value, and a row missing from PROGRESS_MAP gets null.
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
        String operateKey = args.getOperateKey();
        switch (operateKey) {
            case "progressdetail":
                showProgressDetail(args);
                break;
            case "optreturn":
                afterDoProgressReturn(args);
                break;
            default:
                break;
        }
    }

    /**
     * 进度详情
     */
    private void showProgressDetail(AfterDoOperationEventArgs args) {
        FormShowParameter parentParam = getView().getFormShowParameter();
        OperationResult operationResult = args.getOperationResult();
        List<Object> successPkIds = operationResult.getSuccessPkIds();
        // Only the first successful key is used, so one evaluator's detail opens; get(0) throws
        // when the operation produced no successful key.
        Object personId = successPkIds.get(0);
        DynamicObject evaluatorDy = trackEvaluatorAnonEntityService.queryOnById(personId);
        String anoMode = (String) parentParam.getCustomParam("anonmode");
        FormShowParameter param = new FormShowParameter();
        param.setFormId("soeem_trackevaldetail");
        // The page id joins the parent view's page id and the evaluator id, giving each
        // evaluator's detail tab its own page id.
        param.setPageId(getView().getParentView().getPageId() + "_" + personId);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        param.setCaption(ResManager.loadKDString("进度详情-%s", "TrackEvaluatorReaListPlugin_5", "sihc-soeem-formplugin",
                new Object[]{evaluatorDy.getString("evaluatornumber")}));
        param.setCustomParam("taskId", parentParam.getCustomParam("taskId"));
        param.setCustomParam("contentId", parentParam.getCustomParam("contentId"));
        param.setCustomParam("anonmode", anoMode);
        // realorcryptonym is fixed to "2" for this anonymous list, while id carries the
        // evaluator's key.
        param.setCustomParam("realorcryptonym", "2");
        param.setCustomParam("id", personId);
        this.getView().showForm(param);
    }

    private void afterDoProgressReturn(AfterDoOperationEventArgs args) {
        Boolean isSuccess = args.getOperationResult().isSuccess();
        // Error messages are rewritten only when the operation reports failure, and idArr is
        // cleared afterwards.
        if (!isSuccess) {
            handleOperationResult(args.getOperationResult(), idArr, args);
            idArr = null;
        }
        List<Object> successPkIds = args.getOperationResult().getSuccessPkIds();
        // The refresh runs whenever at least one row succeeded, even on partial failure: this list
        // reloads, the parent runs its refreshtree operation, and the parent view's actions are
        // sent with sendFormAction.
        if (successPkIds.size() != 0) {
            this.getView().invokeOperation("refresh");
            this.getView().getParentView().invokeOperation("refreshtree");
            this.getView().sendFormAction(this.getView().getParentView());
        }
    }

    private void handleOperationResult(OperationResult operationResult, Object[] idArr,
                                       final AfterDoOperationEventArgs args) {
        DynamicObject[] anoPersons =
                HRBaseServiceHelper.create("bes_trackevaluatoranon").loadDynamicObjectArray(idArr);
        Map<Long, String> numberNameMap = NumberNameConvertUtils.getIdNumberMap(anoPersons);
        // Messages are relabelled only for multi-row returns; a single selection keeps its
        // original message.
        if (idArr.length > 1) {
            for (IOperateInfo iOperateInfo : operationResult.getAllErrorOrValidateInfo()) {
                OperateInfo operateInfo = (OperateInfo) iOperateInfo;
                String message = operateInfo.getMessage();
                // The message is split on the full-width colon and msg[1] is kept, so "X：reason"
                // becomes "<value>：reason". When a message has more than one colon, only the text
                // between the first and second is kept, and a message with no colon would make
                // msg[1] throw.
                String[] msg = message.split("：");
                String appendMsg = numberNameMap.get(Long.parseLong(String.valueOf(operateInfo.getPkValue())));
                // A pk with no entry in numberNameMap leaves its message unchanged.
                if (HRStringUtils.isNotEmpty(appendMsg)) {
                    operateInfo.setMessage(appendMsg + "：" + msg[1]);
                }
            }
        }
    }
}
