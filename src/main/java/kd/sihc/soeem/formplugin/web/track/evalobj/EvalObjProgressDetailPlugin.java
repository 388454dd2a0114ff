/*
 * Shows the progress of one evaluated object, either a person or an organization, inside one
 * content entry of an evaluation task. It also lets the user open an evaluator's result drawer or
 * send evaluators' subtasks back. beforeBindData loads the task, the content entry, the object's
 * own fields and its subtasks, then fills either the real-name or the anonymous evaluator grid
 * together with two progress counters. It then embeds result-analysis sub-forms in dynamically
 * built flex containers and caches their keys, so the next bind can delete them before rebuilding.
 * The page cache carries realAnonymous and anonMode from binding to afterDoOperation and
 * beforeItemClick, which expect a completed bind. A send-back resets the chosen subtasks and
 * refreshes task results inside one transaction, then sends return messages only to evaluators
 * whose subtasks were actually reset.
 */
package kd.sihc.soeem.formplugin.web.track.evalobj;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Container;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.common.util.HRBaseUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.bes.business.domain.entityservice.evalsubtask.EvalSubTaskEntityService;
import kd.hrmp.bes.business.domain.entityservice.evalsubtask.EvalTaskEntityService;
import kd.hrmp.bes.business.domain.entityservice.evalsubtask.track.TrackEvalObjOrgEntityService;
import kd.hrmp.bes.business.domain.entityservice.evalsubtask.track.TrackEvalObjPerEntityService;
import kd.hrmp.bes.business.domain.entityservice.evalsubtask.track.TrackEvaluatorRealEntityService;
import kd.hrmp.bes.business.domain.evaltask.EvalTaskDomainServiceImpl;
import kd.hrmp.bes.business.formservice.EvalDetailFormService;
import kd.hrmp.bes.common.constants.eval.EvalSubTaskConstants;
import kd.hrmp.bes.common.enums.EvalDataSourceEnum;
import kd.hrmp.bes.common.enums.EvalMsgOpEnum;
import kd.hrmp.bes.common.enums.EvalSubTaskStatusEnum;
import kd.hrmp.bes.common.enums.EvalTaskStatusEnum;
import kd.sihc.soeem.business.domain.msg.EvalMsgSendDomainService;
import kd.sihc.soeem.business.domain.track.EvalTrackListHelper;
import kd.sihc.soeem.formplugin.web.evaluation.tpl.AppLogUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * @Description: 被评估对象详细信息插件
 */
public class EvalObjProgressDetailPlugin extends AbstractFormPlugin implements EvalSubTaskConstants {

    /**
     * All collaborators are static final service instances shared by every instance of this
     * plugin; per-view data lives only in the model, the view and the page cache, never in fields.
     */
    private static final TrackEvalObjPerEntityService trackEvalObjPerEntityService = new TrackEvalObjPerEntityService();

    private static final TrackEvalObjOrgEntityService TRACK_EVAL_OBJ_ORG_ENTITY_SERVICE = new TrackEvalObjOrgEntityService();

    private static final EvalTaskEntityService taskEntityService = new EvalTaskEntityService();

    private static final EvalSubTaskEntityService subTaskEntityService = new EvalSubTaskEntityService();

    private static final TrackEvaluatorRealEntityService trackEvaluatorRealEntityService = new TrackEvaluatorRealEntityService();

    private static final EvalDetailFormService evalDetailFormService = new EvalDetailFormService();

    private static final EvalMsgSendDomainService evalMsgSendDomainService = new EvalMsgSendDomainService();

    private static final EvalTaskDomainServiceImpl evalTaskDomainService = new EvalTaskDomainServiceImpl();

    private static final Log LOG = LogFactory.getLog(EvalObjProgressDetailPlugin.class);

    /**
     * Both toolbars must register this plugin as their click listener; otherwise itemClick
     * (refresh) and beforeItemClick (the selection check for return) are never called for their
     * items.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Toolbar toolbar = getControl("advcontoolbarap");
        toolbar.addItemClickListener(this);
        Toolbar headToolBar = getControl("toolbarap");
        headToolBar.addItemClickListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Hide the return button and the anonymous-only columns up front; setReturnDisplay and
        // setAnonEvaluatorInfo turn them back on only when their conditions hold, so each bind
        // starts from the hidden state.
        getView().setVisible(Boolean.FALSE, "return", "accountanon", "evalbodynameanon", "evalbodyweightanon");
        String evalObjType = (String) getView().getFormShowParameter().getCustomParam("evaledobjtype");
        Long pkValue = (Long) getView().getFormShowParameter().getCustomParam("id");
        Long taskId = (Long) getView().getFormShowParameter().getCustomParam("taskId");
        Long contentId = (Long) getView().getFormShowParameter().getCustomParam("contentId");
        // The task is loaded fresh on every bind; its status decides later whether rows with
        // subtask status B are dropped from the evaluator lists.
        DynamicObject task = taskEntityService.loadSingle(taskId);
        String evalTaskStatus = task.getString("evaltaskstatus");
        DynamicObjectCollection contentEntryEntity = task.getDynamicObjectCollection("contententryentity");
        // The content entry is found by primary key among the task's content entries; get() throws
        // NoSuchElementException if contentId is not among them, so callers must pass a content id
        // belonging to taskId.
        DynamicObject content = contentEntryEntity.stream()
                .filter(dynamicObject -> dynamicObject.getPkValue().equals(contentId)).findAny().get();
        String specificEvaluator = content.getString("specificevaluator");
        // A specificevaluator value of "20" hides the summary panel, and the anonymous branches
        // below also take their number-based lookup whenever it is "20".
        if ("20".equals(specificEvaluator)) {
            getView().setVisible(Boolean.FALSE, "advconsummarypanelap");
        }
        Long objInfoPerEntryId = (Long) getView().getFormShowParameter().getCustomParam("objinfoperentryid");
        Long objInfoOrgEntryId = (Long) getView().getFormShowParameter().getCustomParam("objinfoorgentryid");
        // The person entry id wins when both are passed; otherwise the org entry id is used.
        // Example: perentry null, orgentry 88 gives 88.
        Long objInfoEntryId = objInfoPerEntryId != null ? objInfoPerEntryId : objInfoOrgEntryId;
        // String.valueOf turns a missing org entry id into the text "null" rather than skipping
        // the put.
        getPageCache().put("objinfoorgentryid", String.valueOf(objInfoOrgEntryId));
        List<DynamicObject> evalTaskArr = taskEntityService.queryOriginEvalTaskTypeByContentId(taskId, contentId);
        // With no origin evaluation-task record the method returns here, so neither grid is
        // filled, no analysis panels are built, the return/source visibility rules below never
        // run, and realAnonymous and anonMode are not put into the page cache.
        if (CollectionUtils.isEmpty(evalTaskArr)) {
            return;
        }
        DynamicObject evalTask = evalTaskArr.get(0);
        String realAnonymous = evalTask.getString("realorcryptonym");
        getPageCache().put("realAnonymous", realAnonymous);
        // The full task (not the origin record) is passed so setReturnDisplay can read the task's
        // status and response mode.
        setReturnDisplay(realAnonymous, task, content);
        String anonMode = evalTask.getString("anonmode");
        // anonMode comes from the origin record here, while setReturnDisplay reads anonmode from
        // the content entry; the two sources are separate values.
        getPageCache().put("anonMode", anonMode);
        // Collects the subtask rows that will become anonymous grid rows; it stays empty on the
        // real-name path.
        List<DynamicObject> arrayList = new ArrayList<>(10);
        // Evaluated-object type "10" takes the person path and hides the org type field; "20"
        // below takes the org path and hides the person type field.
        if ("10".equals(evalObjType)) {
            getView().setVisible(Boolean.FALSE, "orgtype");
            DynamicObject evalObjDy = trackEvalObjPerEntityService.queryAllPropById(pkValue);
            setPersonInfo(evalObjDy);
            // The person's data source is passed straight into the subtask query, so the same
            // person entry can yield different subtasks per source.
            String dataSource = evalObjDy.getString("perdatasource");
            DynamicObject[] subTaskByEvalObj = subTaskEntityService
                    .queryEvalSubTaskByEvalObjPerId(taskId, contentId, objInfoEntryId, dataSource);
            // realAnonymous "1" fills the real-name grid from evaluator records; "2" hides that
            // grid and fills the anonymous one; any other value leaves both grids unfilled.
            if ("1".equals(realAnonymous)) {
                List<DynamicObject> evaluatorsInfo = realEvaluatorInfo(taskId, contentId, subTaskByEvalObj,
                        evalTaskStatus);
                setRealEvaluatorInfo(subTaskByEvalObj, evaluatorsInfo);
            } else if ("2".equals(realAnonymous)) {
                getView().setVisible(Boolean.FALSE, "evaluatorreal");
                // When specificevaluator is "20", anonymous rows are always looked up by evaluator
                // number, whatever anonMode is.
                if ("20".equals(specificEvaluator)) {
                    List<String> numberList = Arrays.stream(subTaskByEvalObj)
                            .map(obj -> obj.getString("evaluatornumber")).collect(Collectors.toList());
                    DynamicObject[] dynamicObjects = subTaskEntityService.queryByEvaluatorNumbersPer(numberList, taskId,
                            contentId, objInfoEntryId);
                    arrayList.addAll(Arrays.stream(dynamicObjects).collect(Collectors.toList()));
                    setAnonEvaluatorInfo(anonMode, subTaskByEvalObj, arrayList, content, evalTaskStatus);
                } else {
                    // With anonMode "10" rows are looked up by anonymous account, otherwise by
                    // evaluator number; setAnonEvaluatorInfo later matches each row back to its
                    // subtask using the same key choice.
                    if ("10".equals(anonMode)) {
                        List<String> accountList = Arrays.stream(subTaskByEvalObj)
                                .map(obj -> obj.getString("accountanon")).collect(Collectors.toList());
                        DynamicObject[] subTasks = subTaskEntityService.queryByEvaluatorAccountsPer(accountList, taskId,
                                contentId, objInfoEntryId);
                        arrayList.addAll(Arrays.stream(subTasks).collect(Collectors.toList()));
                    } else {
                        List<String> numberList = Arrays.stream(subTaskByEvalObj)
                                .map(obj -> obj.getString("evaluatornumber")).collect(Collectors.toList());
                        DynamicObject[] dynamicObjects = subTaskEntityService.queryByEvaluatorNumbersPer(numberList,
                                taskId, contentId, objInfoEntryId);
                        arrayList.addAll(Arrays.stream(dynamicObjects).collect(Collectors.toList()));
                    }
                    setAnonEvaluatorInfo(anonMode, subTaskByEvalObj, arrayList, content, evalTaskStatus);
                }
            }
        } else if ("20".equals(evalObjType)) {
            getView().setVisible(Boolean.FALSE, "persontype");
            // The org path mirrors the person path but uses the org entity service, the Org query
            // variants and a fixed data source of "3".
            DynamicObject evalObjDy = TRACK_EVAL_OBJ_ORG_ENTITY_SERVICE.queryAllPropById(pkValue);
            setOrgInfo(evalObjDy);
            DynamicObject[] subTaskByEvalObj = subTaskEntityService
                    .queryEvalSubTaskByEvalObjOrgId(taskId, contentId, objInfoEntryId, "3");
            if ("1".equals(realAnonymous)) {
                List<DynamicObject> evaluatorsInfo = realEvaluatorInfo(taskId, contentId, subTaskByEvalObj,
                        evalTaskStatus);
                setRealEvaluatorInfo(subTaskByEvalObj, evaluatorsInfo);
            } else if ("2".equals(realAnonymous)) {
                getView().setVisible(Boolean.FALSE, "evaluatorreal");
                if ("20".equals(specificEvaluator)) {
                    List<String> numberList = Arrays.stream(subTaskByEvalObj)
                            .map(obj -> obj.getString("evaluatornumber")).collect(Collectors.toList());
                    DynamicObject[] dynamicObjects = subTaskEntityService.queryByEvaluatorNumbersOrg(numberList, taskId,
                            contentId, objInfoEntryId);
                    arrayList.addAll(Arrays.stream(dynamicObjects).collect(Collectors.toList()));
                    setAnonEvaluatorInfo(anonMode, subTaskByEvalObj, arrayList, content, evalTaskStatus);
                } else {
                    if ("10".equals(anonMode)) {
                        List<String> accountList = Arrays.stream(subTaskByEvalObj)
                                .map(obj -> obj.getString("accountanon")).collect(Collectors.toList());
                        DynamicObject[] subTasks = subTaskEntityService.queryByEvaluatorAccountsOrg(accountList, taskId,
                                contentId, objInfoEntryId);
                        arrayList.addAll(Arrays.stream(subTasks).collect(Collectors.toList()));
                    } else {
                        List<String> numberList = Arrays.stream(subTaskByEvalObj)
                                .map(obj -> obj.getString("evaluatornumber")).collect(Collectors.toList());
                        DynamicObject[] dynamicObjects = subTaskEntityService.queryByEvaluatorNumbersOrg(numberList,
                                taskId, contentId, objInfoEntryId);
                        arrayList.addAll(Arrays.stream(dynamicObjects).collect(Collectors.toList()));
                    }
                    setAnonEvaluatorInfo(anonMode, subTaskByEvalObj, arrayList, content, evalTaskStatus);
                }
            }
        }
        // The cache holds the flex keys that the previous initEvalAnalyze run created on this
        // page; deleting those controls before rebuilding keeps only one set of analysis panels in
        // evalresflex after a refresh.
        String cache = getView().getPageCache().get("flexkey-cache");
        if (!HRStringUtils.isEmpty(cache)) {
            List<String> cacheList = SerializationUtils.fromJsonString(cache, List.class);
            Container flexPanel = (Container) getView().getControl("evalresflex");
            if (kd.bos.util.CollectionUtils.isNotEmpty(cacheList)) {
                cacheList.forEach(key -> {
                    // deleteControls takes an array, so each cached key is wrapped in a
                    // one-element array and removed separately.
                    String[] pjKeys = {key};
                    flexPanel.deleteControls(pjKeys);
                });
            }
        }
        // Builds the analysis panels and overwrites flexkey-cache with the new keys, which the
        // cleanup above relies on next time.
        initEvalAnalyze(taskId, contentId, pkValue, realAnonymous, objInfoEntryId);
        String source = (String) getView().getFormShowParameter().getCustomParam("source");
        Container flexPanel = (Container) getView().getControl("advconap");
        // Opening from the evaluation result page collapses the advconap panel and hides return;
        // every other source expands the panel.
        if (HRStringUtils.isNotEmpty(source) && HRStringUtils.equals(source, "evalresult")) {
            flexPanel.setCollapse(Boolean.TRUE);
            getView().setVisible(Boolean.FALSE, "return");
        } else {
            flexPanel.setCollapse(Boolean.FALSE);
        }
        Object taskSource = getView().getFormShowParameter().getCustomParam("tasksource");
        // Any tasksource other than "1" hides return even if setReturnDisplay showed it, so this
        // check must come after setReturnDisplay; the custom parameter is cast to String.
        if (!HRStringUtils.equals((String) taskSource, "1")) {
            getView().setVisible(Boolean.FALSE, "return");
        }
    }

    /**
     * 说明：是否展示退回按钮
     */
    private void setReturnDisplay(String realOrAnon, DynamicObject evalTask, DynamicObject content) {
        // Return is shown only when the task status is "C" and responsemode is "1", and then only
        // for a real-name task with specificevaluator "10", or an anonymous one whose content
        // anonmode and specificevaluator are both "10".
        String responseMode = evalTask.getString("responsemode");
        String anonMode = content.getString("anonmode");
        String specificEvaluator = content.getString("specificevaluator");
        String evalTaskStatus = evalTask.getString("evaltaskstatus");
        if ("C".equals(evalTaskStatus)
                && "1".equals(responseMode)) {
            if ("1".equals(realOrAnon) && "10".equals(specificEvaluator)) {
                getView().setVisible(Boolean.TRUE, "return");
            } else if ("2".equals(realOrAnon) && "10".equals(anonMode) && "10".equals(specificEvaluator)) {
                getView().setVisible(Boolean.TRUE, "return");
            }
        }
    }

    /**
     * 实名评估人列表
     */
    private List<DynamicObject> realEvaluatorInfo(Long taskId, Long contentId, DynamicObject[] subTaskByEvalObj,
            String evalTaskStatus) {
        // On the real-name path the anonymous grid is hidden at once. evalTaskStatus must be
        // non-null, because equals is called on it.
        getView().setVisible(Boolean.FALSE, "evaluatoranon");
        // When the task status is "E", subtasks whose status is "B" are left out before evaluator
        // records are looked up, so those evaluators get no grid row.
        if (evalTaskStatus.equals("E")) {
            List<DynamicObject> collect = Arrays.stream(subTaskByEvalObj)
                    .filter(sub -> !sub.getString("taskstatus").equals("B"))
                    .collect(Collectors.toList());
            // Each subtask maps to an evaluator id by its source: "1" uses the internal person id,
            // any other source the outsider entry id. Example: subtasks (source "1", person 101)
            // and (source "2", outsider 202) give [101, 202].
            List<Long> evaluatorIdList = collect.stream().map(
                    item -> "1".equals(item.getString("evaluatorsource")) ? item.getLong("evalinternalper.id") : item
                            .getLong("evaloutsiderentryid")).collect(Collectors.toList());
            DynamicObject[] dynamicObjects = trackEvaluatorRealEntityService.queryAllRealByIds(evaluatorIdList, taskId,
                    contentId);
            return Arrays.stream(dynamicObjects).collect(Collectors.toList());
        } else {
            List<Long> evaluatorIdList = Arrays.stream(subTaskByEvalObj).map(
                    item -> "1".equals(item.getString("evaluatorsource")) ? item.getLong("evalinternalper.id") : item
                            .getLong("evaloutsiderentryid")).collect(Collectors.toList());
            DynamicObject[] dynamicObjects = trackEvaluatorRealEntityService.queryAllRealByIds(evaluatorIdList, taskId,
                    contentId);
            return Arrays.stream(dynamicObjects).collect(Collectors.toList());
        }
    }

    /**
     * 匿名评估人列表
     */
    private void setAnonEvaluatorInfo(String anonMode, DynamicObject[] subTaskByEvalObj,
                                      List<DynamicObject> list, DynamicObject content, String evalTaskStatus) {
        // Rows are sorted by evaluator number as strings, so "10" sorts before "9"; grid order
        // follows this sort, not the query order.
        List<DynamicObject> arrayList = list.stream()
                .sorted(Comparator.comparing(evaluator -> evaluator.getString("evaluatornumber")))
                .collect(Collectors.toList());
        Object evalMainBody = content.get("evalmainbody");
        String specificEvaluator = (String) content.get("specificevaluator");
        // index is the next grid row to write and lineNum the position in the sorted list; they
        // drift apart once rows are skipped. Example: with task status "E" and the second row's
        // subtask in status "B", the third source row is written at grid row 1.
        int index = 0;
        Long doing = 0L;
        Long doneOrAbs = 0L;
        int lineNum = 0;
        // 最大行数
        int evaluatorMax = 500;
        getModel().deleteEntryData("evaluatoranon");
        // At most 500 source rows are examined, and skipped rows still use up that limit, so the
        // grid can hold fewer than 500 rows even when more match.
        while (lineNum < Math.min(arrayList.size(), evaluatorMax)) {
            String number = arrayList.get(lineNum).getString("evaluatornumber");
            String account = arrayList.get(lineNum).getString("accountanon");
            DynamicObject subTask;
            // Subtasks are matched by anonymous account only when anonMode and specificevaluator
            // are both "10", otherwise by evaluator number; get() throws if no subtask has that
            // key.
            if ("10".equals(anonMode) && "10".equals(specificEvaluator)) {
                subTask = Arrays.stream(subTaskByEvalObj).filter(sub -> sub.getString("accountanon").equals(account))
                        .findAny().get();
            } else {
                subTask = Arrays.stream(subTaskByEvalObj).filter(sub -> sub.getString("evaluatornumber").equals(number))
                        .findAny().get();
            }
            // The same status-"E" rule as realEvaluatorInfo: a subtask still in status "B" is
            // skipped without creating a row or touching the counters.
            if ("E".equals(evalTaskStatus) && "B".equals(subTask.get("taskstatus"))) {
                lineNum++;
                continue;
            }
            // The row is created before any setValue, so the values at index land in this new row;
            // index advances only after a row is created.
            getModel().createNewEntryRow("evaluatoranon");
            // The account column is filled and shown only in account-based anonymity, the same
            // condition used for matching above.
            if ("10".equals(anonMode) && "10".equals(specificEvaluator)) {
                getModel().setValue("accountanon", account, index);
                getView().setVisible(Boolean.TRUE, "accountanon");
            }
            getModel().setValue("evaluatornumber", number, index);
            // Evaluation-body name and weight columns are filled and made visible only when the
            // content's evalmainbody is "10"; they stay hidden from beforeBindData otherwise.
            if ("10".equals(evalMainBody)) {
                getModel().setValue("evalbodynameanon",
                        arrayList.get(lineNum).getString("evalbodynameanon"), index);
                getView().setVisible(Boolean.TRUE, "evalbodynameanon");
                getModel().setValue("evalbodyweightanon", arrayList.get(lineNum).get("evalbodyweight"), index);
                getView().setVisible(Boolean.TRUE, "evalbodyweightanon");
            }
            getModel().setValue("endtimeanon", subTask.getDate("endtime"), index);
            getModel().setValue("evalstatusanon", subTask.get("taskstatus"), index);
            // The subtask id is stored in the row so sendback can read the selected rows' subtasks
            // back from anonsubtaskfid.
            getView().getModel().setValue("anonsubtaskfid", subTask.get("id"), index);
            // underwaycount counts statuses B, C and D, while doneandabscount counts only C and D.
            // Example: statuses B, C, D, A give 3 and 2.
            if ("B".equals(subTask.get("taskstatus"))) {
                doing++;
            } else if ("C".equals(subTask.get("taskstatus")) || "D".equals(subTask.get("taskstatus"))) {
                doneOrAbs++;
                doing++;
            }
            // anonevaluatorid holds the evaluator's anonymous entry id; sendback matches failed
            // subtasks to grid rows through this value.
            getModel().setValue("anonevaluatorid", arrayList.get(lineNum).get("evaluatoranonentryid"), index);
            index++;
            lineNum++;
        }
        Label labelDoing = getView().getControl("underwaycount");
        labelDoing.setText(String.valueOf(doing));
        Label labelDoneAndAbsCount = getView().getControl("doneandabscount");
        labelDoneAndAbsCount.setText(String.valueOf(doneOrAbs));
    }

    /**
     * 设置评估人实名信息
     */
    private void setRealEvaluatorInfo(DynamicObject[] subTaskByEvalObj, List<DynamicObject> arrayList) {
        // Unlike the anonymous grid, no rows are skipped here, so lineNum is both the source
        // position and the grid row; the same 500-row limit applies.
        Long doing = 0L;
        Long doneOrAbs = 0L;
        int lineNum = 0;
        // 最大行数
        int evaluatorMax = 500;
        // Old rows are cleared first so a rebind does not append to the previous list.
        getModel().deleteEntryData("evaluatorreal");
        while (lineNum < Math.min(arrayList.size(), evaluatorMax)) {
            getModel().createNewEntryRow("evaluatorreal");
            getModel().setValue("evaloroutname", arrayList.get(lineNum).getString("evaloroutname"), lineNum);
            getModel().setValue("evaloroutnumber", arrayList.get(lineNum).get("evaloroutnumber"), lineNum);
            getModel().setValue("evalorouttel", arrayList.get(lineNum).get("evalorouttel"), lineNum);
            getModel().setValue("evaloroutcompany", arrayList.get(lineNum).get("evaloroutcompany"), lineNum);
            getModel().setValue("evaloroutadminorg", arrayList.get(lineNum).get("evaloroutadminorg"), lineNum);
            getModel().setValue("evaloroutpos", arrayList.get(lineNum).get("evaloroutpos"), lineNum);
            getModel().setValue("evaloroutstdpos", arrayList.get(lineNum).get("evaloroutstdpos"), lineNum);
            getModel().setValue("evaloroutjob", arrayList.get(lineNum).get("evaloroutjob"), lineNum);
            // A non-zero internal person id marks an internal evaluator. Its subtask is found by
            // that id, and get() throws if none of the object's subtasks carries it.
            long interId = arrayList.get(lineNum).getLong("evalinternalper.id");
            if (interId != 0) {
                DynamicObject inter = Arrays.stream(subTaskByEvalObj).filter(sub -> sub.getLong("evalinternalper.id") == interId).findAny().get();
                // realevaluatorid and realsubtaskfid feed viewevaldetail and sendback, which find
                // subtasks and evaluators through these two columns.
                getModel().setValue("realevaluatorid", arrayList.get(lineNum).get("evalinternalper.id"), lineNum);
                getModel().setValue("evalstatusreal", inter.get("taskstatus"), lineNum);
                getModel().setValue("endtimereal", inter.getDate("endtime"), lineNum);
                getView().getModel().setValue("realsubtaskfid", inter.get("id"), lineNum);
                // Counting follows the anonymous grid: B, C and D raise underwaycount, and C and D
                // also raise doneandabscount.
                if ("B".equals(inter.get("taskstatus"))) {
                    doing++;
                } else if ("C".equals(inter.get("taskstatus")) || "D".equals(inter.get("taskstatus"))) {
                    doneOrAbs++;
                    doing++;
                }
            }
            // A non-zero outsider entry id marks an outside evaluator. If a row has neither id,
            // its status, end time and subtask id stay empty and it is not counted.
            long outerId = arrayList.get(lineNum).getLong("evaloutsiderentryid");
            if (outerId != 0) {
                DynamicObject outer = Arrays.stream(subTaskByEvalObj).filter(sub -> sub.getLong("evaloutsiderentryid") == outerId).findAny().get();
                getModel().setValue("realevaluatorid", arrayList.get(lineNum).get("evaloutsiderentryid"), lineNum);
                getModel().setValue("evalstatusreal", outer.get("taskstatus"), lineNum);
                getModel().setValue("endtimereal", outer.getDate("endtime"), lineNum);
                getView().getModel().setValue("realsubtaskfid", outer.get("id"), lineNum);
                if ("B".equals(outer.get("taskstatus"))) {
                    doing++;
                } else if ("C".equals(outer.get("taskstatus")) || "D".equals(outer.get("taskstatus"))) {
                    doneOrAbs++;
                    doing++;
                }
            }
            lineNum++;
        }
        Label labelDoing = getView().getControl("underwaycount");
        labelDoing.setText(String.valueOf(doing));
        Label labelDoneAndAbsCount = getView().getControl("doneandabscount");
        labelDoneAndAbsCount.setText(String.valueOf(doneOrAbs));
    }

    /**
     * Name, number, parent org and institution type go through getFieldName so empty values hide
     * their flex panels; register date and sub-company are written as they are.
     */
    private void setOrgInfo(DynamicObject evalObjOrgDy) {
        getModel().setValue("orgname", getFieldName(evalObjOrgDy, "orgname"));
        getModel().setValue("orgnumber", getFieldName(evalObjOrgDy, "orgnumber"));
        getModel().setValue("parmanageorg", getFieldName(evalObjOrgDy, "parmanageorg"));
        getModel().setValue("institutionaltype", getFieldName(evalObjOrgDy, "institutionaltype"));
        getModel().setValue("registerdate", evalObjOrgDy.getDate("registerdate"));
        getModel().setValue("subcompany", evalObjOrgDy.getString("subcompany"));
    }

    private void setPersonInfo(DynamicObject evalObjPerDy) {
        // The head picture is copied only for person data source "1"; the text fields below are
        // filled for every source.
        if (evalObjPerDy.get("perdatasource").equals("1")) {
            getModel().setValue("headsculpture", evalObjPerDy.get("headsculpture"));
        }
        getModel().setValue("pername", getFieldName(evalObjPerDy, "pername"));
        getModel().setValue("pernumber", getFieldName(evalObjPerDy, "pernumber"));
        getModel().setValue("percompany", getFieldName(evalObjPerDy, "percompany"));
        getModel().setValue("peradminorg", getFieldName(evalObjPerDy, "peradminorg"));
        getModel().setValue("perposition", getFieldName(evalObjPerDy, "perposition"));
        getModel().setValue("perstdpos", getFieldName(evalObjPerDy, "perstdpos"));
        getModel().setValue("perjob", getFieldName(evalObjPerDy, "perjob"));
    }

    /**
     * This loads the task again and locates the content entry by id, so it needs the same
     * precondition as beforeBindData: contentId must belong to taskId.
     */
    private void initEvalAnalyze(Long taskId, Long contentId, Long pkValue, String realAnonymous, Long objInfoEntryId) {
        String evalObjType = (String) getView().getFormShowParameter().getCustomParam("evaledobjtype");
        DynamicObject evalTask = taskEntityService.loadSingle(taskId);
        DynamicObjectCollection contentEntryEntity = evalTask.getDynamicObjectCollection("contententryentity");
        DynamicObject content = contentEntryEntity.stream()
            .filter(dynamicObject -> dynamicObject.getPkValue().equals(contentId)).findAny().get();
        DynamicObjectCollection areaEntry = content.getDynamicObjectCollection("areasubentry");
        DynamicObjectCollection groupEntry = content.getDynamicObjectCollection("groupsubentry");
        DynamicObjectCollection indicatorEntry = content.getDynamicObjectCollection("indicatorsubentry");
        // The area entry whose acode is "2" supplies the id of the overall panel; get() throws if
        // the content has no such area entry.
        Long sumId = areaEntry.stream().filter(dynamicObject -> "2".equals(dynamicObject.getString("acode"))).findAny()
                .get().getLong("id");
        //用于保存flex Key, 利于后续用于删除flexPanelAp
        List<String> flexKeyList = new ArrayList<>(8);
        FlexPanelAp areaFlexPanelAp = new FlexPanelAp();
        // Each panel is a container inside evalresflex whose key is "evalresflex" plus an id.
        // Example: sumId 5001 gives key "evalresflex5001"; the same text goes into flexKeyList for
        // later deletion.
        evalDetailFormService.buildContainer("evalresflex", getView(), String.valueOf(sumId), areaFlexPanelAp);
        flexKeyList.add("evalresflex".concat(String.valueOf(sumId)));
        HashMap<String, Object> paramMap = Maps.newHashMapWithExpectedSize(8);
        paramMap.put("taskId", taskId);
        paramMap.put("contentId", contentId);
        paramMap.put("groupId", sumId);
        // overAll "1" marks the overall panel. Group panels below pass "0", and the fallback panel
        // passes "3" with no groupId but an extra realOrAnon entry.
        paramMap.put("overAll", "1");
        paramMap.put("evalObjType", evalObjType);
        paramMap.put("realAnonymous", realAnonymous);
        paramMap.put("id", pkValue);
        paramMap.put("objinfoentryid", objInfoEntryId);
        evalDetailFormService.showResAnalyForm("soeem_evalresultgroup", getView(), areaFlexPanelAp, paramMap);
        boolean flag = true;
        // Only groups that own at least one indicator get a panel. flag stays true when no group
        // qualifies, which switches to the single fallback panel below.
        if (kd.bos.util.CollectionUtils.isNotEmpty(groupEntry)) {
            for (DynamicObject group : groupEntry) {
                List<DynamicObject> indicatorCollect = indicatorEntry.stream()
                        .filter(obj -> group.get("id").equals(obj.get("group"))).collect(Collectors.toList());
                if (kd.bos.util.CollectionUtils.isNotEmpty(indicatorCollect)) {
                    flag = false;
                    FlexPanelAp flexPanelAp = new FlexPanelAp();
                    evalDetailFormService.buildContainer("evalresflex", getView(), group.getString("id"),
                            flexPanelAp);
                    flexKeyList.add("evalresflex".concat(group.getString("id")));
                    HashMap<String, Object> map = Maps.newHashMapWithExpectedSize(8);
                    map.put("taskId", taskId);
                    map.put("contentId", contentId);
                    map.put("groupId", group.get("id"));
                    map.put("overAll", "0");
                    map.put("evalObjType", evalObjType);
                    map.put("realAnonymous", realAnonymous);
                    map.put("id", pkValue);
                    map.put("objinfoentryid", objInfoEntryId);
                    evalDetailFormService.showResAnalyForm("soeem_evalresultgroup", getView(), flexPanelAp, map);
                }
            }
        }
        if (flag) {
            // The fallback panel is built only if some indicator lies outside area code "2". Its
            // container key uses the evaluated object's id, not a group id.
            List<DynamicObject> indicatorCollect = indicatorEntry.stream()
                    .filter(dynamicObject -> !"2".equals(dynamicObject.get("areacode"))).collect(Collectors.toList());
            if (kd.bos.util.CollectionUtils.isNotEmpty(indicatorCollect)) {
                FlexPanelAp flexPanelAp = new FlexPanelAp();
                evalDetailFormService.buildContainer("evalresflex", getView(), String.valueOf(pkValue), flexPanelAp);
                flexKeyList.add("evalresflex".concat(String.valueOf(pkValue)));
                HashMap<String, Object> map = Maps.newHashMapWithExpectedSize(8);
                map.put("taskId", taskId);
                map.put("contentId", contentId);
                map.put("overAll", "3");
                map.put("evalObjType", evalObjType);
                map.put("realAnonymous", realAnonymous);
                map.put("id", pkValue);
                map.put("objinfoentryid", objInfoEntryId);
                map.put("realOrAnon", realAnonymous);
                evalDetailFormService.showResAnalyForm("soeem_evalresultgroup", getView(), flexPanelAp, map);
            }
        }
        // Persisting the keys as JSON lets the next beforeBindData delete exactly these containers
        // before building new ones.
        getView().getPageCache().put("flexkey-cache", SerializationUtils.toJsonString(flexKeyList));
    }

    /**
     * Empty or missing values hide the container named field plus "flex" and come back as "", so
     * the model gets an empty string rather than null. Example: an empty orgnumber hides
     * "orgnumberflex".
     */
    private String getFieldName(DynamicObject dynamicObject, String field) {
        String string = dynamicObject.getString(field);
        if (HRStringUtils.isEmpty(string)) {
            getView().setVisible(Boolean.FALSE, field.concat("flex"));
            return "";
        }
        return string;
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Sets up the evaluation-info drawer after binding; showEvaluationInfoDrawerByEvaluator is
        // later called on this same view.
        EvalTrackListHelper.setEvaluationInfoDrawer(getView());
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // Only sendback is permission-gated. Without the specific permission item the user sees
        // the no-permission message, the refusal is logged to the app log and the operation is
        // cancelled.
        if (operateKey.equals("sendback")) {
            boolean hasPerm = hasPerm("47150e89000000ac");
            LOG.info("AdjustEndDatePlugin.beforeDoOperation hasPerm:{}", hasPerm);
            if (!hasPerm) {
                getView().showErrorNotification(HRBaseUtils.getNoPermMsg());
                AppLogUtils.record(getView().getFormShowParameter().getFormId(),
                        ResManager.loadKDString("退回", "TrackEvalDetailPlugin_8", "sihc-soeem-formplugin"),
                        HRBaseUtils.getNoPermMsg(), getView().getFormShowParameter().getAppId());
                args.setCancel(true);
            }
        }

    }

    private boolean hasPerm(String permItemId) {
        // Long.parseLong throws NumberFormatException if the context's user id is not numeric; the
        // check is against the soeem app and the soeem_evaltask entity.
        long userId = Long.parseLong(RequestContext.get().getUserId());
        return PermissionServiceHelper.hasSpecificPerm(userId, "soeem", "soeem_evaltask", permItemId);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        Long pkValue = (Long) getView().getFormShowParameter().getCustomParam("id");
        Long taskId = (Long) getView().getFormShowParameter().getCustomParam("taskId");
        Long contentId = (Long) getView().getFormShowParameter().getCustomParam("contentId");
        // This runs for every operation, so the task, content and subtasks below are loaded even
        // for operation keys that neither branch handles.
        DynamicObject task = taskEntityService.loadSingle(taskId);
        // 任务内容
        DynamicObjectCollection contentEntryEntity = task.getDynamicObjectCollection("contententryentity");
        DynamicObject content = contentEntryEntity.stream()
                .filter(dynamicObject -> dynamicObject.getPkValue().equals(contentId)).findAny().get();
        // 指定评估人
        String specificEvaluator = content.getString("specificevaluator");
        // 被评估对象分录id
        Long objInfoPerEntryId = (Long) getView().getFormShowParameter().getCustomParam("objinfoperentryid");
        Long objInfoOrgEntryId = (Long) getView().getFormShowParameter().getCustomParam("objinfoorgentryid");
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // These values come from the page cache written in beforeBindData; if that bind returned
        // early they were never stored, and neither realAnonymous branch below matches.
        String realAnonymous = getPageCache().get("realAnonymous");
        String evalObjType = (String) getView().getFormShowParameter().getCustomParam("evaledobjtype");
        String anonMode = getPageCache().get("anonMode");
        // 参数Map
        Map<String, Object> map = Maps.newHashMapWithExpectedSize(16);
        map.put("evaltask", taskId);
        map.put("taskcontentid", contentId);
        map.put("id", pkValue);
        map.put("objinfoperentryid", objInfoPerEntryId);
        map.put("objinfoorgentryid", objInfoOrgEntryId);
        // 子任务
        DynamicObject[] subTaskByEvalObj = new DynamicObject[0];
        // 被评估对象分录id
        if ("10".equals(evalObjType)) {
            DynamicObject evalObjDy = trackEvalObjPerEntityService.queryAllPropById(pkValue);
            String dataSource = evalObjDy.getString("perdatasource");
            // Unlike beforeBindData, the person query uses the person entry id directly without
            // falling back to the org entry id.
            subTaskByEvalObj = subTaskEntityService
                    .queryEvalSubTaskByEvalObjPerId(taskId, contentId, objInfoPerEntryId, dataSource);
            map.put("evaluatedentryid", objInfoPerEntryId);
        } else if ("20".equals(evalObjType)) {
            subTaskByEvalObj = subTaskEntityService
                    .queryEvalSubTaskByEvalObjOrgId(taskId, contentId, objInfoOrgEntryId, "3");
            map.put("evaluatedentryid", objInfoOrgEntryId);
        }
        if (HRStringUtils.equals(operateKey, "viewevaldetail")) {
            if (HRStringUtils.equals(realAnonymous, "1")) {
                int evaluatorIndex = getView().getModel().getEntryCurrentRowIndex("evaluatorreal");
                DynamicObjectCollection dynamicObjects = getModel().getEntryEntity("evaluatorreal");
                int size = dynamicObjects.size();
                // Guards against a current-row index past the last row. Example: an empty grid has
                // size 0, so size - 1 is -1 and any index 0 or above returns.
                if (evaluatorIndex > size - 1) {
                    LOG.info("EvalObjProgressDetailPlugin_real， evaluatorIndex: {}, size: {}", evaluatorIndex, size);
                    return;
                }
                DynamicObject object = dynamicObjects.get(evaluatorIndex);
                String status = object.getString("evalstatusreal");
                Long realEvaluatorId = object.getLong("realevaluatorid");
                // A subtask matches the selected row if either its internal person id or its
                // outsider entry id equals the row's evaluator id; Long-to-long comparison unboxes
                // realEvaluatorId.
                List<DynamicObject> objectList = Arrays.stream(subTaskByEvalObj)
                        .filter(obj -> realEvaluatorId == obj.getLong("evalinternalper.id")
                                || realEvaluatorId == obj.getLong("evaloutsiderentryid"))
                        .collect(Collectors.toList());
                // Only rows whose status is "C" may open the detail drawer; the tip is shown and
                // nothing else happens.
                if (!"C".equals(status)) {
                    getView().showTipNotification(
                            ResManager.loadKDString("只有“已评价”的数据允许查看评价详情。", "TrackEvalDetailPlugin_0",
                                    "sihc-soeem-formplugin"));
                    return;
                }
                // Takes the first matching subtask's source: "1" maps to the enterprise-person
                // code, "2" to the outside-person code and anything else to the system-user code;
                // get(0) throws if no subtask matched.
                String evaluatorSource = objectList.get(0).getString("evaluatorsource");
                if ("1".equals(evaluatorSource)) {
                    map.put("evaluatorsource", EvalDataSourceEnum.ENTERPRISE_PERSON.getCode());
                } else if ("2".equals(evaluatorSource)) {
                    map.put("evaluatorsource", EvalDataSourceEnum.OUTSIDE_PERSON.getCode());
                } else {
                    map.put("evaluatorsource", EvalDataSourceEnum.SYSTEM_USER.getCode());
                }
                map.put("evaluatorid", realEvaluatorId.toString());
            } else if (HRStringUtils.equals(realAnonymous, "2")) {
                int evaluatorIndex = getView().getModel().getEntryCurrentRowIndex("evaluatoranon");
                DynamicObjectCollection dynamicObjects = getModel().getEntryEntity("evaluatoranon");
                int size = dynamicObjects.size();
                if (evaluatorIndex > size - 1) {
                    LOG.info("EvalObjProgressDetailPlugin_anon， evaluatorIndex: {}, size: {}", evaluatorIndex, size);
                    return;
                }
                DynamicObject object = dynamicObjects.get(evaluatorIndex);
                String status = object.getString("evalstatusanon");
                String evaluatorNumber = object.getString("evaluatornumber");
                // Defaults to number-based anonymity with the evaluator number as id. The status
                // check and the switch to account anonymity apply only when specificevaluator is
                // "10", so other content types open the drawer whatever the status.
                map.put("evaluatorsource", EvalDataSourceEnum.NUMBER_ANON.getCode());
                map.put("evaluatorid", evaluatorNumber);
                if ("10".equals(specificEvaluator)) {
                    if ("10".equals(anonMode)) {
                        String accountAnon = object.getString("accountanon");
                        if (!"C".equals(status)) {
                            getView().showTipNotification(
                                    ResManager.loadKDString("只有“已评价”的数据允许查看评价详情。", "TrackEvalDetailPlugin_0",
                                            "sihc-soeem-formplugin"));
                            return;
                        }
                        // In account mode the drawer is keyed by the anonymous account instead of
                        // the number.
                        map.put("evaluatorsource", EvalDataSourceEnum.ACCOUNT_ANON.getCode());
                        map.put("evaluatorid", accountAnon);
                    } else {
                        if (!"C".equals(status)) {
                            getView().showTipNotification(
                                    ResManager.loadKDString("只有“已评价”的数据允许查看评价详情。", "TrackEvalDetailPlugin_0",
                                            "sihc-soeem-formplugin"));
                            return;
                        }
                        map.put("evaluatorid", evaluatorNumber);
                    }
                }
            }
            LOG.info("EvalObjProgressDetailPlugin afterDoOperation map is {} ", map);
            EvalTrackListHelper.showEvaluationInfoDrawerByEvaluator(getView(), map);
        } else if (HRStringUtils.equals(operateKey, "sendback")) {
            // The task status is queried again rather than taken from the bind, so a task that
            // left the in-progress state after the page opened is refused.
            DynamicObject taskDy = taskEntityService.queryOneById(taskId);
            String evalTaskStatus = taskDy.getString("evaltaskstatus");
            if (!HRStringUtils.equals(evalTaskStatus, EvalTaskStatusEnum.IN_PROGRESS.getCode())) {
                getView().showTipNotification(
                        ResManager.loadKDString("只有“进行中”的测评任务允许退回，请刷新查看最新测评任务状态。", "TrackEvaluatorReaListPlugin_3",
                                "sihc-soeem-formplugin"));
                AppLogUtils.record(getView().getFormShowParameter().getFormId(),
                        ResManager.loadKDString("退回", "TrackEvalDetailPlugin_8", "sihc-soeem-formplugin"),
                        ResManager.loadKDString("只有“进行中”的测评任务允许退回，请刷新查看最新测评任务状态。",
                                "TrackEvaluatorReaListPlugin_3", "sihc-soeem-formplugin"),
                        getView().getFormShowParameter().getAppId());
                return;
            }
            // A null template id means no RETURN message template matched; the whole send-back
            // stops before any subtask changes.
            Long returnTplId = evalMsgSendDomainService.mateMsgTemp(EvalMsgOpEnum.RETURN);
            LOG.info("TrackEvalDetailPlugin.afterDoOperation returnTplId", returnTplId);
            if (Objects.isNull(returnTplId)) {
                getView().showErrorNotification(
                        ResManager.loadKDString("退回失败，未找到符合条件的消息模板，请检查消息模板数据。", "TrackEvaluatorReaListPlugin_2",
                                "sihc-soeem-formplugin"));
                AppLogUtils.record(getView().getFormShowParameter().getFormId(),
                        ResManager.loadKDString("退回", "TrackEvalDetailPlugin_8", "sihc-soeem-formplugin"),
                        ResManager.loadKDString("退回失败，未找到符合条件的消息模板，请检查消息模板数据。",
                                "TrackEvaluatorReaListPlugin_2", "sihc-soeem-formplugin"),
                        getView().getFormShowParameter().getAppId());
                return;
            }
            Long msgTplId = returnTplId;
            // 子任务id
            List<Long> idList = new ArrayList<>(8);
            // 评估人id
            List<Long> evaluatorList = new ArrayList<>(8);
            // Real-name mode collects subtask ids and evaluator ids from the selected rows.
            // Anonymous mode collects only subtask ids, so evaluatorList stays empty and the later
            // message lookup runs with no ids.
            if (HRStringUtils.equals(realAnonymous, "1")) {
                // 实名评估人
                DynamicObjectCollection perEntry =
                        getView().getModel().getDataEntity(true).getDynamicObjectCollection("evaluatorreal");
                EntryGrid entryGrid = getView().getControl("evaluatorreal");
                int[] selectRows = entryGrid.getSelectRows();
                for (int selectRow : selectRows) {
                    idList.add(perEntry.get(selectRow).getLong("realsubtaskfid"));
                    evaluatorList.add(perEntry.get(selectRow).getLong("realevaluatorid"));
                }
            } else if (HRStringUtils.equals(realAnonymous, "2")) {
                // 匿名评估人
                DynamicObjectCollection perEntry =
                        getView().getModel().getDataEntity(true).getDynamicObjectCollection("evaluatoranon");
                EntryGrid entryGrid = getView().getControl("evaluatoranon");
                int[] selectRows = entryGrid.getSelectRows();
                for (int selectRow : selectRows) {
                    idList.add(perEntry.get(selectRow).getLong("anonsubtaskfid"));
                }
            }
            // 子任务
            DynamicObject[] subTaskArray = subTaskEntityService.queryByIds(idList);
            List<DynamicObject> subTask = Arrays.asList(subTaskArray);
            if (kd.bos.util.CollectionUtils.isNotEmpty(subTask)) {
                // A single selection is either refused, when its status is A or B, or reset. Reset
                // means status set to the un-evaluated code, end time cleared, task results
                // refreshed, messages sent and success shown.
                if (subTask.size() == 1) {
                    String taskStatus = subTask.get(0).getString("taskstatus");
                    if (HRStringUtils.equals(taskStatus, "A") || HRStringUtils.equals(taskStatus, "B")) {
                        getView().showTipNotification(
                                ResManager.loadKDString("只有“已评价”或“弃权”的数据允许退回。", "TrackEvalDetailPlugin_3",
                                        "sihc-soeem-formplugin"));
                        AppLogUtils.record(getView().getFormShowParameter().getFormId(),
                                ResManager.loadKDString("退回", "TrackEvalDetailPlugin_8", "sihc-soeem-formplugin"),
                                ResManager.loadKDString("只有“已评价”或“弃权”的数据允许退回。", "TrackEvalDetailPlugin_3",
                                        "sihc-soeem-formplugin"), getView().getFormShowParameter().getAppId());
                    } else {
                        // 若为单个的话，提示“退回成功”，状态修改为“未评价”，评价时间清空，并预览刷新后的数据
                        updateSubTask(subTask);
                        // 调用消息发送接口
                        sendMsg(taskId, evaluatorList, msgTplId);
                        // 提示退回成功
                        getView().showSuccessNotification(
                                ResManager.loadKDString("退回成功。", "TrackEvalDetailPlugin_4", "sihc-soeem-formplugin"));
                        AppLogUtils.record(getView().getFormShowParameter().getFormId(),
                                ResManager.loadKDString("退回", "TrackEvalDetailPlugin_8", "sihc-soeem-formplugin"),
                                ResManager.loadKDString("退回成功", "TrackEvalDetailPlugin_9", "sihc-soeem-formplugin"),
                                getView().getFormShowParameter().getAppId());
                    }
                } else {
                    // 多条时，将选择的数据分为两组，进行中的数据 和状态为“已评价”或“弃权”的数据，
                    // 展示弹框显示具体的情况，同时对“已评价”或“弃权”的数据进行退回操作
                    List<DynamicObject> proList = subTask.stream()
                            .filter(obj -> "B".equals(obj.getString("taskstatus")) || "A".equals(obj.getString("taskstatus")))
                            .collect(Collectors.toList());
                    List<DynamicObject> comList = subTask.stream()
                            .filter(obj -> "C".equals(obj.getString("taskstatus")) || "D".equals(obj.getString("taskstatus")))
                            .collect(Collectors.toList());
                    if (kd.bos.util.CollectionUtils.isNotEmpty(proList)) {
                        // errorList gets one message per refused subtask and is shown in the
                        // operation result form.
                        List<String> errorList = new ArrayList<>(8);
                        // 名字列表
                        Set<String> nameList = new HashSet<>(8);
                        // 即确定相同名字
                        Set<String> sameName = new HashSet<>(8);
                        // 获取姓名列表
                        for (DynamicObject dyn : proList) {
                            // 实名
                            if (HRStringUtils.equals(realAnonymous, "1")) {
                                DynamicObjectCollection perEntry =
                                        getView().getModel().getDataEntity(true)
                                                .getDynamicObjectCollection("evaluatorreal");
                                // 评估人来源
                                String evaluatorSource = dyn.getString("evaluatorsource");
                                if ("1".equals(evaluatorSource)) {
                                    // An internal evaluator's grid row is found by realevaluatorid
                                    // equal to the subtask's internal person id; get() throws if
                                    // the row is missing from the grid.
                                    DynamicObject object =
                                            perEntry.stream()
                                                    .filter(obj -> dyn.getLong("evalinternalper.id") == obj.getLong("realevaluatorid"))
                                                    .findAny().get();
                                    if (nameList.contains(object.getString("evaloroutname"))) {
                                        sameName.add(object.getString("evaloroutname"));
                                    } else {
                                        nameList.add(object.getString("evaloroutname"));
                                    }
                                } else {
                                    // 外部人员
                                    DynamicObject object =
                                            perEntry.stream()
                                                    .filter(obj -> dyn.getLong("evaloutsiderentryid") == obj.getLong("realevaluatorid"))
                                                    .findAny().get();
                                    if (nameList.contains(object.getString("evaloroutname"))) {
                                        sameName.add(object.getString("evaloroutname"));
                                    } else {
                                        nameList.add(object.getString("evaloroutname"));
                                    }
                                }
                            } else {
                                // 匿名
                                DynamicObjectCollection perEntry =
                                        getView().getModel().getDataEntity(true)
                                                .getDynamicObjectCollection("evaluatoranon");
                                // Anonymous subtasks are matched to grid rows through
                                // anonevaluatorid, and the anonymous account is the name used for
                                // duplicate detection.
                                long evaluatorAnonEntryId = dyn.getLong("evaluatoranonentryid");
                                DynamicObject object = perEntry.stream()
                                        .filter(obj -> obj.getLong("anonevaluatorid") == evaluatorAnonEntryId).findAny()
                                        .get();
                                if (nameList.contains(object.getString("accountanon"))) {
                                    sameName.add(object.getString("evaloroutname"));
                                } else {
                                    nameList.add(object.getString("accountanon"));
                                }
                            }
                        }
                        // 弹框的消息提示
                        for (DynamicObject dyn : proList) {
                            // 实名
                            if (HRStringUtils.equals(realAnonymous, "1")) {
                                DynamicObjectCollection perEntry =
                                        getView().getModel().getDataEntity(true)
                                                .getDynamicObjectCollection("evaluatorreal");
                                // 评估人来源
                                String evaluatorSource = dyn.getString("evaluatorsource");
                                if ("1".equals(evaluatorSource)) {
                                    DynamicObject object =
                                            perEntry.stream()
                                                    .filter(obj -> dyn.getLong("evalinternalper.id") == obj.getLong("realevaluatorid"))
                                                    .findAny().get();
                                    if (sameName.contains(object.getString("evaloroutname"))) {
                                        StringBuilder buffer = new StringBuilder();
                                        buffer.append(object.getString("evaloroutname")).append("(")
                                                .append(object.getString("evaloroutnumber")).append(")").append("：")
                                                .append(ResManager.loadKDString("只有“已评价”或“弃权”的数据允许退回。",
                                                        "TrackEvalDetailPlugin_3", "sihc-soeem-formplugin"));
                                        errorList.add(buffer.toString());
                                    } else {
                                        StringBuilder buffer = new StringBuilder();
                                        buffer.append(object.getString("evaloroutname")).append("：")
                                                .append(ResManager.loadKDString("只有“已评价”或“弃权”的数据允许退回。",
                                                        "TrackEvalDetailPlugin_3", "sihc-soeem-formplugin"));
                                        errorList.add(buffer.toString());
                                    }
                                } else {
                                    // 外部人员
                                    DynamicObject object =
                                            perEntry.stream()
                                                    .filter(obj -> dyn.getLong("evaloutsiderentryid") == obj.getLong("realevaluatorid"))
                                                    .findAny().get();
                                    if (sameName.contains(object.getString("evaloroutname"))) {
                                        StringBuilder buffer = new StringBuilder();
                                        buffer.append(object.getString("evaloroutname")).append("(")
                                                .append(object.getString("evalorouttel")).append(")").append("：")
                                                .append(ResManager.loadKDString("只有“已评价”或“弃权”的数据允许退回。",
                                                        "TrackEvalDetailPlugin_3", "sihc-soeem-formplugin"));
                                        errorList.add(buffer.toString());
                                    } else {
                                        StringBuilder buffer = new StringBuilder();
                                        buffer.append(object.getString("evaloroutname")).append("：")
                                                .append(ResManager.loadKDString("只有“已评价”或“弃权”的数据允许退回。",
                                                        "TrackEvalDetailPlugin_3", "sihc-soeem-formplugin"));
                                        errorList.add(buffer.toString());
                                    }
                                }
                            } else {
                                // 匿名
                                DynamicObjectCollection perEntry =
                                        getView().getModel().getDataEntity(true)
                                                .getDynamicObjectCollection("evaluatoranon");
                                long evaluatorAnonEntryId = dyn.getLong("evaluatoranonentryid");
                                DynamicObject object = perEntry.stream()
                                        .filter(obj -> obj.getLong("anonevaluatorid") == evaluatorAnonEntryId).findAny()
                                        .get();
                                if (sameName.contains(object.getString("accountanon"))) {
                                    StringBuilder buffer = new StringBuilder();
                                    buffer.append(object.getString("accountanon")).append("(")
                                            .append(object.getString("accountanon")).append(")").append("：")
                                            .append(ResManager.loadKDString("只有“已评价”或“弃权”的数据允许退回。",
                                                    "TrackEvalDetailPlugin_3", "sihc-soeem-formplugin"));
                                    errorList.add(buffer.toString());
                                } else {
                                    StringBuilder buffer = new StringBuilder();
                                    buffer.append(object.getString("accountanon")).append("：")
                                            .append(ResManager.loadKDString("只有“已评价”或“弃权”的数据允许退回。",
                                                    "TrackEvalDetailPlugin_3", "sihc-soeem-formplugin"));
                                    errorList.add(buffer.toString());
                                }
                            }
                        }
                        // Summary counts come from all selected subtasks, comList and proList in
                        // that order. Example: 5 selected, 3 in C/D and 2 in B give
                        // "共5条，成功3条，失败2条".
                        String errorMsg = ResManager.loadKDString("共%1$s条，成功%2$s条，失败%3$s条",
                                "TrackEvalDetailPlugin_5", "sihc-soeem-formplugin", subTask.size(), comList.size(),
                                proList.size());
                        FormShowParameter showParameter = evalDetailFormService
                                .generateBosOperationResultFormShowParam(errorMsg, errorList, false);
                        getView().showForm(showParameter);
                    } else {
                        // With nothing refused, a plain success notification replaces the result
                        // form, and the success is also written to the app log.
                        getView().showSuccessNotification(
                                ResManager.loadKDString("退回成功。", "TrackEvalDetailPlugin_4", "sihc-soeem-formplugin"));
                        AppLogUtils.record(getView().getFormShowParameter().getFormId(),
                                ResManager.loadKDString("退回", "TrackEvalDetailPlugin_8", "sihc-soeem-formplugin"),
                                ResManager.loadKDString("退回成功", "TrackEvalDetailPlugin_9", "sihc-soeem-formplugin"),
                                getView().getFormShowParameter().getAppId());
                    }
                    // Only the C/D subtasks are reset. Before messaging, every refused subtask's
                    // internal and outsider ids are removed from evaluatorList. Example: [101,
                    // 202, 303] with refused person 202 gives [101, 303].
                    if (kd.bos.util.CollectionUtils.isNotEmpty(comList)) {
                        updateSubTask(comList);
                        // 调用消息发送接口（退回失败的评价者不发送）
                        proList.forEach(failed -> evaluatorList.removeAll(Arrays.asList(failed.getLong("evalinternalper.id"),
                                failed.getLong("evaloutsiderentryid"))));
                        sendMsg(taskId, evaluatorList, msgTplId);
                    }
                }
            }
        }
    }

    /**
     * Changes are made on the passed objects in memory first: status set to the un-evaluated code
     * and end time cleared. They persist only through the save below.
     */
    private void updateSubTask(List<DynamicObject> subTask) {
        if (kd.bos.util.CollectionUtils.isNotEmpty(subTask)) {
            subTask.forEach(obj -> {
                obj.set("taskstatus", EvalSubTaskStatusEnum.UN_EVALUATE.getCode());
                obj.set("endtime", null);
            });
            // 调用保存接口
            try (TXHandle txHandle = TX.required()) {
                try {
                    subTaskEntityService.save(subTask.toArray(new DynamicObject[0]));
                    // 调用刷新测评结果接口
                    evalTaskDomainService.refreshEvalResult(Collections.singletonList(subTask.get(0).getLong("evaltask.id")));
                } catch (Exception exception) {
                    txHandle.markRollback();
                    LOG.error("TrackEvalDetailPlugin.updateSubTask error:", exception);
                    getView().showErrorNotification(
                            ResManager.loadKDString("退回操作异常，请联系管理员。", "TrackEvalDetailPlugin_7", "sihc-soeem-formplugin"));
                    // Rethrowing after the error notification stops the caller, so sendMsg and the
                    // success notification after updateSubTask are not reached.
                    throw new IllegalStateException(exception);
                }
            }
            // 刷新列表数据
            getView().updateView();
        }
    }

    /**
     * Looks up real-name evaluator records for the given ids within the page's content entry, then
     * splits them by source. Source "1" supplies internal person ids and source "2" outsider entry
     * ids.
     */
    private void sendMsg(Long taskId, List<Long> evaluatorList, Long msgTplId) {
        Long contentId = (Long) getView().getFormShowParameter().getCustomParam("contentId");
        // 评估任务内容id列表
        Set<Long> content = new HashSet<>(1);
        content.add(contentId);
        // 实名
        DynamicObject[] dynamicObjects =
                trackEvaluatorRealEntityService.queryAllRealByIds(evaluatorList, taskId, contentId);
        Set<Long> realInnerIds =
                Arrays.stream(dynamicObjects).map(
                        obj -> obj.getString("evaluatorsource").equals("1") ? obj.getLong("evalinternalper.id") : null)
                        .collect(Collectors.toSet());
        Set<Long> realOutsiderIds =
                Arrays.stream(dynamicObjects)
                        .map(obj -> obj.getString("evaluatorsource").equals("2") ? obj.getLong("evaloutsiderentryid")
                                : null)
                        .collect(Collectors.toSet());
        // Sends one RETURN message for this task using the matched template, addressed to the
        // outsider ids, the internal ids and the single content id.
        evalMsgSendDomainService.send(Collections.singletonList(taskId), msgTplId, EvalMsgOpEnum.RETURN, realOutsiderIds,
                realInnerIds, content);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // refresh reloads the view; the cached flex keys let the rebind delete the old analysis
        // panels.
        if ("refresh".equals(itemKey)) {
            getView().updateView();
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        String realAnonymous = getPageCache().get("realAnonymous");
        // Return is blocked with a tip unless at least one row is selected in the grid that
        // matches the cached real-name/anonymous mode; cancelling prevents the return item from
        // going further.
        if ("return".equals(itemKey)) {
            EntryGrid entryGrid = new EntryGrid();
            if (HRStringUtils.equals(realAnonymous, "1")) {
                entryGrid = getView().getControl("evaluatorreal");
            } else if (HRStringUtils.equals(realAnonymous, "2")) {
                entryGrid = getView().getControl("evaluatoranon");
            }
            int[] selectRows = entryGrid.getSelectRows();
            if (selectRows.length == 0) {
                getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "EvalObjProgressDetailPlugin_0",
                        "sihc-soeem-formplugin"));
                evt.setCancel(true);
            }
        }
    }
}
