/*
 * Drives the task preview page. After new data is created, it loads the evaluation task and
 * content item by the ids passed in, then fills the task info and sets button visibility. It then
 * builds one of three left-side lists: persons or organizations when the response mode is "1",
 * indicators otherwise. The chosen list key is stored in the page cache so that afterBindData can
 * preselect its first row. A click on a row in any of the three lists reloads the task and
 * content. It then passes the selected indicator, or the selected object's id, with a form key to
 * the form service.
 */
package kd.sihc.soeem.formplugin.web.evalpreview.task.pc;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.bes.business.domain.evalpreview.EvalViewDomainServiceImpl;
import kd.hrmp.bes.business.domain.evaltask.EvalTaskDomainServiceImpl;
import kd.hrmp.bes.common.enums.EvaluatorTypeEnum;
import kd.sihc.soeem.business.formservice.EvalViewFormService;
import kd.sihc.soeem.common.constants.EvalPreviewConstants;

import org.apache.commons.lang3.tuple.Pair;

/**
 * @description: 任务可视化查看
 */
public class EvalTaskViewPlugin extends AbstractFormPlugin implements RowClickEventListener, EvalPreviewConstants {
    /**
     * Static, so a single instance is shared by all plugin instances; it supplies the task,
     * content, indicator, option and content-item data.
     */
    private static final EvalViewDomainServiceImpl EVAL_VIEW_DOMAIN_SERVICE = new EvalViewDomainServiceImpl();

    private final EvalViewFormService EVAL_VIEW_FORM_SERVICE = new EvalViewFormService();

    private final EvalTaskDomainServiceImpl EVAL_TASK_DOMAIN_SERVICE = new EvalTaskDomainServiceImpl();

    /**
     * All three grids report clicks to entryRowClick, which tells them apart by control key.
     */
    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        EntryGrid perEntryGrid = this.getControl("perinfoentity");
        perEntryGrid.addRowClickListener(this);
        EntryGrid orgEntryGrid = this.getControl("orginfoentity");
        orgEntryGrid.addRowClickListener(this);
        EntryGrid indEntryGrid = this.getControl("indinfoentity");
        indEntryGrid.addRowClickListener(this);
    }

    @Override
    public void afterBindData(EventObject eventObject) {
        // The key is only present when afterCreateNewData got far enough to choose a list; its
        // early returns leave nothing to select.
        if (this.getView().getPageCache().get("subentry")!=null){
            CardEntry cardEntry = this.getControl(this.getView().getPageCache().get("subentry"));
            cardEntry.selectRows(0);
        }
    }

    @Override
    public void afterCreateNewData(EventObject eventObject) {
        // Both ids are unboxed from custom parameters and must be stored as long values.
        long evalTaskId = (long) this.getView().getFormShowParameter().getCustomParam("evalTaskId");
        long evalContentId = (long) this.getView().getFormShowParameter().getCustomParam("contentId");
        //获取任务信息
        DynamicObject evalTask = EVAL_VIEW_DOMAIN_SERVICE.getEvalTaskById(evalTaskId, evalContentId);
        if (evalTask == null) {
            return;
        }
        //设置任务基本信息
        EVAL_VIEW_FORM_SERVICE.setEvalTaskInfo(this.getView(),evalTask);

        DynamicObject evalContent = EVAL_VIEW_DOMAIN_SERVICE.getEvalContentById(evalTaskId, evalContentId);
        if (evalContent == null) {
            return;
        }
        //被评对象类型
        String evalObjType = evalTask.getString("evaledobjtype");
        //获取指标集合
        List<Pair<String, List<DynamicObject>>> indList = EVAL_VIEW_DOMAIN_SERVICE.getEvalIndGroupByContent(evalContent);
        //获取内容项集合
        Map<Boolean, List<String>> discMap=EVAL_VIEW_DOMAIN_SERVICE.getEvalDiscByContent(evalContent);
        //任务评价方式
        String responseMode = evalTask.getString("responsemode");
        String allow = evalTask.getString("allow");
        // Only the exact string "1" shows the button; null or any other value hides it.
        if (HRStringUtils.equals("1", allow)){
            this.getView().setVisible(true,"absbutton");
        }else{
            this.getView().setVisible(false,"absbutton");
        }
        //获取评估人身份
        EvaluatorTypeEnum evaluatorEnum = EVAL_TASK_DOMAIN_SERVICE.getEvaluatorTypeEnumByTask(evalTaskId, evalContentId);
        // Without an evaluator identity, the page keeps the task info and absbutton state but gets
        // no further button setup and no list.
        if (evaluatorEnum == null) {
            return;
        }
        // Stores the evaluator code for other handlers of this page; this class does not read it
        // back.
        this.getView().getPageCache().put("cache_evaluatorenum",evaluatorEnum.getCode());
        //设置任务评价相关按钮的显示与隐藏
        EVAL_VIEW_FORM_SERVICE.setPreviewButtonCommon(this.getView(),responseMode,allow);
        int scoreAccuracy= evalContent.getInt("scoreaccuracy");
        // Each branch picks one left list and passes a code to setInfoEntityCommon: "A" for
        // persons, "B" for indicators under person tasks, "C" for organizations and "D" for
        // indicators under organization tasks. Other object types build nothing.
        switch (evalObjType) {
            case "10":
                //评价对象为人
                if (HRStringUtils.equals(responseMode, "1")) {
                    // Must match the grid filled below, so that afterBindData selects a row in the
                    // list actually shown.
                    this.getView().getPageCache().put("subentry","perinfoentity");
                    //按人进行评价的分数合计显示
                    boolean isTotalShow = EVAL_VIEW_FORM_SERVICE.isPerTotalShow(responseMode, evalContent.getString("indicatorevaltype"));
                    //获取评估对象数据并按序号排序
                    List<DynamicObject> evalPerList = evalContent.getDynamicObjectCollection("objinfopersubentry")
                            .stream().sorted(Comparator.comparing(dyn -> dyn.getLong("seq")))
                            .collect(Collectors.toList());
                    //设置左侧卡片的基本信息
                    EVAL_VIEW_FORM_SERVICE.setInfoEntityCommon(this.getView(),"A",evalPerList.size());
                    //按人进行评价的--评估对象信息
                    EVAL_VIEW_FORM_SERVICE.setPerInfoEntity(this.getView(), "perinfoentity", evalPerList, discMap, isTotalShow);
                    //按人进行评价的分数合计默认分数显示
                    if (isTotalShow) {
                        // Runs only when the total column is shown, and seeds it with a default
                        // shaped by scoreAccuracy.
                        EVAL_VIEW_FORM_SERVICE.setDefaultTotalByScoreAccuracy(this.getView(), "perinfoentity", scoreAccuracy);
                    }
                } else {
                    //按指标进行评价
                    this.getView().getPageCache().put("subentry","indinfoentity");
                    // The returned int takes the place that the object lists fill with their size
                    // when calling setInfoEntityCommon.
                    int IndEntityIndex = EVAL_VIEW_FORM_SERVICE.setIndInfoEntity(this.getView(), indList);
                    EVAL_VIEW_FORM_SERVICE.setInfoEntityCommon(this.getView(),"B",IndEntityIndex);
                }
                break;
            case "20":
                //评价对象为组织
                if (HRStringUtils.equals(responseMode, "1")) {
                    this.getView().getPageCache().put("subentry","orginfoentity");
                    //获取评估对象数据
                    List<DynamicObject> evalOrgList = new ArrayList<>(evalContent.getDynamicObjectCollection("objinfoorgsubentry"));
                    //设置左侧卡片的基本信息
                    EVAL_VIEW_FORM_SERVICE.setInfoEntityCommon(this.getView(),"C",evalOrgList.size());
                    //按人进行评价的分数合计显示
                    boolean isTotalShow = EVAL_VIEW_FORM_SERVICE.isPerTotalShow(responseMode, evalContent.getString("indicatorevaltype"));
                    // Organizations keep their stored order, whereas persons are sorted by seq;
                    // entryRowClick rebuilds the same order.
                    EVAL_VIEW_FORM_SERVICE.setOrgInfoEntity(this.getView(), "orginfoentity", evalOrgList, discMap, isTotalShow);
                    //按人进行评价的分数合计默认分数显示
                    if (isTotalShow) {
                        EVAL_VIEW_FORM_SERVICE.setDefaultTotalByScoreAccuracy(this.getView(), "orginfoentity", scoreAccuracy);
                    }
                } else {
                    //按指标进行评价
                    this.getView().getPageCache().put("subentry","indinfoentity");
                    int IndEntityIndex = EVAL_VIEW_FORM_SERVICE.setIndInfoEntity(this.getView(), indList);
                    EVAL_VIEW_FORM_SERVICE.setInfoEntityCommon(this.getView(),"D",IndEntityIndex);
                }
                break;
            default:
                break;
        }


    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        //行点击事件
        int rowIndex = evt.getRow();
        // The source is the clicked grid, and its key decides between the indicator branch and the
        // object branch below.
        Control source = (Control) evt.getSource();
        // 第rowindex+1次评价
        this.getModel().setValue("curnum",rowIndex+1);
        //任务ID
        long evalTaskId =  (long) this.getView().getFormShowParameter().getCustomParam("evalTaskId");
        //评估内容项id
        long evalContentId = (long) this.getView().getFormShowParameter().getCustomParam("contentId");
        //获取任务信息
        DynamicObject evalTask = EVAL_VIEW_DOMAIN_SERVICE.getEvalTaskById(evalTaskId, evalContentId);
        // Task and content are reloaded on every click, and a missing one ends the click with no
        // further action.
        if (evalTask == null) {
            return;
        }
        //获取评估内容项
        DynamicObject evalContent = EVAL_VIEW_DOMAIN_SERVICE.getEvalContentById(evalTaskId, evalContentId);
        if (evalContent == null) {
            return;
        }
        // Stays empty when the object type is neither "10" nor "20".
        DynamicObjectCollection subEntry=new DynamicObjectCollection();
        //被评对象类型
        String evalObjType = evalTask.getString("evaledobjtype");
        switch (evalObjType){
            case "10":
                // Sorted by seq exactly as in afterCreateNewData, so rowIndex points at the same
                // person shown in the clicked row.
                subEntry = evalContent.getDynamicObjectCollection("objinfopersubentry").stream().sorted(Comparator.comparing(dyn -> dyn.getLong("seq"))).collect(Collectors.toCollection(DynamicObjectCollection::new));
                break;
            case "20":
                // Kept in stored order, matching the organization list built at page creation.
                subEntry = evalContent.getDynamicObjectCollection("objinfoorgsubentry");
                break;
            default:
                break;
        }

        List<Pair<String, List<DynamicObject>>> indList = EVAL_VIEW_DOMAIN_SERVICE.getEvalIndGroupByContent(evalContent);
        //评估指标选项
        Map<Long, List<DynamicObject>> optionMap = EVAL_VIEW_DOMAIN_SERVICE.getEvalIndOptionByContent(evalContent);
        //内容项
        Map<Boolean, List<String>> discMap=EVAL_VIEW_DOMAIN_SERVICE.getEvalDiscByContent(evalContent);
        int scoreAccuracy= evalContent.getInt("scoreaccuracy");

        // Indicator rows map to an indicator id, while person and organization rows map to a
        // position in subEntry.
        if (HRStringUtils.equals(source.getKey(),"indinfoentity")){
            DynamicObject indEntity = this.getModel().getEntryEntity("indinfoentity").get(rowIndex);
            DynamicObject indicator = null;
            String groupName = "";
            // Scans every group; if the id appears in several groups, the last match and its group
            // name win.
            for(Pair<String,List<DynamicObject>> pairInd:indList){
                for (DynamicObject pair:pairInd.getValue()){
                    // getLong returns a primitive long here, so == compares values.
                    if (pair.getLong("id") == indEntity.getLong("indicatorid")){
                        indicator = pair;
                        groupName = pairInd.getKey();
                    }
                }
            }
            // A row whose indicatorid matches no indicator in the content is ignored.
            if (indicator == null) {
                return;
            }
            //序号叫num
            String num = indEntity.getString("num");
            // Passes the whole object list, so the detail form can present this one indicator for
            // every evaluated object.
            EVAL_VIEW_FORM_SERVICE.handleMulEntryRowClick(this.getView(), "soeem_evaltaskpcview_mul", OperationStatus.EDIT, num, groupName, subEntry, evalObjType, indicator, optionMap.get(indicator.getLong("id")), discMap,scoreAccuracy);
        }else{
            // Only the clicked object's id is passed, along with all indicator groups and the full
            // option map.
            EVAL_VIEW_FORM_SERVICE.handleSinEntryRowClick(this.getView(), "soeem_evaltaskpc_group", OperationStatus.EDIT, indList, optionMap, subEntry.get(rowIndex).getLong("id"),scoreAccuracy);
        }
    }

}
