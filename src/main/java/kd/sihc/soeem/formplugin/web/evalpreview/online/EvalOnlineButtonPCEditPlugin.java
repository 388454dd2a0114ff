/*
 * Drives the PC page where an evaluator fills in an online evaluation, either one evaluated object
 * at a time (responsemode "1", person or org card entries) or one indicator at a time
 * (responsemode "2", the indinfoentity entry). Row clicks repaint the previously selected row and
 * run the entry validators. beforeDoOperation validates save, submit, submit-all and waiver
 * operations and can cancel them. afterDoOperation asks for confirmation, and confirmCallBack
 * carries out the submit, waiver or rollback the user chose. The handlers share state only through
 * the page cache: "subentry" names the active card entry, and "subpages", "lastIndex",
 * "onestatus"+id, "TOTAL_SCORE"+id, "cache_evalobj", "cache_mulstatus" and "finishTask" carry data
 * between calls.
 */
package kd.sihc.soeem.formplugin.web.evalpreview.online;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.bes.business.domain.evalpreview.EvalViewDomainServiceImpl;
import kd.hrmp.bes.business.domain.evaltask.EvalOnlineValidServiceImpl;
import kd.hrmp.bes.business.domain.evaltask.EvalTaskComValidatorService;
import kd.hrmp.bes.common.dto.LoginParamDTO;
import kd.hrmp.bes.common.dto.ResultObjectDTO;
import kd.hrmp.bes.common.enums.EvalValidTypeEnum;
import kd.sihc.soeem.business.formservice.EvalOnlineButtonFormService;
import kd.sihc.soeem.business.formservice.EvalOnlineMobFormService;
import kd.sihc.soeem.business.formservice.EvalViewFormService;
import kd.sihc.soeem.common.constants.EvalPreviewConstants;

import org.apache.commons.lang3.tuple.Pair;

/**
 * The plugin is a row-click listener so that registerListener can attach it to the entry grids.
 * Because it serves as the confirm callback target, every confirmation raised here or by the form
 * services it passes itself to comes back to confirmCallBack.
 */
public class EvalOnlineButtonPCEditPlugin extends AbstractFormPlugin implements RowClickEventListener, EvalPreviewConstants {

    /**
     * Service helpers are created once per plugin instance and shared by every handler below. The
     * task and content records are not held in fields; each handler loads them again.
     */
    private final EvalOnlineValidServiceImpl evalOnlineValidService = new EvalOnlineValidServiceImpl();
    private final EvalViewDomainServiceImpl evalViewDomainService = new EvalViewDomainServiceImpl();

    private final EvalOnlineMobFormService evalOnlineMobFormService = new EvalOnlineMobFormService();
    private final EvalOnlineButtonFormService evalOnlineButtonFormService = new EvalOnlineButtonFormService();
    private final EvalViewFormService evalViewFormService = new EvalViewFormService();
    /**
     * This logger only records how long each validation and submit step takes, in milliseconds.
     */
    private static final Log LOGGER = LogFactory.getLog(EvalOnlineButtonPCEditPlugin.class);

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        EntryGrid perEntryGrid = this.getView().getControl("perinfoentity");
        perEntryGrid.addRowClickListener(this);
        EntryGrid orgEntryGrid = this.getView().getControl("orginfoentity");
        orgEntryGrid.addRowClickListener(this);
        EntryGrid indEntryGrid = this.getView().getControl("indinfoentity");
        indEntryGrid.addRowClickListener(this);
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        // The login parameters are rebuilt on every click through reStallLoginParamDTO, so
        // proxy-record overrides of the evaluator id and type always apply.
        LoginParamDTO loginParam = this.reStallLoginParamDTO(this.getView());
        Long evalTaskId = loginParam.getEvalTaskId();
        Long contentId = loginParam.getEvalContentId();
        //获取content,表头实体的状态
        DynamicObject content = evalViewDomainService.getEvalContentById(evalTaskId, contentId);
        // Task and content are read fresh on each click, so status changes made elsewhere show up
        // in the checks below.
        DynamicObject evalTask = evalViewDomainService.getEvalTaskById(evalTaskId, contentId);
        String responseMode = evalTask.getString("responsemode");
        String evalObjType = content.getString("evaledobjtype");
        // objId stays 0 unless responsemode is "1". The validators then receive 0 in place of a
        // single object id, as doSubmitAllValid also does.
        Long objId = 0L;
        // The sub-task status map is fetched before the previous row is repainted, because
        // setLastEntryValue prefers it over the cached "onestatus" values.
        Map<Long, String> evalSubStatusMap = evalOnlineMobFormService.getEvalSubStatusMap(this.getView(), evalTaskId, contentId, evalObjType, loginParam);
        // In object mode the order matters. The clicked object id is read first, then the row
        // stored in "lastIndex" by the previous click is repainted, and only at the end of this
        // method is "lastIndex" overwritten.
        if (HRStringUtils.equals("1", responseMode)) {
            objId = this.getObjId(evalObjType);
            this.setLastEntryValue(evalObjType, evalSubStatusMap);
        }
        String evalTaskStatus;
        // The "listView" custom parameter is used once. If the task status is "E", the
        // "finishTask" flag goes into the page cache. The parameter is then set to null, so later
        // clicks skip this block but still see the flag.
        if (this.getView().getFormShowParameter().getCustomParam("listView") != null) {
            evalTaskStatus = evalTask.getString("evaltaskstatus");
            if (HRStringUtils.equals(evalTaskStatus, "E")) {
                this.getView().getPageCache().put("finishTask", "true");
            }
            this.getView().getFormShowParameter().setCustomParam("listView", null);
        }
        // Once "finishTask" is set, the common validator runs on every click. Only its first entry
        // is shown. Its key is used as the confirm callback id so that confirmCallBack can route
        // it.
        if (Objects.nonNull(this.getView().getPageCache().get("finishTask"))) {
            Map<String, String> validTipStringMap = new EvalTaskComValidatorService().evalOnlineComValid(this.getView(), loginParam, objId, evalTask, content);
            if (validTipStringMap.size() != 0) {
                // The key and the value come from two lists built from the same map, and both
                // views iterate in the same order. Element 0 of each list therefore belongs to the
                // same map entry.
                String tipType = new ArrayList<>(validTipStringMap.keySet()).get(0);
                String validTipString = new ArrayList<>(validTipStringMap.values()).get(0);
                // The tip is shown unless it is exactly the fixed task-finished message, so that
                // particular text never opens a dialog here.
                if (!HRStringUtils.equals("抱歉，当前测评任务已完成，您不能再进行评价。", validTipString)) {
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(tipType, this);
                    this.getView().showConfirm(validTipString, MessageBoxOptions.OK, confirmCallBacks);
                }
            }
        } else if (this.getView().getFormShowParameter().getCustomParam("imitate") == null){
            evalOnlineButtonFormService.evalOnlineComValid(this.getView(), loginParam, objId, evalTask, content, this);
        }
        //在分录控件点击时，缓存评价对象
        if (HRStringUtils.equals("1", responseMode)) {
            // The current row index of the person or org entry is cached as "lastIndex" for the
            // next click. For example, if row 2 was clicked before and row 5 now, this call
            // repaints row 2 and then stores "5".
            int index;
            if (HRStringUtils.equals(evalObjType, "10")) {
                index =this.getModel().getEntryCurrentRowIndex("perinfoentity");
            } else {
                index =this.getModel().getEntryCurrentRowIndex("orginfoentity");
            }
            this.getView().getPageCache().put("lastIndex", String.valueOf(index));
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        LoginParamDTO loginParam = this.reStallLoginParamDTO(this.getView());
        Long evalTaskId = loginParam.getEvalTaskId();
        Long evalContentId = loginParam.getEvalContentId();
        //获取content,表头实体的状态
        DynamicObject content = evalViewDomainService.getEvalContentById(evalTaskId, evalContentId);
        DynamicObject evalTask = evalViewDomainService.getEvalTaskById(evalTaskId, evalContentId);
        if (HRStringUtils.equals(operateKey, "dosubmit")) {
            // Each branch logs its elapsed time in milliseconds around the validator call.
            long start = System.currentTimeMillis();
            this.doSubmitValid(evalTask, content, args);
            LOGGER.info("EvalOnlineButtonPCEditPlugin.doSubmitValid end. time is: {} ms.", System.currentTimeMillis() - start);
        } else if (HRStringUtils.equals(operateKey, "dosubmitall")) {
            long start = System.currentTimeMillis();
            this.doSubmitAllValid(evalTask, content, args);
            LOGGER.info("EvalOnlineButtonPCEditPlugin.doSubmitAllValid end. time is: {} ms.", System.currentTimeMillis() - start);
        } else if (HRStringUtils.equals(operateKey, "dowaiver") || HRStringUtils.equals(operateKey, "muldosubmit")) {
            long start = System.currentTimeMillis();
            this.doWaiverValid(evalTask, content, args);
            LOGGER.info("EvalOnlineButtonPCEditPlugin.doWaiverValid end. time is: {} ms.", System.currentTimeMillis() - start);
        } else if (HRStringUtils.equals(operateKey, "dosave")) {
            long start = System.currentTimeMillis();
            this.saveOperationValid(args, evalTask, content);
            LOGGER.info("EvalOnlineButtonPCEditPlugin.saveOperationValid end. time is: {} ms.", System.currentTimeMillis() - start);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        LoginParamDTO loginParam = this.reStallLoginParamDTO(this.getView());
        Long evalTaskId = loginParam.getEvalTaskId();
        Long evalContentId = loginParam.getEvalContentId();
        // Both records are loaded here because the "donothing" branch needs them. The other
        // branches only read the cache and the model.
        DynamicObject evalTask = evalViewDomainService.getEvalTaskById(evalTaskId, evalContentId);
        DynamicObject content = evalViewDomainService.getEvalContentById(evalTaskId, evalContentId);
        // After a successful save, the first selected row of the cached card entry is selected
        // again. At least one row must be selected, or selectRows[0] fails.
        if ("dosave".equals(operateKey) && operationResult.isSuccess()) {
            CardEntry cardEntry = this.getView().getControl(this.getView().getPageCache().get("subentry"));
            int[] selectRows = cardEntry.getSelectRows();
            int rowIndex = selectRows[0];
            cardEntry.selectRows(rowIndex);
        }
        // A successful "dosubmit" does not finish the submit by itself. It opens an OK/Cancel
        // confirm with callback id "dosubmitsucess", and the actual submit runs in confirmCallBack
        // when the user answers Yes.
        if ("dosubmit".equals(operateKey) && operationResult.isSuccess()) {
            //获取子任务完成状态
            Map<Long, String> subTaskStatusMap = evalOnlineMobFormService.getSubTaskStatusMap(this.getView(), evalTask);
            List<Long> objIdList = this.getObjIdList(evalTask);
            // getEvalPageList turns the sub-task status map and the object ids in row order into a
            // list of row indexes. A list of exactly one index picks the shorter message; any
            // other size picks the one that mentions moving on to the next evaluation.
            List<Integer> bStatusList = evalOnlineButtonFormService.getEvalPageList(subTaskStatusMap, objIdList);
            if (bStatusList.size() == 1) {
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("dosubmitsucess", this);
                this.getView().showConfirm(ResManager.loadKDString("提交后不再允许修改，是否确定?",
                        "EvalOnlineButtonMobEditPlugin_0", "sihc-soeem-formplugin"), MessageBoxOptions.OKCancel, confirmCallBacks);
            } else {
                String submitTipInfo = ResManager.loadKDString("提交后不再允许修改，将进入下一个评价，是否确定？",
                        "EvalOnlineButtonMobEditPlugin_8", "sihc-soeem-formplugin");
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("dosubmitsucess", this);
                this.getView().showConfirm(submitTipInfo, MessageBoxOptions.OKCancel,
                        ConfirmTypes.Default, confirmCallBacks);
            }
        }

        // All remaining post-operation handling for the key is delegated, with this plugin passed
        // as the callback target.
        evalOnlineButtonFormService.afterDoOp(this.getView(), operateKey, operationResult, this);

        // "donothing" recalculates the score of the selected object. This happens only in object
        // mode and only when indicatorevaltype is not "10".
        if ("donothing".equals(operateKey) && operationResult.isSuccess()) {
            String indicatorEvalType = content.getString("indicatorevaltype");
            String responseMode = evalTask.getString("responsemode");
            if (!HRStringUtils.equals("10", indicatorEvalType)
                    && HRStringUtils.equals("1", responseMode)) {
                String evalObjType = evalTask.getString("evaledobjtype");
                Long objId = this.getObjId(evalObjType);
                // If nothing is cached under the object id, every sub page is first cached or
                // saved through cacheDataOrSave. That gives deFocusCalcTotalScore data to work
                // from.
                String evalObjMapStr = this.getView().getPageCache().get(String.valueOf(objId));
                if (StringUtils.isEmpty(evalObjMapStr)) {
                    String subPage = this.getView().getPageCache().get("subpages");
                    List<String> pageIdAll = SerializationUtils.fromJsonString(subPage, List.class);
                    evalOnlineMobFormService.cacheDataOrSave(this.getView(), evalTask, content, pageIdAll);
                }
                // The total is written with the unit suffix into perscore for type "10", or into
                // orgscore otherwise, on the selected card row. A null score leaves the cell as it
                // was.
                BigDecimal score = evalOnlineButtonFormService.deFocusCalcTotalScore(this.getView(), objId, evalTask, content);
                CardEntry cardEntry = this.getView().getControl(this.getView().getPageCache().get("subentry"));
                int[] selectRows = cardEntry.getSelectRows();
                int rowIndex = selectRows[0];
                if (Objects.nonNull(score)) {
                    if (HRStringUtils.equals(evalObjType, "10")) {
                        this.getView().getModel().setValue("perscore", score + ResManager.loadKDString("分",
                                "EvalOnlineObjectInfoMobPlugin_0", "sihc-soeem-formplugin"), rowIndex);
                    } else {
                        this.getView().getModel().setValue("orgscore", score + ResManager.loadKDString("分",
                                "EvalOnlineObjectInfoMobPlugin_0", "sihc-soeem-formplugin"), rowIndex);
                    }
                }
            }
        }
    }

    /**
     * This method runs only from confirmCallBack after the user answers Yes to "dowaiver". The
     * service records the waiver for the current object, and the page is then reloaded.
     */
    private void doWaiver(IFormView view, IDataModel model, DynamicObject evalTask, DynamicObject content) {
        LoginParamDTO loginParam = this.reStallLoginParamDTO(view);
        String evalObjType = evalTask.getString("evaledobjtype");
        Long objId = this.getObjId(evalObjType);
        String subPage = view.getPageCache().get("subpages");
        List<String> pageIdAll = SerializationUtils.fromJsonString(subPage, List.class);
        evalOnlineButtonFormService.doWaiver(view, evalTask, content, pageIdAll, objId, evalObjType, loginParam);
        this.reLoadPage(view, model, evalTask, content);
        //隐藏当前分录的得分
        CardEntry cardEntry = view.getControl(view.getPageCache().get("subentry"));
        int[] selectRows = cardEntry.getSelectRows();
        int rowIndex = selectRows[0];
        if (HRStringUtils.equals(evalObjType, "10")) {
            cardEntry.setChildVisible(false, rowIndex, new String[]{"perscore"});
        } else {
            cardEntry.setChildVisible(false, rowIndex, new String[]{"orgscore"});
        }
        this.getView().setVisible(false, new String[]{"annoabsbutton"});
    }

    /**
     * Submit validation has two stages. The common check runs first. The must-fill check over all
     * sub pages runs only if the common check passes. Both receive args, so either one can cancel
     * the submit.
     */
    private void doSubmitValid(DynamicObject evalTask, DynamicObject content, BeforeDoOperationEventArgs args) {
        long start = System.currentTimeMillis();
        LoginParamDTO loginParam = this.reStallLoginParamDTO(this.getView());
        String evalObjType = evalTask.getString("evaledobjtype");
        Long objId = this.getObjId(evalObjType);
        String subPage = this.getView().getPageCache().get("subpages");
        List<String> pageIdAll = SerializationUtils.fromJsonString(subPage, List.class);
        Boolean validPass = evalOnlineButtonFormService.evalOnlineSubComValid(this.getView(), loginParam, objId, evalTask, content, this, args);
        LOGGER.info("EvalOnlineButtonPCEditPlugin.doSubmitValid.doSubmitMustFillValid.evalOnlineSubComValid end. time is: {} ms.", System.currentTimeMillis() - start);
        start = System.currentTimeMillis();
        // If validPass is false, the must-fill check is skipped, and the second log line then
        // measures almost nothing.
        if (validPass) {
            evalOnlineButtonFormService.doSubmitMustFillValid(this.getView(), objId, evalTask, content, args, pageIdAll);
        }
        LOGGER.info("EvalOnlineButtonPCEditPlugin.doSubmitValid.doSubmitMustFillValid end. time is: {} ms.", System.currentTimeMillis() - start);
    }

    /**
     * Submit-all validation passes object id 0 to the common check because it covers every object
     * rather than the selected one. If that check fails, nothing else runs, and the final log
     * measures from the start of the method.
     */
    private void doSubmitAllValid(DynamicObject evalTask, DynamicObject content, BeforeDoOperationEventArgs args) {
        long start = System.currentTimeMillis();
        LoginParamDTO loginParam = this.reStallLoginParamDTO(this.getView());
        Boolean validPass = evalOnlineButtonFormService.evalOnlineSubComValid(this.getView(), loginParam, 0L, evalTask, content, this, args);
        LOGGER.info("EvalOnlineButtonPCEditPlugin.doSubmitAllValid.evalOnlineSubComValid end. time is: {} ms.", System.currentTimeMillis() - start);
        if (validPass) {
            start = System.currentTimeMillis();
            String subPage = this.getView().getPageCache().get("subpages");
            List<String> pageIdAll = SerializationUtils.fromJsonString(subPage, List.class);
            // Every sub page is cached or saved first, so the result map built below reflects the
            // latest input.
            evalOnlineMobFormService.cacheDataOrSave(this.getView(), evalTask, content, pageIdAll);

            // In object mode the ids are person or org ids in row order. Otherwise they are the
            // indicator ids of indinfoentity rows. The service builds a result list keyed by each
            // id.
            String responseMode = evalTask.getString("responsemode");
            List<Long> dyIdList;
            if (HRStringUtils.equals("1", responseMode)) {
                dyIdList = this.getObjIdList(evalTask);
            } else {
                dyIdList = this.getView().getModel().getEntryEntity("indinfoentity").stream()
                        .map(indInfo -> indInfo.getLong("indicatorid"))
                        .collect(Collectors.toList());
            }
            Map<Long, List<ResultObjectDTO>> resultMap = evalOnlineButtonFormService.doSubmitAllValid(this.getView(), responseMode, dyIdList, loginParam, evalTask, content);

            StringBuilder mulTipMes = new StringBuilder();
            // Objects that already have an "onestatus" cache entry were submitted one by one
            // earlier, so they are removed from the must-fill check.
            if (HRStringUtils.equals("1", responseMode)) {
                for (Long objId : dyIdList) {
                    String objStatus = this.getView().getPageCache().get("onestatus" + objId);
                    if (Objects.nonNull(objStatus)) {
                        resultMap.remove(objId);
                    }
                }
            }

            // Each map entry becomes one message line of the form key, a colon, the names joined
            // by "、", and the incomplete-information suffix. For example, entries A→[x,y] and
            // B→[z] give "A:x、y…" and "B:z…", joined by "\r\n".
            Map<String, List<String>> stringListMap = evalOnlineValidService.mulPerIndicatorMustFillValid(this.getView(), resultMap, content);
            Set<Map.Entry<String, List<String>>> tipStringEntries = stringListMap.entrySet();
            for (Map.Entry<String, List<String>> tipStringEntry : tipStringEntries) {
                String indKey = tipStringEntry.getKey();
                String indString = indKey + ":";
                String objTipString = String.join("、", tipStringEntry.getValue());
                // An empty builder marks the first line, which gets no leading line break. Every
                // later line is prefixed with "\r\n".
                if (HRStringUtils.equals("", mulTipMes.toString())) {
                    mulTipMes
                            .append(indString)
                            .append(objTipString)
                            .append(ResManager
                                    .loadKDString(
                                            "评价信息不完整。",
                                            "EvalOnlineButtonMobEditPlugin_4",
                                            "sihc-soeem-formplugin"));
                } else {
                    mulTipMes
                            .append("\r\n")
                            .append(indString)
                            .append(objTipString)
                            .append(ResManager
                                    .loadKDString(
                                            "评价信息不完整。",
                                            "EvalOnlineButtonMobEditPlugin_4",
                                            "sihc-soeem-formplugin"));
                }
            }
            // Any collected line makes the submit fail. The message is shown with a failure title
            // and the operation is cancelled, so "dosubmitall" does not run.
            if (mulTipMes.length() != 0) {
                String msgTitle = ResManager.loadKDString("提交失败",
                        "EvalOnlineButtonMobEditPlugin_5", "sihc-soeem-formplugin");
                this.getView().showMessage(msgTitle, mulTipMes.toString(), MessageTypes.Default);
                args.setCancel(Boolean.TRUE);
            }
        }
        LOGGER.info("EvalOnlineButtonPCEditPlugin.doSubmitAllValid.mulPerIndicatorMustFillValid end. time is: {} ms.", System.currentTimeMillis() - start);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        LoginParamDTO loginParam = this.reStallLoginParamDTO(this.getView());
        Long evalTaskId = loginParam.getEvalTaskId();
        Long evalContentId = loginParam.getEvalContentId();
        //获取content,表头实体的状态
        DynamicObject content = evalViewDomainService.getEvalContentById(evalTaskId, evalContentId);
        DynamicObject evalTask = evalViewDomainService.getEvalTaskById(evalTaskId, evalContentId);
        String evalTaskStatus = evalTask.getString("evaltaskstatus");
        String realOrAnon = evalTask.getString("realorcryptonym");
        String evalObjType = evalTask.getString("evaledobjtype");
        String responseMode = evalTask.getString("responsemode");
        // When the task-status tip is cancelled on a real-name task with status "E", the page is
        // refreshed. Every other task-status case hands over to the rollback service.
        if (StringUtils.equals(messageBoxClosedEvent.getCallBackId(), EvalValidTypeEnum.EVAL_TASK_STATUS_ENUM.getCode())
                && messageBoxClosedEvent.getResult() == MessageBoxResult.Cancel) {
            //实名制已完成任务
            if (HRStringUtils.equals(realOrAnon, "1")
                    && HRStringUtils.equals(evalTaskStatus, "E")) {
                long start = System.currentTimeMillis();
                // The status map fetched here decides which object rows are kept.
                Map<Long, String> evalSubStatusMap = evalOnlineMobFormService.getEvalSubStatusMap(this.getView(), evalTaskId, evalContentId, evalObjType, loginParam);
                //同步最新已完成状态数据，移除没有子任务状态的分录
                if (HRStringUtils.equals("1", responseMode)) {
                    // Rows are removed from the last to the first, so the indexes of rows not yet
                    // visited stay valid. The model row and the list element are removed in the
                    // same step. For example, with ids [a,b,c] and b missing, index 1 is deleted
                    // and a keeps index 0. This relies on "subentry" naming the same entry that
                    // getObjIdList reads.
                    List<Long> objIdList = this.getObjIdList(evalTask);
                    for (int index = objIdList.size() - 1; index >= 0; index--) {
                        Long objId = objIdList.get(index);
                        if (!evalSubStatusMap.containsKey(objId)) {
                            this.getModel().deleteEntryRow(this.getView().getPageCache().get("subentry"), index);
                            objIdList.remove(index);
                        }
                    }
                    // The first remaining row is selected and the page reloaded only if a row
                    // survives. "lastIndex" is set to null so setLastEntryValue does not repaint
                    // an index that may have been deleted.
                    if (objIdList.size() != 0){
                        CardEntry cardEntry = this.getView().getControl(this.getView().getPageCache().get("subentry"));
                        cardEntry.selectRows(0);
                        this.getView().getPageCache().put("lastIndex", null);
                        this.reLoadPage(this.getView(), this.getModel(), evalTask, content);
                    }
                } else {
                    // In indicator mode no rows are removed. Only the groupflex control is
                    // refreshed.
                    this.getView().updateView("groupflex");
                }
                LOGGER.info("EvalOnlineButtonPCEditPlugin.reLoadPage end. time is: {} ms.", System.currentTimeMillis() - start);
            } else {
                //回滚动作
                evalOnlineButtonFormService.evalTaskRollback(this.getView());
            }
        } else if (StringUtils.equals(messageBoxClosedEvent.getCallBackId(), EvalValidTypeEnum.EVALUATOR_DEL_ENUM.getCode())
                && messageBoxClosedEvent.getResult() == MessageBoxResult.Cancel) {
            long start = System.currentTimeMillis();
            evalOnlineButtonFormService.evaluatorDelRollBack(this.getView());
            LOGGER.info("EvalOnlineButtonPCEditPlugin.evaluatorDelRollBack end. time is: {} ms.", System.currentTimeMillis() - start);
        } else if (StringUtils.equals(messageBoxClosedEvent.getCallBackId(), EvalValidTypeEnum.OBJ_DEL_ENUM.getCode())
                && messageBoxClosedEvent.getResult() == MessageBoxResult.Cancel) {
            long start = System.currentTimeMillis();
            this.evalObjDelRollBack(this.getView(), this.getModel(), evalTask, content);
            LOGGER.info("EvalOnlineButtonPCEditPlugin.evalObjDelRollBack end. time is: {} ms.", System.currentTimeMillis() - start);
        } else if (StringUtils.equals(messageBoxClosedEvent.getCallBackId(), EvalValidTypeEnum.SUBTASK_FINISH_ENUM.getCode())
                && messageBoxClosedEvent.getResult() == MessageBoxResult.Cancel) {
            // When the sub-task-finished tip is cancelled, the current row is reloaded so its
            // status and fields match the server.
            this.reLoadPage(this.getView(), this.getModel(), evalTask, content);
        } else if (StringUtils.equals(messageBoxClosedEvent.getCallBackId(), "dosubmitall")
                && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            // "cache_mulstatus" is set to "C" before the submit. reLoadPage in indicator mode
            // falls back to this value when the server status is empty.
            this.getView().getPageCache().put("cache_mulstatus", "C");
            long start = System.currentTimeMillis();
            this.doSubmitAllOperation(evalTask, content);
            LOGGER.info("EvalOnlineButtonPCEditPlugin.doSubmitAllOperation end. time is: {} ms.", System.currentTimeMillis() - start);
            // The final OK dialog uses callback id "show", which no branch here handles, so
            // closing it changes nothing.
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("show", this);
            this.getView().showConfirm(ResManager.loadKDString("提交成功，您已完成所有评价任务，感谢您的参与。",
                    "EvalOnlineButtonMobEditPlugin_7", "sihc-soeem-formplugin"), MessageBoxOptions.OK, confirmCallBacks);
        } else if (StringUtils.equals(messageBoxClosedEvent.getCallBackId(), "dowaiver")
                && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            long start = System.currentTimeMillis();
            this.doWaiver(this.getView(), this.getModel(), evalTask, content);
            LOGGER.info("EvalOnlineButtonPCEditPlugin.doWaiver end. time is: {} ms.", System.currentTimeMillis() - start);
        } else if (StringUtils.equals(messageBoxClosedEvent.getCallBackId(), "dosubmitsucess")
                && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            // The submit for the selected object runs only here, after the user confirmed the
            // dialog raised in afterDoOperation.
            this.doSubmitOperation(evalTask, content);
            this.getView().showSuccessNotification(ResManager.loadKDString("提交成功。", "EvalOnlineButtonMobEditPlugin_9", "sihc-soeem-formplugin"));
            //获取子任务完成状态，自动跳转下一个
            Map<Long, String> subTaskStatusMap = evalOnlineMobFormService.getSubTaskStatusMap(this.getView(), evalTask);
            List<Long> objIdList = this.getObjIdList(evalTask);
            // The index list is built after the submit, so the object just submitted is already
            // reflected in it.
            List<Integer> bStatusList = evalOnlineButtonFormService.getEvalPageList(subTaskStatusMap, objIdList);

            CardEntry cardEntry = this.getView().getControl(this.getView().getPageCache().get("subentry"));
            int[] selectRows = cardEntry.getSelectRows();
            int curIndex = selectRows[0];
            // The next row is the first listed index greater than the current one; otherwise
            // selection wraps to the first listed index. For example, with current row 2 and list
            // [0,3,5], row 3 is selected; with current row 5 and list [0,3], row 0 is selected. An
            // empty list simply selects the current row again.
            if (bStatusList.size() != 0) {
                int nextIndex = bStatusList.get(0);
                if (bStatusList.stream().anyMatch(index -> index > curIndex)) {
                    nextIndex = bStatusList.stream().filter(index -> index > curIndex).findFirst().get();
                }
                cardEntry.selectRows(nextIndex);
            } else {
                int[] selectRows1 = cardEntry.getSelectRows();
                int rowIndex = selectRows1[0];
                cardEntry.selectRows(rowIndex);
            }
        }
    }

    /**
     * Returns the object ids in row order: perid from perinfoentity when the type is "10",
     * otherwise orgid from orginfoentity.
     */
    private List<Long> getObjIdList(DynamicObject evalTask) {
        String evalObjType = evalTask.getString("evaledobjtype");
        List<Long> objIdList;
        if (HRStringUtils.equals(evalObjType, "10")) {
            objIdList = this.getModel().getEntryEntity("perinfoentity").stream()
                    .map(obj -> obj.getLong("perid"))
                    .collect(Collectors.toList());
        } else {
            objIdList = this.getModel().getEntryEntity("orginfoentity").stream()
                    .map(obj -> obj.getLong("orgid"))
                    .collect(Collectors.toList());
        }
        return objIdList;
    }

    /**
     * Submits the object in the current row of the person or org entry, using the proxy-aware
     * login parameters.
     */
    private void doSubmitOperation(DynamicObject evalTask, DynamicObject content) {
        LoginParamDTO loginParam = this.reStallLoginParamDTO(this.getView());
        String evalObjType = evalTask.getString("evaledobjtype");
        Long objId = this.getObjId(evalObjType);
        evalOnlineButtonFormService.doSubmitOperation(this.getView(), objId, evalObjType, loginParam, evalTask, content);

    }

    /**
     * Writes every cached object's results in one batch. The status map holds one code per object
     * id. In object mode the result map comes from the per-object page cache; in indicator mode it
     * is rebuilt from the indicator entries.
     */
    private void doSubmitAllOperation(DynamicObject evalTask, DynamicObject content) {
        LoginParamDTO loginParam = this.reStallLoginParamDTO(this.getView());
        String evalObjType = evalTask.getString("evaledobjtype");
        Map<Long, List<ResultObjectDTO>> resultMap = new HashMap<>(16);
        String responseMode = evalTask.getString("responsemode");
        Map<Long, String> statusMap = new HashMap<>(16);
        // "cache_evalobj" holds a Base64-serialized map from object id to a list of name and
        // number, like the one evalObjDelRollBack writes. Its keys define which objects are
        // submitted.
        Map<Long, List<String>> objNameListMap = SerializationUtils
                .deSerializeFromBase64(this.getView().getPageCache().get("cache_evalobj"));
        Set<Long> objIdList = objNameListMap.keySet();
        if (HRStringUtils.equals("1", responseMode)) {
            // Each object's results are read from the cache entry keyed by its id as a string. An
            // object without an "onestatus" entry gets "C", and the cache is updated so later
            // clicks and validations see it as submitted. An object that already has an entry gets
            // "D" in statusMap.
            for (Long objId : objIdList) {
                String objMapStr = this.getView().getPageCache().get(String.valueOf(objId));
                Map<Long, ResultObjectDTO> cacheResultObjectDTOMap = SerializationUtils.deSerializeFromBase64(objMapStr);
                List<ResultObjectDTO> resultObjectDTOList = new ArrayList<>(cacheResultObjectDTOMap.values());
                resultMap.put(objId, resultObjectDTOList);

                if (Objects.isNull(this.getView().getPageCache().get("onestatus" + objId))) {
                    this.getView().getPageCache().put("onestatus" + objId, "C");
                    statusMap.put(objId, "C");
                } else {
                    statusMap.put(objId, "D");
                }
            }
            CardEntry cardEntry = this.getView().getControl(this.getView().getPageCache().get("subentry"));
            int[] selectRows = cardEntry.getSelectRows();
            int rowIndex = selectRows[0];
            //设置当前选择行之前的分录状态
            for (int index = 0; index < rowIndex; index++) {
                if (HRStringUtils.equals("10", evalObjType)) {
                    DynamicObject objEntity = this.getModel().getEntryEntity("perinfoentity").get(index);
                    Long objId = objEntity.getLong("perid");
                    String status = statusMap.get(objId);
                    evalViewFormService.setInfoStatus(this.getView(), "perinfoentity", status, index);
                } else if (HRStringUtils.equals(evalObjType, "20")) {
                    DynamicObject objEntity = this.getModel().getEntryEntity("orginfoentity").get(index);
                    Long objId = objEntity.getLong("orgid");
                    String status = statusMap.get(objId);
                    this.getView().updateView("orgscore", index);
                    evalViewFormService.setInfoStatus(this.getView(), "orginfoentity", status, index);
                }
            }
            // Hiding both buttons and setting "sidesubmitall" to "D" keeps the user from
            // submitting everything twice from the side panel.
            this.getView().setVisible(false, "suballbutton");
            this.getView().setVisible(false, "annoabsbutton");
            this.getView().getPageCache().put("sidesubmitall", "D");
        } else {
            // In indicator mode every object gets "C". The result map is rebuilt from the
            // indicator rows, the total scores are calculated from it, and the totals are merged
            // back before saving.
            for (Long objId : objIdList) {
                statusMap.put(objId, "C");
            }
            List<Long> indicatorIdS = this.getView().getModel().getEntryEntity("indinfoentity").stream()
                    .map(indInfo -> indInfo.getLong("indicatorid"))
                    .collect(Collectors.toList());
            resultMap = evalOnlineButtonFormService.mulSaveResDtoMap(this.getView(), indicatorIdS, loginParam, evalTask, content);
            Map<Long, ResultObjectDTO> objIdTotalResultObjectDTOMap = evalOnlineMobFormService.updateTotalScore(content, resultMap);
            resultMap = evalOnlineMobFormService.reInstallSaveResultObjectDTOMap(resultMap, objIdTotalResultObjectDTOMap);
            this.getView().getPageCache().put("cache_mulstatus", "C");
        }
        // The evaluator type cached on the page is passed to the domain service, which writes
        // results and statuses for all objects together.
        String evaluatorEnum = this.getView().getPageCache().get("cache_evaluatorenum");
        evalViewDomainService.mulUpdateSubTaskResultEntry(evaluatorEnum, evalObjType, loginParam, resultMap, statusMap, evalTask, content);
        this.getView().setVisible(false, "suballbutton");
        // Selecting the current row again after the batch write refreshes its display.
        CardEntry cardEntry = this.getView().getControl(this.getView().getPageCache().get("subentry"));
        int[] selectRows = cardEntry.getSelectRows();
        int rowIndex = selectRows[0];
        cardEntry.selectRows(rowIndex);
    }

    /**
     * Used for both "dowaiver" and "muldosubmit". Only the common check runs, for the current
     * object, and it can cancel the operation through args.
     */
    private void doWaiverValid(DynamicObject evalTask, DynamicObject content, BeforeDoOperationEventArgs args) {
        LoginParamDTO loginParam = this.reStallLoginParamDTO(this.getView());
        String evalObjType = evalTask.getString("evaledobjtype");
        Long objId = this.getObjId(evalObjType);
        evalOnlineButtonFormService.evalOnlineSubComValid(this.getView(), loginParam, objId, evalTask, content, this, args);
    }

    /**
     * Starts from the service's login parameters. For a proxy record ("ispoxyrecord" = "1") the
     * evaluator id becomes the "employeeId" custom parameter, which must be a Long or the cast
     * fails. The evaluator type is set to "2" only when "evaluatorsource" is also "2".
     */
    private LoginParamDTO reStallLoginParamDTO(IFormView view) {
        LoginParamDTO loginParam = evalOnlineMobFormService.getLoginParam(view);
        String isPoxyRecord = (String) view.getFormShowParameter().getCustomParam("ispoxyrecord");
        String evaluatorSource = (String) view.getFormShowParameter().getCustomParam("evaluatorsource");
        if (HRStringUtils.equals(isPoxyRecord, "1")) {
            Long employeeId = (Long) view.getFormShowParameter().getCustomParam("employeeId");
            loginParam.setEvaluatorId(employeeId);
            if (HRStringUtils.equals(evaluatorSource, "2")) {
                loginParam.setEvaluatorType("2");
            }
        }
        return loginParam;
    }

    /**
     * Rebuilds the right-hand pane for the selected card row. curnum is the 1-based position, so
     * row 0 shows 1. It drives the previous and next buttons together with totalnum.
     */
    private void reLoadPage(IFormView view, IDataModel model, DynamicObject evalTask, DynamicObject evalContent) {
        CardEntry cardEntry = view.getControl(view.getPageCache().get("subentry"));
        int[] selectRows = cardEntry.getSelectRows();
        int rowIndex = selectRows[0];
        model.setValue("curnum", rowIndex + 1);
        LoginParamDTO loginParam = this.reStallLoginParamDTO(view);
        long evalTaskId = loginParam.getEvalTaskId();
        long evalContentId = loginParam.getEvalContentId();
        String evalObjType = evalTask.getString("evaledobjtype");
        String responseMode = evalTask.getString("responsemode");
        String allow = evalTask.getString("allow");
        //设置按钮的状态，是否显示上一条，下一条
        evalViewFormService.setInfoEntityButtonCommon(view, responseMode, model.getValue("curnum").toString(),
                model.getValue("totalnum").toString(), allow);
        // When "cache_evaluatorenum" is "1", the object list is read without status filtering.
        // Otherwise the status map is passed along to filter it. A null or empty list leaves the
        // pane unchanged.
        Map<Long, String> evalSubStatusMap = evalOnlineMobFormService.getEvalSubStatusMap(view, evalTaskId, evalContentId, evalObjType, loginParam);
        String evaluateType = view.getPageCache().get("cache_evaluatorenum");
        List<DynamicObject> evalObjList;
        if ("1".equals(evaluateType)) {
            evalObjList = evalViewDomainService.getEvalObjByEntryId(evalContent, null);
        } else {
            evalObjList = evalViewDomainService.getEvalObjByEntryId(evalContent, evalSubStatusMap);
        }
        if (evalObjList != null && evalObjList.size() != 0) {
            List<Pair<String, List<DynamicObject>>> indList = evalViewDomainService.getEvalIndGroupByContent(evalContent);
            Map<Long, List<DynamicObject>> optionMap = evalViewDomainService.getEvalIndOptionByContent(evalContent);
            Map<Boolean, List<String>> discMap = evalViewDomainService.getEvalDiscByContent(evalContent);
            int scoreAccuracy = evalContent.getInt("scoreaccuracy");
            // In indicator mode the row's indicatorid is searched across all groups. If several
            // match, the last match wins, and the group name is taken from that match's pair key.
            // With no match, the method returns without drawing.
            if (HRStringUtils.equals("2", responseMode)) {
                DynamicObject indEntity = model.getEntryEntity("indinfoentity").get(rowIndex);
                DynamicObject indicator = null;
                String groupName = "";
                for (Pair<String, List<DynamicObject>> pairInd : indList) {
                    for (DynamicObject pair : pairInd.getValue()) {
                        if (pair.getLong("id") == indEntity.getLong("indicatorid")) {
                            indicator = pair;
                            groupName = pairInd.getKey();
                        }
                    }
                }
                if (indicator == null) {
                    return;
                }
                String num = indEntity.getString("num");
                //获取key下当前点击的分录的状态
                OperationStatus operationStatus = OperationStatus.EDIT;
                // In indicator mode the status comes from the first object in the list. An empty
                // status falls back to "cache_mulstatus", then to "B".
                String status = evalSubStatusMap.get(evalObjList.get(0).getLong("id"));
                Map<Long, ResultObjectDTO> evalSubResultEntry = evalOnlineMobFormService.getResultObjectDTOMap(view, status, evalTaskId, evalContentId, evalObjType, responseMode, indicator);
                String cacheStatus = view.getPageCache().get("cache_mulstatus");
                if (HRStringUtils.isEmpty(status)) {
                    if (cacheStatus != null) {
                        status = cacheStatus;
                    } else {
                        status = "B";
                    }
                }
                evalViewFormService.setInfoStatus(view, "con", status);
                // Status "C" or "D" opens the pane read-only and hides suballbutton. Any other
                // status leaves it editable.
                if (HRStringUtils.equals(status, "C") || HRStringUtils.equals(status, "D")) {
                    operationStatus = OperationStatus.VIEW;
                    view.setVisible(false, "suballbutton");
                }
                // Saved results are passed as the custom argument only when some exist; otherwise
                // an empty argument array is used.
                if (evalSubResultEntry != null && evalSubResultEntry.size() > 0) {
                    evalViewFormService
                            .handleMulEntryRowClick(view, "soeem_evalonlinepc_mul", operationStatus, num, groupName,
                                    evalObjList, evalObjType, indicator, optionMap.get(indicator.getLong("id")),
                                    discMap, scoreAccuracy, new Object[]{evalSubResultEntry});
                } else {
                    evalViewFormService.handleMulEntryRowClick(view, "soeem_evalonlinepc_mul", operationStatus, num, groupName, evalObjList,
                            evalObjType, indicator, optionMap.get(indicator.getLong("id")), discMap, scoreAccuracy, new Object[0]);
                }

            } else if (HRStringUtils.equals("1", responseMode)) {
                // In object mode the row's person or org id is matched against the loaded objects.
                // With no match, nothing is drawn.
                String entityName = "perinfoentity";
                long objId;
                if (HRStringUtils.equals(evalObjType, "10")) {
                    DynamicObject objEntity = model.getEntryEntity("perinfoentity").get(rowIndex);
                    objId = objEntity.getLong("perid");
                } else {
                    DynamicObject objEntity = model.getEntryEntity("orginfoentity").get(rowIndex);
                    objId = objEntity.getLong("orgid");
                    entityName = "orginfoentity";
                }
                DynamicObject objectDyn = null;
                for (DynamicObject evaObj : evalObjList) {
                    if (evaObj.getLong("id") == objId) {
                        objectDyn = evaObj;
                    }
                }
                if (objectDyn == null) {
                    return;
                }

                //获取key下当前点击的分录的状态
                OperationStatus operationStatus = OperationStatus.EDIT;
                String status = evalSubStatusMap.get(objId);
                Map<Long, ResultObjectDTO> evalSubResultEntry = evalOnlineMobFormService.getResultObjectDTOMap(view, status, evalTaskId, evalContentId, evalObjType, responseMode, objectDyn);
                List<ResultObjectDTO> indicatorResultObjectDTOList = evalSubResultEntry.values().stream().collect(Collectors.toList());
                Map<Long, List<ResultObjectDTO>> resultMap = new HashMap<>(1);
                resultMap.put(objId, indicatorResultObjectDTOList);
                // The object's total is calculated from its indicator results and stored in the
                // same map under the total DTO's indicator id, so the group pane receives it with
                // the other entries.
                Map<Long, ResultObjectDTO> resultObjectDTOMap = new EvalOnlineButtonFormService().calCulTotalScore(evalContent, resultMap, objId);
                if (Objects.nonNull(resultObjectDTOMap)) {
                    ResultObjectDTO resultObjectDTO = resultObjectDTOMap.get(objId);
                    evalSubResultEntry.put(resultObjectDTO.getIndicatorId(), resultObjectDTO);
                }
                // For server status "D", every numeric value, the total included, is set to null
                // before display. This check uses only the server status, so a cached "D" picked
                // up below does not clear the values.
                if (HRStringUtils.equals(status, "D")) {
                    for (Map.Entry<Long, ResultObjectDTO> resultObjectDTOEntry : evalSubResultEntry.entrySet()) {
                        Long indicatorId = resultObjectDTOEntry.getKey();
                        ResultObjectDTO resultObjectDTO = resultObjectDTOEntry.getValue();
                        resultObjectDTO.setNumerical(null);
                        evalSubResultEntry.put(indicatorId, resultObjectDTO);
                    }
                }
                // When the server has no status, the cached "onestatus" value of this object is
                // used, and "B" when that is also absent.
                String cacheStatus = view.getPageCache().get("onestatus" + objectDyn.getLong("id"));
                //这里如果查不到，取key的cache
                if (HRStringUtils.isEmpty(status)) {
                    if (cacheStatus != null) {
                        status = cacheStatus;
                    } else {
                        status = "B";
                    }
                }
                // Status "C" or "D" makes the pane read-only and hides sinflex.
                evalViewFormService.setInfoStatus(view, entityName, status, rowIndex);
                if (HRStringUtils.equals(status, "C") || HRStringUtils.equals(status, "D")) {
                    operationStatus = OperationStatus.VIEW;
                    view.setVisible(false, "sinflex");
                }

                // The score cell is written only when totals are shown for this mode and indicator
                // type and the per-object totals include this object. In that case the freshly
                // calculated total is preferred over the stored total string.
                boolean isTotalShow = evalViewFormService.isPerTotalShow(responseMode, evalContent.getString("indicatorevaltype"));
                if (isTotalShow) {
                    Map<Long, String> perTotal = evalViewFormService.getPerTotal(view, evalTaskId, evalContentId, evalObjType, scoreAccuracy);
                    if (perTotal != null && perTotal.size() > 0) {
                        String total = perTotal.get(objId);
                        if (total != null) {
                            if (Objects.nonNull(resultObjectDTOMap)) {
                                ResultObjectDTO resultObjectDTO = resultObjectDTOMap.get(objId);
                                if (HRStringUtils.equals(evalObjType, "10")) {
                                    view.getModel().setValue("perscore", resultObjectDTO.getNumerical() + ResManager.loadKDString("分",
                                            "EvalOnlineObjectInfoMobPlugin_0", "sihc-soeem-formplugin"), rowIndex);
                                } else {
                                    view.getModel().setValue("orgscore", resultObjectDTO.getNumerical() + ResManager.loadKDString("分",
                                            "EvalOnlineObjectInfoMobPlugin_0", "sihc-soeem-formplugin"), rowIndex);
                                }
                            } else {
                                if (HRStringUtils.equals(evalObjType, "10")) {
                                    view.getModel().setValue("perscore", total + ResManager
                                            .loadKDString("分", "EvalOnlineObjectInfoMobPlugin_0", "sihc-soeem-formplugin"), rowIndex);
                                } else {
                                    view.getModel().setValue("orgscore", total + ResManager
                                            .loadKDString("分", "EvalOnlineObjectInfoMobPlugin_0", "sihc-soeem-formplugin"), rowIndex);
                                }
                            }
                        }
                    }
                }


                // Saved results, plus the total, are passed as the custom argument only when the
                // map is not empty.
                if (evalSubResultEntry != null && evalSubResultEntry.size() > 0) {
                    evalViewFormService
                            .handleSinEntryRowClick(view, "soeem_evalonlinepc_group", operationStatus, indList, optionMap,
                                    objectDyn.getLong("id"), scoreAccuracy, new Object[]{evalSubResultEntry});
                } else {
                    evalViewFormService
                            .handleSinEntryRowClick(view, "soeem_evalonlinepc_group", operationStatus, indList, optionMap,
                                    objectDyn.getLong("id"), scoreAccuracy, new Object[0]);
                }
            }
        }
    }


    /**
     * Runs when the user cancels the object-deleted tip. In object mode the deleted object's row
     * is removed; in indicator mode the cached object list is rebuilt.
     */
    private void evalObjDelRollBack(IFormView view, IDataModel model, DynamicObject evalTask, DynamicObject content) {
        //获取登录参数
        LoginParamDTO loginParam = this.reStallLoginParamDTO(view);
        Long evalTaskId = loginParam.getEvalTaskId();
        String responseMode = evalTask.getString("responsemode");
        String evalObjType = evalTask.getString("evaledobjtype");
        if (HRStringUtils.equals("1", responseMode)) {
            CardEntry cardEntry = view.getControl(view.getPageCache().get("subentry"));
            int[] selectRows = cardEntry.getSelectRows();

            // After the selected row is deleted, totalnum becomes the new entry size. If the last
            // row was deleted, its predecessor is selected; otherwise the same index, now holding
            // the next row, is selected. For example, with 5 rows, deleting index 4 selects 3 with
            // curnum 4, and deleting index 1 selects 1 with curnum 2.
            model.deleteEntryRow(view.getPageCache().get("subentry"), selectRows[0]);
            int entitySize = view.getModel().getEntryEntity(view.getPageCache().get("subentry")).size();
            //设置总数
            model.setValue("totalnum", entitySize);
            //最后一条的情况，直接设置选择的行为selectrows[0]-1
            if (selectRows[0] == entitySize) {
                cardEntry.selectRows(selectRows[0] - 1);
                model.setValue("curnum", entitySize);
            } else {
                cardEntry.selectRows(selectRows[0]);
                model.setValue("curnum", selectRows[0] + 1);
            }
            // "lastIndex" is reset to the row now current, so the next click repaints a row that
            // still exists.
            int index;
            if (HRStringUtils.equals(evalObjType, "10")) {
                index = model.getEntryCurrentRowIndex("perinfoentity");
            } else {
                index = model.getEntryCurrentRowIndex("orginfoentity");
            }
            view.getPageCache().put("lastIndex", String.valueOf(index));
        } else if (HRStringUtils.equals("2", responseMode)) {
            CardEntry cardEntry = view.getControl(view.getPageCache().get("subentry"));
            int[] selectRows = cardEntry.getSelectRows();
            int rowIndex = selectRows[0];
            // In indicator mode the current row stays selected, and "cache_evalobj" is rebuilt
            // from a fresh object list for a later submit-all.
            cardEntry.selectRows(rowIndex);

            Long evalContentId = loginParam.getEvalContentId();
            Map<Long, String> evalSubStatusMap = evalOnlineMobFormService.getEvalSubStatusMap(view, evalTaskId, evalContentId, evalObjType, loginParam);
            String evaluateType = view.getPageCache().get("cache_evaluatorenum");
            List<DynamicObject> evalObjList;
            if ("1".equals(evaluateType)) {
                evalObjList = evalViewDomainService.getEvalObjByEntryId(content, null);
            } else {
                evalObjList = evalViewDomainService.getEvalObjByEntryId(content, evalSubStatusMap);
            }
            // If no objects remain, the previous "cache_evalobj" value is kept.
            if (evalObjList == null || evalObjList.size() == 0) {
                return;
            }
            Map<Long, List<String>> evalObjListMap = new HashMap<>(16);
            // Each object id maps to [name, number]. The org fields are used when the type is
            // "20", the person fields otherwise.
            for (DynamicObject dynamicObject : evalObjList) {
                long evalObjId = dynamicObject.getLong("id");
                String name;
                String number;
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
            view.getPageCache().put("cache_evalobj", evalObjStr);

        }
    }

    /**
     * Save validation runs the operation variant of the common check for the current object and
     * can cancel the save through args.
     */
    private void saveOperationValid(BeforeDoOperationEventArgs args, DynamicObject evalTask, DynamicObject content) {
        LoginParamDTO loginParam = this.reStallLoginParamDTO(this.getView());
        String evalObjType = evalTask.getString("evaledobjtype");
        Long objId = this.getObjId(evalObjType);
        evalOnlineButtonFormService.evalOnlineComValidOp(this.getView(), loginParam, objId, evalTask, content, this, args);
    }

    /**
     * Repaints the row selected before the current click. It does nothing when "lastIndex" is
     * absent. The status is the server status when the map has the object, otherwise its cached
     * "onestatus" value, which may be null.
     */
    private void setLastEntryValue(String evalObjType, Map<Long, String> evalSubStatusMap) {
        String lastIndex = this.getView().getPageCache().get("lastIndex");
        if (Objects.nonNull(lastIndex)) {
            int last = Integer.parseInt(lastIndex);
            long lastObjId;
            String status;
            if (HRStringUtils.equals(evalObjType, "10")) {
                DynamicObject objEntity = this.getModel().getEntryEntity("perinfoentity").get(last);
                lastObjId = objEntity.getLong("perid");
                if (evalSubStatusMap.containsKey(lastObjId)) {
                    status = evalSubStatusMap.get(lastObjId);
                } else {
                    status = this.getView().getPageCache().get("onestatus" + lastObjId);
                }
                evalViewFormService.setInfoStatus(this.getView(), "perinfoentity", status, Integer.parseInt(lastIndex));
            } else {
                DynamicObject objEntity = this.getModel().getEntryEntity("orginfoentity").get(last);
                lastObjId = objEntity.getLong("orgid");
                if (evalSubStatusMap.containsKey(lastObjId)) {
                    status = evalSubStatusMap.get(lastObjId);
                } else {
                    status = this.getView().getPageCache().get("onestatus" + lastObjId);
                }
                evalViewFormService.setInfoStatus(this.getView(), "orginfoentity", status, Integer.parseInt(lastIndex));
            }
            // The content is loaded again only to read scoreaccuracy, which sets the scale of the
            // zero fallback score.
            LoginParamDTO loginParam = this.reStallLoginParamDTO(this.getView());
            Long evalTaskId = loginParam.getEvalTaskId();
            Long evalContentId = loginParam.getEvalContentId();
            DynamicObject content = evalViewDomainService.getEvalContentById(evalTaskId, evalContentId);
            int scoreAccuracy = content.getInt("scoreaccuracy");
            // A score is shown only when a "TOTAL_SCORE" entry is cached for that object and holds
            // its DTO. Otherwise only the status is repainted.
            String lastMapStr = this.getView().getPageCache().get("TOTAL_SCORE" + lastObjId);
            if (Objects.nonNull(lastMapStr)) {
                Map<Long, ResultObjectDTO> totalScoreMap = SerializationUtils.deSerializeFromBase64(lastMapStr);
                ResultObjectDTO resultObjectDTO = totalScoreMap.get(lastObjId);
                if (Objects.nonNull(resultObjectDTO)) {
                    CardEntry cardEntry = this.getView().getControl(this.getView().getPageCache().get("subentry"));
                    BigDecimal numerical = resultObjectDTO.getNumerical();
                    // The score cell is made visible unless the status is "D". The value is
                    // written directly on the entry row, so updateView is needed to refresh the
                    // cell. A null numerical shows zero at the content's accuracy; for example,
                    // accuracy 2 gives "0.00" plus the unit suffix.
                    if (HRStringUtils.equals("10", evalObjType)) {
                        if (!HRStringUtils.equals(status, "D")) {
                            cardEntry.setChildVisible(true, last, new String[]{"perscore"});
                        }
                        if (Objects.nonNull(numerical)) {
                            this.getModel().getEntryEntity("perinfoentity").get(last)
                                    .set("perscore", numerical + ResManager.loadKDString("分",
                                            "EvalOnlineObjectInfoMobPlugin_0", "sihc-soeem-formplugin"));
                        } else {
                            this.getModel().getEntryEntity("perinfoentity").get(last)
                                    .set("perscore",
                                            new BigDecimal("0")
                                                    .setScale(scoreAccuracy) +
                                                    ResManager.loadKDString("分",
                                                            "EvalOnlineObjectInfoMobPlugin_0", "sihc-soeem-formplugin"));
                        }
                        this.getView().updateView("perscore", last);
                    } else if (HRStringUtils.equals(evalObjType, "20")) {
                        if (!HRStringUtils.equals(status, "D")) {
                            cardEntry.setChildVisible(true, last, new String[]{"orgscore"});
                        }
                        if (Objects.nonNull(numerical)) {
                            this.getModel().getEntryEntity("orginfoentity").get(last)
                                    .set("orgscore", numerical + ResManager.loadKDString("分",
                                            "EvalOnlineObjectInfoMobPlugin_0", "sihc-soeem-formplugin"));
                        } else {
                            this.getModel().getEntryEntity("orginfoentity").get(last)
                                    .set("orgscore", new BigDecimal("0")
                                            .setScale(scoreAccuracy) +
                                            ResManager.loadKDString("分",
                                                    "EvalOnlineObjectInfoMobPlugin_0", "sihc-soeem-formplugin"));
                        }
                        this.getView().updateView("orgscore", last);
                    }
                }
            }
        }
    }

    /**
     * Returns the id in the current row of the person entry for type "10", or of the org entry for
     * any other type. The entry must have a current row.
     */
    private Long getObjId(String evalObjType) {
        long objId;
        if (HRStringUtils.equals(evalObjType, "10")) {
            int index =this.getModel().getEntryCurrentRowIndex("perinfoentity");
            DynamicObject objEntity = this.getModel().getEntryEntity("perinfoentity").get(index);
            objId = objEntity.getLong("perid");
        } else {
            int index =this.getModel().getEntryCurrentRowIndex("orginfoentity");
            DynamicObject objEntity = this.getModel().getEntryEntity("orginfoentity").get(index);
            objId = objEntity.getLong("orgid");
        }
        return objId;
    }
}
