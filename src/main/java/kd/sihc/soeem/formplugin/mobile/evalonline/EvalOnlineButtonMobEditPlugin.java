/*
 * Validates and carries out the evaluator's actions on a mobile online-evaluation form: submitting
 * one object, submitting all, waiving, saving and recalculating the total score. beforeDoOperation
 * picks a validator by operation key, and any validator can cancel the operation through the event
 * args. afterDoOperation turns a successful submit into a confirmation dialog, and confirmCallBack
 * does the real submit, submit-all or waiver only when the user answers Yes; on Cancel it rolls
 * back after validation dialogs. Every handler reloads the login parameters, task and content, and
 * shares state through the page cache. That state is the current tab page id
 * ("cache_curtabpageid"), a JSON list of page ids stored under that tab id, all tab page ids
 * ("cache_tabpageid"), a cached result map per object id, and "onestatus"+objId markers.
 */
package kd.sihc.soeem.formplugin.mobile.evalonline;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.bes.business.domain.evalpreview.EvalViewDomainServiceImpl;
import kd.hrmp.bes.business.domain.evaltask.EvalOnlineValidServiceImpl;
import kd.hrmp.bes.business.domain.login.LoginEvalInfoServiceHelper;
import kd.hrmp.bes.common.dto.LoginParamDTO;
import kd.hrmp.bes.common.dto.ResultObjectDTO;
import kd.hrmp.bes.common.enums.EvalValidTypeEnum;
import kd.sihc.soeem.business.formservice.EvalOnlineButtonFormService;
import kd.sihc.soeem.business.formservice.EvalOnlineMobFormService;
import kd.sihc.soeem.common.constants.EvalPreviewConstants;

/**
 * @desc: 线上评价插件
 */
public class EvalOnlineButtonMobEditPlugin extends AbstractMobBillPlugIn implements EvalPreviewConstants {

    /**
     * Used only for the full must-fill check in doSubmitAllValid; the other services are shared by
     * most handlers.
     */
    private final EvalOnlineValidServiceImpl evalOnlineValidService =
            new EvalOnlineValidServiceImpl();
    private final EvalViewDomainServiceImpl evalViewDomainService =
            new EvalViewDomainServiceImpl();
    private final EvalOnlineMobFormService evalOnlineMobFormService =
            new EvalOnlineMobFormService();

    private final EvalOnlineButtonFormService evalOnlineButtonFormService =
            new EvalOnlineButtonFormService();

    /**
     * Used only to log how many milliseconds each validation, submit or rollback step takes.
     */
    private static final Log LOGGER = LogFactory.getLog(EvalOnlineButtonMobEditPlugin.class);

    /**
     * Dispatches by operation key: "dowaiver" and "muldosubmit" share one validator, and any other
     * key passes through with no validation here. The task and content are loaded once and passed
     * to the validator, which cancels the operation by calling setCancel on args.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // The login parameters come from the view, and their task id and content id together
        // select both the task and the content.
        LoginParamDTO loginParam = evalOnlineMobFormService.getLoginParam(getView());
        Long evalTaskId = loginParam.getEvalTaskId();
        Long evalContentId = loginParam.getEvalContentId();
        DynamicObject content = evalViewDomainService.getEvalContentById(evalTaskId, evalContentId);
        DynamicObject evalTask = evalViewDomainService.getEvalTaskById(evalTaskId, evalContentId);
        if (HRStringUtils.equals(operateKey, "dosubmit")) {
            long start = System.currentTimeMillis();
            doSubmitValid(evalTask, content, args);
            LOGGER.info("EvalOnlineButtonMobEditPlugin.doSubmitValid end. time is: {} ms.", System.currentTimeMillis() - start);
        } else if (HRStringUtils.equals(operateKey, "dosubmitall")) {
            long start = System.currentTimeMillis();
            doSubmitAllValid(evalTask, content, args);
            LOGGER.info("EvalOnlineButtonMobEditPlugin.doSubmitAllValid end. time is: {} ms.", System.currentTimeMillis() - start);
        } else if (HRStringUtils.equals(operateKey, "dowaiver") || HRStringUtils.equals(operateKey, "muldosubmit")) {
            long start = System.currentTimeMillis();
            doWaiverValid(evalTask, content, args);
            LOGGER.info("EvalOnlineButtonMobEditPlugin. doWaiverValid end. time is: {} ms.", System.currentTimeMillis() - start);
        } else if (HRStringUtils.equals(operateKey, "dosave")) {
            long start = System.currentTimeMillis();
            saveOperationValid(args, evalTask, content);
            LOGGER.info("EvalOnlineButtonMobEditPlugin.saveOperationValid end. time is: {} ms.", System.currentTimeMillis() - start);
        }
    }

    /**
     * Reacts only to a successful "dosubmit" or "donothing", but afterDoOp is still called at the
     * end for every key, whether or not the operation succeeded.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        LoginParamDTO loginParam = evalOnlineMobFormService.getLoginParam(getView());
        Long evalTaskId = loginParam.getEvalTaskId();
        Long evalContentId = loginParam.getEvalContentId();
        DynamicObject evalTask = evalViewDomainService.getEvalTaskById(evalTaskId, evalContentId);
        DynamicObject content = evalViewDomainService.getEvalContentById(evalTaskId, evalContentId);
        // The submit is only confirmed here; the data is written later in confirmCallBack under
        // the "dosubmitsucess" callback id, and only if the user answers Yes.
        if ("dosubmit".equals(operateKey) && operationResult.isSuccess()) {
            Map<Long, String> subTaskStatusMap = evalOnlineMobFormService.getSubTaskStatusMap(getView(), evalTask);
            List<Long> objIdList = getPageDyIdList();
            // Returns the tab indexes of pages still open for evaluation, judged from the subtask
            // statuses; confirmCallBack uses the same list to pick the next tab.
            List<Integer> bStatusList = evalOnlineButtonFormService.getEvalPageList(subTaskStatusMap, objIdList);
            // With exactly one open page the prompt only warns that changes are locked after
            // submitting; with more pages it also says the next evaluation will follow.
            if (bStatusList.size() == 1) {
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("dosubmitsucess", this);
                getView().showConfirm(ResManager.loadKDString("提交后不再允许修改，是否确定?", "EvalOnlineButtonMobEditPlugin_0", "sihc-soeem-formplugin", new Object[0]), MessageBoxOptions.OKCancel, confirmCallBacks);
            } else {
                String submitTipInfo = ResManager.loadKDString("提交后不再允许修改，将进入下一个评价，是否确定？", "EvalOnlineButtonMobEditPlugin_8", "sihc-soeem-formplugin", new Object[0]);
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("dosubmitsucess", this);
                getView().showConfirm(submitTipInfo, MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
            }
        }
        if ("donothing".equals(operateKey) && operationResult.isSuccess()) {
            //重新计算并刷新总评分数
            String indicatorEvalType = content.getString("indicatorevaltype");
            String responseMode = evalTask.getString("responsemode");
            // The recalculation runs only in response mode "1", where each tab is one evaluated
            // object, and only when the indicator evaluation type is not "10".
            if (!HRStringUtils.equals("10", indicatorEvalType) && HRStringUtils.equals("1", responseMode)) {
                Long objId = getObjId();
                String evalObjMapStr = this.getView().getPageCache().get(String.valueOf(objId));
                // If the current object has no cached result map yet, the data on its pages is
                // cached first so the score calculation has input. The first page id is removed
                // because the score label lives on that page, not indicator data.
                if (StringUtils.isEmpty(evalObjMapStr)) {
                    String curTabPageId = this.getView().getPageCache().get("cache_curtabpageid");
                    String curPageIdStr = this.getView().getPageCache().get(curTabPageId);
                    List<String> pageIdAll = SerializationUtils.fromJsonString(curPageIdStr, List.class);
                    pageIdAll.remove(0);
                    evalOnlineMobFormService.cacheDataOrSave(this.getView(), evalTask, content, pageIdAll);
                }
                String evalObjType = evalTask.getString("evaledobjtype");
                BigDecimal score = evalOnlineButtonFormService.deFocusCalcTotalScore(getView(), objId, evalTask, content);
                // A null score leaves the labels unchanged.
                if (Objects.nonNull(score)) {
                    String curTabPageId = this.getView().getPageCache().get("cache_curtabpageid");
                    String curPageIdStr = this.getView().getPageCache().get(curTabPageId);
                    List<String> pageIdAll = SerializationUtils.fromJsonString(curPageIdStr, List.class);
                    String s = pageIdAll.get(0);
                    // Object type "10" writes to the "perscore" label and any other type writes to
                    // "orgscore", in both cases on the first page's child view. sendFormAction
                    // then pushes that child view's changes to the client.
                    if (HRStringUtils.equals(evalObjType, "10")) {
                        Label totalLab = (Label) this.getView().getView(s).getControl("perscore");
                        totalLab.setText(score + ResManager.loadKDString("分", "EvalOnlineObjectInfoMobPlugin_0", "sihc-soeem-formplugin", new Object[0]));
                    } else {
                        Label totalLab = (Label) this.getView().getView(s).getControl("orgscore");
                        totalLab.setText(score + ResManager.loadKDString("分", "EvalOnlineObjectInfoMobPlugin_0", "sihc-soeem-formplugin", new Object[0]));
                    }
                    getView().sendFormAction(getView().getView(s));
                }
            }
        }
        // Hands every operation result to the form service, so any extra handling for other keys
        // happens there.
        evalOnlineButtonFormService.afterDoOp(getView(), operateKey, operationResult, this);
    }

    /**
     * @desc：豁免
     */
    private void doWaiver(DynamicObject evalTask, DynamicObject content) {
        LoginParamDTO loginParam = evalOnlineMobFormService.getLoginParam(getView());
        Long evalTaskId = loginParam.getEvalTaskId();
        Long evalContentId = loginParam.getEvalContentId();
        String evalObjType = content.getString("evaledobjtype");
        List<String> pageIdAll;
        String curTabPageId = getView().getPageCache().get("cache_curtabpageid");
        String curPageIdStr = getView().getPageCache().get(curTabPageId);
        pageIdAll = SerializationUtils.fromJsonString(curPageIdStr, List.class);
        String onePageId = pageIdAll.get(0);
        pageIdAll.remove(onePageId);
        Long objId = getObjId();
        evalOnlineButtonFormService.doWaiver(getView(), evalTask, content, pageIdAll, objId, evalObjType, loginParam);
        reLoadPage(evalTaskId, evalContentId, evalObjType, loginParam, content);
        getView().setVisible(false, "btn_annowaiver");
    }

    /**
     * The common validation runs first and the must-fill check runs only if it passes, so one
     * failure produces one prompt. Either step can cancel the operation. The must-fill check sees
     * the page ids without the first page.
     */
    private void doSubmitValid(DynamicObject evalTask, DynamicObject content, BeforeDoOperationEventArgs args) {
        LoginParamDTO loginParam = evalOnlineMobFormService.getLoginParam(getView());
        String curTabPageId = this.getView().getPageCache().get("cache_curtabpageid");
        String curPageIdStr = this.getView().getPageCache().get(curTabPageId);
        List<String> pageIdAll = SerializationUtils.fromJsonString(curPageIdStr, List.class);
        String onePageId = pageIdAll.get(0);
        pageIdAll.remove(onePageId);
        long objId = getObjId();
        Boolean validPass = evalOnlineButtonFormService.evalOnlineSubComValid(this.getView(), loginParam, objId, evalTask, content, this, args);
        if (validPass) {
            evalOnlineButtonFormService.doSubmitMustFillValid(getView(), objId, evalTask, content, args, pageIdAll);
        }
    }

    /**
     * Validates a submit of all objects and cancels with one combined message if any object still
     * has incomplete indicators. The common check gets 0L instead of the current object id.
     */
    private void doSubmitAllValid(DynamicObject evalTask, DynamicObject content, BeforeDoOperationEventArgs args) {
        LoginParamDTO loginParam = evalOnlineMobFormService.getLoginParam(getView());
        Boolean validPass = evalOnlineButtonFormService.evalOnlineSubComValid(getView(), loginParam, 0L, evalTask, content, this, args);
        if (validPass) {
            String curTabPageId = this.getView().getPageCache().get("cache_curtabpageid");
            String curPageIdStr = this.getView().getPageCache().get(curTabPageId);
            List<String> pageIdAll = SerializationUtils.fromJsonString(curPageIdStr, List.class);
            // Because the list holds strings, remove(0) removes by index and drops the first page
            // id. Saving the visible page into the cache first means the all-object check also
            // sees unsaved edits.
            pageIdAll.remove(0);
            evalOnlineMobFormService.cacheDataOrSave(this.getView(), evalTask, content, pageIdAll);
            // 评价方式
            String responseMode = evalTask.getString("responsemode");
            List<Long> dyIdList = getPageDyIdList();
            Map<Long, List<ResultObjectDTO>> resultMap = evalOnlineButtonFormService.doSubmitAllValid(this.getView(), responseMode, dyIdList, loginParam, evalTask, content);

            // In response mode "2" each tab is an indicator, so the tab ids are the indicator ids.
            // In mode "1" the tabs are objects, so the indicator ids are taken from the current
            // object's cached result map instead.
            List<Long> indIdList = dyIdList;
            if (HRStringUtils.equals("1", responseMode)) {
                Long objId = getObjId();
                String objMapStr = this.getView().getPageCache().get(String.valueOf(objId));
                Map<Long, ResultObjectDTO> cacheResultObjectDTOMap = SerializationUtils.deSerializeFromBase64(objMapStr);
                indIdList = cacheResultObjectDTOMap.values().stream().map(ResultObjectDTO::getIndicatorId).collect(Collectors.toList());
            }
            // Maps each indicator name to its 1-based position, for example ids [11, 12] named A
            // and B give {A=1, B=2}. If two indicators share a name, the later position wins.
            Map<String, Integer> indicatorNameIndexMap = new HashMap<>(16);
            for (int indIndex = 0; indIndex < indIdList.size(); indIndex++) {
                Long indId = indIdList.get(indIndex);
                String indicatorName = new EvalOnlineValidServiceImpl().getIndicatorNameByContent(indId, content);
                indicatorNameIndexMap.put(indicatorName, indIndex + 1);
            }
            // In mode "1", objects that already have an "onestatus" marker are left out of the
            // must-fill check.
            if (HRStringUtils.equals("1", responseMode)) {
                for (Long objId : dyIdList) {
                    String objStatus = this.getView().getPageCache().get("onestatus" + objId);
                    if (Objects.nonNull(objStatus)) {
                        resultMap.remove(objId);
                    }
                }
            }
            //全量必填校验
            Map<String, List<String>> stringListMap = evalOnlineValidService.mulPerIndicatorMustFillValid(this.getView(), resultMap, content);
            Set<Map.Entry<String, List<String>>> tipStringEntries = stringListMap.entrySet();
            StringBuilder mulTipMes = new StringBuilder();
            for (Map.Entry<String, List<String>> tipStringEntry : tipStringEntries) {
                String indKey = tipStringEntry.getKey() + "：";
                List<String> indicatorNameList = new ArrayList<>();
                for (String indicatorName : tipStringEntry.getValue()) {
                    // In mode "2" each quoted name is replaced by its position label, so "“B”"
                    // becomes the "指标%s" text filled with 2. A name that matches no map entry is
                    // dropped from the message. Mode "1" keeps the quoted names as they are.
                    if (HRStringUtils.equals("2", responseMode)) {
                        indicatorNameIndexMap.entrySet().stream().filter(entry -> HRStringUtils.equals("“" + entry.getKey() + "”", indicatorName))
                                .map(entry -> String.format(Locale.ROOT,
                                        ResManager.loadKDString("指标%s", "EvalOnlineButtonMobEditPlugin_3",
                                                "sihc-soeem-formplugin", new Object[0]),
                                        entry.getValue()))
                                .forEach(indicatorNameList::add);
                    } else {
                        indicatorNameList.add(indicatorName);
                    }
                }
                String objTipString = indicatorNameList.stream().collect(Collectors.joining("、", "", ""));
                // The first object's line is appended as is, and each later line is preceded by
                // CRLF, giving one line per incomplete object.
                if (HRStringUtils.isEmpty(mulTipMes.toString())) {
                    mulTipMes.append(indKey).append(objTipString).append(
                            ResManager.loadKDString("评价信息不完整。", "EvalOnlineButtonMobEditPlugin_4",
                                    "sihc-soeem-formplugin", new Object[0]));
                } else {
                    mulTipMes.append("\r\n").append(indKey).append(objTipString).append(
                            ResManager.loadKDString("评价信息不完整。", "EvalOnlineButtonMobEditPlugin_4",
                                    "sihc-soeem-formplugin", new Object[0]));
                }
            }
            // Any incomplete object shows the "提交失败" dialog with callback id "show" and cancels
            // the submit-all; an empty message lets it proceed.
            if (mulTipMes.length() > 0) {
                String msgTitle = ResManager.loadKDString("提交失败", "EvalOnlineButtonMobEditPlugin_5",
                        "sihc-soeem-formplugin", new Object[0]);
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("show", this);
                this.getView().showConfirm(msgTitle, mulTipMes.toString(), MessageBoxOptions.OK, ConfirmTypes.Default, confirmCallBacks);
                args.setCancel(true);
            }
        }
    }

    /**
     * Save uses evalOnlineComValidOp for the current object, not the submit-time
     * evalOnlineSubComValid, and that call is the only check here.
     */
    private void saveOperationValid(BeforeDoOperationEventArgs args, DynamicObject evalTask, DynamicObject content) {
        LoginParamDTO loginParam = evalOnlineMobFormService.getLoginParam(getView());
        Long objId = getObjId();
        evalOnlineButtonFormService.evalOnlineComValidOp(getView(), loginParam, objId, evalTask, content, this, args);
    }

    /**
     * Writes the submit for the object on the current tab only; the id comes from getObjId.
     */
    private void doSubmitValidSuccessOperation(DynamicObject evalTask, DynamicObject content) {
        LoginParamDTO loginParam = evalOnlineMobFormService.getLoginParam(getView());
        String evalObjType = evalTask.getString("evaledobjtype");
        Long objId = getObjId();
        evalOnlineButtonFormService.doSubmitOperation(getView(), objId, evalObjType, loginParam, evalTask, content);
    }

    /**
     * Commits results for every object listed in "cache_evalobj", then rebuilds the tab and hides
     * the submit-all and waiver buttons. Mode "1" reads the results from each object's cached
     * result map, so every listed object must already have one. Other modes rebuild the results
     * from the pages and recompute the totals.
     */
    private void doSubmitValidAllSuccessOperation(DynamicObject evalTask, DynamicObject content) {
        LoginParamDTO loginParam = evalOnlineMobFormService.getLoginParam(getView());
        Long evalTaskId = loginParam.getEvalTaskId();
        Long evalContentId = loginParam.getEvalContentId();
        String evalObjType = evalTask.getString("evaledobjtype");
        // 提交全部所以的评价结果
        Map<Long, List<ResultObjectDTO>> resultMap = new HashMap<>(16);
        // 评价方式
        String responseMode = evalTask.getString("responsemode");
        Map<Long, String> statusMap = new HashMap<>(16);
        // 所有被评对象
        Map<Long, List<String>> objNameListMap = SerializationUtils.deSerializeFromBase64(this.getView().getPageCache().get("cache_evalobj"));
        Set<Long> objIdList = objNameListMap.keySet();
        // In mode "1" an object without an "onestatus" marker is marked "C" in the cache and the
        // status map, and an already marked object gets status "D". This keeps objects submitted
        // earlier apart from those submitted now.
        if (HRStringUtils.equals("1", responseMode)) {
            for (Long objId : objIdList) {
                String objMapStr = this.getView().getPageCache().get(String.valueOf(objId));
                Map<Long, ResultObjectDTO> cacheResultObjectDTOMap = SerializationUtils.deSerializeFromBase64(objMapStr);
                List<ResultObjectDTO> ResultObjectDTOList = new ArrayList<>(cacheResultObjectDTOMap.values());
                resultMap.put(objId, ResultObjectDTOList);
                if (Objects.isNull(this.getView().getPageCache().get("onestatus" + objId))) {
                    this.getView().getPageCache().put("onestatus" + objId, "C");
                    statusMap.put(objId, "C");
                } else {
                    statusMap.put(objId, "D");
                }
            }
            this.getView().getPageCache().put("sidesubmitall", "D");
        } else {
            // In every mode other than "1", every listed object gets status "C", and
            // "cache_mulstatus" records that the bulk submit happened.
            for (Long objId : objIdList) {
                statusMap.put(objId, "C");
            }
            //单项提交全部-页面数据全量保存缓存
            List<Long> indicatorIdS = getPageDyIdList();
            resultMap = evalOnlineButtonFormService.mulSaveResDtoMap(this.getView(), indicatorIdS, loginParam, evalTask, content);
            //全量评价结果计算和保存
            Map<Long, ResultObjectDTO> objIdTotalResultObjectDTOMap = evalOnlineMobFormService.updateTotalScore(content, resultMap);
            resultMap = evalOnlineMobFormService.reInstallSaveResultObjectDTOMap(resultMap, objIdTotalResultObjectDTOMap);
            this.getView().getPageCache().put("cache_mulstatus", "C");
        }
        // The evaluator type cached earlier decides how the domain service writes the subtask
        // result entries.
        String evaluatorEnum = this.getView().getPageCache().get("cache_evaluatorenum");
        evalViewDomainService.mulUpdateSubTaskResultEntry(evaluatorEnum, evalObjType, loginParam, resultMap, statusMap, evalTask, content);
        reLoadPage(evalTaskId, evalContentId, evalObjType, loginParam, content);
        this.getView().setVisible(false, "suballbutton");
        this.getView().setVisible(false, "btn_annowaiver");
    }

    /**
     * @desc：豁免校验
     */
    private void doWaiverValid(DynamicObject evalTask, DynamicObject content, BeforeDoOperationEventArgs args) {
        LoginParamDTO loginParam = evalOnlineMobFormService.getLoginParam(getView());
        Long objId = getObjId();
        evalOnlineButtonFormService.evalOnlineSubComValid(getView(), loginParam, objId, evalTask, content, this, args);
    }

    /**
     * Handles dialog answers. On Cancel, the ids of the validation dialogs (task status, evaluator
     * deleted, object deleted, subtask finished) lead to a reload or a rollback. On Yes,
     * "dosubmitall", "dowaiver" and "dosubmitsucess" do the actual work. Any other id or answer
     * does nothing.
     */
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        LoginParamDTO loginParam = evalOnlineMobFormService.getLoginParam(getView());
        Long evalTaskId = loginParam.getEvalTaskId();
        Long evalContentId = loginParam.getEvalContentId();
        DynamicObject evalTask = evalViewDomainService.getEvalTaskById(evalTaskId, evalContentId);
        DynamicObject content = evalViewDomainService.getEvalContentById(evalTaskId, evalContentId);
        String evalObjType = content.getString("evaledobjtype");
        String evalTaskStatus = evalTask.getString("evaltaskstatus");
        String realOrAnon = evalTask.getString("realorcryptonym");
        if (StringUtils.equals(messageBoxClosedEvent.getCallBackId(), EvalValidTypeEnum.EVAL_TASK_STATUS_ENUM.getCode())
                && messageBoxClosedEvent.getResult() == MessageBoxResult.Cancel) {
            // A real-name task ("1") whose status is "E" only reloads the current tab; every other
            // task status goes through the task-status check in evalTaskRollback.
            if (HRStringUtils.equals("1", realOrAnon)
                    && HRStringUtils.equals("E", evalTaskStatus)) {
                //实名评价，任务完成里面刷新
                long start = System.currentTimeMillis();
                reLoadPage(evalTaskId, evalContentId, evalObjType, loginParam, content);
                LOGGER.info("EvalOnlineButtonMobEditPlugin.reLoadPage end. time is: {} ms.", System.currentTimeMillis() - start);
            } else {
                evalTaskRollback(this.getView());
            }
        } else if (StringUtils.equals(messageBoxClosedEvent.getCallBackId(), EvalValidTypeEnum.EVALUATOR_DEL_ENUM.getCode())
                && messageBoxClosedEvent.getResult() == MessageBoxResult.Cancel) {
            long start = System.currentTimeMillis();
            evalOnlineButtonFormService.evaluatorDelRollBack(getView());
            LOGGER.info("EvalOnlineButtonMobEditPlugin.evaluatorDelRollBack end. time is: {} ms.", System.currentTimeMillis() - start);
        } else if (StringUtils.equals(messageBoxClosedEvent.getCallBackId(), EvalValidTypeEnum.OBJ_DEL_ENUM.getCode())
                && messageBoxClosedEvent.getResult() == MessageBoxResult.Cancel) {
            long start = System.currentTimeMillis();
            objDelRollback(evalTask);
            LOGGER.info("EvalOnlineButtonMobEditPlugin. objDelRollbackend end time is: {} ms.", System.currentTimeMillis() - start);
        } else if (StringUtils.equals(messageBoxClosedEvent.getCallBackId(), EvalValidTypeEnum.SUBTASK_FINISH_ENUM.getCode())
                && messageBoxClosedEvent.getResult() == MessageBoxResult.Cancel) {
            reLoadPage(evalTaskId, evalContentId, evalObjType, loginParam, content);
        } else if (StringUtils.equals(messageBoxClosedEvent.getCallBackId(), "dosubmitall")
                && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            //弹窗点击是，去提交
            this.getView().getPageCache().put("cache_mulstatus", "C");
            long start = System.currentTimeMillis();
            doSubmitValidAllSuccessOperation(evalTask, content);
            LOGGER.info("EvalOnlineButtonMobEditPlugin.  doSubmitValidAllSuccessOperation end time is: {} ms.", System.currentTimeMillis() - start);
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("show", this);
            this.getView().showConfirm(ResManager.loadKDString("提交成功，您已完成所有评价任务，感谢您的参与。", "EvalOnlineButtonMobEditPlugin_7",
                    "sihc-soeem-formplugin", new Object[0]), MessageBoxOptions.OK, confirmCallBacks);
        } else if (StringUtils.equals(messageBoxClosedEvent.getCallBackId(), "dowaiver")
                && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            long start = System.currentTimeMillis();
            doWaiver(evalTask, content);
            LOGGER.info("EvalOnlineButtonMobEditPlugin.  doWaiver end time is: {} ms.", System.currentTimeMillis() - start);
        } else if (StringUtils.equals(messageBoxClosedEvent.getCallBackId(), "dosubmitsucess")
                && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            // After submitting, it moves to the next open tab or reloads the page when none is
            // left open.
            doSubmitValidSuccessOperation(evalTask, content);
            this.getView().showSuccessNotification(ResManager
                    .loadKDString("提交成功。", "EvalOnlineButtonMobEditPlugin_9",
                            "sihc-soeem-formplugin", new Object[0]));
            Map<Long, String> subTaskStatusMap = evalOnlineMobFormService.getSubTaskStatusMap(getView(), evalTask);
            List<Long> objIdList = getPageDyIdList();
            List<Integer> bStatusList = evalOnlineButtonFormService.getEvalPageList(subTaskStatusMap, objIdList);
            // The open-page list holds 0-based tab indexes, while curNum is the 1-based position
            // of the current tab.
            if (!(bStatusList.size() == 0)) {
                String curTabPageId = this.getView().getPageCache().get("cache_curtabpageid");
                String tabPageIdStr = this.getView().getPageCache().get("cache_tabpageid");
                List<String> tabPageIds = SerializationUtils.fromJsonString(tabPageIdStr, List.class);
                int curNum = evalOnlineMobFormService.getCurNum(tabPageIds, curTabPageId);
                Tab tabAp = this.getView().getControl("tabap");
                // When the current tab lies past the last open index, navigation wraps to the
                // first open tab. Otherwise the loop activates the first open index after the
                // current one: with open [0, 3] and curNum 2 (index 1), tab 3 is activated. The
                // return exits at the first match.
                if (curNum > bStatusList.get(bStatusList.size() - 1) + 1) {
                    tabAp.activeTab(tabPageIds.get(bStatusList.get(0)));
                } else {
                    for (Integer integer : bStatusList) {
                        if (integer > curNum - 1) {
                            tabAp.activeTab(tabPageIds.get(integer));
                            return;
                        }
                    }
                }
            } else {
                // With no open pages left, the current tab is rebuilt so it shows the submitted
                // state.
                reLoadPage(evalTaskId, evalContentId, evalObjType, loginParam, content);
            }
        }
    }

    /**
     * @desc：页面重新加载
     */
    private void reLoadPage(Long evalTaskId, Long evalContentId, String evalObjType, LoginParamDTO loginParam, DynamicObject content) {
        DynamicObject evalTask = evalViewDomainService.getEvalTaskById(evalTaskId, evalContentId);
        String responseMode = evalTask.getString("responsemode");
        String curTabPageId = this.getView().getPageCache().get("cache_curtabpageid");
        String pageIdStr = this.getView().getPageCache().get(curTabPageId);
        if (pageIdStr != null) {
            Tab tab = (Tab) this.getControl("tabap");
            List<String> pageIds = SerializationUtils.fromJsonString(pageIdStr, List.class);
            for (int i = 0; i < pageIds.size(); i++) {
                tab.deleteControls("flexpan" + curTabPageId + i);
            }
        }
        evalOnlineMobFormService.loadCurTabPage(this.getView(), curTabPageId, loginParam, evalTaskId, evalContentId, evalTask, content, evalObjType, responseMode);
    }

    /**
     * @desc：对象删除回滚
     */
    private void objDelRollback(DynamicObject evalTask) {
        LoginParamDTO loginParam = evalOnlineMobFormService.getLoginParam(getView());
        Long evalTaskId = loginParam.getEvalTaskId();
        Long evalContentId = loginParam.getEvalContentId();
        DynamicObject content = evalViewDomainService.getEvalContentById(evalTaskId, evalContentId);
        String evalObjType = evalTask.getString("evaledobjtype");
        String responseMode = evalTask.getString("responsemode");
        // 逐个评价
        if (HRStringUtils.equals("1", responseMode)) {
            Tab tabAp = (Tab) this.getView().getControl("tabap");
            String currentTab = tabAp.getCurrentTab();
            String tabPageIdStr = this.getView().getPageCache().get("cache_tabpageid");
            List<String> tabPageIds = SerializationUtils.fromJsonString(tabPageIdStr, List.class);
            //当前页签位置
            int curNum = evalOnlineMobFormService.getCurNum(tabPageIds, currentTab);
            String curTabPageId = this.getView().getPageCache().get("cache_curtabpageid");
            String pageIdStr = this.getView().getPageCache().get(curTabPageId);
            if (pageIdStr != null) {
                Tab tab = (Tab) this.getControl("tabap");
                List<String> pageIds = SerializationUtils.fromJsonString(pageIdStr, List.class);
                for (int i = 0; i < pageIds.size(); i++) {
                    tab.deleteControls("flexpan" + curTabPageId + i);
                }
            }
            // If the tab was last, the previous tab is shown: with 4 tabs and curNum 4, index 2 is
            // activated and curnum becomes 3. Otherwise the next tab, at index curNum, is shown
            // and curnum stays the same, because that tab moves into the removed tab's position.
            // totalnum drops by one either way.
            if (curNum == tabPageIds.size()) {
                // Clearing "cache_curtabpageid" means getObjId cannot be used until the current
                // tab page id is cached again.
                this.getView().getPageCache().put("cache_curtabpageid", null);
                tabAp.activeTab(tabPageIds.get(curNum - 2));
                this.getView().getModel().setValue("curnum", curNum - 1);
                this.getView().getModel().setValue("totalnum", tabPageIds.size() - 1);
            } else {
                this.getView().getPageCache().put("cache_curtabpageid", null);
                tabAp.activeTab(tabPageIds.get(curNum));
                this.getView().getModel().setValue("totalnum", tabPageIds.size() - 1);
            }
            this.getView().setVisible(Boolean.FALSE, currentTab);
            tabPageIds.remove(currentTab);
            String tabPageIdNewStr = SerializationUtils.toJsonString(tabPageIds);
            this.getView().getPageCache().put("cache_tabpageid", tabPageIdNewStr);
        }
        // 单向综述
        if (HRStringUtils.equals("2", responseMode)) {
            //还原加载各个页面
            reLoadPage(evalTaskId, evalContentId, evalObjType, loginParam, content);
            Map<Long, String> evalSubStatusMap = evalOnlineMobFormService.getEvalSubStatusMap(getView(), evalTaskId, evalContentId, evalObjType, loginParam);
            String evaluateType = this.getView().getPageCache().get("cache_evaluatorenum");
            //剩余部分被评人的数据存入pageCache
            List<DynamicObject> evalObjList;
            // Evaluator type "1" looks up objects without a status map; other types filter them by
            // the subtask statuses.
            if ("1".equals(evaluateType)) {
                evalObjList = evalViewDomainService.getEvalObjByEntryId(content, null);
            } else {
                evalObjList = evalViewDomainService.getEvalObjByEntryId(content, evalSubStatusMap);
            }
            // With no objects left, it returns and leaves the old "cache_evalobj" value in place.
            if (evalObjList == null || evalObjList.size() == 0) {
                return;
            }
            Map<Long, List<String>> evalObjListMap = new HashMap<>(16);
            for (DynamicObject dynamicObject : evalObjList) {
                long evalObjId = dynamicObject.getLong("id");
                String name = "";
                String number = "";
                // Object type "20" stores the organization name and number; any other type stores
                // the person's name and number. Each entry is the list [name, number], keyed by
                // object id.
                if (HRStringUtils.equals(evalObjType, "20")) {
                    name = dynamicObject.getString("orgname");
                    number = dynamicObject.getString("orgnumber");
                } else {
                    name = dynamicObject.getString("pername");
                    number = dynamicObject.getString("pernumber");
                }
                List<String> evalObjInfoStrList = new ArrayList<>(10);
                evalObjInfoStrList.add(name);
                evalObjInfoStrList.add(number);
                evalObjListMap.put(evalObjId, evalObjInfoStrList);
            }
            String evalObjStr = SerializationUtils.serializeToBase64(evalObjListMap);
            this.getView().getPageCache().put("cache_evalobj", evalObjStr);
        }
    }

    /**
     * @desc：获取该页签所有动态对象
     */
    private List<Long> getPageDyIdList() {
        List<Long> dyIdList = new ArrayList<>(10);
        String tabPageId = this.getView().getPageCache().get("cache_tabpageid");
        List<String> tabPageIdList = SerializationUtils.fromJsonString(tabPageId, List.class);
        for (String pageIdString : tabPageIdList) {
            long dyId;
            String[] str = pageIdString.split("_");
            if (str.length == 3) {
                dyId = Long.parseLong(str[1]);
            } else {
                dyId = this.getView().getModel().getDataEntity().getLong("tabpageinfoid");
            }
            dyIdList.add(dyId);
        }
        return dyIdList;
    }

    /**
     * @desc：获取objId
     */
    private Long getObjId() {
        long objId;
        String curTabPageId = this.getView().getPageCache().get("cache_curtabpageid");
        String[] str = curTabPageId.split("_");
        if (str.length == 3) {
            objId = Long.parseLong(str[1]);
        } else {
            objId = this.getView().getModel().getDataEntity().getLong("tabpageinfoid");
        }
        return objId;
    }

    /**
     * 构造提示信息表单，承载错误提示信息
     */
    public void evalTaskRollback(IFormView view) {
        LoginEvalInfoServiceHelper.handleTaskStatusValidate(view,
                (formView, errorMsg) -> {
                    if (HRStringUtils.isNotEmpty(errorMsg)) {
                        FormShowParameter showParameter = new FormShowParameter();
                        showParameter.setFormId("soeem_loginerrorpage_m");
                        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
                        showParameter.getOpenStyle().setTargetKey("errorflex");
                        showParameter.setCustomParam("errorMsg", errorMsg);
                        view.showForm(showParameter);
                        view.setVisible(Boolean.TRUE, "errorflex");
                        view.setVisible(Boolean.FALSE, "contentflex");
                    } else {
                        view.setVisible(Boolean.FALSE, "errorflex");
                        view.setVisible(Boolean.TRUE, "contentflex");
                    }
                });
    }
}
