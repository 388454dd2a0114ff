/*
 * Drives the dialog for adjusting the evaluation relations of an evaluation task. A card list of
 * the task's content rows picks which content's evaluated-object or evaluator sub-form is embedded
 * in the tab container. Before adjustsave, each content row is checked against the stored task.
 * Removed objects or evaluators whose sub-tasks have started are put back and the save is
 * cancelled. Added and removed evaluators are recorded in CONTENT_BACKDATAMAP. After a successful
 * save, start messages go to the added evaluators and a role update is queued; EMPLOYEIDS,
 * STRING_NEWORIOUTER and DEL_EVALUATEDMAP are scratch state that ties the delete pass to the tip
 * builder.
 */
package kd.sihc.soeem.formplugin.web.track.button;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hrmp.bes.business.domain.checkservice.AdjustEvalRelationCheckHelper;
import kd.hrmp.bes.business.domain.checkservice.EvalTaskEvaluatorRealCheckHelper;
import kd.hrmp.bes.business.domain.evaltask.EvalRoleHelper;
import kd.hrmp.bes.business.domain.evaltask.EvalTaskDomainServiceImpl;
import kd.hrmp.bes.business.domain.evaltask.IEvalTaskDomainService;
import kd.hrmp.bes.common.dto.CheckValidateMsg;
import kd.hrmp.bes.common.enums.EvalMsgOpEnum;
import kd.hrmp.bes.common.enums.EvalTaskStatusEnum;
import kd.sihc.soeem.business.domain.evalindicator.TaskAddevalIndicatorHelper;
import kd.sihc.soeem.business.domain.msg.EvalMsgSendDomainService;
import kd.sihc.soeem.common.constants.task.EvalObjectSetConstants;
import kd.sihc.soeem.common.constants.task.info.EvalTaskInfoConstants;
import kd.sihc.soeem.formplugin.web.evaluation.tpl.AppLogUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * @description: 调整评价关系
 */
public class AdjustEvalRelationPlugin extends HRDataBaseEdit implements TabSelectListener, EvalTaskInfoConstants, RowClickEventListener, EvalObjectSetConstants {
    /**
     * Loads the stored task in beforeDoOperation as the baseline for the evaluator diffs;
     * TASK_HELPER reads the same entity and serves the per-content status check and the
     * removed-object baseline.
     */
    private static final HRBaseServiceHelper BES_EVALTASK_HELPER = new HRBaseServiceHelper("bes_evaltask");
    private static final HRBaseServiceHelper TASK_HELPER = new HRBaseServiceHelper("bes_evaltask");
    /**
     * Called once after a successful adjustsave, with the task id taken from the form's custom
     * parameters.
     */
    private static final IEvalTaskDomainService TASK_DOMAIN_SERVICE = new EvalTaskDomainServiceImpl();
    /**
     * Queried one row at a time for the status of the sub-task tied to a content row, a relation
     * row and one evaluator, which decides whether a removed evaluator must be put back.
     */
    private static final HRBaseServiceHelper BES_EVALSUBTASK_HELPER = new HRBaseServiceHelper("bes_evalsubtask");
    /**
     * Tab key and sub-form target key of the evaluated-object page; this tab is also reselected
     * before the save checks run.
     */
    private static final String EVALOBJECT = "evalobject";
    /**
     * Page-cache key holding the index of the card row last clicked, stored as a decimal string.
     */
    private static final String ROW = "row";
    private static final String TABAP = "tabap";
    /**
     * Tab key and sub-form target key of the evaluator page, shown when restored evaluators must
     * be reported.
     */
    private static final String EVALUATOR = "evaluator";
    /**
     * Scratch list of internal evaluator ids for the relation row that handleDeleteEvaluator is
     * working on. It is filled from the row's current inevaluator values and grown by
     * addDelEmployToNew for each restored evaluator. It is cleared after every row.
     */
    private final List<Long> EMPLOYEIDS = new ArrayList<>(10);
    /**
     * Scratch copy of the current relation row's comma-separated outsider id tag.
     * restoreDelOutEvaluated appends restored ids and writes it back, and handleDeleteEvaluator
     * resets it to empty after each row.
     */
    private String STRING_NEWORIOUTER = "";
    /**
     * Maps a content name to the removed evaluators whose sub-task is already in status C or D and
     * so were put back. The linked map keeps content order for the message lines, and
     * showTipMessage empties it.
     */
    private Map<String, List<DynamicObject>> DEL_EVALUATEDMAP = Maps.newLinkedHashMap();
    private static final EvalMsgSendDomainService EVAL_MSG_SEND_DOMAIN_SERVICE = new EvalMsgSendDomainService();
    /**
     * Reads the same sub-task entity as BES_EVALSUBTASK_HELPER; here it bulk-loads the sub-tasks
     * of removed evaluated-object entries.
     */
    private static final HRBaseServiceHelper HR_BASE_SERVICE_HELPER = new HRBaseServiceHelper("bes_evalsubtask");
    /**
     * Static pool with one worker, shared by every instance; the role update after a save runs
     * here, off the request thread.
     */
    private static ThreadPool THREAD_POOL = ThreadPools.newFixedThreadPool("SIHC_SOEEM_ADJUSTEVALRELATIONPLUGIN_POOL", 1);
    /**
     * Maps content row id to an operation key (add_employee, add_out_evaluator_entry_id,
     * del_employee, del_out_evaluator_entry_id), then to relation row id, then to employee ids or
     * outsider entry ids. For example, adding employee 7 to relation row 5 of content 100 gives
     * {100: {add_employee: {5: [7]}}}. The add and delete passes fill it, sendMsg reads it, and a
     * successful save clears it.
     */
    private Map<Long, Map<String, Map<Long, List<Long>>>> CONTENT_BACKDATAMAP = Maps.newHashMapWithExpectedSize(16);
    /**
     * Used only to log the exceptions swallowed around the evaluator diff and the post-save
     * messaging.
     */
    private static final Log LOGGER = LogFactory.getLog(AdjustEvalRelationPlugin.class);
    /**
     * Rebuilds the card entry cardentry_setevalobj from the content rows before binding. It opens
     * the evaluated-object tab and hides the card list when there is exactly one content row.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        DynamicObjectCollection contentEntry = model.getEntryEntity("contententryentity");
        if(!CollectionUtils.isEmpty(contentEntry)){
            // Existing card rows are deleted first, so after the batch create the card rows match
            // the content rows one to one.
            model.deleteEntryData("cardentry_setevalobj");
            TableValueSetter cardEntryTVS = new TableValueSetter( );

            for(DynamicObject contentDO:contentEntry){
                // One card row per content row, carrying the content id and its name as both the
                // selected and the unselected label.
                cardEntryTVS.addField("id",contentDO.get("id"))
                            .addField("select_setevalobj",contentDO.getString("contentname"))
                            .addField("notselect_setevalobj",contentDO.getString("contentname"));
            }
            model.batchCreateNewEntryRow("cardentry_setevalobj", cardEntryTVS);
        }
        // The evaluated-object tab is always the starting page, whatever tab was active before.
        Tab tabap = this.getView().getControl(TABAP);
        tabap.selectTab(EVALOBJECT);
        tabap.activeTab(EVALOBJECT);
        CardEntry cardEntry = this.getView().getControl("cardentry_setevalobj");
        // Counted from the card control's bound data; with no content rows the count is 0 and the
        // empty list stays visible.
        DynamicObject[] entryRows = cardEntry.getEntryData().getDataEntitys();
        if (entryRows.length == 1) {
            this.getView().setVisible(false, new String[]{"cardentry_setevalobj"});
        }
    }

    /**
     * Subscribes to card row clicks and tab switches; both handlers use the cached ROW index,
     * which keeps the highlighted card and the embedded sub-form on the same content.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        CardEntry cardEntrySetEvalObj = (CardEntry)this.getView().getControl("cardentry_setevalobj");
        cardEntrySetEvalObj.addRowClickListener(this);
        Tab tabap = this.getView().getControl(TABAP);
        tabap.addTabSelectListener(this);
    }
    /**
     * Caches the clicked card row under ROW and switches back to the evaluated-object tab;
     * tabSelected later reads that index to pick the highlighted card and the content id for the
     * sub-form.
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        RowClickEventListener.super.entryRowClick(evt);
        int row = evt.getRow();
        this.getView().getPageCache().put(ROW, String.valueOf(row));
        Tab tabap = this.getView().getControl(TABAP);
        tabap.activeTab(EVALOBJECT);
        tabap.selectTab(EVALOBJECT);
    }

    /**
     * Highlights one card and embeds the sub-form for the chosen tab. The highlighted card is the
     * cached ROW index or, before any click, the first row; it shows the selected panel and hides
     * the unselected one, and every other card does the reverse. Its content id goes as
     * contententryentityid to soeem_evalobject or soeem_adjustevaluator, shown inside the
     * container named by the tab key. Any other tab key only updates the card panels.
     */
    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {

        String tabKey = tabSelectEvent.getTabKey();
        CardEntry cardEntry = (CardEntry)this.getView().getControl("cardentry_setevalobj");
        // Stays 0 when there are no card rows or the cached index matches no row, and 0 is then
        // passed to the sub-form.
        Object entryRowId = 0;
        DynamicObject[] entryRows = cardEntry.getEntryData().getDataEntitys();

        String index = this.getView().getPageCache().get(ROW);
        if (HRStringUtils.isEmpty(index)) {
            for(int row = 0; row < entryRows.length; ++row) {
                if (row == 0) {
                    cardEntry.setChildVisible(Boolean.FALSE, row, new String[]{"notselectflex_setassobj"});
                    cardEntry.setChildVisible(Boolean.TRUE, row, new String[]{"selectflex_setassobj"});
                    entryRowId = entryRows[row].get("id");
                } else {
                    cardEntry.setChildVisible(Boolean.FALSE, row, new String[]{"selectflex_setassobj"});
                    cardEntry.setChildVisible(Boolean.TRUE, row, new String[]{"notselectflex_setassobj"});
                }
            }
        } else {
            for(int row = 0; row < entryRows.length; ++row) {
                // Parses the index written by entryRowClick; a cached "2" highlights the third
                // card.
                if (row == Integer.parseInt(index)) {
                    cardEntry.setChildVisible(Boolean.FALSE, row, new String[]{"notselectflex_setassobj"});
                    cardEntry.setChildVisible(Boolean.TRUE, row, new String[]{"selectflex_setassobj"});
                    entryRowId = entryRows[row].get("id");
                } else {
                    cardEntry.setChildVisible(Boolean.FALSE, row, new String[]{"selectflex_setassobj"});
                    cardEntry.setChildVisible(Boolean.TRUE, row, new String[]{"notselectflex_setassobj"});
                }
            }
        }
        if(tabKey.equals(EVALOBJECT)){
            FormShowParameter formShowParameter = new FormShowParameter();
            // InContainer with the tab key as target key renders the sub-form inside the panel of
            // that tab.
            formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
            formShowParameter.setCustomParam("contententryentityid", entryRowId);
            formShowParameter.getOpenStyle().setTargetKey(EVALOBJECT);
            formShowParameter.setFormId("soeem_evalobject");
            this.getView().showForm(formShowParameter);
        }
        if(tabKey.equals(EVALUATOR)){
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
            formShowParameter.setCustomParam("contententryentityid", entryRowId);
            formShowParameter.getOpenStyle().setTargetKey(EVALUATOR);
            formShowParameter.setFormId("soeem_adjustevaluator");
            this.getView().showForm(formShowParameter);
        }
    }

    /**
     * Last validation of the adjusted relations when realorcryptonym is "1".
     * EvalTaskEvaluatorRealCheckHelper checks the whole data entity. Any messages are joined with
     * ", ", shown as one tip and recorded through AppLogUtils with the localized 确定 label, and the
     * operation is cancelled. Any other flag skips the check.
     */
    private void handleObjectNoEvaluator(BeforeDoOperationEventArgs args) {
        DynamicObject dataEntity = this.getView().getModel().getDataEntity(true);
        String anonymousFlag = dataEntity.getString("realorcryptonym");
        if(HRStringUtils.equals(anonymousFlag,"1")){
            CheckValidateMsg checkValidateMsg = EvalTaskEvaluatorRealCheckHelper.evaluatorSaveCheck(dataEntity);
            List<String> msgList = checkValidateMsg.getMsgList();
            if (!msgList.isEmpty()){
                String msgString = String.join(", ", msgList);
                this.getView().showTipNotification(msgString);
                AppLogUtils.record(this.getView().getFormShowParameter().getFormId(), ResManager.loadKDString("确定","AdjustEvalRelationPlugin_3",
                        "sihc-soeem-formplugin", new Object[0]),
                        msgString, this.getView().getFormShowParameter().getAppId());
                args.setCancel(true);
            }
        }
    }

    /**
     * Turns DEL_EVALUATEDMAP into one message line per content and cancels the save when any line
     * results. Internal evaluators, the rows that carry fbasedataid, are keyed by employee number
     * and outsiders by phone. A name that occurs more than once in a content gets its key in
     * brackets. For example Wang E01, Wang E02 and Li give "Wang(E01)、Wang(E02)、Li".
     */
    private void showTipMessage(BeforeDoOperationEventArgs args) {
        StringJoiner stringJoiner = new StringJoiner("\r\n");
        for(Map.Entry<String, List<DynamicObject>> contentDelMap : DEL_EVALUATEDMAP.entrySet() ){
            List<DynamicObject> contentDelEvalList = contentDelMap.getValue();
            String contentName = contentDelMap.getKey();
            StringBuilder evaluatedName = new StringBuilder();
            // Keyed by employee number or phone, so two records with the same key collapse into
            // one; the linked map keeps insertion order for the message.
            Map<String, String> inAndOutEvalNamesMap = Maps.newLinkedHashMap();
            for (DynamicObject evaluator : contentDelEvalList) {
                if (evaluator.containsProperty("fbasedataid"))
                    inAndOutEvalNamesMap.put(evaluator.getString("fbasedataid.empnumber"), evaluator.getString("fbasedataid.person.name"));
                 else {
                    String name = evaluator.getString("evaloroutname");
                    String tel = evaluator.getString("evalorouttel");
                    inAndOutEvalNamesMap.put(tel, name);
                }
            }
            // Counts how often each name occurs in this content; null names are left out of the
            // count and so never get a bracketed key.
            Map<String, Long> nameCountMap = inAndOutEvalNamesMap.values().stream().filter(Objects::nonNull).collect(Collectors.groupingBy(Function.identity(), Collectors.counting()));
            for(Map.Entry<String, String> entry : inAndOutEvalNamesMap.entrySet()) {
                String empNumber = entry.getKey();
                String name = entry.getValue();
                Long count = nameCountMap.get(name);
                if (count != null && count > 1L)
                    evaluatedName.append(name).append("(").append(empNumber).append(")").append("、");
                 else {
                    evaluatedName.append(name).append("、");
                }
            }
            showYellowTipMessage(evaluatedName, contentName, stringJoiner);
        }
        // Emptied before the message is shown, so a later save attempt starts with no leftover
        // names.
        DEL_EVALUATEDMAP.clear();
        showMessage(stringJoiner, args);
    }

    /**
     * Drops one trailing "、" from the name list, so "Wang、Li、" becomes "Wang、Li", then adds a
     * localized line with the content name. An empty list adds nothing.
     */
    private void showYellowTipMessage(StringBuilder evaluatedName, String contentName, StringJoiner stringJoiner) {
        String errorMessage = evaluatedName.toString().trim();
        int lastCommaIndex = errorMessage.lastIndexOf("、");
        if (lastCommaIndex != -1 && lastCommaIndex == errorMessage.length() - 1)
            errorMessage = errorMessage.substring(0, lastCommaIndex);
        if (errorMessage.isEmpty()) {
            return;
        }
        stringJoiner.add(ResManager.loadKDString("%s：评价者%s已经进行了评价，不能删除。",
                "AdjustEvalRelationPlugin_0",
                "sihc-soeem-formplugin", new Object[] { contentName, errorMessage }));
    }

    /**
     * A single line, with no \r\n separator, is shown as a tip notification; several lines go to a
     * message box titled 操作失败. Either way the operation is cancelled. An empty joiner yields ""
     * and leaves args untouched.
     */
    private void showMessage(StringJoiner stringJoiner, BeforeDoOperationEventArgs args) {
        if (!stringJoiner.toString().isEmpty()) {
            if (stringJoiner.toString().split("\r\n").length == 1){
                this.getView().showTipNotification(stringJoiner.toString());

            }
            else{
                this.getView().showMessage(ResManager.loadKDString("操作失败", "EvalOuterObjectPlugin_4",
                        "sihc-soeem-formplugin", new Object[0]), stringJoiner.toString(), MessageTypes.Default);
            }
            args.setCancel(true);
        }
    }

    /**
     * 处理删除评价者  评价者还未评价的可以删掉
     * @param oldTask 原始数据
     */
    private void handleDeleteEvaluator(DynamicObject taskDy, DynamicObject oldTask) {
        // Diffs each content row's relation rows against the stored task. For each relation row,
        // EMPLOYEIDS and STRING_NEWORIOUTER are loaded with the row's current values before the
        // restore helpers run, because those helpers extend them and write them back. The removed
        // ids, restored or not, are stored per content under del_employee and
        // del_out_evaluator_entry_id in CONTENT_BACKDATAMAP. The view's evaluator sub-entries are
        // then refreshed.
        DynamicObjectCollection newContentCol = taskDy.getDynamicObjectCollection("contententryentity");
        DynamicObjectCollection oldContentCol = oldTask.getDynamicObjectCollection("contententryentity");
        for (DynamicObject newContentDy : newContentCol) {
            DynamicObject oldContentDy = findMatchingOldContent(newContentDy, oldContentCol);
            if (oldContentDy == null) {
                return;
            }
            DynamicObjectCollection newRealEvaluatorInfo = newContentDy.getDynamicObjectCollection("evaluatorrealsubentry");
            DynamicObjectCollection oldRealEvaluatorInfo = oldContentDy.getDynamicObjectCollection("evaluatorrealsubentry");
            DynamicObjectCollection newRealOutEvaluatorInfo = newContentDy.getDynamicObjectCollection("realoutsidersubentry");
            DynamicObjectCollection oldRealOutEvaluatorInfo = oldContentDy.getDynamicObjectCollection("realoutsidersubentry");
            // Per-content maps: every relation row of this content adds its own entry, keyed by
            // relation row id, before objectDelMap is stored.
            Map<String, Map<Long, List<Long>>> objectDelMap = Maps.newHashMapWithExpectedSize(16);
            Map<Long, List<Long>> objectDelEmployMap = Maps.newHashMapWithExpectedSize(16);
            Map<Long, List<Long>> objectDelOuterMap = Maps.newHashMapWithExpectedSize(16);
            for (DynamicObject newRealEvaluator : newRealEvaluatorInfo) {
                List<Long> objectDelEmployeList = Lists.newArrayListWithExpectedSize(10);
                List<Long> objectDelOuterList = Lists.newArrayListWithExpectedSize(10);
                List<DynamicObject> newDelInnerList = Lists.newArrayListWithExpectedSize(10);
                List<DynamicObject> newDelOuterList = Lists.newArrayListWithExpectedSize(10);
                DynamicObject oldRealEvaluator = findMatchingOldRealEvaluator(newRealEvaluator, oldRealEvaluatorInfo);
                DynamicObjectCollection newInEvaluatorCol = newRealEvaluator.getDynamicObjectCollection("inevaluator");
                String newOutEvaluatorCol = newRealEvaluator.getString("outevaluator_tag");
                // Seeds EMPLOYEIDS with the row's current internal evaluators, so a restore writes
                // back the full list and not just the restored id.
                addEmployIds(newInEvaluatorCol);
                STRING_NEWORIOUTER = newOutEvaluatorCol;
                // A relation row added in this session has nothing stored to compare with, so none
                // of its evaluators count as removed.
                if(oldRealEvaluator != null){
                    newDelInnerList = getOriEvalObjectDeleteInner(newDelInnerList, newInEvaluatorCol, oldRealEvaluator);
                    restoreDelInEvaluated(newDelInnerList, newRealEvaluator, newInEvaluatorCol, newContentDy, newRealEvaluatorInfo);
                    newDelOuterList = getOriEvalObjectDelOuter(newDelOuterList, oldRealOutEvaluatorInfo, newOutEvaluatorCol, oldRealEvaluator);
                    restoreDelOutEvaluated(newDelOuterList, newRealEvaluator, newRealOutEvaluatorInfo, oldRealOutEvaluatorInfo, newContentDy);
                }
                // Reset per relation row; otherwise one row's evaluators would be carried into the
                // next row's writes.
                EMPLOYEIDS.clear();
                STRING_NEWORIOUTER = "";
                putObjectDelMap(newDelInnerList, objectDelEmployeList, objectDelEmployMap, newRealEvaluator, objectDelMap,
                        newDelOuterList, objectDelOuterList, objectDelOuterMap);
            }
            addContentBackMap(objectDelMap, newContentDy);
        }
        updateView();
    }

    /**
     * Stores the removed ids of one relation row. Internal evaluators go in as employee ids under
     * del_employee and outsiders as outsider entry ids under del_out_evaluator_entry_id, each
     * keyed by the relation row id. Empty lists add nothing, so a content with no removals leaves
     * objectDelMap empty and addContentBackMap skips it.
     */
    private void putObjectDelMap(List<DynamicObject> newDelInnerList, List<Long> objectDelEmployeList, Map<Long, List<Long>> objectDelEmployMap, DynamicObject newRealEvaluator, Map<String, Map<Long, List<Long>>> objectDelMap, List<DynamicObject> newDelOuterList, List<Long> objectDelOuterList, Map<Long, List<Long>> objectDelOuterMap) {
        if (!newDelInnerList.isEmpty()) {
            objectDelEmployeList = convertObjectDelEmployeList(objectDelEmployeList, newDelInnerList);
            objectDelEmployMap.put(newRealEvaluator.getLong("id"), objectDelEmployeList);
            objectDelMap.put("del_employee", objectDelEmployMap);
        }
        if (!newDelOuterList.isEmpty()) {
            objectDelOuterList = convertObjectDelOuterList(objectDelOuterList, newDelOuterList);
            objectDelOuterMap.put(newRealEvaluator.getLong("id"), objectDelOuterList);
            objectDelMap.put("del_out_evaluator_entry_id", objectDelOuterMap);
        }
    }

    /**
     * Appends the id of each removed outsider row to the given list and returns that same list.
     */
    private List<Long> convertObjectDelOuterList(List<Long> objectDelOuterList, List<DynamicObject> newDelOuterList) {
        newDelOuterList.forEach(newDelOuter -> objectDelOuterList.add(newDelOuter.getLong("id")));
        return objectDelOuterList;
    }

    /**
     * Appends the employee id (fbasedataid.id) of each removed internal evaluator to the given
     * list and returns that same list.
     */
    private List<Long> convertObjectDelEmployeList(List<Long> objectDelEmployeList, List<DynamicObject> newDelInnerList) {
        newDelInnerList.forEach(newDelInner -> objectDelEmployeList.add(newDelInner.getLong("fbasedataid.id")));
        return objectDelEmployeList;
    }

    /**
     * Turns off the unsaved-changes check, so closing the dialog never prompts, whether or not the
     * adjustment was saved.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        e.setCheckDataChange(false);
    }

    /**
     * Refreshes both evaluator sub-entry controls and sends the form's pending actions. Outsider
     * rows and tags restored directly on the data entity then reach the client.
     */
    private void updateView() {
        this.getView().updateView("realoutsidersubentry");
        this.getView().updateView("evaluatorrealsubentry");
        this.getView().sendFormAction(this.getView());
    }

    /**
     * Switches to the evaluator tab before the message about evaluators that were put back is
     * shown.
     */
    private void selectEvaluator() {
        Tab tabap = this.getView().getControl(TABAP);
        tabap.selectTab(EVALUATOR);
        tabap.activeTab(EVALUATOR);
    }

    /**
     * Checks each removed outsider against the sub-task for this content, outsider entry and
     * relation row. Status C or D puts the outsider back: its stored row joins the current
     * outsider sub-entry, its id and a comma are appended to STRING_NEWORIOUTER and written to
     * outevaluator_tag, and it is listed under the content name. A current tag "101," with
     * outsider 103 put back becomes "101,103,". No sub-task or another status lets the removal
     * stand.
     */
    private void restoreDelOutEvaluated(List<DynamicObject> newDelOuterList, DynamicObject newRealEvaluator, DynamicObjectCollection newRealOutEvaluatorInfo, DynamicObjectCollection oldRealOutEvaluatorInfo, DynamicObject newContentDy) {
        for (DynamicObject newDelOuter : newDelOuterList) {
            DynamicObject subTask = BES_EVALSUBTASK_HELPER.queryOne("taskstatus", new QFilter[]{new QFilter("taskcontentid", "=", newContentDy.get("id")),
                    new QFilter("evaloutsiderentryid", "=", newDelOuter.get("id")), new QFilter("evaluatorrealentryid", "=", newRealEvaluator.get("id"))});
            if(subTask != null){
                String subTaskStatus = subTask.getString("taskstatus");
                if(HRStringUtils.equals(subTaskStatus,"C") || HRStringUtils.equals(subTaskStatus,"D")){
                    // Outsider rows belong to the content and several relation rows may list the
                    // same one, so the row is added only when no row with its id is present yet.
                    if (newRealOutEvaluatorInfo.stream().noneMatch(outer -> outer.getLong("id") == newDelOuter.getLong("id"))) {
                        newRealOutEvaluatorInfo.add(newDelOuter);
                    }
                    // STRING_NEWORIOUTER starts as the row's current tag, set in
                    // handleDeleteEvaluator, so successive restorations accumulate in it.
                    StringBuilder newOriOuterBuilder = new StringBuilder(STRING_NEWORIOUTER);
                    StringBuilder bestNewOuterString = newOriOuterBuilder.append(newDelOuter.getString("id")).append(",");
                    STRING_NEWORIOUTER = bestNewOuterString.toString();
                    // Set on the data entity itself rather than through the model; updateView
                    // refreshes the controls afterwards.
                    newRealEvaluator.set("outevaluator_tag", STRING_NEWORIOUTER);
                    // Appends to the content's existing list or starts a new one; the loop only
                    // ever matches the single key equal to the content name.
                    if(DEL_EVALUATEDMAP.containsKey(newContentDy.getString("contentname"))){
                        for(Map.Entry<String, List<DynamicObject>> contentOutDel: DEL_EVALUATEDMAP.entrySet()){
                            String contentName = contentOutDel.getKey();
                            if(HRStringUtils.equals(contentName, newContentDy.getString("contentname"))){
                                List<DynamicObject> recordEvaluatorList = contentOutDel.getValue();
                                recordEvaluatorList.add(newDelOuter);
                            }
                        }
                    }
                    else{
                        List<DynamicObject> evaluatorList = Lists.newArrayListWithExpectedSize(10);
                        evaluatorList.add(newDelOuter);
                        DEL_EVALUATEDMAP.put(newContentDy.getString("contentname"), evaluatorList);
                    }
                }
            }
        }
    }

    /**
     * Checks each removed internal evaluator against the sub-task found by employee
     * (evalinternalper), content id and relation row id. Status C or D puts the employee back
     * through addDelEmployToNew and lists the record in DEL_EVALUATEDMAP under the content name.
     * Any other status, or no sub-task, leaves the removal in place.
     */
    private void restoreDelInEvaluated(List<DynamicObject> newDelInnerList, DynamicObject newRealEvaluator, DynamicObjectCollection newInEvaluatorCol, DynamicObject newContentDy, DynamicObjectCollection newRealEvaluatorInfo) {
        for (DynamicObject newDelInner : newDelInnerList) {
            DynamicObject subTask = BES_EVALSUBTASK_HELPER.queryOne("taskstatus", new QFilter[]{
                    new QFilter("evalinternalper", "=", newDelInner.get("fbasedataid.id")),
                    new QFilter("taskcontentid", "=", newContentDy.get("id")),
                    new QFilter("evaluatorrealentryid", "=", newRealEvaluator.get("id"))});
            if(subTask != null){
                String subTaskStatus = subTask.getString("taskstatus");
                if(HRStringUtils.equals(subTaskStatus,"C") || HRStringUtils.equals(subTaskStatus,"D")){
                    //已进行评价的评价者不能删除，需重新加回
                    addDelEmployToNew(newDelInner, newInEvaluatorCol, newContentDy, newRealEvaluatorInfo,newRealEvaluator);
                    //记录无法删除的评价者
                    if(DEL_EVALUATEDMAP.containsKey(newContentDy.getString("contentname"))){
                        for(Map.Entry<String, List<DynamicObject>> contentOutDel: DEL_EVALUATEDMAP.entrySet()){
                            String contentName = contentOutDel.getKey();
                            if(HRStringUtils.equals(contentName, newContentDy.getString("contentname"))){
                                List<DynamicObject> recordEvaluatorList = contentOutDel.getValue();
                                recordEvaluatorList.add(newDelInner);
                            }
                        }
                    }
                    else{
                        List<DynamicObject> evaluatorList = Lists.newArrayListWithExpectedSize(10);
                        evaluatorList.add(newDelInner);
                        DEL_EVALUATEDMAP.put(newContentDy.getString("contentname"), evaluatorList);
                    }
                }
            }
        }
    }

    /**
     * 将被删除但已评价的内部评价者重新写回内部评价者字段
     */
    private void addDelEmployToNew(DynamicObject newDelInner, DynamicObjectCollection newInEvaluatorCol, DynamicObject newContentDy,
                                   DynamicObjectCollection newRealEvaluatorInfo,DynamicObject newRealEvaluator) {
        // Finds the relation row's position in the content's sub-entry and the content row's
        // position in the view. It appends the employee to EMPLOYEIDS and sets inevaluator at that
        // nested row to the whole list. EMPLOYEIDS already holds the current evaluators, so each
        // call writes the full set: with [1, 2] and restored 3 then 4, the field becomes [1, 2, 3]
        // and then [1, 2, 3, 4].
        int evaluatorRealDyIndex = getEvaluatorRealDyIndex(newRealEvaluatorInfo,newRealEvaluator);
        // Parent-row index resolved from the view by TaskAddevalIndicatorHelper; setValue needs it
        // to address the nested relation row.
        int contentIndex = TaskAddevalIndicatorHelper.getTrackContentIndex(newContentDy, getView());
        //先把所有员工集合 加上添加的评价者 赋值
        EMPLOYEIDS.add(newDelInner.getLong("fbasedataid.id"));
        this.getView().getModel().setValue("inevaluator", EMPLOYEIDS.toArray(new Long[0]), evaluatorRealDyIndex, contentIndex);
    }

    /**
     * Appends, without clearing, the employee id of each internal evaluator; handleDeleteEvaluator
     * clears EMPLOYEIDS after each relation row.
     */
    private void addEmployIds(DynamicObjectCollection newInEvaluatorCol) {
        newInEvaluatorCol.forEach(newInEvaluator -> EMPLOYEIDS.add(newInEvaluator.getLong("fbasedataid.id")));
    }

    /**
     * 获得评价者第几条，未找到时返回0
     */
    private int getEvaluatorRealDyIndex(DynamicObjectCollection newRealEvaluatorInfo,DynamicObject newRealEvaluator) {
        // Compares relation row ids with Long.equals, so they match by value; for ids [40, 41, 42]
        // and row 41 the result is 1.
        for(int index = 0; index < newRealEvaluatorInfo.size(); ++index) {
            Long evaluatorRealId = newRealEvaluatorInfo.get(index).getLong("id");
            if(evaluatorRealId.equals(newRealEvaluator.getLong("id")))
            {
                return index;
            }
        }
        return 0;
    }


    /**
     * 找出新增的内部、外部评价者，并记录到内容回写集合中
     * @param oldTask   原始数据
     */
    private void handleAddEvaluator(DynamicObject taskDy, DynamicObject oldTask) {
        // The diffs run per content and per relation row; the ids land under add_employee and
        // add_out_evaluator_entry_id, and sendMsg later uses them to choose who gets start
        // messages. Content rows with no stored match, or whose stored content has no relation
        // rows, are skipped. A relation row with no stored match counts all of its evaluators as
        // added.
        DynamicObjectCollection newContentCol = taskDy.getDynamicObjectCollection("contententryentity");
        DynamicObjectCollection oldContentCol = oldTask.getDynamicObjectCollection("contententryentity");
        // These two row lists build up across every content and relation row; the ids stored in
        // CONTENT_BACKDATAMAP come from the per-row id lists instead.
        List<DynamicObject> newAddInnerList = Lists.newArrayListWithExpectedSize(10);
        List<DynamicObject> newAddOuterList = Lists.newArrayListWithExpectedSize(10);
        for (DynamicObject newContentDy : newContentCol) {
            DynamicObject oldContentDy = findMatchingOldContent(newContentDy, oldContentCol);
            if (oldContentDy == null) {
                continue;
            }
            DynamicObjectCollection newRealEvaluatorInfo = newContentDy.getDynamicObjectCollection("evaluatorrealsubentry");
            DynamicObjectCollection oldRealEvaluatorInfo = oldContentDy.getDynamicObjectCollection("evaluatorrealsubentry");
            if(CollectionUtils.isEmpty(oldRealEvaluatorInfo)){
                continue;
            }
            DynamicObjectCollection newRealOutEvaluatorInfo = newContentDy.getDynamicObjectCollection("realoutsidersubentry");
            // Per-content maps shared by all relation rows of the content, each row adding an
            // entry keyed by its id.
            Map<String, Map<Long, List<Long>>> objectAddMap = Maps.newHashMapWithExpectedSize(16);
            Map<Long, List<Long>> objectAddEmployMap = Maps.newHashMapWithExpectedSize(16);
            Map<Long, List<Long>> objectAddOuterMap = Maps.newHashMapWithExpectedSize(16);
            for (DynamicObject newRealEvaluator : newRealEvaluatorInfo) {
                List<Long> objectAddEmployeList = Lists.newArrayListWithExpectedSize(10);
                List<Long> objectAddOuterList = Lists.newArrayListWithExpectedSize(10);
                DynamicObject oldRealEvaluator = findMatchingOldRealEvaluator(newRealEvaluator, oldRealEvaluatorInfo);
                DynamicObjectCollection newInEvaluatorCol = newRealEvaluator.getDynamicObjectCollection("inevaluator");
                //新的外部评价者id拼接在一起的字段
                String newOutEvaluatorCol = newRealEvaluator.getString("outevaluator_tag");
                if(oldRealEvaluator != null){
                    newAddInnerList = getOriEvalObjectAddInner(newAddInnerList, newInEvaluatorCol, oldRealEvaluator, objectAddEmployeList);
                    newAddOuterList = getOriEvalObjectAddOuter(newAddOuterList, newRealOutEvaluatorInfo, newOutEvaluatorCol, oldRealEvaluator);
                    // Computed apart from the row list above: this call yields outsider ids, while
                    // getOriEvalObjectAddOuter yields the matching outsider rows.
                    objectAddOuterList = getObjectAddOuterList(objectAddOuterList, newRealOutEvaluatorInfo, newOutEvaluatorCol, oldRealEvaluator);
                }
                else{
                    newAddInnerList.addAll(newInEvaluatorCol);
                    addObjectAddEmployeList(objectAddEmployeList, newInEvaluatorCol);
                    List<String> newOutEvaluatorList = getOutEvaluatorList(newOutEvaluatorCol);
                    // Long.parseLong throws NumberFormatException on a non-numeric tag part; the
                    // catch in beforeDoOperation logs it and the diff stops there.
                    objectAddOuterList = newOutEvaluatorList.stream().map(Long::parseLong).collect(Collectors.toList());
                    addNewOuterList(newOutEvaluatorList, newRealOutEvaluatorInfo, newAddOuterList);
                }
                putObjectAddMap(objectAddEmployeList, objectAddOuterMap, objectAddEmployMap, newRealEvaluator, objectAddOuterList, objectAddMap);
            }
            addContentBackMap(objectAddMap, newContentDy);
        }
    }

    /**
     * Merges one content's operation map into CONTENT_BACKDATAMAP and ignores an empty map. putAll
     * replaces an existing operation key wholesale. The add pass writes only add_* keys and the
     * delete pass only del_* keys, so the two passes for one content combine: {add_employee: …}
     * followed by {del_employee: …} leaves both.
     */
    private void addContentBackMap(Map<String, Map<Long, List<Long>>> objectMap, DynamicObject newContentDy) {
        if(!objectMap.isEmpty()){
            Long id = newContentDy.getLong("id");
            if (CONTENT_BACKDATAMAP.containsKey(id)) {
                Map<String, Map<Long, List<Long>>> existingMap = CONTENT_BACKDATAMAP.get(id);
                existingMap.putAll(objectMap);
            } else
                CONTENT_BACKDATAMAP.put(id, objectMap);
        }
    }


    /**
     * Mirror of putObjectDelMap for additions: non-empty employee and outsider id lists are keyed
     * by the relation row id under add_employee and add_out_evaluator_entry_id.
     */
    private void putObjectAddMap(List<Long> objectAddEmployeList, Map<Long, List<Long>> objectAddOuterMap, Map<Long, List<Long>> objectAddEmployMap, DynamicObject newRealEvaluator, List<Long> objectAddOuterList, Map<String, Map<Long, List<Long>>> objectAddMap) {
        if (!objectAddEmployeList.isEmpty()) {
            objectAddEmployMap.put(newRealEvaluator.getLong("id"), objectAddEmployeList);
            objectAddMap.put("add_employee", objectAddEmployMap);
        }
        if (!objectAddOuterList.isEmpty()) {
            objectAddOuterMap.put(newRealEvaluator.getLong("id"), objectAddOuterList);
            objectAddMap.put("add_out_evaluator_entry_id", objectAddOuterMap);
        }
    }

    /**
     * Used when a relation row has no stored match: every current internal evaluator counts as
     * added.
     */
    private void addObjectAddEmployeList(List<Long> objectAddEmployeList, DynamicObjectCollection newInEvaluatorCol) {
        for (DynamicObject newInEvaluator : newInEvaluatorCol) {
            objectAddEmployeList.add(newInEvaluator.getLong("fbasedataid.id"));
        }
    }

    /**
     * 得出需要添加的外部Id
     * @return 新增的外部评价者Id
     */
    private List<Long> getObjectAddOuterList(List<Long> objectAddOuterList, DynamicObjectCollection newRealOutEvaluatorInfo,
                                             String newOutEvaluatorCol, DynamicObject oldRealEvaluator) {
        // Compares stored and current tags as id strings and appends the current ids missing from
        // the stored tag. Stored "101," and current "101,102," give [102]. Matching is by exact
        // string after blank parts are dropped.
        String oldOutEvaluatorCol = oldRealEvaluator.getString("outevaluator_tag");
        List<String> oldOutEvaluatorList = getOutEvaluatorList(oldOutEvaluatorCol);
        List<String> newOutEvaluatorList = getOutEvaluatorList(newOutEvaluatorCol);
        for (String newOutEvaluator : newOutEvaluatorList) {
            long newOutEvaluatorId = Long.parseLong(newOutEvaluator);
            if(!oldOutEvaluatorList.contains(newOutEvaluator)){
                objectAddOuterList.add(newOutEvaluatorId);
            }
        }
        return objectAddOuterList;
    }

    /**
     * Runs its work only after a successful adjustsave. TASK_DOMAIN_SERVICE applies the adjustment
     * for the task id, start messages are sent from CONTENT_BACKDATAMAP, and
     * EvalRoleHelper.addEvaluatorToRole is queued on THREAD_POOL. The map is then cleared and the
     * parent view refreshed. A failure while sending or queueing is only logged, so the refresh
     * still happens.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        AbstractOperate op = (AbstractOperate)afterDoOperationEventArgs.getSource();
        final String operateKey = op.getOperateKey();
        // Cast expects the opener to have passed taskid as a Long.
        Long taskId = (Long) this.getView().getFormShowParameter().getCustomParam("taskid");
        if (HRStringUtils.equals(operateKey, "adjustsave") && afterDoOperationEventArgs.getOperationResult() != null
                && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            TASK_DOMAIN_SERVICE.adjustingEvaluationRelationships(taskId);
            DynamicObject taskDy = this.getModel().getDataEntity();
            try {
                sendMsg(taskDy);
                // The lambda reads the data entity when the pool runs it, not when it is queued.
                THREAD_POOL.execute(() -> EvalRoleHelper.addEvaluatorToRole(this.getView().getModel().getDataEntity(true)));
            } catch (Exception e) {
                LOGGER.error("An exception occurred: ", e);
            }
            // Cleared after each successful save; until then the entries recorded by
            // beforeDoOperation stay in the map.
            CONTENT_BACKDATAMAP.clear();
            this.getView().getParentView().updateView();
            this.getView().sendFormAction(this.getView().getParentView());
        }
    }

    /**
     * For adjustsave, checks and repairs each content row before the save. An empty
     * evaluated-object list cancels at once. A task not in status D or C, which the tip names as
     * in progress and paused, cancels. If any removed evaluated object already has a sub-task in a
     * status other than B, the content's object, relation and outsider entries are rebuilt from
     * the stored task and the save is cancelled with those names. The evaluator checks and diffs
     * follow.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate)args.getSource();
        final String operateKey = op.getOperateKey();
        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        DynamicObjectCollection contentEntry = model.getEntryEntity("contententryentity");
        if (HRStringUtils.equals(operateKey, "adjustsave")) {
            for(DynamicObject content: contentEntry){
                // Type 10 reads the person sub-entry objinfopersubentry and type 20 the
                // organisation sub-entry objinfoorgsubentry; further down, any value other than 10
                // takes the organisation branch.
                String evaledobjtype = content.getString("evaledobjtype");
                if(HRStringUtils.equals(evaledobjtype, "10")){
                    DynamicObjectCollection foper = content.getDynamicObjectCollection("objinfopersubentry");
                    // An empty list cancels and returns at once, so later content rows and the
                    // evaluator checks are skipped.
                    if(foper.isEmpty()){
                        this.getView().showTipNotification(ResManager.loadKDString("请录入被测评对象。", "AdjustEvalRelationPlugin_2",
                                "sihc-soeem-formplugin", new Object[0]));
                        AppLogUtils.record(this.getView().getFormShowParameter().getFormId(), ResManager.loadKDString("确定","AdjustEvalRelationPlugin_3",
                                "sihc-soeem-formplugin", new Object[0]),
                                ResManager.loadKDString("请录入被测评对象。", "AdjustEvalRelationPlugin_2",
                                        "sihc-soeem-formplugin", new Object[0]), this.getView().getFormShowParameter().getAppId());
                        args.setCancel(true);
                        return;
                    }
                }
                else if (HRStringUtils.equals(evaledobjtype, "20")){
                    DynamicObjectCollection foorg = content.getDynamicObjectCollection("objinfoorgsubentry");
                    if(foorg.isEmpty()){
                        this.getView().showTipNotification(ResManager.loadKDString("请录入被测评对象。", "AdjustEvalRelationPlugin_2",
                                "sihc-soeem-formplugin", new Object[0]));
                        AppLogUtils.record(this.getView().getFormShowParameter().getFormId(), ResManager.loadKDString("确定","AdjustEvalRelationPlugin_3",
                                "sihc-soeem-formplugin", new Object[0]),
                                ResManager.loadKDString("请录入被测评对象。", "AdjustEvalRelationPlugin_2",
                                        "sihc-soeem-formplugin", new Object[0]), this.getView().getFormShowParameter().getAppId());
                        args.setCancel(true);
                        return;
                    }
                }
                // The stored task is loaded again for every content row; its status gates the
                // adjustment and its content rows are the baseline for removed objects.
                Long taskId = (Long) this.getView().getFormShowParameter().getCustomParam("taskid");
                DynamicObject taskDot = TASK_HELPER.loadDynamicObject(new QFilter("id", "=", taskId));
                String status = taskDot.getString("evaltaskstatus");
                // Cancels without returning, so the removed-object check for this content still
                // runs and can add its own tip.
                if(!status.equals("D")&&!status.equals("C")){
                    this.getView().showTipNotification(ResManager.loadKDString("只有”进行中“、”暂停中“的测评任务允许调整评价关系。", "EvalTrackListButtonPlugin_15",
                            "sihc-soeem-formplugin", new Object[0]));
                    AppLogUtils.record(this.getView().getFormShowParameter().getFormId(), ResManager.loadKDString("确定","AdjustEvalRelationPlugin_3",
                            "sihc-soeem-formplugin", new Object[0]),
                            ResManager.loadKDString("只有”进行中“、”暂停中“的测评任务允许调整评价关系。", "EvalTrackListButtonPlugin_15",
                                    "sihc-soeem-formplugin", new Object[0]), this.getView().getFormShowParameter().getAppId());
                    args.setCancel(true);
                }
                //个人
                if(HRStringUtils.equals(evaledobjtype, "10")){
                    DynamicObjectCollection objinfopersubentry = content.getDynamicObjectCollection("objinfopersubentry");
                    // Ids present in the form now; a stored person entry whose id is missing here
                    // was removed in this session.
                    List<Long> nowIds = objinfopersubentry.stream().map(dot -> dot.getLong("id")).collect(Collectors.toList());
                    DynamicObjectCollection contententryentity = taskDot.getDynamicObjectCollection("contententryentity");
                    List<DynamicObject> removeFoper = new ArrayList<>(10);
                    for(DynamicObject contentDot : contententryentity){
                        if(contentDot.get("id").equals(content.get("id"))){
                            DynamicObjectCollection objinfoperDoc = contentDot.getDynamicObjectCollection("objinfopersubentry");
                            for(DynamicObject objinfoper : objinfoperDoc){
                                if(!nowIds.contains(objinfoper.getLong("id"))){
                                    removeFoper.add(objinfoper);
                                }
                            }
                        }
                    }
                    List<Long> depempfids = removeFoper.stream().map(dot -> dot.getLong("id")).collect(Collectors.toList());
                    // Loads the sub-tasks created for the removed person entries.
                    QFilter qFilter = new QFilter("objinfoperentryid", "in", depempfids);
                    DynamicObject[] evalsubtask = HR_BASE_SERVICE_HELPER.loadDynamicObjectArray(qFilter.toArray());
                    HashSet<Long> finishFoperEntryId = new HashSet<>(10);
                    List<Long> isFinishFoperEntryId = new ArrayList<>(10);
                    if(evalsubtask.length != 0){
                        List<DynamicObject> tasks = new ArrayList<>(10);
                        for (DynamicObject object : evalsubtask) {
                            Object taskstatus = object.get("taskstatus");
                            // A status other than B counts as started; such sub-tasks go into
                            // tasks and their entries into finishFoperEntryId, whose removal must
                            // be undone.
                            if(!HRObjectUtils.equals(taskstatus, "B")){
                                tasks.add(object);
                                Long objinfoperentryid = object.getLong("objinfoperentryid");
                                finishFoperEntryId.add(objinfoperentryid);
                            }
                        }
                        // Removed entries with no started sub-task, including those with no
                        // sub-task at all, may be removed. Example: removed 11 and 12, with the
                        // sub-task of 11 in C and of 12 in B, gives tasks = [sub-task of 11],
                        // finishFoperEntryId = {11} and isFinishFoperEntryId = [12].
                        for(Long depempfid : depempfids){
                            if(!finishFoperEntryId.contains(depempfid)){
                                isFinishFoperEntryId.add(depempfid);
                            }
                        }
                        List<DynamicObject> isFinishDot = new ArrayList<>(10);
                        List<DynamicObject> foperDot = new ArrayList<>(10);
                        List<DynamicObject> evaluatorDot = new ArrayList<>(10);
                        List<DynamicObject> realoutsiderDot = new ArrayList<>(10);
                        // Copies the stored rows of this content as the baseline for a possible
                        // rebuild.
                        for(DynamicObject contentDot : contententryentity){
                            if(contentDot.get("id").equals(content.get("id"))){
                                DynamicObjectCollection objinfoperDoc = contentDot.getDynamicObjectCollection("objinfopersubentry");
                                for(DynamicObject foper : objinfoperDoc){
                                    foperDot.add(foper);
                                    if(isFinishFoperEntryId.contains(foper.getLong("id"))){
                                        isFinishDot.add(foper);
                                    }
                                }
                                DynamicObjectCollection evaluatorrealsubentry = contentDot.getDynamicObjectCollection("evaluatorrealsubentry");
                                for(DynamicObject evaluator : evaluatorrealsubentry){
                                    evaluatorDot.add(evaluator);
                                }
                                DynamicObjectCollection realoutsidersubentry = contentDot.getDynamicObjectCollection("realoutsidersubentry");
                                for(DynamicObject realoutsider : realoutsidersubentry){
                                    realoutsiderDot.add(realoutsider);
                                }
                            }
                        }
                        // Drops the removable objects from the baseline, then the relation rows
                        // whose evaledobj is one of them. Every stored outsider that no remaining
                        // relation row lists in outevaluator_tag goes too. In the example, object
                        // 12, its relation rows and any outsider referenced only by them go.
                        if(!isFinishDot.isEmpty()){
                            foperDot.removeAll(isFinishDot);
                            List<DynamicObject> evaluatorDelete = new ArrayList<>(10);
                            for(DynamicObject evaluator : evaluatorDot){
                                if(isFinishFoperEntryId.contains(evaluator.getLong("evaledobj"))){
                                    evaluatorDelete.add(evaluator);
                                }
                            }
                            evaluatorDot.removeAll(evaluatorDelete);
                            List<DynamicObject> realoutsiderDelete = new ArrayList<>(10);
                            Set<String> evaluatorOuterSet = Sets.newHashSetWithExpectedSize(16);
                            // Tag parts are trimmed and blanks skipped, so " 101,,102" gives {101,
                            // 102}.
                            for(DynamicObject evaluatorReal : evaluatorDot){
                                String evaluatorOuter = evaluatorReal.getString("outevaluator_tag");
                                if(HRStringUtils.isNotEmpty(evaluatorOuter)){
                                    String[] evaluatorOuters = evaluatorOuter.split(",");
                                    for(String evaluatorOuterId : evaluatorOuters){
                                        if(HRStringUtils.isNotEmpty(evaluatorOuterId)){
                                            evaluatorOuterSet.add(evaluatorOuterId.trim());
                                        }
                                    }
                                }
                            }
                            for(DynamicObject realoutside : realoutsiderDot){
                                if(!evaluatorOuterSet.contains(realoutside.getString("id"))){
                                    realoutsiderDelete.add(realoutside);
                                }
                            }
                            realoutsiderDot.removeAll(realoutsiderDelete);
                        }
                        // The form's entries are replaced only when at least one removed object
                        // has a started sub-task; otherwise the removals are saved as made.
                        if(!tasks.isEmpty()){
                            // The person, relation and outsider sub-entries are rebuilt solely
                            // from the stored rows minus the removable ones; in the example the
                            // persons become stored rows 10 and 11 with seq 0 and 1.
                            objinfopersubentry.clear();
                            //排序
                            int index = 0;
                            for(DynamicObject foper : foperDot){
                                DynamicObjectType foperType = objinfopersubentry.getDynamicObjectType();
                                // Each new row has the sub-entry's own type and takes the copied
                                // fields, including the stored entry id.
                                DynamicObject foDot = new DynamicObject(foperType);
                                foDot.set("headsculpture",foper.get("headsculpture"));
                                foDot.set("pernumber",foper.get("pernumber"));
                                foDot.set("pername",foper.get("pername"));
                                foDot.set("telephone",foper.get("telephone"));
                                foDot.set("email",foper.get("email"));
                                foDot.set("gender",foper.get("gender"));
                                foDot.set("birthday",foper.getDate("birthday"));
                                foDot.set("age",foper.get("age"));
                                foDot.set("percompany",foper.get("percompany"));
                                foDot.set("peradminorg",foper.get("peradminorg"));
                                foDot.set("perposition",foper.get("perposition"));
                                foDot.set("perstdpos",foper.get("perstdpos"));
                                foDot.set("perjob",foper.get("perjob"));
                                foDot.set("perdatasource",foper.get("perdatasource"));
                                foDot.set("cadrecategory",foper.get("cadrecategory"));
                                foDot.set("depempid",foper.get("depempid"));
                                foDot.set("depempfid",foper.get("depempfid"));
                                foDot.set("id",foper.get("id"));
                                foDot.set("seq",index);
                                objinfopersubentry.add(foDot);
                                index++;
                            }
                            // Relation rows are copied with their evaluated object, body, weight,
                            // description, internal evaluators and outsider tag.
                            DynamicObjectCollection evaluatorrealsubentry = content.getDynamicObjectCollection("evaluatorrealsubentry");
                            evaluatorrealsubentry.clear();
                            for(DynamicObject evaluatorreal : evaluatorDot){
                                DynamicObjectType evaluatorType = evaluatorrealsubentry.getDynamicObjectType();
                                DynamicObject evaluator = new DynamicObject(evaluatorType);
                                evaluator.set("id",evaluatorreal.get("id"));
                                evaluator.set("evaledobj",evaluatorreal.get("evaledobj"));
                                evaluator.set("evaledobjtypereal",evaluatorreal.get("evaledobjtypereal"));
                                evaluator.set("evalrelaevalobjid",evaluatorreal.get("evalrelaevalobjid"));
                                evaluator.set("evalbody",evaluatorreal.getDynamicObject("evalbody"));
                                evaluator.set("evalbodyweightreal",evaluatorreal.get("evalbodyweightreal"));
                                evaluator.set("evalbodydesreal",evaluatorreal.get("evalbodydesreal"));
                                evaluator.set("inevaluator",evaluatorreal.getDynamicObjectCollection("inevaluator"));
                                evaluator.set("outevaluator_tag",evaluatorreal.get("outevaluator_tag"));
                                evaluatorrealsubentry.add(evaluator);
                            }
                            DynamicObjectCollection realoutsidersubentry = content.getDynamicObjectCollection("realoutsidersubentry");
                            realoutsidersubentry.clear();
                            for(DynamicObject realoutsider : realoutsiderDot){
                                DynamicObjectType realoutsiderType = realoutsidersubentry.getDynamicObjectType();
                                DynamicObject realout = new DynamicObject(realoutsiderType);
                                realout.set("id",realoutsider.get("id"));
                                realout.set("evaloroutname",realoutsider.get("evaloroutname"));
                                realout.set("evalorouttel",realoutsider.get("evalorouttel"));
                                realout.set("evaloroutemail",realoutsider.get("evaloroutemail"));
                                realout.set("evaloroutcompany",realoutsider.get("evaloroutcompany"));
                                realout.set("evaloroutadminorg",realoutsider.get("evaloroutadminorg"));
                                realout.set("evaloroutpos",realoutsider.get("evaloroutpos"));
                                realout.set("evaloroutstdpos",realoutsider.get("evaloroutstdpos"));
                                realout.set("evaloroutjob",realoutsider.get("evaloroutjob"));
                                realoutsidersubentry.add(realout);
                            }
                            // Entry ids of removed objects that have a started sub-task; only
                            // these are named in the message.
                            HashSet<Long> erentryidSet = new HashSet<>(10);
                            for (DynamicObject task : tasks) {
                                Long objinfoperentryid = task.getLong("objinfoperentryid");
                                erentryidSet.add(objinfoperentryid);
                            }
                            // A name seen twice among those objects goes into samefopers, which
                            // then adds the phone. Two objects named Li with phones 1 and 2 give
                            // “Li，(1)”，“Li，(2)”, because name and phone are added as separate
                            // parts of the same joiner.
                            Set<String> fopers = new HashSet<>(10);
                            Set<String> samefopers = new HashSet<>(10);
                            for(DynamicObject object : removeFoper){
                                if (erentryidSet.contains(object.getLong("id"))){
                                    String pername = object.getString("pername");
                                    if(!fopers.add(pername)){
                                        samefopers.add(pername);
                                    }
                                }
                            }
                            StringJoiner evalObjString = new StringJoiner("，");
                            for (DynamicObject object : removeFoper) {
                                if (erentryidSet.contains(object.getLong("id"))) {
                                    String pername = object.getString("pername");
                                    String telephone = object.getString("telephone");
                                    if(samefopers.contains(pername)){
                                        evalObjString.add("“"+pername).add("("+telephone+")"+"”");
                                    }
                                    else{
                                        evalObjString.add("“" + pername + "”");
                                    }
                                }
                            }
                            if(contentEntry.size()==0)
                            {
                                this.getView().showTipNotification(ResManager.loadKDString("被测评对象%s已被评价，不允许删除。",
                                        "EvalTrackObjectSetPlugin_3",
                                        "sihc-soeem-formplugin", new Object[] {evalObjString.toString() }));
                                AppLogUtils.record(this.getView().getFormShowParameter().getFormId(), ResManager.loadKDString("确定","AdjustEvalRelationPlugin_3",
                                        "sihc-soeem-formplugin", new Object[0]),
                                        ResManager.loadKDString("被测评对象%s已被评价，不允许删除。",
                                                "EvalTrackObjectSetPlugin_3",
                                                "sihc-soeem-formplugin", new Object[] {evalObjString.toString() }), this.getView().getFormShowParameter().getAppId());
                                args.setCancel(true);
                            }
                            else {
                                // The tip names the content so the objects can be traced to their
                                // content row.
                                String contentname = content.getString("contentname");
                                this.getView().showTipNotification(ResManager.loadKDString("%1$s：被测评对象%2$s已被评价，不允许删除。",
                                        "EvalTrackObjectSetPlugin_5",
                                        "sihc-soeem-formplugin", new Object[] {contentname,evalObjString.toString() }));
                                AppLogUtils.record(this.getView().getFormShowParameter().getFormId(), ResManager.loadKDString("确定","AdjustEvalRelationPlugin_3",
                                        "sihc-soeem-formplugin", new Object[0]),
                                        ResManager.loadKDString("%1$s：被测评对象%2$s已被评价，不允许删除。",
                                                "EvalTrackObjectSetPlugin_5",
                                                "sihc-soeem-formplugin", new Object[] {contentname,evalObjString.toString() }), this.getView().getFormShowParameter().getAppId());

                                args.setCancel(true);
                            }
                        }
                    }
                }
                else {
                    // Same flow as the person branch, on objinfoorgsubentry, with sub-tasks
                    // matched by objinfoorgentryid; duplicate organisation names are told apart by
                    // orgnumber instead of phone.
                    DynamicObjectCollection objinfoorgsubentry = content.getDynamicObjectCollection("objinfoorgsubentry");
                    List<Long> nowIds = objinfoorgsubentry.stream().map(dot -> dot.getLong("id")).collect(Collectors.toList());
                    DynamicObjectCollection contententryentity = taskDot.getDynamicObjectCollection("contententryentity");
                    List<DynamicObject> removeFoper = new ArrayList<>(10);
                    for(DynamicObject contentDot : contententryentity){
                        if(contentDot.get("id").equals(content.get("id"))){
                            DynamicObjectCollection objinfoorgDoc = contentDot.getDynamicObjectCollection("objinfoorgsubentry");
                            for(DynamicObject objinfoorg : objinfoorgDoc){
                                if(!nowIds.contains(objinfoorg.getLong("id"))){
                                    removeFoper.add(objinfoorg);
                                }
                            }
                        }
                    }
                    List<Long> orgEntryIds = removeFoper.stream().map(dot -> dot.getLong("id")).collect(Collectors.toList());
                    QFilter orgQFilter = new QFilter("objinfoorgentryid", "in", orgEntryIds);
                    DynamicObject[] evalsubtask = HR_BASE_SERVICE_HELPER.loadDynamicObjectArray(orgQFilter.toArray());
                    HashSet<Long> finishFoperEntryId = new HashSet<>(10);
                    List<Long> isFinishFoperEntryId = new ArrayList<>(10);

                    if(evalsubtask.length != 0){
                        List<DynamicObject> taskSus = new ArrayList<>(10);
                        for (DynamicObject object : evalsubtask) {
                            Object taskstatus = object.get("taskstatus");
                            // A status other than B counts as started, exactly as for persons.
                            if(!HRObjectUtils.equals(taskstatus, "B")){
                                taskSus.add(object);
                                Long objinfoperentryid = object.getLong("objinfoorgentryid");
                                finishFoperEntryId.add(objinfoperentryid);
                            }
                        }
                        for(Long orgEntryId : orgEntryIds){
                            if(!finishFoperEntryId.contains(orgEntryId)){
                                isFinishFoperEntryId.add(orgEntryId);
                            }
                        }
                        List<DynamicObject> isFinishDot = new ArrayList<>(10);
                        List<DynamicObject> foperDot = new ArrayList<>(10);
                        List<DynamicObject> evaluatorDot = new ArrayList<>(10);
                        List<DynamicObject> realoutsiderDot = new ArrayList<>(10);
                        for(DynamicObject contentDot : contententryentity){
                            if(contentDot.get("id").equals(content.get("id"))){
                                DynamicObjectCollection objinfoperDoc = contentDot.getDynamicObjectCollection("objinfoorgsubentry");
                                for(DynamicObject foper : objinfoperDoc){
                                    foperDot.add(foper);
                                    if(isFinishFoperEntryId.contains(foper.getLong("id"))){
                                        isFinishDot.add(foper);
                                    }
                                }
                                DynamicObjectCollection evaluatorrealsubentry = contentDot.getDynamicObjectCollection("evaluatorrealsubentry");
                                for(DynamicObject evaluator : evaluatorrealsubentry){
                                    evaluatorDot.add(evaluator);
                                }
                                DynamicObjectCollection realoutsidersubentry = contentDot.getDynamicObjectCollection("realoutsidersubentry");
                                for(DynamicObject realoutsider : realoutsidersubentry){
                                    realoutsiderDot.add(realoutsider);
                                }
                            }
                        }
                        // Drops removable organisations, their relation rows and outsiders no
                        // longer referenced, as in the person branch.
                        if(!isFinishDot.isEmpty()){
                            foperDot.removeAll(isFinishDot);
                            List<DynamicObject> evaluatorDelete = new ArrayList<>(10);
                            for(DynamicObject evaluator : evaluatorDot){
                                if(isFinishFoperEntryId.contains(evaluator.getLong("evaledobj"))){
                                    evaluatorDelete.add(evaluator);
                                }
                            }
                            evaluatorDot.removeAll(evaluatorDelete);
                            List<DynamicObject> realoutsiderDelete = new ArrayList<>(10);
                            Set<String> evaluatorOuterSet = Sets.newHashSetWithExpectedSize(16);
                            for(DynamicObject evaluatorReal : evaluatorDot){
                                String evaluatorOuter = evaluatorReal.getString("outevaluator_tag");
                                if(HRStringUtils.isNotEmpty(evaluatorOuter)){
                                    String[] evaluatorOuters = evaluatorOuter.split(",");
                                    for(String evaluatorOuterId : evaluatorOuters){
                                        if(HRStringUtils.isNotEmpty(evaluatorOuterId)){
                                            evaluatorOuterSet.add(evaluatorOuterId.trim());
                                        }
                                    }
                                }
                            }
                            for(DynamicObject realoutside : realoutsiderDot){
                                if(!evaluatorOuterSet.contains(realoutside.getString("id"))){
                                    realoutsiderDelete.add(realoutside);
                                }
                            }
                            realoutsiderDot.removeAll(realoutsiderDelete);
                        }
                        // Rebuilds the organisation, relation and outsider entries from the stored
                        // baseline when a removed organisation has a started sub-task.
                        if(!taskSus.isEmpty()){
                            objinfoorgsubentry.clear();
                            //排序
                            int index = 0;
                            for(DynamicObject foorg : foperDot){
                                DynamicObjectType foorgType = objinfoorgsubentry.getDynamicObjectType();
                                DynamicObject foorDot = new DynamicObject(foorgType);
                                foorDot.set("orgnumber",foorg.get("orgnumber"));
                                foorDot.set("orgname",foorg.get("orgname"));
                                foorDot.set("institutionaltype",foorg.get("institutionaltype"));
                                foorDot.set("parmanageorg",foorg.get("parmanageorg"));
                                foorDot.set("registerdate",foorg.getDate("registerdate"));
                                foorDot.set("subcompany",foorg.get("subcompany"));
                                foorDot.set("admorg",foorg.get("admorg"));
                                foorDot.set("admorgfid",foorg.get("admorgfid"));
                                foorDot.set("id",foorg.get("id"));
                                foorDot.set("seq",index);
                                objinfoorgsubentry.add(foorDot);
                                index++;
                            }
                            DynamicObjectCollection evaluatorrealsubentry = content.getDynamicObjectCollection("evaluatorrealsubentry");
                            evaluatorrealsubentry.clear();
                            for(DynamicObject evaluatorreal : evaluatorDot){
                                DynamicObjectType evaluatorType = evaluatorrealsubentry.getDynamicObjectType();
                                DynamicObject evaluator = new DynamicObject(evaluatorType);
                                evaluator.set("id",evaluatorreal.get("id"));
                                evaluator.set("evaledobj",evaluatorreal.get("evaledobj"));
                                evaluator.set("evaledobjtypereal",evaluatorreal.get("evaledobjtypereal"));
                                evaluator.set("evalrelaevalobjid",evaluatorreal.get("evalrelaevalobjid"));
                                evaluator.set("evalbody",evaluatorreal.getDynamicObject("evalbody"));
                                evaluator.set("evalbodyweightreal",evaluatorreal.get("evalbodyweightreal"));
                                evaluator.set("evalbodydesreal",evaluatorreal.get("evalbodydesreal"));
                                evaluator.set("inevaluator",evaluatorreal.getDynamicObjectCollection("inevaluator"));
                                evaluator.set("outevaluator_tag",evaluatorreal.get("outevaluator_tag"));
                                evaluatorrealsubentry.add(evaluator);
                            }
                            DynamicObjectCollection realoutsidersubentry = content.getDynamicObjectCollection("realoutsidersubentry");
                            realoutsidersubentry.clear();
                            for(DynamicObject realoutsider : realoutsiderDot){
                                DynamicObjectType realoutsiderType = realoutsidersubentry.getDynamicObjectType();
                                DynamicObject realout = new DynamicObject(realoutsiderType);
                                realout.set("id",realoutsider.get("id"));
                                realout.set("evaloroutname",realoutsider.get("evaloroutname"));
                                realout.set("evalorouttel",realoutsider.get("evalorouttel"));
                                realout.set("evaloroutemail",realoutsider.get("evaloroutemail"));
                                realout.set("evaloroutcompany",realoutsider.get("evaloroutcompany"));
                                realout.set("evaloroutadminorg",realoutsider.get("evaloroutadminorg"));
                                realout.set("evaloroutpos",realoutsider.get("evaloroutpos"));
                                realout.set("evaloroutstdpos",realoutsider.get("evaloroutstdpos"));
                                realout.set("evaloroutjob",realoutsider.get("evaloroutjob"));
                                realoutsidersubentry.add(realout);
                            }
                            HashSet<Long> erentryidSet = new HashSet<>(10);
                            for (DynamicObject task : taskSus) {
                                long objinfoperentryid = task.getLong("objinfoorgentryid");
                                erentryidSet.add(objinfoperentryid);
                            }
                            Set<String> foorgs = new HashSet<>(10);
                            Set<String> samefoorgs = new HashSet<>(10);
                            for(DynamicObject object : removeFoper){
                                if (erentryidSet.contains(object.getLong("id"))){
                                    String orgName = object.getString("orgname");
                                    if(!foorgs.add(orgName)){
                                        samefoorgs.add(orgName);
                                    }
                                }
                            }
                            // Two removed organisations named Sales with numbers S1 and S2 give
                            // “Sales，(S1)”，“Sales，(S2)”.
                            StringJoiner evalObjString = new StringJoiner("，");
                            for (DynamicObject objinfoorg : removeFoper) {
                                if (erentryidSet.contains(objinfoorg.getLong("id"))) {
                                    if(samefoorgs.contains(objinfoorg.getString("orgname"))){
                                        evalObjString.add("“"+objinfoorg.getString("orgname")).add("("+objinfoorg.getString("orgnumber")+")"+"”");
                                    }
                                    else {
                                        evalObjString.add("“" + objinfoorg.getString("orgname") + "”");
                                    }
                                }
                            }
                            if(contentEntry.size()==0)
                            {
                                this.getView().showTipNotification(ResManager.loadKDString("被测评对象%s已被评价，不允许删除。",
                                        "EvalTrackObjectSetPlugin_3",
                                        "sihc-soeem-formplugin", new Object[] {evalObjString.toString() }));
                                AppLogUtils.record(this.getView().getFormShowParameter().getFormId(), ResManager.loadKDString("确定","AdjustEvalRelationPlugin_3",
                                        "sihc-soeem-formplugin", new Object[0]),
                                        ResManager.loadKDString("被测评对象%s已被评价，不允许删除。",
                                                "EvalTrackObjectSetPlugin_3",
                                                "sihc-soeem-formplugin", new Object[] {evalObjString.toString() }), this.getView().getFormShowParameter().getAppId());

                                args.setCancel(true);
                            }
                            else {
                                String contentname = content.getString("contentname");
                                this.getView().showTipNotification(ResManager.loadKDString("%1$s：被测评对象%2$s已被评价，不允许删除。",
                                        "EvalTrackObjectSetPlugin_5",
                                        "sihc-soeem-formplugin", new Object[] {contentname,evalObjString.toString() }));
                                AppLogUtils.record(this.getView().getFormShowParameter().getFormId(), ResManager.loadKDString("确定","AdjustEvalRelationPlugin_3",
                                        "sihc-soeem-formplugin", new Object[0]),
                                        ResManager.loadKDString("%1$s：被测评对象%2$s已被评价，不允许删除。",
                                                "EvalTrackObjectSetPlugin_5",
                                                "sihc-soeem-formplugin", new Object[] {contentname,evalObjString.toString() }), this.getView().getFormShowParameter().getAppId());

                                args.setCancel(true);
                            }
                        }
                    }
                }
            }
            // The evaluated-object tab is shown before the evaluator checks; selectEvaluator
            // switches away only when evaluators were put back.
            Tab tabap = this.getView().getControl(TABAP);
            tabap.selectTab(EVALOBJECT);
            tabap.activeTab(EVALOBJECT);
            DynamicObject dataEntity = this.getView().getModel().getDataEntity(true);
            String anonymousFlag = dataEntity.getString("realorcryptonym");
            // This check runs on the view through AdjustEvalRelationCheckHelper, while
            // handleObjectNoEvaluator later checks the data entity with another helper; both run
            // only when realorcryptonym is "1".
            if(HRStringUtils.equals(anonymousFlag,"1")) {
                CheckValidateMsg checkValidateMsg = AdjustEvalRelationCheckHelper.evaluatorSaveCheck(this.getView());
                List<String> msgList = checkValidateMsg.getMsgList();
                if (!msgList.isEmpty()) {
                    String msgString = String.join(", ", msgList);
                    this.getView().showTipNotification(msgString);
                    AppLogUtils.record(this.getView().getFormShowParameter().getFormId(), ResManager.loadKDString("确定", "AdjustEvalRelationPlugin_3",
                            "sihc-soeem-formplugin", new Object[0]),
                            msgString, this.getView().getFormShowParameter().getAppId());
                    args.setCancel(true);
                    return;
                }
            }
            //处理评价者的新增与删除
            DynamicObject taskDy = this.getModel().getDataEntity();
            Long taskId = (Long) this.getView().getFormShowParameter().getCustomParam("taskid");
            // The stored task is the baseline for both diffs. The delete pass may write restored
            // evaluators back into the form, and setIsNeedOuterField runs after it, so restored
            // outsider rows count.
            try {
                DynamicObject oldTask = BES_EVALTASK_HELPER.loadDynamicObject(new QFilter("id", "=", taskId));
                handleAddEvaluator(taskDy, oldTask);
                handleDeleteEvaluator(taskDy, oldTask);
                // When evaluators were put back, the evaluator tab is shown with the message, and
                // the save is cancelled.
                if(!DEL_EVALUATEDMAP.isEmpty()){
                    selectEvaluator();
                    showTipMessage(args);
                }
                handleObjectNoEvaluator(args);
                setIsNeedOuterField(taskDy);
            } catch (Exception e) {
                LOGGER.error("An exception occurred: ", e);
            }
            // The parent view is refreshed whether or not the save was cancelled.
            this.getView().getParentView().updateView();
            this.getView().sendFormAction(this.getView().getParentView());
        }
    }

    /**
     * 调整评价关系外部评价者已全部删除 设置是否需要外部评价者字段为 否
     * 如果有外部评价者则设置为是
     */
    private void setIsNeedOuterField(DynamicObject taskDy) {
        // Sets the value per content row with model.setValue at the row index: "20" with outsider
        // rows becomes "10", and "10" without outsider rows becomes "20". Other values stay. A row
        // set to "10" by the first check has outsiders, so the second check leaves it alone.
        DynamicObjectCollection contentCol = taskDy.getDynamicObjectCollection("contententryentity");
        for(int index = 0 ; index < contentCol.size() ; index++){
            DynamicObjectCollection realOutsiderSubEntry = contentCol.get(index).getDynamicObjectCollection("realoutsidersubentry");
            if(HRStringUtils.equals(contentCol.get(index).getString("setouterevaluator"),"20") && !realOutsiderSubEntry.isEmpty()){
                this.getModel().setValue("setouterevaluator","10",index);
            }
            if(HRStringUtils.equals(contentCol.get(index).getString("setouterevaluator"),"10") && realOutsiderSubEntry.isEmpty()){
                this.getModel().setValue("setouterevaluator","20",index);
            }
        }
    }

    /**
     * Sends start messages only to the added evaluators recorded in CONTENT_BACKDATAMAP. It does
     * so only when the message service says BEGIN messages are needed for this task and the task
     * status equals the IN_PROGRESS code. Nothing is sent when no internal or outsider evaluator
     * was added. The content ids passed along are those with added internal evaluators.
     */
    private void sendMsg(DynamicObject taskDy) {
        List<Long> taskIds = Lists.newArrayListWithExpectedSize(10);
        taskIds.add(taskDy.getLong("id"));
        if (EVAL_MSG_SEND_DOMAIN_SERVICE.isNeedSendMsg(taskIds, EvalMsgOpEnum.BEGIN) &&
                HRStringUtils.equals(taskDy.getString("evaltaskstatus"), EvalTaskStatusEnum.IN_PROGRESS.getCode())) {
            Set<Long> needSendInner = getNeedSendInner();
            Set<Long> needSendOuter = getNeedSendOuter();
            Set<Long> needSendContentIds = getNeedSendContentIds();
            if(!needSendInner.isEmpty() || !needSendOuter.isEmpty()){
                EVAL_MSG_SEND_DOMAIN_SERVICE.send(taskIds, EvalMsgOpEnum.BEGIN, needSendOuter, needSendInner, needSendContentIds);
            }
        }
    }

    /**
     * 获得需要发送消息的评价内容Id
     */
    public Set<Long> getNeedSendContentIds() {
        // A content counts only for a non-null add_employee map; a content where only outsiders
        // were added is not returned.
        Set<Long> contentIds = new HashSet<>();
        for (Map.Entry<Long, Map<String, Map<Long, List<Long>>>> entry : CONTENT_BACKDATAMAP.entrySet()) {
            Long contentId = entry.getKey();
            Map<String, Map<Long, List<Long>>> secondLayerMap = entry.getValue();
            if(secondLayerMap != null && secondLayerMap.containsKey("add_employee")){
                Map<Long, List<Long>> thirdLayerMap = secondLayerMap.get("add_employee");
                if(thirdLayerMap !=null){
                    contentIds.add(contentId);
                }
            }
        }
        return contentIds;
    }

    /**
     * 获得需要发送消息的添加内部Id
     */
    private Set<Long> getNeedSendInner() {
        // Union of the added employee ids over all contents and relation rows; an employee added
        // in two contents appears once.
        Set<Long> employeeSet = Sets.newHashSetWithExpectedSize(16);
        for (Map<String, Map<Long, List<Long>>> contentMapEntry : CONTENT_BACKDATAMAP.values()) {
            if (contentMapEntry.containsKey("add_employee")) {
                Map<Long, List<Long>> thirdLayerMap = contentMapEntry.get("add_employee");
                for (List<Long> value : thirdLayerMap.values())
                    employeeSet.addAll(value);
            }
        }
        return employeeSet;
    }

    /**
     * 获得需要发送消息的添加外部Id
     */
    private Set<Long> getNeedSendOuter() {
        // Union of the added outsider entry ids; contents without that key contribute nothing.
        Set<Long> outerSet = Sets.newHashSetWithExpectedSize(16);
        for (Map.Entry<Long, Map<String, Map<Long, List<Long>>>> entry : CONTENT_BACKDATAMAP.entrySet()) {
            Map<String, Map<Long, List<Long>>> secondLayerMap = entry.getValue();
            Map<Long, List<Long>> thirdLayerMap = secondLayerMap.get("add_out_evaluator_entry_id");
            if(thirdLayerMap != null){
                for (List<Long> value : thirdLayerMap.values()) {
                    outerSet.addAll(value);
                }
            }
        }
        return outerSet;
    }

    /**
     * 得到修改前外部评价者减去新外部评价者
     * @param newDelOuterList 收集结果的集合
     * @param newOutEvaluatorCol 新的外部评价者
     * @param oldRealEvaluator 原始数据中的评价者
     * @return 删除外部评价者
     */
    private List<DynamicObject> getOriEvalObjectDelOuter(List<DynamicObject> newDelOuterList,
                                                         DynamicObjectCollection oldRealOutEvaluatorInfo, String newOutEvaluatorCol,
                                                         DynamicObject oldRealEvaluator) {
        // Looks the removed ids up in the stored outsider rows, since the current rows may no
        // longer hold them. Stored "101,103," and current "101," give the stored row of 103.
        String oldOutEvaluatorCol = oldRealEvaluator.getString("outevaluator_tag");
        List<String> oldOutEvaluatorList = getOutEvaluatorList(oldOutEvaluatorCol);
        List<String> newOutEvaluatorList = getOutEvaluatorList(newOutEvaluatorCol);
        List<String> newDelOutEvaluators = oldOutEvaluatorList.stream()
                .filter(oldOutEvaluator -> !newOutEvaluatorList.contains(oldOutEvaluator))
                .collect(Collectors.toList());
        addNewOuterList(newDelOutEvaluators, oldRealOutEvaluatorInfo, newDelOuterList);
        return newDelOuterList;
    }

    /**
     * 得到新外部评价者减去修改前外部评价者
     * @param newAddOuterList 收集结果的集合
     * @param newRealOutEvaluatorInfo 新的外部评价者
     * @param newOutEvaluatorCol 新的外部评价者
     * @param oldRealEvaluator 原始数据中的评价者
     * @return 新增添外部评价者
     */
    private List<DynamicObject> getOriEvalObjectAddOuter(List<DynamicObject> newAddOuterList,
                                                         DynamicObjectCollection newRealOutEvaluatorInfo, String newOutEvaluatorCol,
                                                         DynamicObject oldRealEvaluator) {
        // Looks the added ids up in the current outsider rows; stored "101," and current
        // "101,102," give the current row of 102.
        String oldOutEvaluatorCol = oldRealEvaluator.getString("outevaluator_tag");
        List<String> oldOutEvaluatorList = getOutEvaluatorList(oldOutEvaluatorCol);
        List<String> newOutEvaluatorList = getOutEvaluatorList(newOutEvaluatorCol);
        List<String> newAddOutEvaluators = newOutEvaluatorList.stream()
                .filter(newOutEvaluator -> !oldOutEvaluatorList.contains(newOutEvaluator))
                .collect(Collectors.toList());
        addNewOuterList(newAddOutEvaluators, newRealOutEvaluatorInfo, newAddOuterList);
        return newAddOuterList;
    }

    /**
     * Maps each id string to the row with that id in the given collection, in input order. The id
     * is parsed to a long and boxed, so it equals row ids held as Long. When no row matches, a new
     * untyped DynamicObject is added, so the output gets one entry per id.
     */
    private void addNewOuterList(List<String> newAddOutEvaluators, DynamicObjectCollection newRealOutEvaluatorInfo,
                                 List<DynamicObject> newAddOuterList) {
        for (String newAddOutEvaluator : newAddOutEvaluators) {
            long outsiderId = Long.parseLong(newAddOutEvaluator);
            DynamicObject newRealOutEvaluatorDy = newRealOutEvaluatorInfo.stream()
                    .filter(newRealOutEvaluator -> newRealOutEvaluator.get("id").equals(outsiderId))
                    .findFirst().orElseGet(() -> new DynamicObject());
            newAddOuterList.add(newRealOutEvaluatorDy);
        }
    }

    /**
     * 外部评价者单据体拼接起来的字段转为集合
     * @param outEvaluatorCol 逗号分隔的外部评价者Id
     * @return 非空的外部评价者Id
     */
    private List<String> getOutEvaluatorList(String outEvaluatorCol) {
        // Splits on commas and drops blank parts, so "101,,102," gives ["101", "102"] and "" gives
        // an empty list; the tag must not be null.
        return Arrays.stream(outEvaluatorCol.split(",")).filter(StringUtils::isNotBlank).collect(Collectors.toList());
    }

    /**
     * 得到修改前内部评价者减去新内部评价者
     *
     * @param newDelInnerList    收集结果的集合
     * @param newInEvaluatorCol 新的内部评价者
     * @param oldRealEvaluator  原始数据中的评价者
     * @return 删除内部评价者
     */
    private List<DynamicObject> getOriEvalObjectDeleteInner(List<DynamicObject> newDelInnerList,
                                                            DynamicObjectCollection newInEvaluatorCol, DynamicObject oldRealEvaluator) {
        // Keeps the stored internal evaluators whose employee id appears in no current row; stored
        // {1, 2, 3} against current {2} appends the rows of 1 and 3.
        DynamicObjectCollection oldInEvaluatorCol = oldRealEvaluator.getDynamicObjectCollection("inevaluator");
        oldInEvaluatorCol.stream()
                .filter(oldInEvaluator -> newInEvaluatorCol.stream()
                        .noneMatch(newInEvaluator ->
                                oldInEvaluator.get("fbasedataid.id").equals(newInEvaluator.get("fbasedataid.id"))))
                .forEach(newDelInnerList::add);
        return newDelInnerList;
    }

    /**
     * Current internal evaluators whose employee id is absent from the stored row are appended as
     * ids to objectAddEmployeList and as rows to newAddInnerList. Stored {1, 2} and current {2, 3}
     * add 3. The stored ids are kept in a HashSet for the lookups.
     */
    private List<DynamicObject> getOriEvalObjectAddInner(List<DynamicObject> newAddInnerList,
                                                         DynamicObjectCollection newInEvaluatorCol,
                                                         DynamicObject oldRealEvaluator,
                                                         List<Long> objectAddEmployeList)
    {
        Set<Long> existingIds = Sets.newHashSetWithExpectedSize(10);

        DynamicObjectCollection oldInEvaluatorCol = oldRealEvaluator.getDynamicObjectCollection("inevaluator");
        for( DynamicObject oldInEvaluator : oldInEvaluatorCol)
        {
            Long newInEvaluatorId = oldInEvaluator.getLong("fbasedataid.id");
            existingIds.add(newInEvaluatorId);
        }
        for(DynamicObject newInEvaluator : newInEvaluatorCol)
        {
            Long newInEvaluatorId =  newInEvaluator.getLong("fbasedataid.id");
            if(!existingIds.contains(newInEvaluatorId))
            {
                objectAddEmployeList.add(newInEvaluatorId);
                newAddInnerList.add(newInEvaluator);
            }
        }
        return newAddInnerList;
    }

    /**
     * 寻找旧的内容实体对象是否与当前内容实体对象匹配
     * @param newContentDy 新的内容实体对象
     * @param oldContentCol 旧的内容实体对象集合
     * @return 与新内容实体对象匹配的旧内容实体对象，如果没有找到则返回null
     */
    private DynamicObject findMatchingOldContent(DynamicObject newContentDy, DynamicObjectCollection oldContentCol) {
        // Matches by content row id; the first stored row with an equal id wins.
        return oldContentCol.stream()
                .filter(oldContent -> newContentDy.get("id").equals(oldContent.get("id")))
                .findFirst()
                .orElseGet(() -> null);
    }

    /**
     * 寻找与新真实评议人信息匹配的旧的评议人信息。
     *
     * @param newRealEvaluator     新的评议人信息
     * @param oldRealEvaluatorInfo 旧的评议人信息集合
     * @return 与新评议人信息匹配的旧的评议人信息，如果未找到则返回null
     */
    private DynamicObject findMatchingOldRealEvaluator(DynamicObject newRealEvaluator,
                                                       DynamicObjectCollection oldRealEvaluatorInfo) {
        // Matches relation rows by relation row id; a relation row added in this session has no
        // stored match and yields null.
        return oldRealEvaluatorInfo.stream()
                .filter(oldRealEvaluator -> newRealEvaluator.get("id").equals(oldRealEvaluator.get("id")))
                .findFirst()
                .orElse(null);
    }


}
