/*
 * Drives a preview form that shows a content row's indicators in one of two grids, chosen by the
 * "areacode" custom parameter, and lets the user maintain "mode groups" and assign them to
 * indicators. The data lives in the grandparent view, two levels up the parent chain. There, the
 * "contententryentity" row whose id arrives as "contententryentityid" holds "groupsubentry"
 * (groups) and "indicatorsubentry" (indicators), and this plugin edits both in place before
 * pushing them back with updateEntryCache and sendFormAction. groupSplit appends that row's groups
 * to two instance lists, split by area and sorted by sequence; toolbar handlers and close
 * callbacks read those lists and then clear them, so groupSplit must run before each use. The
 * maintain-groups modal returns a full group list that rebuilds the groups and re-derives each
 * grid row's group code, while assigning a group, by modal or by editing a row's combo, writes
 * that group's id into the matching indicators.
 */
package kd.sihc.soeem.formplugin.web.task.cont;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hrmp.bes.business.domain.evalsubtask.EvalTaskSetGroupHelper;
import kd.sihc.soeem.business.domain.setindicator.EvalTaskSetIndicatorHelper;
import kd.sihc.soeem.common.constants.EvaluationConstants;
import kd.sihc.soeem.common.constants.tpl.EvaluationTplAreaEnum;

/**
 * 测评任务,模板指标配置预览分组插件
 */
public class EvalTaskSetGroupPlugin extends HRDynamicFormBasePlugin implements EvaluationConstants, RowClickEventListener {
    private static final Log LOG = LogFactory.getLog(EvalTaskSetGroupPlugin.class);

    /**
     * OPEN_DESIGN 开放设计指标分区
     */
    private List<DynamicObject> OPEN_DESIGN = new ArrayList<>(10);

    /**
     * SCORE_SELECT 评分选择分区
     */
    private List<DynamicObject> SCORE_SELECT = new ArrayList<>(10);

    /**
     * OPEN_AREACODE_DESIGN 开放设计指标分区
     */
    private List<DynamicObject> OPEN_AREACODE_DESIGN = new ArrayList<>(10);

    /**
     * SCORE_AREACODE_SELECT 评分选择分区
     */
    private List<DynamicObject> SCORE_AREACODE_SELECT = new ArrayList<>(10);

    /**
     * Shared key: read as a custom parameter of this form, written as a column of the local
     * "groupentryentity" rows, and read from each parent indicator row to split indicators by
     * area.
     */
    private final static String AREACODE = "areacode";

    /**
     * Key of the score grid and its entry collection; the open-design grid uses "entryentity" with
     * COMBOFIELD as its group column, while this grid's group column is "group".
     */
    private static final String SCOREENTRYENTITY = "scoreentryentity";

    /**
     * groupareacode 模式分区
     */
    private static final String GROUPAREACODE = "groupareacode";

    /**
     * groupareaseq 模式序号
     */
    private static final String GROUPAREASEQ = "groupareaseq";

    /**
     * Group column of the open-design grid; its value is a group's sequence number as a string,
     * e.g. "2", or "" when no group matched.
     */
    private static final String COMBOFIELD = "combofield";

    /**
     * Both grids report row clicks to this plugin so entryRowClick can toggle the maintain-groups
     * button.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid openGrid = this.getControl("entryentity");
        openGrid.addRowClickListener(this);
        EntryGrid scoreGrid = this.getControl(SCOREENTRYENTITY);
        scoreGrid.addRowClickListener(this);
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        RowClickEventListener.super.entryRowClick(evt);
        // Reads the selection of both grids, not just the clicked one, so "baritegroup" is enabled
        // only while nothing is selected anywhere; any selected row in either grid disables it.
        EntryGrid openGrid = this.getControl("entryentity");
        int[] openRows = openGrid.getSelectRows();
        EntryGrid scoreGrid = this.getControl(SCOREENTRYENTITY);
        int[] scoreRows = scoreGrid.getSelectRows();
        if (openRows.length <= 0 && scoreRows.length <= 0) {
            this.getView().setEnable(true, "baritegroup");
        } else {
            this.getView().setEnable(false, "baritegroup");
        }
    }

    /**
     * Prepares the form before binding: combo options first, then toolbar state by status, then
     * grid visibility, then default groups and indicator rows; an empty "areacode" stops it right
     * after the status step.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        String area = (String) this.getView().getFormShowParameter().getCustomParam(AREACODE);

        // pullDownList runs before setDefaultMode, so on a first open with no groups it offers
        // only the fallback "其他" item with value "1", which matches sequence 1 that setDefaultMode
        // then gives both default groups.
        pullDownList(area);

        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // View status shows the "flex" panel, hides the toolbar and locks both group columns; any
        // other status does the reverse.
        if (status == OperationStatus.VIEW) {
            this.getView().setVisible(Boolean.TRUE, "flex");
            this.getView().setVisible(Boolean.FALSE, "toolbarap");
            this.getView().setEnable(Boolean.FALSE, COMBOFIELD, "group");
        } else {
            this.getView().setVisible(Boolean.FALSE, "flex");
            this.getView().setVisible(Boolean.TRUE, "toolbarap");
            this.getView().setEnable(Boolean.TRUE, COMBOFIELD, "group");
        }

        LOG.info("EvalTaskSetGroupPlugin.beforeBindData area:{}",area);

        if(showAndHide(area)){
            return;
        }

        // The content id is read from this form's own parameters here, while updateGroupClose and
        // propertyChanged read it from the parent view's parameters.
        Long contentId = (Long) this.getView().getFormShowParameter().getCustomParam("contententryentityid");
        IFormView parentView = this.getView().getParentView();
        if (parentView == null || contentId == null) {
            return;
        }
        // This form's parent is an intermediate view, and that view's parent holds
        // "contententryentity".
        IFormView evalTaskView = parentView.getParentView();
        if (evalTaskView != null) {
            DynamicObject entryRowEntity = EvalTaskSetIndicatorHelper.getContentEntryRowEntity(evalTaskView, contentId);
            if (entryRowEntity == null) {
                return;
            }
            DynamicObjectCollection contentEntryEntity = evalTaskView.getModel().getEntryEntity("contententryentity");
            // Looks for the entry whose id equals contentId, with the Long unboxed for the
            // compare; setDefaultMode only adds rows to an empty collection, so a second match
            // would change nothing.
            for(DynamicObject content : contentEntryEntity){
                if(content.getLong("id") == contentId){
                    //子表为空时,默认添加两条模式分系数据
                    setDefaultMode(entryRowEntity);
                }
            }
            DynamicObjectCollection indicatorentryEntity = entryRowEntity.getDynamicObjectCollection("indicatorsubentry");
            LOG.info("EvalTaskSetGroupPlugin.beforeBindData entryEntity:{}",indicatorentryEntity);
            // Indicators are split and pushed into the grids only when the row has at least one;
            // otherwise both grids stay as bound.
            if (indicatorentryEntity != null && indicatorentryEntity.size() > 0) {
                //指标分区分开视听
                selectIndicator(indicatorentryEntity);
                //显示指标
                showIndicator(area);
            }
        }
    }

    /**
     * 默认设置两条"其他"的数据
     * @param entryRowEntity 子表
     */
    private void setDefaultMode(DynamicObject entryRowEntity) {
        // Seeds an empty group collection with two groups named "其他", one with area code "0" and
        // one with "1", each at sequence 1 with a new id, so each area has a group that combo
        // value "1" can match; a non-empty collection is left as is.
        DynamicObjectCollection groupEntryEntity = entryRowEntity.getDynamicObjectCollection("groupsubentry");
        if(groupEntryEntity.isEmpty()){
            DynamicObjectType groupType = groupEntryEntity.getDynamicObjectType();
            DynamicObject defaultOpen = new DynamicObject(groupType);
            defaultOpen.set("groupname", ResManager.loadKDString("其他","EvalUpdateGroupPlugin_0", "sihc-soeem-formplugin"));
            defaultOpen.set(GROUPAREACODE, "0");
            defaultOpen.set(GROUPAREASEQ, 1);
            long openId = ID.genLongId();
            defaultOpen.set("id", openId);
            groupEntryEntity.add(defaultOpen);

            DynamicObject defaultScore = new DynamicObject(groupType);
            defaultScore.set("groupname", ResManager.loadKDString("其他","EvalUpdateGroupPlugin_0", "sihc-soeem-formplugin"));
            defaultScore.set(GROUPAREACODE, "1");
            defaultScore.set(GROUPAREASEQ, 1);
            long scoreId = ID.genLongId();
            defaultScore.set("id", scoreId);
            groupEntryEntity.add(defaultScore);
            // The rows were added to the grandparent's data object directly, so updateEntryCache
            // refreshes that model, and the sendFormAction calls send the grandparent view's
            // changes from this form's request.
            this.getView().sendFormAction(this.getView().getParentView().getParentView());
            this.getView().getParentView().getParentView().getModel().updateEntryCache(groupEntryEntity);
            this.getView().sendFormAction(this.getView().getParentView().getParentView());
        }
    }

    /**
     * 显示且隐藏
     * @param area 分区标识
     */
    private boolean showAndHide(String area) {
        // Returns true only for an empty area, which tells beforeBindData to stop; a non-empty
        // code matching neither area leaves grid visibility unchanged and returns false.
        if(HRStringUtils.isEmpty(area)){
            return true;
        }

        // Exactly one grid is shown: "entryentity" for open design, SCOREENTRYENTITY for score.
        if (HRStringUtils.equals(EvaluationTplAreaEnum.OPEN_DESIGN.getCode(), area)) {//开放设计
            this.getView().setVisible(Boolean.TRUE, "entryentity");
            this.getView().setVisible(Boolean.FALSE, SCOREENTRYENTITY);
        } else if (HRStringUtils.equals(EvaluationTplAreaEnum.SCORE.getCode(), area)) {//评分
            this.getView().setVisible(Boolean.FALSE, "entryentity");
            this.getView().setVisible(Boolean.TRUE, SCOREENTRYENTITY);
        }
        return false;
    }

    /**
     * 下拉列表
     * @param area 分区标识
     */
    private void pullDownList(String area) {
        // Builds the group combo for the current area's grid from the sorted group lists. Item
        // values are positions 1, 2, 3 in sequence order, not the stored GROUPAREASEQ, so they
        // agree with what openSetModel and scoreSetModel look up only while sequences run 1..n,
        // which setDefaultMode, openSetMode and scoreSetMode all produce.
        if(HRStringUtils.isEmpty(area)){
            return;
        }
        //区分模式分系为开放设计或评分选择
        groupSplit();
        if (HRStringUtils.equals(EvaluationTplAreaEnum.OPEN_DESIGN.getCode(),area)) {//开放设计
            ComboEdit open = this.getControl(COMBOFIELD);
            ArrayList<ComboItem> openItems = new ArrayList<>(10);
            int openIndex = 1;
            // With no open-design groups a single "其他" item with value "1" is offered, matching
            // the sequence-1 group that setDefaultMode creates.
            if(OPEN_AREACODE_DESIGN.isEmpty()){
                //若获取到的数据未空，手动添加"其他"
                ComboItem openDef = new ComboItem();
                openDef.setValue("1");
                openDef.setCaption(new LocaleString(ResManager.loadKDString("其他","EvalUpdateGroupPlugin_0", "sihc-soeem-formplugin")));
                openItems.add(openDef);
            }else {
                // E.g. groups sorted as "A" (sequence 1) and "B" (sequence 2) give items "1"→A and
                // "2"→B.
                for (DynamicObject openDoc : OPEN_AREACODE_DESIGN) {
                    ComboItem openItem = new ComboItem();
                    openItem.setValue(String.valueOf(openIndex));
                    openItem.setCaption(new LocaleString(openDoc.getString("groupname")));
                    openItems.add(openItem);
                    openIndex++;
                }
            }
            //设置下拉列表
            open.setComboItems(openItems);
            this.getView().sendFormAction(this.getView().getParentView());
            this.OPEN_AREACODE_DESIGN.clear();
            this.SCORE_AREACODE_SELECT.clear();
        } else if (HRStringUtils.equals(EvaluationTplAreaEnum.SCORE.getCode(), area)) {//评分
            ComboEdit score = this.getControl("group");
            ArrayList<ComboItem> scoreItems = new ArrayList<>(10);
            int scoreIndex = 1;
            // Same fallback for the score combo: one "其他" item with value "1" when no score group
            // exists.
            if(SCORE_AREACODE_SELECT.isEmpty()){
                //若获取到的数据未空，手动添加"其他"
                ComboItem scoreDef = new ComboItem();
                scoreDef.setValue("1");
                scoreDef.setCaption(new LocaleString(ResManager.loadKDString("其他","EvalUpdateGroupPlugin_0", "sihc-soeem-formplugin")));
                scoreItems.add(scoreDef);
            }else {
                for (DynamicObject scoreDoc : SCORE_AREACODE_SELECT) {
                    ComboItem scoreItem = new ComboItem();
                    scoreItem.setValue(String.valueOf(scoreIndex));
                    scoreItem.setCaption(new LocaleString(scoreDoc.getString("groupname")));
                    scoreItems.add(scoreItem);
                    scoreIndex++;
                }
            }
            //给指标模式分组下拉列表赋值
            score.setComboItems(scoreItems);
            this.getView().sendFormAction(this.getView().getParentView().getParentView());
            this.OPEN_AREACODE_DESIGN.clear();
            this.SCORE_AREACODE_SELECT.clear();
        }
    }

    /**
     * 指标分区
     * @param entryEntity 父级
     */
    private void selectIndicator(DynamicObjectCollection entryEntity) {
        // Indicators whose area code matches neither area are skipped; both lists keep their rows
        // after use, and beforeBindData is the only caller.
        for (DynamicObject entry : entryEntity) {
            //分区标识
            String areaCode = entry.getString(AREACODE);
            if (HRStringUtils.equals(EvaluationTplAreaEnum.OPEN_DESIGN.getCode(),areaCode)) {//开放设计数据
                OPEN_DESIGN.add(entry);
            } else if (HRStringUtils.equals(EvaluationTplAreaEnum.SCORE.getCode(),areaCode)) {//评分选择数据
                SCORE_SELECT.add(entry);
            }
        }

        LOG.info("EvalTaskSetGroupPlugin.private.selectIndicator OPEN_DESIGN:{}", OPEN_DESIGN);

        LOG.info("EvalTaskSetGroupPlugin.private.selectIndicator SCORE_SELECT:{}", SCORE_SELECT);
    }

    /**
     * 显示指标
     * @param area 分区标识
     */
    private void showIndicator(String area) {
        // Only the current area's list goes to the helper, which fills this view's grid; an empty
        // or unknown area does nothing.
        if(HRStringUtils.isEmpty(area)){
            return;
        }

        if (HRStringUtils.equals(EvaluationTplAreaEnum.OPEN_DESIGN.getCode(), area)) {//开放设计
           //手动维护的指标
            EvalTaskSetGroupHelper.createOPenDesignData(OPEN_DESIGN, this.getView());
        } else if (HRStringUtils.equals(EvaluationTplAreaEnum.SCORE.getCode(), area)) {//评分选择
            EvalTaskSetGroupHelper.createScoreData(SCORE_SELECT, this.getView());
        }
    }

    /**
     * 实体界面关闭的时候设置
     *
     * @param closedCallBackEvent 关闭弹窗CallBack事件
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Both handlers receive every close event: keepGroupClose runs first and rebuilds only for
        // "soeem_taskkeepgroup", and updateGroupClose acts only on "soeem_taskupdategroup".
        String actionId = closedCallBackEvent.getActionId();
        keepGroupClose(closedCallBackEvent, actionId);
        updateGroupClose(closedCallBackEvent, actionId);
    }

    /**
     * 编辑模式分组弹窗关闭回调
     * @param closedCallBackEvent 关闭弹窗CallBack事件
     * @param actionId 弹窗actionId
     */
    private void updateGroupClose(ClosedCallBackEvent closedCallBackEvent, String actionId) {
        // Handles the edit-group modal: its return data names one group, and every selected row in
        // either grid gets that group, both in its grid column and in the matching parent
        // indicators.
        if (actionId.equals("soeem_taskupdategroup")) {
            String area = (String) this.getView().getFormShowParameter().getCustomParam(AREACODE);
            Long contentId = (Long) this.getView().getParentView().getFormShowParameter().getCustomParam("contententryentityid");
            IFormView evalTaskView = this.getView().getParentView().getParentView();
            //行数据
            DynamicObject entryRowEntity = EvalTaskSetIndicatorHelper.getContentEntryRowEntity(evalTaskView, contentId);
            assert entryRowEntity != null;
            //模式分组数据
            DynamicObjectCollection groupEntryEntity = entryRowEntity.getDynamicObjectCollection("groupsubentry");
            //父级指标数据
            DynamicObjectCollection parentEntryEntity = entryRowEntity.getDynamicObjectCollection("indicatorsubentry");
            DynamicObject returnData = (DynamicObject) closedCallBackEvent.getReturnData();
            if (returnData != null) {
                Object groupName = returnData.getString("groupname");
                String code ="";
                Long id = 0L;
                // Matches groups by name and by area code equal to this form's "areacode". The
                // code is the concatenation of every match's sequence and the id is the last
                // match's: one match "B" at sequence 2 with id 102 gives code "2" and id 102, and
                // no match gives "" and 0.
                for(DynamicObject gee : groupEntryEntity) {
                    String name =gee.getString("groupname");
                    String groupCode = gee.getString(GROUPAREACODE);
                    if(groupName.equals(name) && groupCode.equals(area)){
                        String grCode = String.valueOf(gee.getLong(GROUPAREASEQ));
                        code = code.concat(grCode);
                        id = gee.getLong("id");
                    }
                }
                LOG.info("EvalTaskSetGroupPlugin.closedCallBack.updateGroupClose code:{}",code);
                EntryGrid openGrid = this.getControl("entryentity");
                int[] openRows = openGrid.getSelectRows();
                // For each selected open row the column is set on the data row and through the
                // model, then refreshed, and parent indicators whose "indicatorname" equals the
                // row's "pointername" take the group id.
                if (openRows.length != 0) {
                    DynamicObjectCollection dynamicObjectCollection = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
                    for (int openRow : openRows) {
                        DynamicObject dynamicObject = (DynamicObject) dynamicObjectCollection.get(openRow);
                        dynamicObject.set(COMBOFIELD, code);
                        this.getModel().setValue(COMBOFIELD, code, openRow);
                        this.getView().updateView(COMBOFIELD, openRow);
                        // Indicators with an empty name are skipped, so they never take the id.
                        for(DynamicObject parent : parentEntryEntity){
                            String indicatorName = parent.getString("indicatorname");
                            if(HRStringUtils.isNotEmpty(indicatorName)){
                                if(indicatorName.equals(dynamicObject.getString("pointername"))){
                                    parent.set("group", id);
                                }
                            }
                        }
                    }
                    this.getView().sendFormAction(this.getView().getParentView().getParentView());
                }
                // Score rows get the same treatment, matched by the row's "indicatorname" and
                // written to the "group" column; both blocks run, so selections in either grid are
                // applied.
                EntryGrid scoreGrid = this.getControl(SCOREENTRYENTITY);
                int[] scoreRows = scoreGrid.getSelectRows();
                if (scoreRows.length != 0) {
                    DynamicObjectCollection dynamicObjectCollection = this.getModel().getDataEntity(true).getDynamicObjectCollection(SCOREENTRYENTITY);
                    for (int scoreRow : scoreRows) {
                        DynamicObject scoreDy = (DynamicObject) dynamicObjectCollection.get(scoreRow);
                        scoreDy.set("group", code);
                        this.getModel().setValue("group", code, scoreRow);
                        this.getView().updateView("group", scoreRow);
                        for(DynamicObject parent : parentEntryEntity){
                            String indicatorName = parent.getString("indicatorname");
                            if(HRStringUtils.isNotEmpty(indicatorName)){
                                if(indicatorName.equals(scoreDy.getString("indicatorname"))){
                                    parent.set("group", id);
                                }
                            }
                        }
                    }
                    this.getView().sendFormAction(this.getView().getParentView().getParentView());
                }
            }
        }
    }

    /**
     * 维护模式分组弹窗关闭回调
     * @param closedCallBackEvent 关闭弹窗CallBack事件
     * @param actionId 弹窗actionId
     */
    private void keepGroupClose(ClosedCallBackEvent closedCallBackEvent, String actionId) {
        // Handles the maintain-group modal for the form's area; it returns early on an empty area,
        // a missing content id, parent or grandparent, or a content row the helper cannot find.
        String area = (String) this.getView().getFormShowParameter().getCustomParam(AREACODE);

        if(HRStringUtils.isEmpty(area)){
            return;
        }

        Long contentId = (Long) this.getView().getFormShowParameter().getCustomParam("contententryentityid");
        IFormView parentView = this.getView().getParentView();
        if (parentView == null || contentId == null) {
            return;
        }
        IFormView evalTaskView = parentView.getParentView();
        if (evalTaskView != null) {
            DynamicObject entryRowEntity = EvalTaskSetIndicatorHelper.getContentEntryRowEntity(evalTaskView, contentId);
            if (entryRowEntity == null) {
                return;
            }
            DynamicObjectCollection contentEntryEntity = evalTaskView.getModel().getEntryEntity("contententryentity");
            // For the matching content row, groupSplit runs for any action id; the return data, a
            // list of maps with "groupname" and "groupdescription", then rebuilds the groups of
            // the current area.
            for(DynamicObject content : contentEntryEntity){
                if(content.getLong("id") == contentId){
                    //区分模式分系为开放设计或评分选择
                    groupSplit();
                    if (HRStringUtils.equals(EvaluationTplAreaEnum.OPEN_DESIGN.getCode(), area) && actionId.equals("soeem_taskkeepgroup")) {//开放设计
                        List<Map<String, String>> returnData = (List<Map<String, String>>) closedCallBackEvent.getReturnData();
                        openSetMode(returnData,area,entryRowEntity);
                    } else if (HRStringUtils.equals(EvaluationTplAreaEnum.SCORE.getCode(), area) && actionId.equals("soeem_taskkeepgroup")) {//评分选择
                        List<Map<String, String>> returnData = (List<Map<String, String>>) closedCallBackEvent.getReturnData();
                        scoreSetMode(returnData, area, entryRowEntity);
                    }
                }
            }
        }
    }

    /**
     * 评分选择模式设置
     * @param returnData CallBack事件
     * @param area 分区
     */
    private void scoreSetMode(List<Map<String, String>> returnData, String area, DynamicObject entryRowEntity) {
        //父级模式分组数据(删除前)
        DynamicObjectCollection entryEntity = entryRowEntity.getDynamicObjectCollection("groupsubentry");
        // Snapshot of the groups before they are cleared; it keeps the same objects, so their ids
        // can be reused below.
        List<DynamicObject> oldGroup = new ArrayList<>(entryEntity);
        // Nothing is rebuilt when the modal returns nothing; the lists are still cleared and the
        // grid codes recomputed below.
        if (!HRObjectUtils.isEmpty(returnData)) {
            //清空分组数据
            this.getModel().deleteEntryData("groupentryentity");
            // The local table gets one row per returned score group followed by one per
            // carried-over open-design group, filled by index below.
            this.getModel().batchCreateNewEntryRow("groupentryentity", returnData.size() + OPEN_AREACODE_DESIGN.size());
            //模式分组子级数据
            DynamicObjectCollection groupEntryEntity = entryRowEntity.getDynamicObjectCollection("groupsubentry");
            //清除父级数据
            groupEntryEntity.clear();
            //下拉列表数据
            DynamicObjectType groupType = groupEntryEntity.getDynamicObjectType();
            //指标模式分组下拉列表
            ComboEdit score = this.getControl("group");
            ArrayList<ComboItem> scoreItems = new ArrayList<>(10);
            // scoreIndex is the local row index, and scoreIndex+1 is the combo value and sequence
            // of each returned group; e.g. returned "X", "Y" become rows 0 and 1 with sequences 1
            // and 2.
            int scoreIndex = 0;
            for (Map<String, String> returnDatum : returnData) {
                ComboItem scoreItem = new ComboItem();
                scoreItem.setValue(String.valueOf(scoreIndex+1));
                scoreItem.setCaption(new LocaleString(returnDatum.get("groupname")));
                scoreItems.add(scoreItem);
                //给维护模式分组新增行赋值
                this.getModel().setValue("groupname", returnDatum.get("groupname"), scoreIndex);
                this.getModel().setValue("groupdescription", returnDatum.get("groupdescription"), scoreIndex);

                this.getModel().setValue("groupareaseq", String.valueOf(scoreIndex+1), scoreIndex);
                this.getModel().setValue(AREACODE,area,scoreIndex);
                //子表维护模式分组
                DynamicObject subEntryObj = new DynamicObject(groupType);
                subEntryObj.set("groupname", returnDatum.get("groupname"));
                subEntryObj.set("groupdescription", returnDatum.get("groupdescription"));
                subEntryObj.set("groupareaseq", scoreIndex+1);
                subEntryObj.set(GROUPAREACODE,area);
                //新增分录的主键id
                long openId = ID.genLongId();
                subEntryObj.set("id", openId);
                groupEntryEntity.add(subEntryObj);
                scoreIndex++;
            }
            //给指标模式分组下拉列表赋值
            score.setComboItems(scoreItems);
            //若OPEN_AREACODE_DESIGN未为空，将分区区域的数据同样添加到模式分组中
            if(!OPEN_AREACODE_DESIGN.isEmpty()){
                // Open-design groups are kept, renumbered from 1 in sorted order, written with
                // area code "1" and keeping their own ids; scoreIndex keeps counting, so their
                // local rows follow the score rows.
                int openCode = 1;
                for(DynamicObject dynamicObject : OPEN_AREACODE_DESIGN){
                    //给维护模式分组新增行赋值
                    this.getModel().setValue("groupname", dynamicObject.get("groupname"), scoreIndex);
                    this.getModel().setValue("groupdescription", dynamicObject.get("groupdescription"), scoreIndex);
                    this.getModel().setValue("groupareaseq", String.valueOf(openCode), scoreIndex);
                    this.getModel().setValue(AREACODE,"1",scoreIndex);
                    DynamicObject subEntryObj = new DynamicObject(groupType);
                    subEntryObj.set("groupname", dynamicObject.get("groupname"));
                    subEntryObj.set("groupdescription", dynamicObject.get("groupdescription"));
                    subEntryObj.set(GROUPAREACODE, "1");
                    subEntryObj.set(GROUPAREASEQ, openCode);
                    subEntryObj.set("id", dynamicObject.get("id"));
                    groupEntryEntity.add(subEntryObj);
                    openCode++;
                    scoreIndex++;
                }
            }
            //父级模式分组数据(删除前)
            DynamicObjectCollection parentGroup = entryRowEntity.getDynamicObjectCollection("groupsubentry");
            // A rebuilt group with the same name and area code as an old one takes the old id, so
            // indicators pointing at it stay assigned; e.g. old "A" (id 101) and "B" (id 102) with
            // returned "B", "C": B takes 102, C keeps its new id, and indicators on 101 lose their
            // group.
            if (!CollectionUtils.isEmpty(oldGroup)) {
                for(DynamicObject dynamicObject : parentGroup) {
                    for (DynamicObject object : oldGroup) {
                        if (dynamicObject.getString("groupname").equals(object.getString("groupname")) &&
                                dynamicObject.getString(GROUPAREACODE).equals(object.getString(GROUPAREACODE))) {
                            dynamicObject.set("id",object.getLong("id"));
                        }
                    }
                }
                // Any group still at id 0 gets a new id; this loop and the one above run only when
                // the old collection was non-empty.
                for(DynamicObject dynamicObject : parentGroup) {
                    long  id =  dynamicObject.getLong("id");
                    if (id == 0){
                        long newId = ID.genLongId();
                        dynamicObject.set("id", newId);
                    }
                }
            }
            this.getView().sendFormAction(this.getView().getParentView().getParentView());
        }
        //清空数据
        this.SCORE_AREACODE_SELECT.clear();
        // Both lists are cleared whether or not the groups were rebuilt, since groupSplit only
        // appends to them.
        this.OPEN_AREACODE_DESIGN.clear();
        //下方网格模式分组ID匹配
        DynamicObjectCollection paGroupDoc = entryRowEntity.getDynamicObjectCollection("groupsubentry");
        DynamicObjectCollection indicatorDoc = entryRowEntity.getDynamicObjectCollection("indicatorsubentry");
        DynamicObjectCollection scoreDoc = this.getView().getModel().getDataEntity(true).getDynamicObjectCollection(SCOREENTRYENTITY);
        // Recomputes each score row's "group" code: an indicator's code is the sequence of the
        // group whose id equals its "group", or "" when none matches, and it goes to every score
        // row with the same "indicatorname".
        for(DynamicObject indicator : indicatorDoc){
            String paGroupCode = "";
            for(DynamicObject paGroupDot : paGroupDoc){
                if(indicator.getLong("group") == paGroupDot.getLong("id")){
                    String code = String.valueOf(paGroupDot.getLong(GROUPAREASEQ));
                    paGroupCode = paGroupCode.concat(code);
                }
            }
            for(DynamicObject scoreDot : scoreDoc){
                if(indicator.getString("indicatorname").equals(scoreDot.getString("indicatorname"))){
                    scoreDot.set("group",paGroupCode);
                    // The row's 1-based "seq" minus one gives the model row index for setValue.
                    int seq = scoreDot.getInt("seq");
                    this.getModel().setValue("group",paGroupCode,seq-1);
                }
            }
        }
        // Both parent collections were changed as plain data objects rather than through the
        // grandparent model, so they are pushed into its entry cache and that view's changes are
        // sent.
        this.getView().updateView();
        this.getView().getParentView().getParentView().getModel().updateEntryCache(paGroupDoc);
        this.getView().getParentView().getParentView().getModel().updateEntryCache(indicatorDoc);
        this.getView().sendFormAction(this.getView().getParentView().getParentView());
    }

    /**
     * 开放设计模式设置
     * @param returnData CallBack事件
     * @param area 分区
     */
    private void openSetMode(List<Map<String, String>> returnData, String area, DynamicObject entryRowEntity) {
        //父级模式分组数据（删除前）
        DynamicObjectCollection paGroupEntry = entryRowEntity.getDynamicObjectCollection("groupsubentry");
        // Works like scoreSetMode, with the areas swapped: the same snapshot, rebuild, id reuse
        // and grid resync, here for the open-design area.
        List<DynamicObject> oldGroup = new ArrayList<>(paGroupEntry);
        if (!HRObjectUtils.isEmpty(returnData)) {
            //清空分组数据
            this.getModel().deleteEntryData("groupentryentity");
            // The local table gets rows for the returned open-design groups first, then for the
            // carried-over score groups.
            this.getModel().batchCreateNewEntryRow("groupentryentity", returnData.size() + SCORE_AREACODE_SELECT.size());
            // Clearing the parent collection drops its rows, but oldGroup still holds those
            // objects for id reuse.
            paGroupEntry.clear();
            ComboEdit open = this.getControl(COMBOFIELD);
            ArrayList<ComboItem> openItems = new ArrayList<>(10);
            int index = 0;
            for (Map<String, String> returnDatum : returnData) {
                ComboItem openItem = new ComboItem();
                // Returned groups get combo value and sequence index+1 in the order returned, plus
                // a new id that the id-reuse step below may replace.
                openItem.setValue(String.valueOf(index+1));
                openItem.setCaption(new LocaleString(returnDatum.get("groupname")));
                openItems.add(openItem);
                //给维护模式分组新增行赋值
                this.getModel().setValue("groupname", returnDatum.get("groupname"), index);
                this.getModel().setValue("groupdescription", returnDatum.get("groupdescription"), index);
                this.getModel().setValue("groupareaseq", String.valueOf(index+1), index);
                this.getModel().setValue(AREACODE,area,index);
                //子表维护模式分组
                DynamicObjectType groupType = paGroupEntry.getDynamicObjectType();
                DynamicObject defaultOpen = new DynamicObject(groupType);
                defaultOpen.set("groupname", returnDatum.get("groupname"));
                defaultOpen.set("groupdescription", returnDatum.get("groupdescription"));
                defaultOpen.set(GROUPAREACODE, area);
                defaultOpen.set(GROUPAREASEQ, index+1);
                //新增分录的主键id
                long Id = ID.genLongId();
                defaultOpen.set("id", Id);
                paGroupEntry.add(defaultOpen);
                index++;
            }
            open.setComboItems(openItems);
            //若SCORE_AREACODE_SELECT数据不未空，将区域的数据同样添加到维护模式分组
            if(!SCORE_AREACODE_SELECT.isEmpty()){
                // Score groups are carried over with area code "0" and renumbered from 1, but no
                // id is set, so they get one only through the id-reuse steps below.
                int score = 1;
                for(DynamicObject doc : SCORE_AREACODE_SELECT){
                    //给维护模式分组新增行赋值
                    this.getModel().setValue("groupname", doc.get("groupname"), index);
                    this.getModel().setValue("groupdescription", doc.get("groupdescription"), index);
                    this.getModel().setValue("groupareaseq", String.valueOf(score), index);
                    this.getModel().setValue(AREACODE,"0",index);
                    //子表维护模式分组
                    DynamicObjectType groupType = paGroupEntry.getDynamicObjectType();
                    DynamicObject defaultOpen = new DynamicObject(groupType);
                    defaultOpen.set("groupname", doc.get("groupname"));
                    defaultOpen.set("groupdescription", doc.get("groupdescription"));
                    defaultOpen.set(GROUPAREACODE, "0");
                    defaultOpen.set(GROUPAREASEQ, score);
                    paGroupEntry.add(defaultOpen);
                    index++;
                    score++;
                }
            }
            //父级模式分组数据(删除前)
            DynamicObjectCollection parentGroup = entryRowEntity.getDynamicObjectCollection("groupsubentry");
            // E.g. old open "A" (id 101) and score "S" stored with code "0" (id 201), with
            // returned "A", "N": A takes 101, S takes 201, and N keeps its new id.
            if (!CollectionUtils.isEmpty(oldGroup)) {
                for(DynamicObject parentGroupDoc : parentGroup) {
                    for (DynamicObject object : oldGroup) {
                        if (parentGroupDoc.getString("groupname").equals(object.getString("groupname")) &&
                                parentGroupDoc.getString(GROUPAREACODE).equals(object.getString(GROUPAREACODE))) {
                            parentGroupDoc.set("id", object.getLong("id"));
                        }
                    }
                }
                for(DynamicObject parentGroupDoc : parentGroup) {
                    long  id =  parentGroupDoc.getLong("id");
                    if (id == 0){
                        long newId = ID.genLongId();
                        parentGroupDoc.set("id", newId);
                    }
                }
            }
            this.getView().sendFormAction(this.getView().getParentView().getParentView());
        }
        this.SCORE_AREACODE_SELECT.clear();
        this.OPEN_AREACODE_DESIGN.clear();

        //下方网格模式分组ID匹配
        DynamicObjectCollection paGroupDoc = entryRowEntity.getDynamicObjectCollection("groupsubentry");
        DynamicObjectCollection indicatorDoc = entryRowEntity.getDynamicObjectCollection("indicatorsubentry");
        DynamicObjectCollection openDoc = this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        // Same resync as in scoreSetMode, but matched on the open row's "pointername" and written
        // to COMBOFIELD.
        for(DynamicObject indicator : indicatorDoc){
            String paGroupCode = "";
            for(DynamicObject paGroupDot : paGroupDoc){
                if(indicator.getLong("group") == paGroupDot.getLong("id")){
                    String code = String.valueOf(paGroupDot.getLong(GROUPAREASEQ));
                    paGroupCode = paGroupCode.concat(code);
                }
            }
            for(DynamicObject openDot : openDoc){
                if(indicator.getString("indicatorname").equals(openDot.getString("pointername"))){
                    openDot.set(COMBOFIELD,paGroupCode);
                    int seq = openDot.getInt("seq");
                    this.getModel().setValue(COMBOFIELD,paGroupCode,seq-1);
                }
            }
        }

        this.getView().updateView();
        this.getView().getParentView().getParentView().getModel().updateEntryCache(paGroupDoc);
        this.getView().getParentView().getParentView().getModel().updateEntryCache(indicatorDoc);
        this.getView().sendFormAction(this.getView().getParentView().getParentView());
    }

    /**
     * 区分模式分系为开放设计或评分选择
     *
     */
    private void groupSplit() {
        // Reads the content row's groups, keeps those whose area code equals one of the two area
        // codes, sorts each part by GROUPAREASEQ and appends them to the shared lists; it never
        // clears them, so callers do.
        List<DynamicObject> openList = new ArrayList<>(10);
        List<DynamicObject> scoreList = new ArrayList<>(10);
        //行数据
        IFormView evalTaskView = this.getView().getParentView().getParentView();
        // The content id comes from this form's own parameters and the row from the grandparent,
        // as in beforeBindData.
        Long contentId = (Long) this.getView().getFormShowParameter().getCustomParam("contententryentityid");
        DynamicObject entryRowEntity = EvalTaskSetIndicatorHelper.getContentEntryRowEntity(evalTaskView, contentId);
        assert entryRowEntity != null;
        //模式分组数据
        DynamicObjectCollection modeGroup = entryRowEntity.getDynamicObjectCollection("groupsubentry");
        //分组数据中分系为开放设计或评分选择
        for(DynamicObject modeGroupDoc : modeGroup){
            String modeArea =  modeGroupDoc.getString(GROUPAREACODE);
            if (modeArea.equals(EvaluationTplAreaEnum.OPEN_DESIGN.getCode())) {//开放设计数据
                openList.add(modeGroupDoc);
            } else if (modeArea.equals(EvaluationTplAreaEnum.SCORE.getCode())) {//评分选择数据
                scoreList.add(modeGroupDoc);
            }
        }
        //根据groupareaseq升序排序
        List<DynamicObject> openSeq = openList.stream().sorted(Comparator.comparing(item -> item.getLong(GROUPAREASEQ))).collect(Collectors.toList());
        List<DynamicObject> scoreSeq = scoreList.stream().sorted(Comparator.comparing(item -> item.getLong(GROUPAREASEQ))).collect(Collectors.toList());
        OPEN_AREACODE_DESIGN.addAll(openSeq);
        SCORE_AREACODE_SELECT.addAll(scoreSeq);
        LOG.info("EvalTaskSetGroupPlugin.private.groupSplit OPEN_AREACODE_DESIGN:{}", OPEN_AREACODE_DESIGN);
        LOG.info("EvalTaskSetGroupPlugin.private.groupSplit SCORE_AREACODE_SELECT:{}", SCORE_AREACODE_SELECT);
    }

    /**
     * 给工具栏维护模式分组按钮添加响应注册维护模式分组按钮事件
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // Both handlers see every operation and each acts only on its own key: "baritegroup" to
        // maintain groups, "baritemap" to assign one.
        super.afterDoOperation(afterDoOperationEventArgs);
        IFormView view = this.getView();
        String area = (String) view.getFormShowParameter().getCustomParam(AREACODE);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        //维护模式分组按钮
        this.openKeepGroup(view, area, operateKey);
        //编辑模式分组按钮
        this.openSetGroup(view, area, operateKey);
    }

    /**
     * 编辑模式分组按钮注册事件
     * @param view 当前视图
     * @param area 模式分组分区
     * @param operateKey 按钮operateKey
     */
    private void openSetGroup(IFormView view, String area, String operateKey) {
        // groupSplit runs for every operation key, before the key is checked.
        groupSplit();
        EntryGrid openGrid = this.getControl("entryentity");
        int[] openRows = openGrid.getSelectRows();
        EntryGrid scoreGrid = this.getControl(SCOREENTRYENTITY);
        int[] scoreRows = scoreGrid.getSelectRows();
        // The modal opens only for "baritemap" with rows selected in the current area's grid; its
        // parameter lists that area's groups with a non-empty name, and closing it triggers
        // updateGroupClose.
        if (HRStringUtils.equals(EvaluationTplAreaEnum.OPEN_DESIGN.getCode(), area) && operateKey.equals("baritemap") &&
                openRows.length > 0) {//开放设计
            FormShowParameter updateshowParameter = new FormShowParameter();
            updateshowParameter.setFormId("soeem_taskupdategroup");
            updateshowParameter.setCloseCallBack(new CloseCallBack(this, "soeem_taskupdategroup"));
            updateshowParameter.getOpenStyle().setShowType(ShowType.Modal);
            List<Map<String, String>> keepList = new ArrayList<>(10);
            for (DynamicObject openListDoc : OPEN_AREACODE_DESIGN) {
                Map<String, String> OpenMap = new HashMap<>(16);
                if (!HRObjectUtils.isEmpty(openListDoc.getString("groupname"))) {
                    OpenMap.put("groupname", openListDoc.getString("groupname"));
                    OpenMap.put("groupdescription", openListDoc.getString("groupdescription"));
                    keepList.add(OpenMap);
                }
            }
            updateshowParameter.setCustomParam("soeem_taskupdategroup", keepList);
            view.showForm(updateshowParameter);
            this.OPEN_AREACODE_DESIGN.clear();
            this.SCORE_AREACODE_SELECT.clear();
        } else if (HRStringUtils.equals(EvaluationTplAreaEnum.SCORE.getCode(), area) && operateKey.equals("baritemap") &&
                scoreRows.length > 0) {//评分选择
            FormShowParameter updateshowParameter = new FormShowParameter();
            updateshowParameter.setFormId("soeem_taskupdategroup");
            updateshowParameter.setCloseCallBack(new CloseCallBack(this, "soeem_taskupdategroup"));
            updateshowParameter.getOpenStyle().setShowType(ShowType.Modal);
            List<Map<String, String>> keepList = new ArrayList<>(10);
            for (DynamicObject scoreListDoc : SCORE_AREACODE_SELECT) {
                Map<String, String> scoreMap = new HashMap<>(16);
                if (!HRObjectUtils.isEmpty(scoreListDoc.getString("groupname"))) {
                    scoreMap.put("groupname", scoreListDoc.getString("groupname"));
                    scoreMap.put("groupdescription", scoreListDoc.getString("groupdescription"));
                    keepList.add(scoreMap);
                }
            }
            updateshowParameter.setCustomParam("soeem_taskupdategroup", keepList);
            view.showForm(updateshowParameter);
            this.OPEN_AREACODE_DESIGN.clear();
            this.SCORE_AREACODE_SELECT.clear();
        }  else if (operateKey.equals("baritemap") && scoreRows.length == 0 && openRows.length == 0 ){
            view.showTipNotification(ResManager.loadKDString("请选择要执行的数据。","EvalSetGroupPlugin_1", "sihc-soeem-formplugin"));
        }
    }

    /**
     * 维护模式分组按钮注册事件
     * @param view 当前视图
     * @param area 模式分组分区
     * @param operateKey 按钮operateKey
     */
    private void openKeepGroup(IFormView view, String area, String operateKey) {
        // Opens the maintain-group modal seeded with the current area's named groups; closing it
        // triggers keepGroupClose, which casts the return data to a list of name and description
        // maps.
        if (operateKey.equals("baritegroup") && HRStringUtils.equals(EvaluationTplAreaEnum.OPEN_DESIGN.getCode(), area)) {//开放设计
            groupSplit();
            FormShowParameter keepShowParameter = new FormShowParameter();
            keepShowParameter.setFormId("soeem_taskkeepgroup");
            keepShowParameter.setCloseCallBack(new CloseCallBack(this, "soeem_taskkeepgroup"));
            keepShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            List<Map<String, String>> keepList = new ArrayList<>(10);
            for (DynamicObject openListDoc : OPEN_AREACODE_DESIGN) {
                Map<String, String> openMap = new HashMap<>(16);
                if (!HRObjectUtils.isEmpty(openListDoc.getString("groupname"))) {
                    openMap.put("groupname", openListDoc.getString("groupname"));
                    openMap.put("groupdescription", openListDoc.getString("groupdescription"));
                    keepList.add(openMap);
                }
            }
            keepShowParameter.setCustomParam("soeem_taskkeepgroup", keepList);
            view.showForm(keepShowParameter);
            // Cleared right after showing, since the close callback runs groupSplit again.
            this.OPEN_AREACODE_DESIGN.clear();
            this.SCORE_AREACODE_SELECT.clear();
        } else if (operateKey.equals("baritegroup") && HRStringUtils.equals(EvaluationTplAreaEnum.SCORE.getCode(), area)) {//评分选择
            groupSplit();
            FormShowParameter keepShowParameter = new FormShowParameter();
            keepShowParameter.setFormId("soeem_taskkeepgroup");
            keepShowParameter.setCloseCallBack(new CloseCallBack(this, "soeem_taskkeepgroup"));
            keepShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            List<Map<String, String>> keepList = new ArrayList<>(10);
            for (DynamicObject scoreListDoc : SCORE_AREACODE_SELECT) {
                Map<String, String> scoreMap = new HashMap<>(16);
                if (!HRObjectUtils.isEmpty(scoreListDoc.getString("groupname"))) {
                    scoreMap.put("groupname", scoreListDoc.getString("groupname"));
                    scoreMap.put("groupdescription", scoreListDoc.getString("groupdescription"));
                    keepList.add(scoreMap);
                }
            }
            keepShowParameter.setCustomParam("soeem_taskkeepgroup", keepList);
            view.showForm(keepShowParameter);
            this.OPEN_AREACODE_DESIGN.clear();
            this.SCORE_AREACODE_SELECT.clear();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Fetches the content row on every property change, then lets each helper decide by the
        // changed field's name: COMBOFIELD for open rows, "group" for score rows.
        String key = e.getProperty().getName();
        Long contentId = (Long) this.getView().getParentView().getFormShowParameter().getCustomParam("contententryentityid");
        IFormView evalTaskView = this.getView().getParentView().getParentView();
        //行数据
        DynamicObject entryRowEntity = EvalTaskSetIndicatorHelper.getContentEntryRowEntity(evalTaskView, contentId);
        assert entryRowEntity != null;
        //模式分组数据
        DynamicObjectCollection parentGroupEntryEntity = entryRowEntity.getDynamicObjectCollection("groupsubentry");
        //父级指标数据
        DynamicObjectCollection parentEntryEntity = entryRowEntity.getDynamicObjectCollection("indicatorsubentry");

        openSetModel(key, parentEntryEntity, parentGroupEntryEntity);
        scoreSetModel(key, parentEntryEntity, parentGroupEntryEntity);
    }

    /**
     * 开放设计模式分组设置(修改)编辑按钮后模式赋值
     * @param key 控件标识
     * @param parentEntryEntity 父级指标数据
     * @param parentGroupEntryEntity 模式分组数据
     */
    private void openSetModel(String key, DynamicObjectCollection parentEntryEntity, DynamicObjectCollection parentGroupEntryEntity) {
        EntryGrid openGrid = this.getControl("entryentity");
        int[] openRows = openGrid.getSelectRows();
        if(key.equals(COMBOFIELD) && openRows.length != 0){
            Long openId = null;
            //所选指标行
            int openRow = openRows[0];
            String code ="";
            //开放设计分录数据
            DynamicObjectCollection openEntryEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
            //所选指标
            String combofield = openEntryEntity.get(openRow).getString(COMBOFIELD);
            // The picked value is compared with the sequences of groups with area code "1": value
            // "2" and a group at sequence 2 with id 555 give code "2" and id 555, while no match
            // gives "" and a null id.
            for(DynamicObject paGroupDoc : parentGroupEntryEntity){
                if(HRObjectUtils.equals(combofield,String.valueOf(paGroupDoc.getLong(GROUPAREASEQ)))){
                    if(paGroupDoc.getString(GROUPAREACODE).equals("1")){
                        openId = paGroupDoc.getLong("id");
                        code = code.concat(combofield);
                    }
                }
            }
            // Writing the code back clears the cell when no group matched.
            this.getModel().setValue(COMBOFIELD,code,openRow);
            this.getView().updateView(COMBOFIELD, openRow);
            //所选指标名称
            String pointername = openEntryEntity.get(openRow).getString("pointername");
            // Every parent indicator whose "indicatorname" equals the row's "pointername" takes
            // the id, or null when nothing matched.
            for(DynamicObject paDoc : parentEntryEntity){
                if(pointername.equals(paDoc.getString("indicatorname"))){
                    paDoc.set("group",openId);
                }
            }
            this.getView().sendFormAction(this.getView().getParentView().getParentView());
        }
    }

    /**
     * 评分选择模式分组设置(修改)编辑按钮后模式赋值
     * @param key 控件标识
     * @param parentEntryEntity 父级指标数据
     * @param parentGroupEntryEntity 模式分组数据
     */
    private void scoreSetModel(String key, DynamicObjectCollection parentEntryEntity, DynamicObjectCollection parentGroupEntryEntity) {
        // Same as openSetModel for the score grid's "group" column, matching groups with area code
        // "0" and indicators by "indicatorname".
        EntryGrid openGrid = this.getControl("scoreentryentity");
        int[] scoreRows = openGrid.getSelectRows();
        if(key.equals("group") && scoreRows.length != 0){
            Long scoreId = null;
            int scoreRow = scoreRows[0];
            String code ="";
            DynamicObjectCollection scoreEntryEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection(SCOREENTRYENTITY);
            DynamicObject scoreDot = (DynamicObject) scoreEntryEntity.get(scoreRow);
            String scoreCode = scoreDot.getString("group");
            for(DynamicObject paGroupDoc : parentGroupEntryEntity){
                // E.g. value "1" with a code-"0" group at sequence 1 and id 301 gives code "1" and
                // id 301; no match gives "" and a null id.
                if(HRObjectUtils.equals(scoreCode,String.valueOf(paGroupDoc.getLong(GROUPAREASEQ)))){
                    if(paGroupDoc.getString(GROUPAREACODE).equals("0")){
                        scoreId = paGroupDoc.getLong("id");
                        code = code.concat(scoreCode);
                    }
                }
            }
            this.getModel().setValue("group", code, scoreRow);
            this.getView().updateView("group", scoreRow);
            String indicatorName = scoreEntryEntity.get(scoreRow).getString("indicatorname");
            for(DynamicObject paDoc : parentEntryEntity){
                if(indicatorName.equals(paDoc.getString("indicatorname"))){
                    paDoc.set("group",scoreId);
                }
            }
            this.getView().sendFormAction(this.getView().getParentView().getParentView());
        }
    }
}
