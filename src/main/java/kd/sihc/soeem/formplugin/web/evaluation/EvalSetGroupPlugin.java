/*
 * Lets the user assign the evaluation indicators of one template area to named groups, with the
 * area chosen by the "areacode" show parameter and the groups stored in the parent form's
 * "groupentryentity" rows. On binding it sorts the parent's groups and indicators by area and
 * fills the area's row dropdown with positional values 1..n captioned by group name. It also seeds
 * two default groups when the parent has none, and has EvalSetGroupHelper build the visible grid.
 * Toolbar operations open the soeem_keepgroup and soeem_updategroup modal forms, whose close
 * callbacks either rebuild the group rows or assign one group to the selected rows. Dropdown edits
 * are mirrored into the parent indicator's "group" field as a group id, and parent changes are
 * pushed to the client with sendFormAction on the parent view; the four list fields are working
 * state shared between these steps.
 */
package kd.sihc.soeem.formplugin.web.evaluation;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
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
import kd.hrmp.bes.business.domain.evalindicator.EvalSetGroupHelper;
import kd.sihc.soeem.common.constants.EvaluationConstants;
import kd.sihc.soeem.common.constants.tpl.EvaluationTplAreaEnum;

/**
 * @desc: 维度设置分组插件
 */
public class EvalSetGroupPlugin extends HRDynamicFormBasePlugin implements EvaluationConstants, RowClickEventListener {
    private static final Log LOG = LogFactory.getLog(EvalSetGroupPlugin.class);
    /**
     * Filled by selectIndicator with the parent indicator rows whose areacode equals the
     * open-design code, and handed by showIndicator to EvalSetGroupHelper to build the open grid.
     */
    private List<DynamicObject> OPEN_DESIGN = new ArrayList<>(10);//开放设计区指标集合
    /**
     * Filled by selectIndicator with the parent indicator rows whose areacode equals the score
     * code, and handed by showIndicator to EvalSetGroupHelper to build the score grid.
     */
    private List<DynamicObject> SCORE_SELECT = new ArrayList<>(10);//评分区指标集合
    /**
     * Filled by groupSplit with the parent group rows of the open-design area. groupSplit appends
     * without clearing, so the branches that consume this list clear it and SCORE_AREACODE_SELECT
     * afterwards; otherwise a later split would hold each group twice. scoreSetMode reads it to
     * carry these groups over when it rebuilds the group entry.
     */
    private List<DynamicObject> OPEN_AREACODE_DESIGN = new ArrayList<>(10);//开放设计区分组指标集合
    /**
     * Filled by groupSplit with the parent group rows of the score area; openSetMode reads it to
     * keep these groups when the open-design groups are replaced.
     */
    private List<DynamicObject> SCORE_AREACODE_SELECT = new ArrayList<>(10);//评分区区分组指标集合
    private static final String AREACODE = "areacode";
    private static final String INDICATORENTRYENTITY = "indicatorentryentity";
    private static final String SCOREENTRYENTITY = "scoreentryentity";
    private static final String GROUPAREACODE = "groupareacode";
    private static final String GROUPAREASEQ = "groupareaseq";
    private static final String COMBOFIELD = "combofield";
    private static final String TOOLBARAP = "toolbarap";
    private static final String FLEX = "flex";

    /**
     * Registers this plugin as the row-click listener on both grids, so entryRowClick runs
     * whichever grid the user clicks in.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 注册行单击事件
        EntryGrid openGrid = this.getControl("entryentity");
        openGrid.addRowClickListener(this);
        EntryGrid scoreGrid = this.getControl(SCOREENTRYENTITY);
        scoreGrid.addRowClickListener(this);
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        RowClickEventListener.super.entryRowClick(evt);
        // The keep-group button is enabled only while no row is selected in either grid. For
        // example, one selected score row and none in the open grid disables it.
        EntryGrid openGrid = this.getControl("entryentity");
        int[] openRows = openGrid.getSelectRows();
        EntryGrid scoreGrid = this.getControl(SCOREENTRYENTITY);
        int[] scoreRows = scoreGrid.getSelectRows();
        if (openRows.length <= 0 && scoreRows.length <= 0 ) {
            this.getView().setEnable(Boolean.valueOf(true), new String[]{"baritegroup"});
        } else {
            this.getView().setEnable(Boolean.valueOf(false), new String[]{"baritegroup"});
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The area code comes from the show parameter set by the opener. When it is empty,
        // pullDownList does nothing and showAndHide makes binding stop before the parent view is
        // touched.
        String area = (String) this.getView().getFormShowParameter().getCustomParam(AREACODE);
        // The dropdown is built from the parent's group rows as they stand before setDefaultMode
        // runs. When there are none, pullDownList offers a single item "1", which matches the seq
        // 1 that setDefaultMode gives both default rows.
        this.pullDownList(area);
        OperationStatus status = getView().getFormShowParameter().getStatus();
        // View status shows the flex panel, hides the toolbar and locks both dropdowns; any other
        // status does the reverse, so dropdowns and toolbar are usable only outside view mode.
        if (status == OperationStatus.VIEW) {
            this.getView().setVisible(Boolean.TRUE, new String[] {FLEX});
            this.getView().setVisible(Boolean.FALSE, new String[] {TOOLBARAP});
            this.getView().setEnable(Boolean.FALSE, new String[] {COMBOFIELD, "group"});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[] {FLEX});
            this.getView().setVisible(Boolean.TRUE, new String[] {TOOLBARAP});
            this.getView().setEnable(Boolean.TRUE, new String[] {COMBOFIELD, "group"});
        }
        LOG.info("EvalSetGroupPlugin.beforeBindData area:{}",area);
        if (this.showAndHide(area)) {return;}
        // Without a parent view, no groups are seeded and the grids stay empty.
        IFormView parentView = this.getView().getParentView();
        if (parentView != null ){
            DynamicObjectCollection entryEntity = parentView.getModel().getEntryEntity(INDICATORENTRYENTITY);
            // Default groups are seeded whenever a parent exists, even if it has no indicator rows
            // yet.
            this.setDefaultMode(parentView);
            LOG.info("EvalSetGroupPlugin.beforeBindData entryEntity:{}",entryEntity);
            // selectIndicator and showIndicator run only when the parent has at least one
            // indicator row; otherwise the grids stay empty.
            if ((entryEntity != null) && (entryEntity.size() > 0) ){
                this.selectIndicator(entryEntity);
                this.showIndicator(area);
            }
        }
    }

    /**
     * When the parent's group entry is empty, creates two rows in it: row 0 with area code "0" and
     * row 1 with area code "1". Both get the localized default caption and seq 1, so the dropdown
     * value "1" resolves in either code. Each row gets a generated id because indicators reference
     * groups by id. sendFormAction then pushes the parent's model changes to the client, since
     * this code runs in the child view.
     */
    private void setDefaultMode(IFormView parentView) {
        DynamicObjectCollection GroupEntryEntity = parentView.getModel().getEntryEntity("groupentryentity");
        if (GroupEntryEntity.isEmpty()){
            parentView.getModel().batchCreateNewEntryRow("groupentryentity",2);
            parentView.getModel().setValue("groupname", ResManager.loadKDString("其他", "EvalUpdateGroupPlugin_0", "sihc-soeem-formplugin", new Object[0]), 0);
            parentView.getModel().setValue(GROUPAREACODE, "0", 0);
            parentView.getModel().setValue(GROUPAREASEQ,1,0);
            parentView.getModel().setValue("groupname", ResManager.loadKDString("其他", "EvalUpdateGroupPlugin_0", "sihc-soeem-formplugin", new Object[0]), 1);
            parentView.getModel().setValue(GROUPAREACODE, "1", 1);
            parentView.getModel().setValue(GROUPAREASEQ,1,1);
            DynamicObjectCollection Group = parentView.getModel().getEntryEntity("groupentryentity");
            for (DynamicObject groupDoc : Group){
                long id = ID.genLongId();
                groupDoc.set("id",id);
            }
            this.getView().sendFormAction(this.getView().getParentView());
        }
    }

    /**
     * Returns true when no area is given, so the caller aborts binding. Otherwise it shows the
     * grid of the area and hides the other, then returns false. An area matching neither code
     * leaves visibility unchanged but still returns false.
     */
    private boolean showAndHide(String area) {
        if (HRStringUtils.isEmpty(area)) { return true; }
        if (HRStringUtils.equals(EvaluationTplAreaEnum.OPEN_DESIGN.getCode(), area)) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"entryentity"});
            this.getView().setVisible(Boolean.FALSE, new String[]{SCOREENTRYENTITY});
        } else if (HRStringUtils.equals(EvaluationTplAreaEnum.SCORE.getCode(), area)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"entryentity"});
            this.getView().setVisible(Boolean.TRUE, new String[]{SCOREENTRYENTITY});
        }
        return false;
    }

    /**
     * Fills the area's dropdown (combofield for open design, group for score) from the parent's
     * groups of that area, which groupSplit collects first. Values are positions 1..n in parent
     * row order, captioned by group name. They line up with groupareaseq as long as the area's
     * rows are stored in seq order, as openSetMode and scoreSetMode write them. Example: groups A
     * then B give items "1"=A and "2"=B.
     */
    private void pullDownList(String area) {
        if (HRStringUtils.isEmpty(area)) {return;}
        this.groupSplit();
        if (HRStringUtils.equals(EvaluationTplAreaEnum.OPEN_DESIGN.getCode(), area)) {
            ComboEdit open = this.getControl(COMBOFIELD);
            ArrayList<ComboItem> openItems = new ArrayList<>(10);
            int openIndex = 1;
            if (OPEN_AREACODE_DESIGN.isEmpty()) {
                ComboItem openDef = new ComboItem();
                openDef.setValue("1");
                openDef.setCaption(new LocaleString(ResManager.loadKDString("其他", "EvalUpdateGroupPlugin_0", "sihc-soeem-formplugin", new Object[0])));
                openItems.add(openDef);
            }else{
                for (DynamicObject openDoc : OPEN_AREACODE_DESIGN){
                    ComboItem openItem = new ComboItem();
                    openItem.setValue(String.valueOf(openIndex));
                    openItem.setCaption(new LocaleString(openDoc.getString("groupname")));
                    openItems.add(openItem);
                    openIndex++;
                }
            }
            open.setComboItems(openItems);
            this.getView().sendFormAction(this.getView().getParentView());
            OPEN_AREACODE_DESIGN.clear();
            SCORE_AREACODE_SELECT.clear();
        }else if (HRStringUtils.equals(EvaluationTplAreaEnum.SCORE.getCode(), area)){
            ComboEdit score = this.getControl("group");
            ArrayList<ComboItem> scoreItems = new ArrayList<>(10);
            int scoreIndex = 1;
            if (SCORE_AREACODE_SELECT.isEmpty()){
                ComboItem scoreDef = new ComboItem();
                scoreDef.setValue("1");
                scoreDef.setCaption(new LocaleString(ResManager.loadKDString("其他", "EvalUpdateGroupPlugin_0", "sihc-soeem-formplugin", new Object[0])));
                scoreItems.add(scoreDef);
            }else{
                for (DynamicObject scoreDoc : SCORE_AREACODE_SELECT){
                    ComboItem scoreItem = new ComboItem();
                    scoreItem.setValue(String.valueOf(scoreIndex));
                    scoreItem.setCaption(new LocaleString(scoreDoc.getString("groupname")));
                    scoreItems.add(scoreItem);
                    scoreIndex++;
                }
            }
            score.setComboItems(scoreItems);
            this.getView().sendFormAction(this.getView().getParentView());
            OPEN_AREACODE_DESIGN.clear();
            SCORE_AREACODE_SELECT.clear();
        }
    }

    /**
     * Sorts the parent's indicator rows into OPEN_DESIGN and SCORE_SELECT by their areacode,
     * ignoring rows whose code matches neither area. The lists are appended to, not replaced.
     */
    private void selectIndicator(DynamicObjectCollection entryEntity) {
        for (DynamicObject entry : entryEntity){
            String areaCode = entry.getString(AREACODE);
            if (HRStringUtils.equals(EvaluationTplAreaEnum.OPEN_DESIGN.getCode(), areaCode)) {
                OPEN_DESIGN.add(entry);
            } else if (HRStringUtils.equals(EvaluationTplAreaEnum.SCORE.getCode(), areaCode)) {
                SCORE_SELECT.add(entry);
            }
        }
        LOG.info("EvalSetGroupPlugin.private.selectIndicator OPEN_DESIGN:{}",OPEN_DESIGN);
        LOG.info("EvalSetGroupPlugin.private.selectIndicator SCORE_SELECT:{}",SCORE_SELECT);
    }

    /**
     * Passes the collected indicators of the given area to EvalSetGroupHelper, which builds the
     * rows of this view's grid; an empty or unknown area does nothing.
     */
    private void showIndicator(String area) {
        if (HRStringUtils.isEmpty(area)) {return;}
        if (HRStringUtils.equals(EvaluationTplAreaEnum.OPEN_DESIGN.getCode(), area)) {
            EvalSetGroupHelper.createOPenDesignData(OPEN_DESIGN,this.getView());
        } else if (HRStringUtils.equals(EvaluationTplAreaEnum.SCORE.getCode(), area)) {
            EvalSetGroupHelper.createScoreData(SCORE_SELECT,this.getView());
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        this.keepGroupClose(closedCallBackEvent,actionId);
        this.updateGroupClose(closedCallBackEvent,actionId);
    }

    /**
     * Handles the soeem_updategroup form, which returns the chosen group as a DynamicObject
     * carrying groupname. The parent group with that name in the current area supplies two values:
     * its seq as the dropdown code for this view's selected rows, and its id for the group field
     * of the matching parent indicators. A null return changes nothing.
     */
    private void updateGroupClose(ClosedCallBackEvent closedCallBackEvent, String actionId) {
        if (actionId.equals("soeem_updategroup")) {
            String area = (String) this.getView().getFormShowParameter().getCustomParam("areacode");
            DynamicObjectCollection parentEntryEntity = this.getView().getParentView().getModel().getEntryEntity(INDICATORENTRYENTITY);
            DynamicObjectCollection groupEntryEntity = this.getView().getParentView().getModel().getEntryEntity("groupentryentity");
            DynamicObject returnData = (DynamicObject) closedCallBackEvent.getReturnData();
            if (null != returnData) {
                Object groupName = returnData.getString("groupname");
                // If no parent group matches the returned name in this area, code stays empty and
                // id stays 0. The selected rows then get an empty code and their indicators group
                // 0.
                String code = "";
                Long id = 0L;
                for( DynamicObject gee : groupEntryEntity){
                    String name = gee.getString("groupname");
                    String groupCode = gee.getString(GROUPAREACODE);
                    // A match needs both name and area code, because the same name can exist in
                    // both areas, as with the two default rows that share one caption.
                    if (groupName.equals(name) && groupCode.equals(area)){
                        // The long seq becomes the dropdown value as a string; seq 3 gives "3".
                        String grCode = String.valueOf(gee.getLong(GROUPAREASEQ));
                        code = code.concat(grCode);
                        id = gee.getLong("id");
                    }
                }
                LOG.info("EvalSetGroupPlugin.closedCallBack.updateGroupClose code:{}", code);
                EntryGrid openGrid = this.getControl("entryentity");
                int[] openRows = openGrid.getSelectRows();
                if (openRows.length != 0) {
                    DynamicObjectCollection dynamicObjectCollection = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
                    // Every selected row gets the same code; selection indexes are used as
                    // positions in the entry collection.
                    for (int openRow : openRows){
                        DynamicObject dynamicObject = dynamicObjectCollection.get(openRow);
                        dynamicObject.set(COMBOFIELD,code);
                        this.getModel().setValue(COMBOFIELD,code,openRow);
                        this.getView().updateView(COMBOFIELD,openRow);
                        for (DynamicObject parent : parentEntryEntity){
                            String indicatorName = parent.getString("indicatorname");
                            // Open-grid rows link to parent indicators through pointername equals
                            // indicatorname, and parent rows with an empty name are skipped. The
                            // parent seq is 1-based, hence seq - 1 as the row index.
                            if (HRStringUtils.isNotEmpty(indicatorName) && indicatorName.equals(dynamicObject.getString("pointername"))){
                                int seq = parent.getInt("seq");
                                this.getView().getParentView().getModel().setValue("group", id,seq - 1);
                            }
                        }
                    }
                    // Pushes the parent's group changes to the client, since they were made from
                    // this child view.
                    this.getView().sendFormAction(this.getView().getParentView());
                }
                EntryGrid scoreGrid = this.getControl(SCOREENTRYENTITY);
                int[] scoreRows = scoreGrid.getSelectRows();
                if (scoreRows.length != 0) {
                    DynamicObjectCollection dynamicObjectCollection = this.getModel().getDataEntity(true).getDynamicObjectCollection(SCOREENTRYENTITY);
                    for (int scoreRow : scoreRows){
                        DynamicObject scoreDy = dynamicObjectCollection.get(scoreRow);
                        scoreDy.set("group",code);
                        this.getModel().setValue("group",code,scoreRow);
                        this.getView().updateView("group",scoreRow);
                        for (DynamicObject parent : parentEntryEntity){
                            String indicatorName = parent.getString("indicatorname");
                            // Score rows link to parent indicators through indicatorname on both
                            // sides.
                            if (HRStringUtils.isNotEmpty(indicatorName) && indicatorName.equals(scoreDy.getString("indicatorname"))){
                                int seq = parent.getInt("seq");
                                this.getView().getParentView().getModel().setValue("group", id,seq - 1);
                            }
                        }
                    }
                    this.getView().sendFormAction(this.getView().getParentView());
                }
            }
        }
    }

    /**
     * 保留维度弹窗关闭事件
     */
    private void keepGroupClose(ClosedCallBackEvent closedCallBackEvent, String actionId) {
        // Handles the soeem_keepgroup form, which returns the complete group list of the current
        // area as maps with groupname and groupdescription. groupSplit must run first, because
        // openSetMode and scoreSetMode size the new group entry from the lists it fills and append
        // the other area's groups from them. groupSplit runs on any close while an area is set,
        // before the action id is checked.
        String area = (String) this.getView().getFormShowParameter().getCustomParam(AREACODE);
        if (HRStringUtils.isEmpty(area)) { return; }
        this.groupSplit();
        if (HRStringUtils.equals(EvaluationTplAreaEnum.OPEN_DESIGN.getCode(), area) && actionId.equals("soeem_keepgroup")) {
            List<Map<String,String>> returnData = (List<Map<String, String>>) closedCallBackEvent.getReturnData();
            this.openSetMode(returnData,area);
        }else if (HRStringUtils.equals(EvaluationTplAreaEnum.SCORE.getCode(), area) && actionId.equals("soeem_keepgroup")){
            List<Map<String,String>> returnData = (List<Map<String, String>>) closedCallBackEvent.getReturnData();
            this.scoreSetMode(returnData,area);
        }
    }


    /**
     * Replaces the score-area groups with those returned by the keep-group form while keeping the
     * open-design groups, in both this view's group entry and the parent's. It then recomputes
     * each score row's code from the parent indicator's group id. Rows 0..n-1 hold the returned
     * groups with seq 1..n and the current area code. The kept open groups follow with area code
     * "1" and their own seq starting again at 1. Example: 2 returned groups plus 1 open group give
     * 3 rows with seqs 1, 2, 1.
     */
    private void scoreSetMode(List<Map<String, String>> returnData , String area) {
        DynamicObjectCollection entryEntity = this.getView().getParentView().getModel().getEntryEntity("groupentryentity");
        // This snapshot is taken before the entry is deleted, so the old rows stay reachable and
        // their ids can be copied onto the rebuilt rows.
        List<DynamicObject> oldGroup = new ArrayList<>(entryEntity);
        // A null or empty return leaves the groups as they are, but the lists are still cleared
        // and the codes below still recomputed.
        if (!HRObjectUtils.isEmpty(returnData)) {
            this.getModel().deleteEntryData("groupentryentity");
            // This view's own groupentryentity mirrors the parent's. Here the seq is written as a
            // String and the area into areacode, while the parent gets an int seq and
            // groupareacode.
            this.getModel().batchCreateNewEntryRow("groupentryentity", returnData.size() + OPEN_AREACODE_DESIGN.size());
            IDataModel model = this.getView().getParentView().getModel();
            model.deleteEntryData("groupentryentity");
            model.batchCreateNewEntryRow("groupentryentity", returnData.size() + OPEN_AREACODE_DESIGN.size());
            ComboEdit score = this.getControl("group");
            ArrayList<ComboItem> scoreItems = new ArrayList<>(10);
            int i = 0;
            for (Map<String, String> returnDatum : returnData) {
                ComboItem scoreItem = new ComboItem();
                // Dropdown values are the same 1-based numbers written as groupareaseq, so a row's
                // dropdown code equals its group's seq.
                scoreItem.setValue(String.valueOf(i + 1));
                scoreItem.setCaption(new LocaleString(returnDatum.get("groupname")));
                scoreItems.add(scoreItem);
                this.getModel().setValue("groupname", returnDatum.get("groupname"), i);
                this.getModel().setValue("groupdescription", returnDatum.get("groupdescription"), i);
                this.getModel().setValue("groupareaseq", String.valueOf(i + 1), i);
                this.getModel().setValue(AREACODE, area, i);
                model.setValue("groupname", returnDatum.get("groupname"), i);
                model.setValue("groupdescription", returnDatum.get("groupdescription"), i);
                model.setValue("groupareacode", area, i);
                model.setValue("groupareaseq", i + 1, i);
                i++;
            }
            score.setComboItems(scoreItems);
            // The other area's groups are copied from the row objects that groupSplit collected
            // before the entry was deleted.
            if (!OPEN_AREACODE_DESIGN.isEmpty()){
                int openCode = 1;
                for (DynamicObject dynamicObject : OPEN_AREACODE_DESIGN){
                    this.getModel().setValue("groupname", dynamicObject.get("groupname"), i);
                    this.getModel().setValue("groupdescription", dynamicObject.get("groupdescription"), i);
                    this.getModel().setValue("groupareaseq", String.valueOf(openCode), i);
                    this.getModel().setValue(AREACODE, "1", i);
                    model.setValue("groupname", dynamicObject.get("groupname"), i);
                    model.setValue("groupdescription", dynamicObject.get("groupdescription"), i);
                    model.setValue("groupareacode", "1", i);
                    model.setValue("groupareaseq", openCode, i);
                    i++;
                    openCode++;
                }
            }
            // Ids are carried over by matching name and area code, so indicators that pointed to a
            // kept group still resolve. Rows left at id 0, such as renamed or new groups, get a
            // freshly generated id. This whole id step runs only when the parent had groups
            // before.
            DynamicObjectCollection parentGroup = model.getEntryEntity("groupentryentity");
            if (!CollectionUtils.isEmpty(oldGroup)) {
                for (DynamicObject dynamicObject : parentGroup) {
                    for (DynamicObject object : oldGroup) {
                        if (dynamicObject.getString("groupname").equals(object.getString("groupname")) && dynamicObject.getString(GROUPAREACODE).equals(object.getString(GROUPAREACODE))) {
                            dynamicObject.set("id",object.getLong("id"));
                        }
                    }
                }
                for (DynamicObject dynamicObject : parentGroup){
                    long id = dynamicObject.getLong("id");
                    if (id == 0) {
                        long newId = ID.genLongId();
                        dynamicObject.set("id",newId);
                    }
                }
            }
            this.getView().sendFormAction(this.getView().getParentView());
        }
        // Both lists are cleared on every path through this method, including when nothing was
        // returned.
        SCORE_AREACODE_SELECT.clear();
        OPEN_AREACODE_DESIGN.clear();
        DynamicObjectCollection paGroupDoc = this.getView().getParentView().getModel().getEntryEntity("groupentryentity");
        DynamicObjectCollection indicatorDoc = this.getView().getParentView().getModel().getEntryEntity(INDICATORENTRYENTITY);
        DynamicObjectCollection scoreDoc = this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("scoreentryentity");
        // For each parent indicator, the code is the seq of the group whose id equals the
        // indicator's group value; with no such group the code stays empty. The code is written to
        // every score row with the same indicator name, using seq - 1 as the row index. Example:
        // an indicator whose group now has seq 2 sets its score row to "2".
        for (DynamicObject indicator : indicatorDoc){
            String paGroupCode = "";
            for (DynamicObject paGroupDot : paGroupDoc){
                if(indicator.getLong("group") == paGroupDot.getLong("id")) {
                    String code = String.valueOf(paGroupDot.getLong("groupareaseq"));
                    paGroupCode = paGroupCode.concat(code);
                }
            }
            for (DynamicObject scoreDot : scoreDoc){
                if(indicator.getString("indicatorname").equals(scoreDot.getString("indicatorname"))) {
                    scoreDot.set("group",paGroupCode);
                    int seq = scoreDot.getInt("seq");
                    this.getModel().setValue("group",paGroupCode, seq - 1);

                }
            }
        }
        // Refreshes the whole view and pushes the parent's changes to the client only after every
        // row is set.
        this.getView().updateView();
        this.getView().sendFormAction(this.getView().getParentView());
    }

    /**
     * Works like scoreSetMode but for the open-design area. Returned groups fill rows 0..n-1 with
     * seq 1..n, and the kept score groups follow with area code "0" and seq restarting at 1. Ids
     * are then restored by name and area code. Finally each open row's combofield is recomputed
     * from the parent indicator's group id, matching rows by pointername.
     */
    private void openSetMode(List<Map<String,String>> returnData ,String area) {
        DynamicObjectCollection paGroupEntry = this.getView().getParentView().getModel().getEntryEntity("groupentryentity");
        List<DynamicObject> oldGroup = new ArrayList<>(paGroupEntry);
        if (!HRObjectUtils.isEmpty(returnData)) {
            this.getModel().deleteEntryData("groupentryentity");
            // The row count is the returned groups plus the score groups that groupSplit collected
            // before this call.
            this.getModel().batchCreateNewEntryRow("groupentryentity",returnData.size() + SCORE_AREACODE_SELECT.size());
            IDataModel model = this.getView().getParentView().getModel();
            model.deleteEntryData("groupentryentity");
            model.batchCreateNewEntryRow("groupentryentity",returnData.size() + SCORE_AREACODE_SELECT.size());
            ComboEdit open = this.getControl(COMBOFIELD);
            ArrayList<ComboItem> openItems = new ArrayList<>(10);
            int index = 0;
            for (Map<String,String> returnDatum : returnData){
                ComboItem openItem = new ComboItem();
                openItem.setValue(String.valueOf(index + 1));
                openItem.setCaption(new LocaleString(returnDatum.get("groupname")));
                openItems.add(openItem);
                this.getModel().setValue("groupname", returnDatum.get("groupname"), index);
                this.getModel().setValue("groupdescription", returnDatum.get("groupdescription"), index);
                this.getModel().setValue(GROUPAREASEQ, String.valueOf(index + 1), index);
                this.getModel().setValue(AREACODE, area, index);
                model.setValue("groupname", returnDatum.get("groupname"), index);
                model.setValue("groupdescription", returnDatum.get("groupdescription"), index);
                model.setValue(GROUPAREACODE, area, index);
                model.setValue(GROUPAREASEQ,index + 1,index);
                index++;
            }
            open.setComboItems(openItems);
            // Score groups are copied from the row objects collected before deletion, each with
            // its own seq counting from 1.
            if (!SCORE_AREACODE_SELECT.isEmpty()){
                int score = 1;
                for (DynamicObject doc : SCORE_AREACODE_SELECT){
                    this.getModel().setValue("groupname", doc.get("groupname"), index);
                    this.getModel().setValue("groupdescription", doc.get("groupdescription"), index);
                    this.getModel().setValue(GROUPAREASEQ, String.valueOf(score), index);
                    this.getModel().setValue(AREACODE, "0", index);
                    model.setValue("groupname", doc.get("groupname"), index);
                    model.setValue("groupdescription", doc.get("groupdescription"), index);
                    model.setValue(GROUPAREACODE, "0", index);
                    model.setValue(GROUPAREASEQ,score,index);
                    index++;
                    score++;
                }
            }
            DynamicObjectCollection parentGroup = model.getEntryEntity("groupentryentity");
            // As in scoreSetMode, ids are reused by name and area code, and any row still at 0
            // gets a generated id, but only when the parent had groups before.
            if (!CollectionUtils.isEmpty(oldGroup)) {
                for (DynamicObject parentGroupDoc : parentGroup) {
                    for (DynamicObject object : oldGroup) {
                        if (parentGroupDoc.getString("groupname").equals(object.getString("groupname")) && parentGroupDoc.getString(GROUPAREACODE).equals(object.getString(GROUPAREACODE))) {
                            parentGroupDoc.set("id",object.getLong("id"));
                        }
                    }
                }
                for (DynamicObject parentGroupDoc : parentGroup){
                    long id = parentGroupDoc.getLong("id");
                    if (id == 0) {
                        long newId = ID.genLongId();
                        parentGroupDoc.set("id",newId);
                    }
                }
            }
            this.getView().sendFormAction(this.getView().getParentView());
        }
        SCORE_AREACODE_SELECT.clear();
        OPEN_AREACODE_DESIGN.clear();
        DynamicObjectCollection paGroupDoc = this.getView().getParentView().getModel().getEntryEntity("groupentryentity");
        DynamicObjectCollection indicatorDoc = this.getView().getParentView().getModel().getEntryEntity(INDICATORENTRYENTITY);
        DynamicObjectCollection openDoc = this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        // Open rows are matched to parent indicators by pointername rather than indicatorname. An
        // indicator whose group id no longer exists leaves an empty code.
        for (DynamicObject indicator : indicatorDoc){
            String paGroupCode = "";
            for (DynamicObject paGroupDot : paGroupDoc){
                if(indicator.getLong("group") == paGroupDot.getLong("id")) {
                    String code = String.valueOf(paGroupDot.getLong(GROUPAREASEQ));
                    paGroupCode = paGroupCode.concat(code);
                }
            }
            for (DynamicObject openDot : openDoc){
                if(indicator.getString("indicatorname").equals(openDot.getString("pointername"))) {
                    openDot.set(COMBOFIELD,paGroupCode);
                    int seq = openDot.getInt("seq");
                    this.getModel().setValue(COMBOFIELD,paGroupCode, seq - 1);

                }
            }
        }
        this.getView().updateView();
        this.getView().sendFormAction(this.getView().getParentView());
    }

    /**
     * 将父页面已维护好的分组项目根据分组区域进行分组(开放设计区/评分区)
     */
    private void groupSplit(){
        // Each row is appended to the list of its groupareacode, and rows with any other code are
        // ignored. Because nothing is replaced, callers clear both lists after use.
        DynamicObjectCollection modeGroup = this.getView().getParentView().getModel().getEntryEntity("groupentryentity");
        for (DynamicObject modeGroupDoc : modeGroup){
            String modeArea = modeGroupDoc.getString(GROUPAREACODE);
            if (modeArea.equals(EvaluationTplAreaEnum.OPEN_DESIGN.getCode())){
                OPEN_AREACODE_DESIGN.add(modeGroupDoc);
            }else if (modeArea.equals(EvaluationTplAreaEnum.SCORE.getCode())){
                SCORE_AREACODE_SELECT.add(modeGroupDoc);
            }
        }
        LOG.info("EvalSetGroupPlugin.private.groupSplit OPEN_AREACODE_DESIGN:{}",OPEN_AREACODE_DESIGN);
        LOG.info("EvalSetGroupPlugin.private.groupSplit SCORE_AREACODE_SELECT:{}",SCORE_AREACODE_SELECT);
    }

    /**
     * 工具栏按钮操作后事件
     * @param afterDoOperationEventArgs 插件执行后事件参数
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // Both helpers run after every operation and each checks the operate key: baritegroup
        // opens the keep-group form and baritemap opens the set-group form.
        super.afterDoOperation(afterDoOperationEventArgs);
        IFormView view = this.getView();
        String area = (String) view.getFormShowParameter().getCustomParam(AREACODE);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        //保留维度按钮
        this.openKeepGroup(view,area,operateKey);
        //设置分组按钮
        this.openSetGroup(view,area,operateKey);
    }

    /**
     * 设置分组按钮
     */
    private void openSetGroup(IFormView view, String area, String operateKey) {
        // groupSplit runs here for any operate key, before the key is checked.
        this.groupSplit();
        EntryGrid openGrid = this.getControl("entryentity");
        int[] openRows = openGrid.getSelectRows();
        EntryGrid scoreGrid = this.getControl(SCOREENTRYENTITY);
        int[] scoreRows = scoreGrid.getSelectRows();
        // The set-group form opens only for baritemap with at least one row selected in the
        // current area's grid. It receives the area's groups with non-empty names as maps of
        // groupname and groupdescription under the soeem_updategroup parameter, and its close
        // returns through updateGroupClose.
        if (HRStringUtils.equals(EvaluationTplAreaEnum.OPEN_DESIGN.getCode(), area) && operateKey.equals("baritemap") && openRows.length > 0){
            FormShowParameter updateshowParameter = new FormShowParameter();
            updateshowParameter.setFormId("soeem_updategroup");
            updateshowParameter.setCloseCallBack(new CloseCallBack(this, "soeem_updategroup"));
            updateshowParameter.getOpenStyle().setShowType(ShowType.Modal);
            List<Map<String,String>> keepList = new ArrayList<>(10);
            for (DynamicObject openListDoc : OPEN_AREACODE_DESIGN){
                Map<String,String> OpenMap = new HashMap<>(16);
                if (!HRObjectUtils.isEmpty(openListDoc.getString("groupname"))){
                    OpenMap.put("groupname",openListDoc.getString("groupname"));
                    OpenMap.put("groupdescription",openListDoc.getString("groupdescription"));
                    keepList.add(OpenMap);
                }
            }
            updateshowParameter.setCustomParam("soeem_updategroup",keepList);
            view.showForm(updateshowParameter);
            OPEN_AREACODE_DESIGN.clear();
            SCORE_AREACODE_SELECT.clear();
        } else if (HRStringUtils.equals(EvaluationTplAreaEnum.SCORE.getCode(), area) && operateKey.equals("baritemap") && scoreRows.length > 0){
            FormShowParameter updateshowParameter = new FormShowParameter();
            updateshowParameter.setFormId("soeem_updategroup");
            updateshowParameter.setCloseCallBack(new CloseCallBack(this, "soeem_updategroup"));
            updateshowParameter.getOpenStyle().setShowType(ShowType.Modal);
            List<Map<String,String>> keepList = new ArrayList<>(10);
            for (DynamicObject scoreListDoc : SCORE_AREACODE_SELECT){
                Map<String,String> scoreMap = new HashMap<>(16);
                if (!HRObjectUtils.isEmpty(scoreListDoc.getString("groupname"))){
                    scoreMap.put("groupname",scoreListDoc.getString("groupname"));
                    scoreMap.put("groupdescription",scoreListDoc.getString("groupdescription"));
                    keepList.add(scoreMap);
                }
            }
            updateshowParameter.setCustomParam("soeem_updategroup",keepList);
            view.showForm(updateshowParameter);
            OPEN_AREACODE_DESIGN.clear();
            SCORE_AREACODE_SELECT.clear();
        } else if (operateKey.equals("baritemap") && scoreRows.length == 0 && openRows.length == 0) {
            view.showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "EvalSetGroupPlugin_1", "sihc-soeem-formplugin", new Object[0]));
        }
    }

    /**
     * 保留维度按钮
     */
    private void openKeepGroup(IFormView view, String area, String operateKey) {
        // For baritegroup, opens the keep-group form for the current area. The form receives the
        // area's existing groups with non-empty names as maps under the soeem_keepgroup parameter,
        // and the list it returns comes back through keepGroupClose. Any other area or key does
        // nothing.
        if (operateKey.equals("baritegroup") && HRStringUtils.equals(EvaluationTplAreaEnum.OPEN_DESIGN.getCode(), area)){
            this.groupSplit();
            FormShowParameter keepShowParameter = new FormShowParameter();
            keepShowParameter.setFormId("soeem_keepgroup");
            keepShowParameter.setCloseCallBack(new CloseCallBack(this, "soeem_keepgroup"));
            keepShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            List<Map<String,String>> keepList = new ArrayList<>(10);
            for (DynamicObject openListDoc : OPEN_AREACODE_DESIGN){
                Map<String,String> openMap = new HashMap<>(16);
                if (!HRObjectUtils.isEmpty(openListDoc.getString("groupname"))){
                    openMap.put("groupname",openListDoc.getString("groupname"));
                    openMap.put("groupdescription",openListDoc.getString("groupdescription"));
                    keepList.add(openMap);
                }
            }
            keepShowParameter.setCustomParam("soeem_keepgroup",keepList);
            view.showForm(keepShowParameter);
            OPEN_AREACODE_DESIGN.clear();
            SCORE_AREACODE_SELECT.clear();
        } else if (operateKey.equals("baritegroup") && HRStringUtils.equals(EvaluationTplAreaEnum.SCORE.getCode(), area)){
            this.groupSplit();
            FormShowParameter keepShowParameter = new FormShowParameter();
            keepShowParameter.setFormId("soeem_keepgroup");
            keepShowParameter.setCloseCallBack(new CloseCallBack(this, "soeem_keepgroup"));
            keepShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            List<Map<String,String>> keepList = new ArrayList<>(10);
            for (DynamicObject scoreListDoc : SCORE_AREACODE_SELECT){
                Map<String,String> scoreMap = new HashMap<>(16);
                if (!HRObjectUtils.isEmpty(scoreListDoc.getString("groupname"))){
                    scoreMap.put("groupname",scoreListDoc.getString("groupname"));
                    scoreMap.put("groupdescription",scoreListDoc.getString("groupdescription"));
                    keepList.add(scoreMap);
                }
            }
            keepShowParameter.setCustomParam("soeem_keepgroup",keepList);
            view.showForm(keepShowParameter);
            OPEN_AREACODE_DESIGN.clear();
            SCORE_AREACODE_SELECT.clear();
        }
    }

    /**
     * 行下拉框切换分组后，同步父页面对应指标的分组
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Reads the parent's indicator and group entries once and lets both handlers act; each
        // responds only to its own field key and only when its grid has a selected row.
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        DynamicObjectCollection parentEntryEntity = this.getView().getParentView().getModel().getEntryEntity(INDICATORENTRYENTITY);
        DynamicObjectCollection parentGroupEntryEntity = this.getView().getParentView().getModel().getEntryEntity("groupentryentity");
        this.openSetModel(key,parentEntryEntity,parentGroupEntryEntity);
        this.scoreSetModel(key,parentEntryEntity,parentGroupEntryEntity);
        // A change of the score dropdown re-enables the keep-group button even while rows are
        // selected, overriding the state set in entryRowClick.
        if (key.equals("group")){
            this.getView().setEnable(Boolean.valueOf(true), new String[]{"baritegroup"});
        }
    }

    /**
     * 开放设计区下拉框选项切换联动父页面
     */
    private void openSetModel(String key, DynamicObjectCollection parentEntryEntity, DynamicObjectCollection parentGroupEntryEntity) {
        // When combofield changes and a row is selected, only the first selected row is
        // synchronized. Its value is looked up among the parent groups with area code "1" by seq.
        // The matching group's id goes into the group field of every parent indicator whose name
        // equals the row's pointername. Example: picking "2" finds the group with seq 2 and code
        // "1" and stores its id. Without a match, the row's code becomes empty and the parent
        // group is set to null.
        EntryGrid openGrid = this.getControl("entryentity");
        int[] openRows = openGrid.getSelectRows();
        if (key.equals(COMBOFIELD) && openRows.length != 0){
            Long openId = null;
            int openRow = openRows[0];
            String code = "";
            DynamicObjectCollection openEntryEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
            String combofield = openEntryEntity.get(openRow).getString(COMBOFIELD);
            for (DynamicObject paGroupDoc : parentGroupEntryEntity){
                // The combo value is compared to the seq converted to a string, so value "2"
                // matches seq 2.
                if (HRObjectUtils.equals(combofield,String.valueOf(paGroupDoc.getLong(GROUPAREASEQ))) && paGroupDoc.getString(GROUPAREACODE).equals("1")){
                    openId = paGroupDoc.getLong("id");
                    code = code.concat(combofield);
                }
            }
            // The combo is written again with the matched code, which is empty when no group
            // matched.
            this.getModel().setValue(COMBOFIELD,code,openRow);
            this.getView().updateView(COMBOFIELD,openRow);
            String pointername = openEntryEntity.get(openRow).getString("pointername");
            for(DynamicObject paDoc : parentEntryEntity){
                if (pointername.equals(paDoc.getString("indicatorname"))){
                    int seq = paDoc.getInt("seq");
                    this.getView().getParentView().getModel().setValue("group", openId,seq - 1);
                }
            }
            this.getView().sendFormAction(this.getView().getParentView());
            this.getView().updateView();
        }
    }

    /**
     * 评分区下拉框选项切换联动父页面
     */
    private void scoreSetModel(String key, DynamicObjectCollection parentEntryEntity, DynamicObjectCollection parentGroupEntryEntity) {
        // Works like openSetModel for the score grid. The first selected row's group value is
        // matched by seq among parent groups with area code "0". The found id goes to the parent
        // indicators with the same indicatorname. No match clears the row's code and sets the
        // parent group to null.
        EntryGrid openGrid = this.getControl(SCOREENTRYENTITY);
        int[] scoreRows = openGrid.getSelectRows();
        if (key.equals("group") && scoreRows.length != 0){
            Long scoreId = null;
            int scoreRow = scoreRows[0];
            String code = "";
            DynamicObjectCollection scoreEntryEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection(SCOREENTRYENTITY);
            DynamicObject scoreDot = scoreEntryEntity.get(scoreRow);
            String scoreCode = scoreDot.getString("group");
            for (DynamicObject paGroupDoc : parentGroupEntryEntity){
                if (HRObjectUtils.equals(scoreCode,String.valueOf(paGroupDoc.getLong(GROUPAREASEQ))) && paGroupDoc.getString(GROUPAREACODE).equals("0")){
                    scoreId = paGroupDoc.getLong("id");
                    code = code.concat(scoreCode);
                }
            }
            // The group field is written again with the matched code, which is empty when no
            // parent group matched.
            this.getModel().setValue("group",code,scoreRow);
            this.getView().updateView("group",scoreRow);
            String indicatorName = scoreEntryEntity.get(scoreRow).getString("indicatorname");
            for(DynamicObject paDoc : parentEntryEntity){
                if (indicatorName.equals(paDoc.getString("indicatorname"))){
                    int seq = paDoc.getInt("seq");
                    this.getView().getParentView().getModel().setValue("group", scoreId,seq - 1);
                }
            }
            this.getView().sendFormAction(this.getView().getParentView());
            this.getView().updateView();
        }
    }

}
