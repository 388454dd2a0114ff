/*
 * Shows the tracking detail for one evaluator of one evaluation task content, and lets the user
 * return that evaluator's subtasks. When the page binds, it reads the evaluator id, task id,
 * content id and a real-or-anonymous flag from the form's custom parameters. It then fills the
 * evaluator header and lists the evaluated persons or organisations with their subtask status. It
 * also embeds one result form per indicator group, and keeps the panel keys in the page cache for
 * the next bind. The operation handlers read the hidden subtask id columns back to open an
 * evaluation drawer or to reset selected subtasks in a transaction.
 */
package kd.sihc.soeem.formplugin.web.track.evaluator;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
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
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Container;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRImageUrlUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.bes.business.domain.entityservice.evalsubtask.EvalSubTaskEntityService;
import kd.hrmp.bes.business.domain.entityservice.evalsubtask.EvalTaskEntityService;
import kd.hrmp.bes.business.domain.entityservice.evalsubtask.track.TrackEvalObjOrgEntityService;
import kd.hrmp.bes.business.domain.entityservice.evalsubtask.track.TrackEvalObjPerEntityService;
import kd.hrmp.bes.business.domain.entityservice.evalsubtask.track.TrackEvaluatorAnonEntityService;
import kd.hrmp.bes.business.domain.entityservice.evalsubtask.track.TrackEvaluatorRealEntityService;
import kd.hrmp.bes.business.domain.evaltask.EvalTaskDomainServiceImpl;
import kd.hrmp.bes.business.formservice.EvalDetailFormService;
import kd.hrmp.bes.common.enums.EvalDataSourceEnum;
import kd.hrmp.bes.common.enums.EvalMsgOpEnum;
import kd.hrmp.bes.common.enums.EvalSubTaskStatusEnum;
import kd.hrmp.bes.common.enums.EvalTaskStatusEnum;
import kd.sihc.soeem.business.domain.msg.EvalMsgSendDomainService;
import kd.sihc.soeem.business.domain.track.EvalTrackListHelper;
import kd.sihc.soeem.formplugin.web.evaluation.tpl.AppLogUtils;

public class TrackEvalDetailPlugin extends AbstractFormPlugin {
    /**
     * The entity and domain services are static and stateless from this class's view, so every
     * page instance shares one instance of each.
     */
    private static final TrackEvaluatorRealEntityService TRACK_EVALUATOR_REAL_ENTITY_SERVICE = new TrackEvaluatorRealEntityService();
    private static final TrackEvaluatorAnonEntityService TRACK_EVALUATOR_ANON_ENTITY_SERVICE = new TrackEvaluatorAnonEntityService();
    private static final EvalSubTaskEntityService EVAL_SUB_TASK_ENTITY_SERVICE = new EvalSubTaskEntityService();
    private static final TrackEvalObjPerEntityService TRACK_EVAL_OBJ_PER_ENTITY_SERVICE = new TrackEvalObjPerEntityService();
    private static final TrackEvalObjOrgEntityService TRACK_EVAL_OBJ_ORG_ENTITY_SERVICE = new TrackEvalObjOrgEntityService();
    private static final EvalDetailFormService EVAL_DETAIL_FORM_SERVICE = new EvalDetailFormService();
    private static final EvalMsgSendDomainService EVAL_MSG_SEND_DOMAIN_SERVICE = new EvalMsgSendDomainService();
    private static final EvalTaskEntityService EVAL_TASK_ENTITY_SERVICE = new EvalTaskEntityService();
    private static final EvalTaskDomainServiceImpl EVAL_TASK_DOMAIN_SERVICE = new EvalTaskDomainServiceImpl();
    /**
     * Bound to the hrpi_person entity; used only to read the internal evaluator's head-sculpture
     * image path.
     */
    private static final HRBaseServiceHelper HR_BASE_SERVICE_HELPER = new HRBaseServiceHelper("hrpi_person");

    private static final Log LOG = LogFactory.getLog(TrackEvalDetailPlugin.class);


    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        // Both toolbars send their clicks to this plugin, so beforeItemClick and itemClick see
        // items from either bar.
        Toolbar toolbar = this.getControl("advcontoolbarap");
        toolbar.addItemClickListener(this);
        Toolbar toolbar1 = this.getControl("toolbarap");
        toolbar1.addItemClickListener(this);
    }


    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        try {
            // These parameters come from the opener; id is the evaluator record id, read from the
            // real-name or the anonymous service depending on realorcryptonym.
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            LOG.info("TrackEvalDetailPlugin beforeBindData params is {} ", customParams);
            String realOrAnon = (String) customParams.get("realorcryptonym");
            Object id = customParams.get("id");
            Object taskId = customParams.get("taskId");
            Object contentId = customParams.get("contentId");
            DynamicObject evalTask = EVAL_TASK_ENTITY_SERVICE.loadSingle(taskId);
            DynamicObjectCollection contentEntryEntity = evalTask.getDynamicObjectCollection("contententryentity");
            // The content entry is the task's content row whose primary key equals contentId; if
            // none matches, get() throws and the catch below wraps the error in a KDException.
            DynamicObject content = contentEntryEntity.stream().filter(dynamicObject -> dynamicObject.getPkValue().equals(contentId)).findAny().get();
            // Runs before the evaluator branches so the return button's visibility is settled even
            // if a later query fails.
            setReturnDisplay(realOrAnon, evalTask, content);

            this.getView().getModel().setValue("realorcryptonym", realOrAnon);
            // The value "1" selects the real-name evaluator service; any other value, including
            // null, takes the anonymous branch.
            if ("1".equals(realOrAnon)) {
                DynamicObject evalObj = TRACK_EVALUATOR_REAL_ENTITY_SERVICE.queryAllById(id);
                //实名评价人信息
                setRealEvalInfo(evalObj);
                //评价人信息
                if ("1".equals(evalObj.getString("evaluatorsource"))) {
                    //内部员工
                    DynamicObject person = HR_BASE_SERVICE_HELPER.queryOne("headsculpture",
                            new QFilter("id", "=", evalObj.getLong("evalinternalper.person.id")).toArray());
                    // Assumes a person row exists for the evaluator's person id; a null result
                    // would fail on getString and surface through the catch below.
                    this.getModel().setValue("headsculpture", HRImageUrlUtil.getImageFullUrl(person.getString("headsculpture")));
                    Object evalInterNalPerId = evalObj.get("evalinternalper.id");
                    DynamicObject[] dynamicObjects = EVAL_SUB_TASK_ENTITY_SERVICE.queryByEvalInterId(evalInterNalPerId, taskId, contentId);
                    LOG.info("TrackEvalDetailPlugin.setEvalObjEntry.query:{}", evalInterNalPerId);
                    //被评价对象明细信息
                    setEvalObjEntry(taskId, contentId, dynamicObjects, content);
                } else {
                    //外部员工
                    Object evalOutEntryId = evalObj.get("evaloutsiderentryid");
                    DynamicObject[] dynamicObjects = EVAL_SUB_TASK_ENTITY_SERVICE.queryByEvalOutEntryId(evalOutEntryId, taskId, contentId);
                    //被评价对象明细信息
                    setEvalObjEntry(taskId, contentId, dynamicObjects, content);
                }
            } else {
                //匿名评价人信息
                DynamicObject anonEvalObj = TRACK_EVALUATOR_ANON_ENTITY_SERVICE.queryAllById(id);
                setAnonEvalInfo(anonEvalObj);
                // Unlike setReturnDisplay, which reads anonmode from the content row, this branch
                // uses the anonmode custom parameter.
                String anonMode = (String) customParams.get("anonmode");
                String specificEvaluator = content.getString("specificevaluator");
                // Subtasks are found by evaluator number when specificevaluator is "20" or
                // anonMode is anything but "10"; only anonMode "10" uses the anonymous entry id.
                if ("20".equals(specificEvaluator)) {
                    Object evaluatorNumber = anonEvalObj.get("evaluatornumber");
                    DynamicObject[] dynamicObjects = EVAL_SUB_TASK_ENTITY_SERVICE.queryByevaluatorNumber(evaluatorNumber, taskId, contentId);
                    //被评价对象明细信息
                    setEvalObjEntry(taskId, contentId, dynamicObjects, content);
                } else if (!"10".equals(anonMode)) {
                    Object evaluatorNumber = anonEvalObj.get("evaluatornumber");
                    DynamicObject[] dynamicObjects = EVAL_SUB_TASK_ENTITY_SERVICE.queryByevaluatorNumber(evaluatorNumber, taskId, contentId);
                    //被评价对象明细信息
                    setEvalObjEntry(taskId, contentId, dynamicObjects, content);
                } else {
                    Object evaluatorAnonEntryId = anonEvalObj.get("evaluatoranonentryid");
                    DynamicObject[] dynamicObjects = EVAL_SUB_TASK_ENTITY_SERVICE.queryByEvaluatorAnonEntryId(evaluatorAnonEntryId, taskId, contentId);
                    //被评价对象明细信息
                    setEvalObjEntry(taskId, contentId, dynamicObjects, content);
                }
            }

            // Panel keys saved by the previous initEvalRes call on this page are removed first, so
            // rebinding rebuilds the result panels instead of stacking a second set under
            // evalresflex.
            String cache = this.getView().getPageCache().get("flexkey-cache");
            if (!HRStringUtils.isEmpty(cache)) {
                List<String> cacheList = SerializationUtils.fromJsonString(cache, List.class);
                Container flexPanel = this.getView().getControl("evalresflex");
                if (CollectionUtils.isNotEmpty(cacheList)) {
                    cacheList.forEach(key -> {
                        // deleteControls takes an array, so each cached key is wrapped in a
                        // one-element array and removed on its own.
                        String[] pjKeys = {key};
                        flexPanel.deleteControls(pjKeys);
                    });
                }
            }
            // Runs after the old panels are removed; it writes a fresh key list that the next bind
            // will delete.
            initEvalRes(taskId, contentId, id, realOrAnon);
        } catch (Exception ex) {
            LOG.error("TrackEvalDetailPlugin.beforeBindData error ", ex);
            // Every failure in this method, including failed lookups and missing rows, reaches the
            // user as one KDException named after this class.
            throw new KDException(ex, new ErrorCode(this.getClass().getSimpleName(), ex.getMessage()));
        }

    }

    /**
     * 设置退回按钮的展示
     */
    private void setReturnDisplay(String realOrAnon, DynamicObject evalTask, DynamicObject content) {
        // The button is hidden first when tasksource is not "1"; the checks below can only hide it
        // further, except the anonymous branch, which can show it again.
        Object taskSource = getView().getFormShowParameter().getCustomParam("tasksource");
        if (!HRStringUtils.equals((String) taskSource, "1")) {
            this.getView().setVisible(false, "return");
        }
        String responseMode = evalTask.getString("responsemode");
        String anonMode = content.getString("anonmode");
        String evalTaskStatus = evalTask.getString("evaltaskstatus");
        String specificEvaluator = content.getString("specificevaluator");
        // For a real-name evaluator, all three conditions must hold to keep the button: status
        // "C", response mode "1", and specificevaluator other than "20".
        if ("1".equals(realOrAnon)) {
            //实名
            if (!"C".equals(evalTaskStatus) || !"1".equals(responseMode) || "20".equals(specificEvaluator)) {
                this.getView().setVisible(false, "return");
            }
        } else {
            //匿名
            if (!"C".equals(evalTaskStatus) || !"1".equals(responseMode) || !"10".equals(anonMode) || "20".equals(specificEvaluator)) {
                this.getView().setVisible(false, "return");
            }
            // Worked case: status "C", response mode "1", content anonmode "10" and
            // specificevaluator "10" make the button visible here, even if the tasksource check
            // above hid it.
            if ("C".equals(evalTaskStatus) && "1".equals(responseMode) && "10".equals(anonMode) && !"20".equals(specificEvaluator)) {
                this.getView().setVisible(true, "return");
            }
        }
    }

    /**
     * Builds the result area in a fixed order: one overall panel first, then one panel per group
     * that has indicators, and a fallback panel only when no group had any.
     */
    private void initEvalRes(Object taskId, Object contentId, Object id, String realOrAnon) {
        // The task is loaded again here rather than passed in from beforeBindData, and the same
        // contentId match rule applies.
        DynamicObject evalTask = EVAL_TASK_ENTITY_SERVICE.loadSingle(taskId);
        DynamicObjectCollection contentEntryEntity = evalTask.getDynamicObjectCollection("contententryentity");
        DynamicObject content = contentEntryEntity.stream().filter(dynamicObject -> dynamicObject.getPkValue().equals(contentId)).findAny().get();
        DynamicObjectCollection areaEntry = content.getDynamicObjectCollection("areasubentry");
        DynamicObjectCollection groupEntry = content.getDynamicObjectCollection("groupsubentry");
        DynamicObjectCollection indicatorEntry = content.getDynamicObjectCollection("indicatorsubentry");
        //总体
        Long sumId = areaEntry.stream().filter(dynamicObject -> "2".equals(dynamicObject.getString("acode"))).findAny().get().getLong("id");
        List<String> flexKeyList = new ArrayList<>(8);
        FlexPanelAp sumFlexPanelAp = new FlexPanelAp();
        // The container is created under evalresflex with the id as suffix, and the same
        // concatenated key is recorded so the next bind can delete it.
        EVAL_DETAIL_FORM_SERVICE.buildContainer("evalresflex", getView(), String.valueOf(sumId), sumFlexPanelAp);
        flexKeyList.add("evalresflex".concat(String.valueOf(sumId)));
        HashMap<String, Object> paramMap = Maps.newHashMapWithExpectedSize(8);
        paramMap.put("taskId", taskId);
        paramMap.put("contentId", contentId);
        paramMap.put("groupId", sumId);
        // overAll tells the embedded soeem_trackevalgroup form which mode to use: "1" for the
        // overall panel, "0" for a single group (which also gets groupId), and "3" for the
        // fallback.
        paramMap.put("overAll", "1");
        paramMap.put("id", id);
        paramMap.put("realOrAnon", realOrAnon);
        EVAL_DETAIL_FORM_SERVICE.showResAnalyForm("soeem_trackevalgroup", getView(), sumFlexPanelAp, paramMap);

        //普通
        List<DynamicObject> databaseSortGroup = getDatabaseSortGroup(areaEntry, groupEntry);
        // Stays true only when no sorted group has any indicator; an empty group list also leaves
        // it true.
        boolean key = true;
        if (CollectionUtils.isNotEmpty(databaseSortGroup)) {
            for (DynamicObject group : databaseSortGroup) {
                // An indicator belongs to a group when its group field equals the group's id,
                // compared with equals, so both values must have the same boxed type.
                List<DynamicObject> indicatorCollect = indicatorEntry.stream().filter(obj -> group.get("id").equals(obj.get("group"))).collect(Collectors.toList());
                if (CollectionUtils.isNotEmpty(indicatorCollect)) {
                    key = false;
                    FlexPanelAp flexPanelAp = new FlexPanelAp();
                    EVAL_DETAIL_FORM_SERVICE.buildContainer("evalresflex", getView(), group.getString("id"), flexPanelAp);
                    flexKeyList.add("evalresflex".concat(group.getString("id")));
                    HashMap<String, Object> map = Maps.newHashMapWithExpectedSize(8);
                    map.put("taskId", taskId);
                    map.put("contentId", contentId);
                    map.put("groupId", group.get("id"));
                    map.put("overAll", "0");
                    map.put("id", id);
                    map.put("realOrAnon", realOrAnon);
                    EVAL_DETAIL_FORM_SERVICE.showResAnalyForm("soeem_trackevalgroup", getView(), flexPanelAp, map);
                }
            }
        }
        // The fallback panel covers indicators whose areacode is not "2"; if every indicator is in
        // that area, no extra panel is built.
        if (key) {
            //判断是否有无小组指标
            List<DynamicObject> indicatorCollect = indicatorEntry.stream().filter(dynamicObject -> !"2".equals(dynamicObject.get("areacode"))).collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(indicatorCollect)) {
                FlexPanelAp flexPanelAp = new FlexPanelAp();
                // No group id exists in this case, so the evaluator id is used as the container
                // suffix.
                EVAL_DETAIL_FORM_SERVICE.buildContainer("evalresflex", getView(), String.valueOf(id), flexPanelAp);
                flexKeyList.add("evalresflex".concat(String.valueOf(id)));
                HashMap<String, Object> map = Maps.newHashMapWithExpectedSize(8);
                map.put("taskId", taskId);
                map.put("contentId", contentId);
                map.put("overAll", "3");
                map.put("id", id);
                map.put("realOrAnon", realOrAnon);
                EVAL_DETAIL_FORM_SERVICE.showResAnalyForm("soeem_trackevalgroup", getView(), flexPanelAp, map);
            }
        }

        // Always written, even when only the overall panel was built; beforeBindData reads this
        // list to remove these panels on the next bind.
        this.getView().getPageCache().put("flexkey-cache", SerializationUtils.toJsonString(flexKeyList));

    }

    /**
     * Orders groups by the order of the areas, keeping groupEntry order within one area. Example:
     * areas [X, Y] and groups g1(Y), g2(X), g3(Z) give [g2, g1]. g3 is dropped because no area has
     * code Z.
     */
    private List<DynamicObject> getDatabaseSortGroup(DynamicObjectCollection areaEntry, DynamicObjectCollection groupEntry) {
        //库里面的分组 按区域排序
        Map<String, List<DynamicObject>> areaToGroupsMap = new HashMap<>();
        for (DynamicObject group : groupEntry) {
            String groupAreaCode = group.getString("groupareacode");
            // Groups with a null groupareacode are collected under a null key and are kept only if
            // an area's acode is also null.
            areaToGroupsMap.computeIfAbsent(groupAreaCode, k -> Lists.newArrayList()).add(group);
        }
        List<DynamicObject> groupDyCol = Lists.newArrayListWithExpectedSize(10);
        for (DynamicObject area : areaEntry) {
            String areaCode = area.getString("acode");
            if (areaToGroupsMap.containsKey(areaCode)) {
                groupDyCol.addAll(areaToGroupsMap.get(areaCode));
            }
        }
        return groupDyCol;
    }

    /**
     * When no subtasks are found, nothing is written: the counters, perdatasource and both grids
     * keep their current values.
     */
    private void setEvalObjEntry(Object taskId, Object contentId, DynamicObject[] dynamicObjects, DynamicObject content) {
        //被评价对象明细信息
        if (dynamicObjects != null && dynamicObjects.length != 0) {
            // The data source of the first subtask decides the layout for all of them, so every
            // subtask in the array is expected to share it.
            String perDataSource = dynamicObjects[0].getString("perdatasource");
            this.getView().getModel().setValue("perdatasource", perDataSource);
            // Counts subtasks whose status is "C" or "D". Example: 5 subtasks with statuses A, C,
            // C, D, B show progressnum 5 and completenum 3.
            long completeNum = Arrays.stream(dynamicObjects).filter(dynamicObject -> "C".equals(dynamicObject.get("taskstatus")) || "D".equals(dynamicObject.get("taskstatus"))).count();
            Label proLab = this.getView().getControl("progressnum");
            proLab.setText(String.valueOf(dynamicObjects.length));

            Label comLab = this.getView().getControl("completenum");
            comLab.setText(String.valueOf(completeNum));
            // Data source "1" or "2" fills the person grid and hides the organisation grid; any
            // other value does the opposite.
            if ("1".equals(perDataSource) || "2".equals(perDataSource)) {
                //被评价人
                List<Long> objInfoPerEntryIdList = Arrays.stream(dynamicObjects).map(dynamicObject -> dynamicObject.getLong("objinfoperentryid")).collect(Collectors.toList());
                LOG.info("TrackEvalDetailPlugin.setEvalObjEntry.query:{}", objInfoPerEntryIdList.toString());
                DynamicObject[] evalObjPer = TRACK_EVAL_OBJ_PER_ENTITY_SERVICE.queryByObjEntryId(objInfoPerEntryIdList, taskId, contentId);
                // The tracked rows come back in query order, so they are reordered to match the
                // content's own object list before they fill the grid.
                List<DynamicObject> evalObjPerSort = sortObj(evalObjPer, content);
                initEvalObjPer(evalObjPerSort, dynamicObjects);
                this.getView().setVisible(false, "orgentryentity");
            } else {
                //被评价单位
                List<Long> objInfoOrgEntryId = Arrays.stream(dynamicObjects).map(dynamicObject -> dynamicObject.getLong("objinfoorgentryid")).collect(Collectors.toList());
                DynamicObject[] evalObjOrg = TRACK_EVAL_OBJ_ORG_ENTITY_SERVICE.queryOrgByObjEntryId(objInfoOrgEntryId, taskId, contentId);
                List<DynamicObject> evalObjPerSort = sortOrgObj(evalObjOrg, content);
                initEvalObjOrg(evalObjPerSort, dynamicObjects);
                this.getView().setVisible(false, "perentryentity");
            }
        }
    }

    /**
     * Keeps the order of the content's objinfopersubentry rows and drops any tracked person whose
     * entry id is not in that list. Example: content order [3, 1, 2] and tracked ids {1, 3} give
     * [row 3, row 1]. Two tracked rows with the same objinfoperentryid would make toMap throw
     * IllegalStateException.
     */
    private List<DynamicObject> sortObj(DynamicObject[] evalObjPer, DynamicObject content) {
        DynamicObjectCollection objectCollection = content.getDynamicObjectCollection("objinfopersubentry");
        Map<Long, DynamicObject> evalObjMap = Arrays.stream(evalObjPer).collect(Collectors.toMap(obj -> obj.getLong("objinfoperentryid"), obj -> obj));
        //以这个为准
        List<DynamicObject> objectSortList = new ArrayList<>();
        for (DynamicObject objectDataBase : objectCollection) {
            Long id = objectDataBase.getLong("id");
            if (evalObjMap.containsKey(id)) {
                objectSortList.add(evalObjMap.get(id));
            }
        }
        return objectSortList;
    }

    /**
     * Same ordering rule as sortObj, applied to the content's objinfoorgsubentry rows and the
     * organisation entry id.
     */
    private List<DynamicObject> sortOrgObj(DynamicObject[] evalObjPer, DynamicObject content) {
        DynamicObjectCollection objectCollection = content.getDynamicObjectCollection("objinfoorgsubentry");
        Map<Long, DynamicObject> evalObjMap = Arrays.stream(evalObjPer).collect(Collectors.toMap(obj -> obj.getLong("objinfoorgentryid"), obj -> obj));
        //以这个为准
        List<DynamicObject> objectSortList = new ArrayList<>();
        for (DynamicObject objectDataBase : objectCollection) {
            Long id = objectDataBase.getLong("id");
            if (evalObjMap.containsKey(id)) {
                objectSortList.add(evalObjMap.get(id));
            }
        }
        return objectSortList;
    }

    private void initEvalObjOrg(List<DynamicObject> evalObjOrg, DynamicObject[] dynamicObjects) {
        // Clears the grid before the empty check, so an empty list leaves the organisation grid
        // with no rows.
        this.getView().getModel().deleteEntryData("orgentryentity");
        if (ObjectUtils.isEmpty(evalObjOrg)) {
            return;
        }
        // Creates every row up front, then fills row num in step with the list, so the row index
        // equals the position in the sorted list.
        this.getView().getModel().batchCreateNewEntryRow("orgentryentity", evalObjOrg.size());
        int num = 0;
        for (DynamicObject dynamicObject : evalObjOrg) {
            this.getView().getModel().setValue("orgnumber", dynamicObject.get("orgnumber"), num);
            this.getView().getModel().setValue("orgname", dynamicObject.get("orgname"), num);
            this.getView().getModel().setValue("institutionaltype", dynamicObject.get("institutionaltype"), num);
            this.getView().getModel().setValue("registerdate", dynamicObject.get("registerdate"), num);
            this.getView().getModel().setValue("subcompany", dynamicObject.get("subcompany"), num);
            this.getView().getModel().setValue("parmanageorg", dynamicObject.get("parmanageorg"), num);
            this.getView().getModel().setValue("objinfoorgentryid", dynamicObject.get("objinfoorgentryid"), num);

            // Each organisation row takes its status, end time and subtask id from the subtask
            // with the same objinfoorgentryid; one must exist, or get() throws.
            DynamicObject subTask = Arrays.stream(dynamicObjects).filter(obj -> obj.getLong("objinfoorgentryid") == dynamicObject.getLong("objinfoorgentryid")).findAny().get();
            this.getView().getModel().setValue("evalstatusorg", subTask.get("taskstatus"), num);
            this.getView().getModel().setValue("endtimeorg", subTask.get("endtime"), num);
            // orgsubtaskfid is the column that returnOpt reads back to find the subtasks to reset,
            // and viewEvalOpt reads it to check the status.
            this.getView().getModel().setValue("orgsubtaskfid", subTask.get("id"), num);
            num++;
        }
    }

    private void initEvalObjPer(List<DynamicObject> evalObjPer, DynamicObject[] dynamicObjects) {
        LOG.info("TrackEvalDetailPlugin.initEvalObjPer.trackQuery:{}.subQuery:{}", evalObjPer.size(), dynamicObjects.length);
        // Clears the person grid before the empty check, so an empty list leaves the grid with no
        // rows.
        this.getView().getModel().deleteEntryData("perentryentity");
        if (ObjectUtils.isEmpty(evalObjPer)) {
            return;
        }
        this.getView().getModel().batchCreateNewEntryRow("perentryentity", evalObjPer.size());
        int num = 0;
        for (DynamicObject dynamicObject : evalObjPer) {
            this.getView().getModel().setValue("pername", dynamicObject.get("pername"), num);
            this.getView().getModel().setValue("pernumber", dynamicObject.get("pernumber"), num);
            this.getView().getModel().setValue("telephone", dynamicObject.get("telephone"), num);
            this.getView().getModel().setValue("percompany", dynamicObject.get("percompany"), num);
            this.getView().getModel().setValue("peradminorg", dynamicObject.get("peradminorg"), num);
            this.getView().getModel().setValue("perposition", dynamicObject.get("perposition"), num);
            this.getView().getModel().setValue("perstdpos", dynamicObject.get("perstdpos"), num);
            this.getView().getModel().setValue("perjob", dynamicObject.get("perjob"), num);
            this.getView().getModel().setValue("evalstatus", dynamicObject.get("evalstatus"), num);
            this.getView().getModel().setValue("objinfoperentryid", dynamicObject.get("objinfoperentryid"), num);
            DynamicObject subTask = Arrays.stream(dynamicObjects).filter(obj -> obj.getLong("objinfoperentryid") == dynamicObject.getLong("objinfoperentryid")).findAny().get();
            // Overwrites the evalstatus set a few lines above, so the grid shows the matched
            // subtask's taskstatus.
            this.getView().getModel().setValue("evalstatus", subTask.get("taskstatus"), num);
            this.getView().getModel().setValue("endtime", subTask.get("endtime"), num);
            // persubtaskfid is the column that returnOpt and viewEvalOpt read back to find the
            // subtask for a row.
            this.getView().getModel().setValue("persubtaskfid", subTask.get("id"), num);
            num++;
        }
    }

    /**
     * Copies the anonymous evaluator's number, account, evaluation body name and weight into
     * header fields, as strings.
     */
    private void setAnonEvalInfo(DynamicObject anonEvalObj) {
        this.getModel().setValue("evaluatornumber", anonEvalObj.getString("evaluatornumber"));
        this.getModel().setValue("accountanon", anonEvalObj.getString("accountanon"));
        this.getModel().setValue("evalbodynameanon", anonEvalObj.getString("evalbodynameanon"));
        this.getModel().setValue("evalbodyweightanon", anonEvalObj.getString("evalbodyweightanon"));
    }

    /**
     * Copies the real-name evaluator's name, number, company, admin org, position, standard
     * position and job into header fields, as strings.
     */
    private void setRealEvalInfo(DynamicObject evalObj) {
        this.getModel().setValue("name", evalObj.getString("evaloroutname"));
        this.getModel().setValue("number", evalObj.getString("evaloroutnumber"));
        this.getModel().setValue("evaloroutcompany", evalObj.getString("evaloroutcompany"));
        this.getModel().setValue("evaloroutadminorg", evalObj.getString("evaloroutadminorg"));
        this.getModel().setValue("evaloroutpos", evalObj.getString("evaloroutpos"));
        this.getModel().setValue("evaloroutstdpos", evalObj.getString("evaloroutstdpos"));
        this.getModel().setValue("evaloroutjob", evalObj.getString("evaloroutjob"));
    }

    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        // Runs after the fields and grids are bound, so the drawer set up by the helper sees the
        // filled page.
        EvalTrackListHelper.setEvaluationInfoDrawer(getView());
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // The source is cast to FormOperate; only the operation keys vieweval and optreturn are
        // handled, and others are ignored.
        FormOperate formOperate = (FormOperate) afterDoOperationEventArgs.getSource();
        String key = formOperate.getOperateKey();
        if (HRStringUtils.equals(key, "vieweval")) {
            viewEvalOpt();
        } else if (HRStringUtils.equals(key, "optreturn")) {
            returnOpt();
        }
    }

    private void returnOpt() {
        FormShowParameter parentParam = this.getView().getFormShowParameter();
        // These custom parameters must be Long values (or null), or the casts throw
        // ClassCastException.
        Long taskId = (Long) parentParam.getCustomParam("taskId");
        Long id = (Long) parentParam.getCustomParam("id");
        String realOrAnon = (String) parentParam.getCustomParam("realorcryptonym");
        DynamicObject taskDy = EVAL_TASK_ENTITY_SERVICE.queryOneById(taskId);
        String evalTaskStatus = taskDy.getString("evaltaskstatus");
        // The task is read again instead of relying on the state seen at bind time, so a task that
        // left the in-progress status since then is refused.
        if (!HRStringUtils.equals(evalTaskStatus, EvalTaskStatusEnum.IN_PROGRESS.getCode())) {
            this.getView().showTipNotification(ResManager.loadKDString("只有“进行中”的测评任务允许退回，请刷新查看最新测评任务状态。", "TrackEvalDetailPlugin_1", "sihc-soeem-formplugin", new Object[0]));
            AppLogUtils.record(this.getView().getFormShowParameter().getFormId(), ResManager.loadKDString("退回", "TrackEvalDetailPlugin_8", "sihc-soeem-formplugin", new Object[0]), ResManager.loadKDString("只有“进行中”的测评任务允许退回，请刷新查看最新测评任务状态。", "TrackEvalDetailPlugin_1", "sihc-soeem-formplugin", new Object[0]), this.getView().getFormShowParameter().getAppId());
            return;
        }
        // With no matching return template, nothing is changed, so subtask status and messages
        // stay together: either both happen or neither does.
        Long returnTplId = EVAL_MSG_SEND_DOMAIN_SERVICE.mateMsgTemp(EvalMsgOpEnum.RETURN);
        if (Objects.isNull(returnTplId)) {
            this.getView().showTipNotification(ResManager.loadKDString("退回失败，未找到符合条件的消息模板，请检查消息模板数据。", "TrackEvalDetailPlugin_2", "sihc-soeem-formplugin", new Object[0]));
            AppLogUtils.record(this.getView().getFormShowParameter().getFormId(), ResManager.loadKDString("退回", "TrackEvalDetailPlugin_8", "sihc-soeem-formplugin", new Object[0]), ResManager.loadKDString("退回失败，未找到符合条件的消息模板，请检查消息模板数据。", "TrackEvalDetailPlugin_2", "sihc-soeem-formplugin", new Object[0]), this.getView().getFormShowParameter().getAppId());
            return;
        }
        Long msgTplId = returnTplId;

        List<Long> idList = new ArrayList<>(8);
        // The same data source rule as on bind chooses which grid's selected rows and which
        // subtask id column to read.
        String perDataSource = this.getView().getModel().getDataEntity(true).getString("perdatasource");
        if ("1".equals(perDataSource) || "2".equals(perDataSource)) {
            DynamicObjectCollection perEntry = this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("perentryentity");
            EntryGrid entryGrid = this.getView().getControl("perentryentity");
            int[] selectRows = entryGrid.getSelectRows();
            for (int selectRow : selectRows) {
                // Selected row indexes map directly to entry rows because both grids are filled in
                // order from index 0 on bind.
                idList.add(perEntry.get(selectRow).getLong("persubtaskfid"));
            }
        } else {
            DynamicObjectCollection perEntry = this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("orgentryentity");
            EntryGrid entryGrid = this.getView().getControl("orgentryentity");
            int[] selectRows = entryGrid.getSelectRows();
            for (int selectRow : selectRows) {
                idList.add(perEntry.get(selectRow).getLong("orgsubtaskfid"));
            }
        }

        DynamicObject[] subTaskArray = EVAL_SUB_TASK_ENTITY_SERVICE.queryByIds(idList);
        List<DynamicObject> subTask = Arrays.asList(subTaskArray);
        if (CollectionUtils.isNotEmpty(subTask)) {
            // With one selection, status A or B is refused with a tip; any other status is reset
            // and, for a real-name evaluator, a return message is sent.
            if (subTask.size() == 1) {
                String taskStatus = subTask.get(0).getString("taskstatus");
                if ("A".equals(taskStatus) || "B".equals(taskStatus)) {
                    this.getView().showTipNotification(ResManager.loadKDString("只有“已评价”或“弃权”的数据允许退回。", "TrackEvalDetailPlugin_3", "sihc-soeem-formplugin", new Object[0]));
                    AppLogUtils.record(this.getView().getFormShowParameter().getFormId(), ResManager.loadKDString("退回", "TrackEvalDetailPlugin_8", "sihc-soeem-formplugin", new Object[0]), ResManager.loadKDString("只有“已评价”或“弃权”的数据允许退回。", "TrackEvalDetailPlugin_3", "sihc-soeem-formplugin", new Object[0]), this.getView().getFormShowParameter().getAppId());

                } else {
                    updateSubTask(subTask);

                    if ("1".equals(realOrAnon)) {
                        //实名评价才发送退回消息
                        sendMsg(taskId, id, msgTplId);
                    }
                    this.getView().showSuccessNotification(ResManager.loadKDString("退回成功。", "TrackEvalDetailPlugin_4", "sihc-soeem-formplugin", new Object[0]));
                    AppLogUtils.record(this.getView().getFormShowParameter().getFormId(), ResManager.loadKDString("退回", "TrackEvalDetailPlugin_8", "sihc-soeem-formplugin", new Object[0]), ResManager.loadKDString("退回成功。", "TrackEvalDetailPlugin_4", "sihc-soeem-formplugin", new Object[0]), this.getView().getFormShowParameter().getAppId());
                }
            } else {
                // With several selections, statuses A or B go to the failed list and C or D to the
                // reset list; a status outside A to D is in neither list.
                List<DynamicObject> proList = subTask.stream().filter(obj -> "B".equals(obj.getString("taskstatus")) || "A".equals(obj.getString("taskstatus"))).collect(Collectors.toList());
                List<DynamicObject> comList = subTask.stream().filter(obj -> "C".equals(obj.getString("taskstatus")) || "D".equals(obj.getString("taskstatus"))).collect(Collectors.toList());
                if (CollectionUtils.isNotEmpty(proList)) {
                    List<String> errorList = new ArrayList<>(8);
                    String retFailMsg = ResManager.loadKDString("只有“已评价”或“弃权”的数据允许退回。", "TrackEvalDetailPlugin_3", "sihc-soeem-formplugin", new Object[0]);

                    boolean isPerSource = "1".equals(perDataSource) || "2".equals(perDataSource);
                    DynamicObjectCollection perEntry = this.getView().getModel().getDataEntity(true).getDynamicObjectCollection(isPerSource ? "perentryentity" : "orgentryentity");
                    String nameKey = isPerSource ? "pername" : "orgname";
                    List<String> nameLists = Lists.newArrayListWithExpectedSize(10);
                    perEntry.forEach(per -> nameLists.add(per.getString(nameKey)));
                    // Finds names that appear on more than one grid row, so failing rows with
                    // those names also show their number.
                    List<String> duplicates = nameLists.stream()
                            .collect(Collectors.groupingBy(name -> name, Collectors.counting()))
                            .entrySet()
                            .stream()
                            .filter(entry -> entry.getValue() > 1)
                            .map(Map.Entry::getKey)
                            .collect(Collectors.toList());
                    for (DynamicObject dyn : proList) {
                        if ("1".equals(perDataSource) || "2".equals(perDataSource)) {
                            long objInfoPerEntryId = dyn.getLong("objinfoperentryid");
                            DynamicObject object = perEntry.stream().filter(obj -> obj.getLong("objinfoperentryid") == objInfoPerEntryId).findAny().get();
                            if (duplicates.contains(object.getString("pername"))) {
                                // Example: if two rows share one name, a failing row reads
                                // name（number）：message, and a unique name reads name：message.
                                String buffer = object.getString("pername") + "（" + object.getString("pernumber") + "）：" + retFailMsg;
                                errorList.add(buffer);
                            } else {
                                errorList.add(object.getString("pername") + "：" + retFailMsg);
                            }
                        } else {
                            long objInfoOrgEntryId = dyn.getLong("objinfoorgentryid");
                            DynamicObject object = perEntry.stream().filter(obj -> obj.getLong("objinfoorgentryid") == objInfoOrgEntryId).findAny().get();
                            if (duplicates.contains(object.getString("orgname"))) {
                                String buffer = object.getString("orgname") + "（" + object.getString("orgnumber") + "）：" + retFailMsg;
                                errorList.add(buffer);
                            } else {
                                errorList.add(object.getString("orgname") + "：" + retFailMsg);
                            }

                        }
                    }

                    // Example: 5 selected with 3 in C or D and 2 in A or B gives "共5条，成功3条，失败2条";
                    // the total is the query size, so a status outside A to D counts only there.
                    String errorMsg = ResManager.loadKDString("共%1$s条，成功%2$s条，失败%3$s条", "TrackEvalDetailPlugin_5", "sihc-soeem-formplugin",
                            new Object[]{subTask.size(), comList.size(), proList.size()});
                    FormShowParameter showParameter = EVAL_DETAIL_FORM_SERVICE.generateBosOperationResultFormShowParam(errorMsg, errorList, false);
                    AppLogUtils.record(this.getView().getFormShowParameter().getFormId(), ResManager.loadKDString("退回", "TrackEvalDetailPlugin_8", "sihc-soeem-formplugin", new Object[0]), ResManager.loadKDString("退回失败。", "TrackEvalDetailPlugin_10", "sihc-soeem-formplugin", new Object[0]), this.getView().getFormShowParameter().getAppId());
                    this.getView().showForm(showParameter);
                } else {
                    this.getView().showSuccessNotification(ResManager.loadKDString("退回成功。", "TrackEvalDetailPlugin_4", "sihc-soeem-formplugin", new Object[0]));
                    AppLogUtils.record(this.getView().getFormShowParameter().getFormId(), ResManager.loadKDString("退回", "TrackEvalDetailPlugin_8", "sihc-soeem-formplugin", new Object[0]), ResManager.loadKDString("退回成功。", "TrackEvalDetailPlugin_4", "sihc-soeem-formplugin", new Object[0]), this.getView().getFormShowParameter().getAppId());

                }
                // The C and D subtasks are reset even when some others failed; the result form
                // above is shown before the reset runs.
                if (CollectionUtils.isNotEmpty(comList)) {
                    updateSubTask(comList);

                    if ("1".equals(realOrAnon)) {
                        //实名评价才发送退回消息
                        sendMsg(taskId, id, msgTplId);
                    }
                }
            }
        }
    }

    private void viewEvalOpt() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String realOrAnon = (String) customParams.get("realorcryptonym");
        Object id = customParams.get("id");
        Object taskId = customParams.get("taskId");
        Object contentId = customParams.get("contentId");
        String anonMode = (String) customParams.get("anonmode");
        // Like returnOpt, the data source value picks the person or the organisation grid; the row
        // used is the grid's current row, not the selection.
        Object perDataSource = this.getView().getModel().getValue("perdatasource");

        Map<String, Object> infoMap = new HashMap<>(8);
        String evalDataSource = "";
        if ("1".equals(perDataSource) || "2".equals(perDataSource)) {
            DynamicObjectCollection perEntryEntity = this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("perentryentity");
            int rowIndex = this.getView().getModel().getEntryCurrentRowIndex("perentryentity");
            DynamicObject object = perEntryEntity.get(rowIndex);
            long subTaskId = object.getLong("persubtaskfid");

            DynamicObject[] objects = EVAL_SUB_TASK_ENTITY_SERVICE.queryByIds(Collections.singletonList(subTaskId));
            // When the subtask query returns nothing, no status check runs and evalDataSource
            // stays empty, so the drawer still opens with the evaluator source chosen below.
            if (objects != null && objects.length != 0) {
                evalDataSource = objects[0].getString("evaldatasource");
                // Only status "C" may open the drawer; every other status ends here with a tip.
                if (!"C".equals(objects[0].getString("taskstatus"))) {
                    this.getView().showTipNotification(ResManager.loadKDString("只有“已评价”的数据允许查看评价详情。", "TrackEvalDetailPlugin_0", "sihc-soeem-formplugin", new Object[0]));
                    return;
                }
            }
            long objInfoPerEntryId = object.getLong("objinfoperentryid");
            infoMap.put("evaluatedentryid", objInfoPerEntryId);
        } else {
            DynamicObjectCollection perEntryEntity = this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("orgentryentity");
            int rowIndex = this.getView().getModel().getEntryCurrentRowIndex("orgentryentity");
            DynamicObject object = perEntryEntity.get(rowIndex);
            long subTaskId = object.getLong("orgsubtaskfid");

            DynamicObject[] objects = EVAL_SUB_TASK_ENTITY_SERVICE.queryByIds(Collections.singletonList(subTaskId));
            if (objects != null && objects.length != 0) {
                evalDataSource = objects[0].getString("evaldatasource");
                if (!"C".equals(objects[0].getString("taskstatus"))) {
                    this.getView().showTipNotification(ResManager.loadKDString("只有“已评价”的数据允许查看评价详情。", "TrackEvalDetailPlugin_0", "sihc-soeem-formplugin", new Object[0]));
                    return;
                }
            }
            long objInfoOrgEntryId = object.getLong("objinfoorgentryid");
            infoMap.put("evaluatedentryid", objInfoOrgEntryId);
        }

        if ("1".equals(realOrAnon)) {
            DynamicObject evalObj = TRACK_EVALUATOR_REAL_ENTITY_SERVICE.queryAllById(id);
            // A subtask whose data source equals the system-user code is shown by user id;
            // otherwise, the evaluator's own source picks the internal person id or the outsider
            // entry id.
            if (EvalDataSourceEnum.SYSTEM_USER.getCode().equals(evalDataSource)) {
                infoMap.put("evaluatorsource", EvalDataSourceEnum.SYSTEM_USER.getCode());
                infoMap.put("evaluatorid", evalObj.getString("user.id"));
            } else if ("1".equals(evalObj.getString("evaluatorsource"))) {
                //内部员工
                infoMap.put("evaluatorsource", EvalDataSourceEnum.ENTERPRISE_PERSON.getCode());
                infoMap.put("evaluatorid", evalObj.getString("evalinternalper.id"));
            } else {
                //外部员工
                infoMap.put("evaluatorsource", EvalDataSourceEnum.OUTSIDE_PERSON.getCode());
                infoMap.put("evaluatorid", evalObj.getString("evaloutsiderentryid"));
            }
        } else {
            DynamicObject anonEvalObj = TRACK_EVALUATOR_ANON_ENTITY_SERVICE.queryAllById(id);
            // An anonymous evaluator is identified by number when the subtask source is "23" or
            // anonmode is anything but "10"; only anonmode "10" uses the anonymous account.
            if ("23".equals(evalDataSource)) {
                infoMap.put("evaluatorid", anonEvalObj.getString("evaluatornumber"));
                infoMap.put("evaluatorsource", EvalDataSourceEnum.NUMBER_ANON.getCode());
            } else if (!"10".equals(anonMode)) {
                infoMap.put("evaluatorid", anonEvalObj.getString("evaluatornumber"));
                infoMap.put("evaluatorsource", EvalDataSourceEnum.NUMBER_ANON.getCode());
            } else {
                infoMap.put("evaluatorid", anonEvalObj.getString("accountanon"));
                infoMap.put("evaluatorsource", EvalDataSourceEnum.ACCOUNT_ANON.getCode());
            }
        }

        infoMap.put("evaltask", taskId);
        infoMap.put("taskcontentid", contentId);
        LOG.info("TrackEvalDetailPlugin afterDoOperation infoMap is {} ", infoMap);
        // The map carries the evaluated entry id, the evaluator id and source, the task and the
        // content id; the helper opens the drawer with them.
        EvalTrackListHelper.showEvaluationInfoDrawerByEvaluator(getView(), infoMap);
    }

    /**
     * Resets each given subtask to the un-evaluated code and clears its end time, then saves; an
     * empty or null list does nothing, not even a view update.
     */
    private void updateSubTask(List<DynamicObject> subTask) {
        if (CollectionUtils.isNotEmpty(subTask)) {
            subTask.forEach(obj -> {
                obj.set("taskstatus", EvalSubTaskStatusEnum.UN_EVALUATE.getCode());
                obj.set("endtime", null);
            });

            // The save and the result refresh share one required transaction, so an error in
            // either marks it for rollback.
            TXHandle txHandle = TX.required();
            try {
                EVAL_SUB_TASK_ENTITY_SERVICE.save(subTask.toArray(new DynamicObject[0]));
                // Only the first subtask's task id is refreshed, so all subtasks passed in are
                // expected to belong to one task.
                EVAL_TASK_DOMAIN_SERVICE.refreshEvalResult(Collections.singletonList(subTask.get(0).getLong("evaltask.id")));
            } catch (Exception exception) {
                txHandle.markRollback();
                LOG.error("TrackEvalDetailPlugin.updateSubTask error:", exception);
                this.getView().showErrorNotification(ResManager.loadKDString("退回操作异常，请联系管理员。", "TrackEvalDetailPlugin_7", "sihc-soeem-formplugin", new Object[0]));
                AppLogUtils.record(this.getView().getFormShowParameter().getFormId(), ResManager.loadKDString("退回", "TrackEvalDetailPlugin_8", "sihc-soeem-formplugin", new Object[0]), ResManager.loadKDString("退回操作异常，请联系管理员。", "TrackEvalDetailPlugin_7", "sihc-soeem-formplugin", new Object[0]), this.getView().getFormShowParameter().getAppId());
                // After the rollback mark, the tip and the log record, the error is thrown again,
                // so the caller skips sendMsg and the success notice.
                throw new KDException(exception, new ErrorCode(this.getClass().getSimpleName(), exception.getMessage()));
            } finally {
                txHandle.close();
            }
            // Runs only when the save succeeds, to redraw the page after the reset.
            this.getView().updateView();
        }
    }

    /**
     * Sends the return message for one task and one content to this page's evaluator only; the
     * evaluator source picks the internal-person set or the outsider-entry set.
     */
    private void sendMsg(Long taskId, Long id, Long msgTplId) {
        Set<Long> realOutsiderIds = new HashSet<>();
        Set<Long> realInnerIds = new HashSet<>();
        Set<Long> contentIds = new HashSet<>();
        Long contentId = (Long) this.getView().getFormShowParameter().getCustomParam("contentId");
        contentIds.add(contentId);
        DynamicObject evalObj = TRACK_EVALUATOR_REAL_ENTITY_SERVICE.queryAllById(id);
        String source = evalObj.getString("evaluatorsource");
        // Source "1" puts the internal person id in the inner set; any other source puts the
        // outsider entry id in the outsider set, so exactly one set is non-empty.
        if ("1".equals(source)) {
            realInnerIds.add(evalObj.getLong("evalinternalper.id"));
        } else {
            realOutsiderIds.add(evalObj.getLong("evaloutsiderentryid"));
        }
        LOG.info("TrackEvalDetailPlugin.sendMsg param is taskId:{},msgTplId:{},sceneEnum:{},realOutsiderIds:{},realInnerIds:{}",
                taskId, msgTplId, EvalMsgOpEnum.RETURN, realOutsiderIds, realInnerIds);
        EVAL_MSG_SEND_DOMAIN_SERVICE.send(Collections.singletonList(taskId), msgTplId, EvalMsgOpEnum.RETURN, realOutsiderIds, realInnerIds, contentIds);
    }


    /**
     * 行按钮点击事件
     *
     * @param evt
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        // Only the return item is checked; with no selected row in the active grid, the click is
        // cancelled before any operation runs.
        if ("return".equals(itemKey)) {
            String perDataSource = this.getView().getModel().getDataEntity(true).getString("perdatasource");
            EntryGrid entryGrid;
            // The grid is chosen with the same data source rule used on bind and in returnOpt.
            if ("1".equals(perDataSource) || "2".equals(perDataSource)) {
                entryGrid = this.getView().getControl("perentryentity");
            } else {
                entryGrid = this.getView().getControl("orgentryentity");
            }
            int[] selectRows = entryGrid.getSelectRows();
            if (selectRows.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "TrackEvalDetailPlugin_6", "sihc-soeem-formplugin", new Object[0]));
                evt.setCancel(true);
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // The refresh item only redraws the view; other toolbar items are left to their bound
        // operations.
        if ("refresh".equals(itemKey)) {
            this.getView().updateView();
        }
    }


}
