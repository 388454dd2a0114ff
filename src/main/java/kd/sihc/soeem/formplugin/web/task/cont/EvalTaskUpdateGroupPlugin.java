/*
 * Drives a dialog that lists the groups of one evaluation content row so the user can pick one.
 * beforeBindData fills the "entryentity" grid from a list passed under this form's id, else from
 * the row's stored groups of the parent's area, else with a single "其他" row. On "btnok",
 * afterDoOperation returns the first selected row to the parent. The two list fields hold
 * groupSplit output only until beforeBindData has copied it into the grid.
 */
package kd.sihc.soeem.formplugin.web.task.cont;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.sihc.soeem.business.domain.setindicator.EvalTaskSetIndicatorHelper;
import kd.sihc.soeem.common.constants.EvaluationConstants;
import kd.sihc.soeem.common.constants.tpl.EvaluationTplAreaEnum;

public class EvalTaskUpdateGroupPlugin extends HRDynamicFormBasePlugin implements EvaluationConstants {

    private static final Log LOG = LogFactory.getLog(EvalTaskUpdateGroupPlugin.class);

    //关键活动来源为一页设计的数据
    private List<DynamicObject> OPEN_AREACODE_DESIGN = new ArrayList<>(10);

    //关键活动来源为评分项勾选的数据
    private List<DynamicObject> SCORE_AREACODE_SELECT  = new ArrayList<>(10);

    /**
     * Sources are tried in order: the passed list, then stored groups of the area named by the
     * parent's "areacode", then one default row named "其他". No row is locked here. Example: two
     * stored groups of the current area give rows 0 and 1 in stored order, since groupSplit here
     * does not sort.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        Map<String,Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        List<Map<String, String>> returnData = (List<Map<String, String>>)customParams.get(this.getView().getFormShowParameter().getFormId());

        //获取当前评价内容关键活动行的分组数据
        DynamicObjectCollection groupEntryEntity = groupEntry();
        //获取评价内容区域类型
        String area = (String) this.getView().getParentView().getFormShowParameter().getCustomParam("areacode");
        LOG.info("EvalTaskKeepGroupPlugin.beforeBindData returnData:{}", returnData);
        LOG.info("EvalTaskKeepGroupPlugin.beforeBindData area:{}",area);


        int index  = 0;
        if (!CollectionUtils.isEmpty(returnData)) {
            //视图显示
            this.getModel().batchCreateNewEntryRow("entryentity", returnData.size());
            for (Map<String, String> customParam : returnData) {
                //数据显示
                this.getModel().setValue("groupname", customParam.get("groupname"), index);
                this.getModel().setValue("groupdescription", customParam.get("groupdescription"), index);
                index++;
            }


        }else if(!groupEntryEntity.isEmpty()&& HRStringUtils.equals(EvaluationTplAreaEnum.OPEN_DESIGN.getCode(),area)){
            groupSplit(groupEntryEntity);
            //视图显示
            this.getModel().batchCreateNewEntryRow("entryentity",OPEN_AREACODE_DESIGN.size());
            for (DynamicObject openListDot:OPEN_AREACODE_DESIGN){
                //数据显示
                this.getModel().setValue("groupname",openListDot.get("groupname"),index);
                this.getModel().setValue("groupdescription",openListDot.get("groupdescription"),index);
                index++;
            }

            // groupSplit appends, so the lists are emptied once the grid holds their rows.
            SCORE_AREACODE_SELECT.clear();
            OPEN_AREACODE_DESIGN.clear();

        }else if(!groupEntryEntity.isEmpty()&& HRStringUtils.equals(EvaluationTplAreaEnum.SCORE.getCode(),area)) {
            groupSplit(groupEntryEntity);
            //视图显示
            this.getModel().batchCreateNewEntryRow("entryentity",SCORE_AREACODE_SELECT.size());
            for (DynamicObject scoreListDot : SCORE_AREACODE_SELECT){
                //数据显示
                this.getModel().setValue("groupname",scoreListDot.get("groupname"),index);
                this.getModel().setValue("groupdescription",scoreListDot.get("groupdescription"),index);
                index++;
            }

            // Emptied for the same reason as in the open-design branch.
            SCORE_AREACODE_SELECT.clear();
            OPEN_AREACODE_DESIGN.clear();

        }else {
            //表示初始值，没有进入过这个组件，生成一行数据
            //视图显示
            this.getModel().batchCreateNewEntryRow("entryentity",1);
            //数据显示
            this.getModel().setValue("groupname",ResManager.loadKDString("其他", "EvalUpdateGroupPlugin_0", "sihc-soeem-formplugin", new Object[0]));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs){
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();

        // Returns the whole row object, not a map, to the parent.
        if(operateKey.equals("btnok")){

            EntryGrid openGrid = this.getControl("entryentity");
            int[] selectRows = openGrid.getSelectRows();
            // With no row selected, nothing is sent back.
            if(selectRows.length == 0) {
                return;
            }
            //取所有选中行中的第一行操作
            int selectRow = selectRows[0];
            DynamicObjectCollection  dynamicObjectCollection = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
            // Only the first of several selected rows counts.
            DynamicObject dynamicObject = dynamicObjectCollection.get(selectRow);

            this.getView().returnDataToParent(dynamicObject);

        }
    }

    /**
     * 当前评价内容的分组
     */
    protected DynamicObjectCollection groupEntry() {
        // The parent's parameter must hold a Long. Three parent hops reach the task form that owns
        // the content row.
        Long contentId = (Long)this.getView().getParentView().getFormShowParameter().getCustomParam("contententryentityid");
        IFormView evalTaskView = this.getView().getParentView().getParentView().getParentView();
        DynamicObject entryRowEntity =  EvalTaskSetIndicatorHelper.getContentEntryRowEntity(evalTaskView,contentId);
        assert entryRowEntity != null;
        return entryRowEntity.getDynamicObjectCollection("groupsubentry");
    }

    /**
     * Appends each group to the open-design or score list by "groupareacode", keeping stored order
     * and ignoring other codes. Unlike a sorting split, no "groupareaseq" ordering is applied.
     */
    private void groupSplit(DynamicObjectCollection groupEntryEntity){
        for(DynamicObject groupDot:groupEntryEntity){
            String modeArea = groupDot.getString("groupareacode");
            if(modeArea.equals(EvaluationTplAreaEnum.OPEN_DESIGN.getCode())){
                OPEN_AREACODE_DESIGN.add(groupDot);
            }else if (modeArea.equals(EvaluationTplAreaEnum.SCORE.getCode())){
                SCORE_AREACODE_SELECT.add(groupDot);
            }
        }

        LOG.info("EvalTaskKeepGroupPlugin.private.groupSplit OPEN_AREACODE_DESIGN:{}",OPEN_AREACODE_DESIGN);
        LOG.info("EvalTaskKeepGroupPlugin.private.groupSplit SCORE_AREACODE_SELECT:{}",SCORE_AREACODE_SELECT);
    }

}
