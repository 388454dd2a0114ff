/*
 * Drives a dialog where the user edits the group names and descriptions kept for one evaluation
 * content row, whose task form sits three views up. beforeBindData fills the "entryentity" grid
 * from data passed in, else from the row's stored groups of the current area, else with a default.
 * beforeDoOperation blocks deleting the preset "其他" group and rejects duplicate names, including
 * names stored for the other area. afterDoOperation returns the rows to the parent as
 * name/description maps. The two list fields are scratch state: groupSplit appends to them and
 * each caller clears them after use.
 */
package kd.sihc.soeem.formplugin.web.task.cont;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.sihc.soeem.business.domain.setindicator.EvalTaskSetIndicatorHelper;
import kd.sihc.soeem.common.constants.EvaluationConstants;
import kd.sihc.soeem.common.constants.tpl.EvaluationTplAreaEnum;
import kd.sihc.soeem.formplugin.web.evaluation.EvalKeepGroupPlugin;

/**
 *  保留分组界面控制层
 */
public class EvalTaskKeepGroupPlugin extends HRDynamicFormBasePlugin implements EvaluationConstants {

    private static final Log LOG = LogFactory.getLog(EvalKeepGroupPlugin.class);
    //关键活动来源为一页设计的数据
    private List<DynamicObject> OPEN_AREACODE_DESIGN = new ArrayList<>(10);

    //关键活动来源为评分项勾选的数据
    private List<DynamicObject> SCORE_AREACODE_SELECT  = new ArrayList<>(10);

    /**
     * Rows come from the first source present: the list passed under this form's own id, the
     * stored groups of the content row whose area matches the parent's "areacode", or a default.
     * The passed list has the same shape as the one afterDoOperation returns. Any row named the
     * localized "其他" has its name and description locked. Example: a passed list of three maps
     * creates rows 0 to 2, filled in order as index climbs.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        //获取可返回的分组列表值
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        List<Map<String, String>> returnData = (List)customParams.get(this.getView().getFormShowParameter().getFormId());
        DynamicObjectCollection groupEntryEntity = groupEntry();
        //获取评价内容区域类型
        String area =(String)this.getView().getParentView().getFormShowParameter().getCustomParam("areacode");
        int index = 0;
        LOG.info("EvalTaskKeepGroupPlugin.beforeBindData returnData:{}", returnData);
        LOG.info("EvalTaskKeepGroupPlugin.beforeBindData area:{}",area);

        //代表用户已经进来过这个组件了
        if (!CollectionUtils.isEmpty(returnData)) {
            //视图显示
            this.getModel().batchCreateNewEntryRow("entryentity", returnData.size());
            //数据显示
            for (Map<String, String> customParam : returnData) {
                this.getModel().setValue("groupname", customParam.get("groupname"), index);
                this.getModel().setValue("groupdescription", customParam.get("groupdescription"), index);

                //触发条件为 "groupname"="其他"
                if (customParam.get("groupname").equals(ResManager.loadKDString("其他", "EvalUpdateGroupPlugin_0", "sihc-soeem-formplugin", new Object[0]))) {
                    // Locks only this row, so groups the user made stay editable.
                    this.getView().setEnable(false, index, new String[]{"groupname", "groupdescription"});
                }
                index++;
            }

        }else if(!groupEntryEntity.isEmpty()&& HRStringUtils.equals(EvaluationTplAreaEnum.OPEN_DESIGN.getCode(),area)) {
            // Shows the sorted open-design groups; score groups are split too but not shown.
            groupSplit(groupEntryEntity);
            //视图显示
            this.getModel().batchCreateNewEntryRow("entryentity", OPEN_AREACODE_DESIGN.size());
            for (DynamicObject openListDot : OPEN_AREACODE_DESIGN) {
                this.getModel().setValue("groupname", openListDot.get("groupname"),index);
                this.getModel().setValue("groupdescription", openListDot.get("groupdescription"), index);

                //触发条件为 "groupname"="其他"
                if (openListDot.getString("groupname").equals(ResManager.loadKDString("其他", "EvalUpdateGroupPlugin_0", "sihc-soeem-formplugin", new Object[0]))) {
                    this.getView().setEnable(false, index, new String[]{"groupname", "groupdescription"});
                }
                index++;
            }

            // Both lists are cleared because groupSplit appends. Otherwise the call made on
            // "btnok" would add each stored name to the name set twice and report it as a
            // duplicate.
            SCORE_AREACODE_SELECT.clear();
            OPEN_AREACODE_DESIGN.clear();

        }else if(!groupEntryEntity.isEmpty()&& HRStringUtils.equals(EvaluationTplAreaEnum.SCORE.getCode(),area)){
            // Shows the sorted score groups; open-design groups are split but not shown.
            groupSplit(groupEntryEntity);
            //视图显示
            this.getModel().batchCreateNewEntryRow("entryentity", SCORE_AREACODE_SELECT.size());
            for(DynamicObject scoreListDot:SCORE_AREACODE_SELECT){
                this.getModel().setValue("groupname",scoreListDot.get("groupname"),index);
                this.getModel().setValue("groupdescription", scoreListDot.get("groupdescription"), index);

                //触发条件为 "groupname"="其他"
                if (scoreListDot.getString("groupname").equals(ResManager.loadKDString("其他", "EvalUpdateGroupPlugin_0", "sihc-soeem-formplugin", new Object[0]))) {
                    this.getView().setEnable(false, index, new String[]{"groupname", "groupdescription"});
                }
                index++;
            }

            // Cleared for the same reason as in the open-design branch.
            SCORE_AREACODE_SELECT.clear();
            OPEN_AREACODE_DESIGN.clear();

        }else {
            //表示初始值，没有进入过这个组件，生成两行数据
            //视图显示
            this.getModel().batchCreateNewEntryRow("entryentity", 2);
            //数据显示，第一行定住
            this.getModel().setValue("groupname", ResManager.loadKDString("其他", "EvalUpdateGroupPlugin_0", "sihc-soeem-formplugin", new Object[0]));
            // Two rows are made. Row 0 holds the locked "其他" group and row 1 stays blank for the
            // user's first group.
            this.getView().setEnable(false, 0, new String[]{"groupname", "groupdescription"});
        }
    }

    /**
     * 当前评价内容的分组
     */
    protected DynamicObjectCollection groupEntry() {
        // The parent's parameter must hold a Long, or this cast fails.
        Long contentId = (Long)this.getView().getParentView().getFormShowParameter().getCustomParam("contententryentityid");
        // Three parent hops reach the task form, whose content row keeps its stored groups in the
        // "groupsubentry" subentry.
        IFormView evalTaskView = this.getView().getParentView().getParentView().getParentView();
        DynamicObject entryRowEntity = EvalTaskSetIndicatorHelper.getContentEntryRowEntity(evalTaskView, contentId);
        assert entryRowEntity != null;
        return entryRowEntity.getDynamicObjectCollection("groupsubentry");
    }

    /**
     * Splits groups by "groupareacode" into open-design and score lists, dropping any other code.
     * Each list is sorted by "groupareaseq" ascending and appended to its field. Example: open
     * groups with seq 3, 1, 2 are appended in the order 1, 2, 3. Callers must clear the fields
     * between calls.
     */
    private void groupSplit(DynamicObjectCollection groupEntryEntity){

        List<DynamicObject>openList = new ArrayList<>(10);
        List<DynamicObject>scoreList = new ArrayList<>(10);
        //根据groupareacode将分组分成两个区域，进而排序并分别赋值
        for(DynamicObject groupDot :groupEntryEntity){
            String modeArea = groupDot.getString("groupareacode");
            if(modeArea.equals(EvaluationTplAreaEnum.OPEN_DESIGN.getCode())){
                openList.add(groupDot);
            }else if (modeArea.equals(EvaluationTplAreaEnum.SCORE.getCode())){
                scoreList.add(groupDot);
            }
        }
        //根据groupareaseq完成排序
        List<DynamicObject> openSeq = openList.stream().sorted(Comparator.comparing(groupDot -> groupDot.getLong("groupareaseq"))).collect(Collectors.toList());
        List<DynamicObject> scoreSeq = scoreList.stream().sorted(Comparator.comparing(groupDot -> groupDot.getLong("groupareaseq"))).collect(Collectors.toList());
        // Appends rather than replaces, hence the clears after each use.
        OPEN_AREACODE_DESIGN.addAll(openSeq);
        SCORE_AREACODE_SELECT.addAll(scoreSeq);

        LOG.info("EvalTaskKeepGroupPlugin.private.groupSplit OPEN_AREACODE_DESIGN:{}",OPEN_AREACODE_DESIGN);
        LOG.info("EvalTaskKeepGroupPlugin.private.groupSplit SCORE_AREACODE_SELECT:{}",SCORE_AREACODE_SELECT);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();

        // Cancels the whole delete if any selected row is the preset "其他" group, showing one error
        // per such row.
        if (operateKey.equals("deleteentry")) {
            DynamicObjectCollection  openDoc= this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
            EntryGrid  entryGrid = this.getControl("entryentity");
            int[] selectRows = entryGrid.getSelectRows();
            for (int selectRow : selectRows) {
                // Selected indices map directly to rows of "entryentity".
                DynamicObject openDot = openDoc.get(selectRow);
                //不允许删除预制分组“其他”数据
                if(HRStringUtils.isNotEmpty(openDot.getString("groupname")) && openDot.getString("groupname").equals(ResManager.loadKDString("其他", "EvalUpdateGroupPlugin_0", "sihc-soeem-formplugin", new Object[0]))){

                    this.getView().showErrorNotification(ResManager.loadKDString("预制分组“其他”不允许删除，请重新选择数据。","EvalKeepGroupPlugin_0","sihc-soeem-formplugin",new Object[0]));
                    args.setCancel(true);
                }
            }
        }

        //确认时校验分组名称是否重复
        if(operateKey.equals("btnok")){
            //获取当前评价内容关键活动行的分组数据
            DynamicObjectCollection onePaGroup = groupEntry();
            // Names in this grid go into one set, skipping blanks and "其他", and a failed add means
            // a repeat. Example: rows "A", "B", "A" fail on the second "A", which shows a tip and
            // cancels. The loop keeps going after a cancel, so every repeat is reported.
            DynamicObjectCollection openDoc= this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
            HashSet<Object> set = new HashSet<>(10);
            //获取当前数据区域的数据
            for (DynamicObject openDot : openDoc) {
                String groupName = openDot.getString("groupname");
                //判断是否是预制数据"其他"
                if(HRStringUtils.isNotEmpty(groupName) && !groupName.equals(ResManager.loadKDString("其他", "EvalUpdateGroupPlugin_0", "sihc-soeem-formplugin", new Object[0]))){
                    boolean add = set.add(groupName);
                    //判断当前页面数据是否已经存在
                    if(!add){
                        this.getView().showTipNotification(ResManager.loadKDString("“分组名称”值“%s”已存在，请输入其他值。","EvalKeepGroupPlugin_2","sihc-soeem-formplugin", new Object[]{groupName}));
                        args.setCancel(true);
                    }
                }
            }

            // Loads the stored groups of both areas so the other area's names can be checked
            // against the same set.
            groupSplit(onePaGroup);

            // When this dialog edits open-design groups, stored score names are added to the set;
            // for any other area, stored open-design names are. Example: if the grid holds "B" and
            // a stored score group is "B", confirming an open-design edit cancels.
            String area =(String) this.getView().getParentView().getFormShowParameter().getCustomParam("areacode");
            //根据评价内容区域类型，校验与另一区域的分组名称是否重复
            if (EvaluationTplAreaEnum.OPEN_DESIGN.getCode().equals(area)) {
                //对于来自评分项的分组，进入此选项，且不能与自身显示分组冲突
                for (DynamicObject scoreListDoc : SCORE_AREACODE_SELECT) {
                    String scoreGroupName = scoreListDoc.getString("groupname");
                    boolean add = set.add(scoreGroupName);
                    if(!add){
                        this.getView().showTipNotification(ResManager.loadKDString("“分组名称”值“%s”已存在，请输入其他值。","EvalKeepGroupPlugin_2","sihc-soeem-formplugin", new Object[]{scoreGroupName}));
                        args.setCancel(true);
                    }
                }

                // Cleared so the next groupSplit starts empty.
                SCORE_AREACODE_SELECT.clear();
                OPEN_AREACODE_DESIGN.clear();

            }else{
                //对于一页设计的分组，进入此选项，且不能与自身显示分组重复
                for (DynamicObject openListDoc : OPEN_AREACODE_DESIGN) {
                    String openGroupName = openListDoc.getString("groupname");
                    boolean add = set.add(openGroupName);
                    if(!add){
                        this.getView().showTipNotification(ResManager.loadKDString("“分组名称”值“%s”已存在，请输入其他值。","EvalKeepGroupPlugin_2","sihc-soeem-formplugin", new Object[]{openGroupName}));
                        args.setCancel(true);
                    }
                }

                // Cleared so the next groupSplit starts empty.
                SCORE_AREACODE_SELECT.clear();
                OPEN_AREACODE_DESIGN.clear();
            }

        }

    }

    /**
     * On "btnok", each row with a non-empty name becomes a map with "groupname" and
     * "groupdescription", the preset "其他" included. The list goes back to the parent, and blank
     * rows are dropped.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);

        String operateKey = afterDoOperationEventArgs.getOperateKey();

        DynamicObjectCollection openDoc = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        //返还参数 返回一个分组map数组
        List<Map<String,String>> keepList = new ArrayList<>(10);
        if(operateKey.equals("btnok")){
            for(DynamicObject openDot : openDoc){
                Map <String,String>map = new HashMap<>(16);
                if (HRStringUtils.isNotEmpty(openDot.getString("groupname"))){
                    map.put("groupname",openDot.getString("groupname"));
                    map.put("groupdescription",openDot.getString("groupdescription"));
                    keepList.add(map);
                }
            }
            this.getView().returnDataToParent(keepList);
        }

    }


    /**
     * Clears a name the user sets to the localized "其他", since only the preset row may carry it.
     * Only the first entry of the change set is checked. Setting null fires this handler again,
     * but null is not "其他", so it stops there.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String key = e.getProperty().getName();
        EntryGrid openGrid = this.getControl("entryentity");
        int[] scoreRows = openGrid.getSelectRows();
        //禁止出现分组名称”值“其他
        if(key.equals("groupname")){
            DynamicObjectCollection  keepDoc= this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            DynamicObject keepDot = keepDoc.get(rowIndex);
            if(ResManager.loadKDString("其他", "EvalUpdateGroupPlugin_0", "sihc-soeem-formplugin", new Object[0]).equals(keepDot.getString("groupname"))){
                this.getView().showTipNotification(ResManager.loadKDString("分组名称“值“其他”已存在，请输入其他值。","EvalKeepGroupPlugin_1","sihc-soeem-formplugin", new Object[0]));
                this.getModel().setValue("groupname",null,rowIndex);
            }
        }
    }
}
