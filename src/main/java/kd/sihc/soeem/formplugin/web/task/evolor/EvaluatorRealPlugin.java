/*
 * Drives a child form that edits who evaluates each evaluated person or organisation under one
 * evaluation-content row of its parent form. Three header switches (specific evaluator, evaluation
 * main body, outer evaluators) each pick one of the three visibility layouts in visibleIdMap. When
 * a switch change would drop existing evaluator data, the user must confirm before it is written
 * back, and page-cache flags let a cancelled change be reverted without running propertyChanged's
 * logic again. Toolbar operations open pickers, and closedCallBack writes their results into the
 * parent's evaluatorrealsubentry (inevaluator ids plus an outevaluator_tag comma list) and
 * realoutsidersubentry (outer evaluator records). It then mirrors them into this form's
 * entryentity or entryentityorg grid, whose rows share ids with the parent subentry rows, while
 * validEvaluatorCount and needNum carry the 500-evaluator budget through a single callback.
 */
package kd.sihc.soeem.formplugin.web.task.evolor;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hrmp.bes.common.utils.OuterEvalFieldUtil;
import kd.sihc.soeem.business.domain.evalindicator.TaskAddevalIndicatorHelper;
import kd.sihc.soeem.formplugin.web.task.cont.EvalContentCommonPlugin;

import org.apache.commons.lang3.tuple.Pair;

/**
 * @Description 评价者设置插件
 */
public class EvaluatorRealPlugin extends HRDynamicFormBasePlugin implements EvalContentCommonPlugin,EvaluatorRealCommonPlugin {

    private static final Log log = LogFactory.getLog(EvaluatorRealPlugin.class);

    /**
     * 根据输入值动态更新form的visible
     * key:visibleIdSetPair的key值
     * value.left:visible为true的control
     * value.right:visible为false的control
     */
    private static final Map<String, Pair<Set<String>, Set<String>>> visibleIdMap = Maps.newHashMapWithExpectedSize(16);
    static {
        // 指定评价者且设置评价主体
        visibleIdMap.put("one_one", Pair.of(
                Sets.newHashSet("evalmainbody", "setouterevaluator", "evalorinfoflex", "evalbodynamereal", "evalbodyweightreal", "evalbodydesreal", "setevalbody",
                                                "evalbodynamerealorg", "evalbodyweightrealorg", "evalbodydesrealorg"),
                Sets.newHashSet("evaluatornummax", "nospecificevaluatorflex")
        ));

        // 指定评价者但不设置评价主体
        visibleIdMap.put("one_zero", Pair.of(
                Sets.newHashSet("evalmainbody", "evalorinfoflex", "setouterevaluator"),
                Sets.newHashSet("evaluatornummax", "evalbodynamereal", "evalbodyweightreal", "evalbodydesreal", "setevalbody",
                                    "evalbodynamerealorg", "evalbodyweightrealorg", "evalbodydesrealorg", "nospecificevaluatorflex")
        ));

        // 不指定评价者
        visibleIdMap.put("zero", Pair.of(
                Sets.newHashSet("evaluatornummax", "nospecificevaluatorflex"),
                Sets.newHashSet("evalmainbody", "setouterevaluator", "evalorinfoflex", "evalbodynamereal", "evalbodyweightreal", "evalbodydesreal", "setevalbody",
                                "evalbodynamerealorg", "evalbodyweightrealorg", "evalbodydesrealorg")
        ));
    }

    /*
     * 记录本次新增的评价者个数
     */
    private int validEvaluatorCount = 0;

    /*
     * 当前测评内容下还可添加的评价者数量
     */
    private int needNum = 0;

    /* 记录当前被测评对象的评价主体
     * key:被测评对象姓名
     * value:评价主体姓名
     */
    private final Map<String, String> seenEvalBodyName = Maps.newHashMapWithExpectedSize(16);

    /**
     * Operation keys that pick or edit inner or outer evaluators; validIsEvalBody blocks exactly
     * these when the main body is "10" and a selected row has no evaluation body.
     */
    private static final List<String> KEY_FORMOPERATE_EVALUATOR =
            Lists.newArrayList("selectouter", "selectinner", "editinner", "editouter");

    /**
     * Registers click handling for the outer and inner selection buttons and the delete button,
     * plus item clicks on the toolbar, so the platform routes those events to this plugin.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("selectouter");
        this.addClickListeners("selectinner");
        this.addClickListeners("delevaluator");
        this.addItemClickListeners("opentoolbarap");
    }

    /**
     * Lays out the form from the current content row, then re-renders the evaluator sub-entries of
     * every content row in the parent before rendering the evaluated-object grid for the current
     * one. The log lines only record timestamps between these steps.
     */
    @Override
    public void afterBindData(EventObject e) {
        log.info("EvaluatorRealPlugin#afterBindData currentTimeMillis1: {}", System.currentTimeMillis());
        super.afterBindData(e);
        // 初始化控件的显示与隐藏
        DynamicObject contentEntry = getCurEvalContDynObj(getView());
        String bodyIsVisableKey;
        // Layout key choice: specificevaluator "10" with evalmainbody "10" gives "one_one",
        // specificevaluator "10" with any other main body gives "one_zero", and any other
        // specificevaluator gives "zero".
        if (HRStringUtils.equals("10", contentEntry.getString("specificevaluator"))) {
            if (HRStringUtils.equals("10", contentEntry.getString("evalmainbody"))) {
                bodyIsVisableKey = "one_one";
            } else {
                bodyIsVisableKey = "one_zero";
            }
        } else {
            bodyIsVisableKey = "zero";
        }
        Pair<Set<String>, Set<String>> initVisibleIdPair = visibleIdMap.get(bodyIsVisableKey);
        // The left set of the pair is shown and the right set hidden; the two sets of each key
        // together cover the same controls, so applying both leaves no control in a stale state.
        this.getView().setVisible(true, initVisibleIdPair.getLeft().stream().toArray(String[]::new));
        this.getView().setVisible(false, initVisibleIdPair.getRight().stream().toArray(String[]::new));

        //设置评价主体个人卡片是否显示
        String evaledObjType = contentEntry.getString("evaledobjtype");
        // Evaluated-object type "10" shows the person grid and "20" the organisation grid; any
        // other value leaves both grids as they were.
        if(HRStringUtils.equals(evaledObjType,"10")){
            this.getView().setVisible(true,"entryentity");
            this.getView().setVisible(false,"entryentityorg");
        }

        //设置评价主体机构卡片是否显示
        if(HRStringUtils.equals(evaledObjType,"20")){
            this.getView().setVisible(true,"entryentityorg");
            this.getView().setVisible(false,"entryentity");
        }
        log.info("EvaluatorRealPlugin#afterBindData currentTimeMillis2: {}", System.currentTimeMillis());



        // Walks every content row of the parent, not only the current one, and passes false as the
        // last render argument; confirmCallBack passes true after clearing.
        IFormView parentView = this.getView().getParentView();
        DynamicObjectCollection contents = parentView.getModel().getEntryEntity("contententryentity");
        for (DynamicObject content : contents) {
            DynamicObjectCollection evaluatorRealSubEntry = content.getDynamicObjectCollection("evaluatorrealsubentry");
            log.info("EvaluatorRealPlugin#afterBindData currentTimeMillis21: {}", System.currentTimeMillis());
            renderEvaluatorInfoEntry(this.getView(),(AbstractFormDataModel) this.getModel(), content, evaluatorRealSubEntry, false);
            log.info("EvaluatorRealPlugin#afterBindData currentTimeMillis22: {}", System.currentTimeMillis());
        }
        // Refreshing the parent's entries and then calling sendFormAction on the parent view
        // pushes the changed parent data to the client; without sendFormAction the parent page
        // would not show the updates.
        IFormView view = this.getView();
        view.getParentView().updateView("contententryentity");
        view.getParentView().updateView("evaluatorrealsubentry");
        view.getParentView().updateView("realoutsidersubentry");
        view.sendFormAction(view.getParentView());
        log.info("EvaluatorRealPlugin#afterBindData currentTimeMillis3: {}", System.currentTimeMillis());

        // 渲染评价被评价对象分录-个人（这里是基于DynamicObjectCollection来加载的，不是从Model取的）
        if(HRStringUtils.equals(evaledObjType,"10")){
            // The person grid is filled from the content row's objinfopersubentry collection
            // together with its evaluatorrealsubentry rows, not from this form's model.
            DynamicObjectCollection objInfoPerSubEntry = contentEntry.getDynamicObjectCollection("objinfopersubentry");
            log.info("EvaluatorRealPlugin#afterBindData currentTimeMillis31: {}", System.currentTimeMillis());
            renderEvaluatorInfoEntryPer(this.getView(),(AbstractFormDataModel) this.getModel(), contentEntry, objInfoPerSubEntry, contentEntry.getDynamicObjectCollection("evaluatorrealsubentry"));
            log.info("EvaluatorRealPlugin#afterBindData currentTimeMillis32: {}", System.currentTimeMillis());
        }

        // 渲染评价被评价对象分录-机构（这里是基于DynamicObjectCollection来加载的，不是从Model取的）
        if(HRStringUtils.equals(evaledObjType,"20")){
            // Same as the person case but driven by objinfoorgsubentry for organisation objects.
            DynamicObjectCollection objInfoOrgSubEntry = contentEntry.getDynamicObjectCollection("objinfoorgsubentry");
            renderEvaluatorInfoEntryOrg(this.getView(),(AbstractFormDataModel) this.getModel(), contentEntry, objInfoOrgSubEntry, contentEntry.getDynamicObjectCollection("evaluatorrealsubentry"));
        }
        log.info("EvaluatorRealPlugin#afterBindData currentTimeMillis4: {}", System.currentTimeMillis());
        //设置发送通知的按钮可见
        this.setBtnSendMsgVisible();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        DynamicObject contentEntry = getCurEvalContDynObj(getView());
        // 标准评价内容维度分录 评价主体：设置评价主体
        if (HRStringUtils.equals("setevaluatorbody", args.getOperateKey())) {
            // Opening the body and message dialogs does not depend on the operation result, unlike
            // the switch below.
            showSetEvaluatorBody(this.getView(), this, contentEntry.getString("evaledobjtype"));
        }
        //设置通知
        if (HRStringUtils.equals("setmsg", args.getOperateKey())) {
            showSetEvaluatorMsg(this.getView(), this, contentEntry);
        }

        // The picker dialogs are opened only when the operation ran and reported success, so a
        // cancel in beforeDoOperation (missing body, conflicting bodies, no evaluator) stops them
        // here.
        if(!ObjectUtils.isEmpty(args.getOperationResult()) && args.getOperationResult().isSuccess()){
            String operateKey = args.getOperateKey();
            switch (operateKey) {
                //选择内部评价者
                case "selectinner":
                    // "selectinner" is routed through addInnerEvaluatorF7, which chooses between
                    // the combined inner/outer dialog and the employee list depending on the
                    // outer-evaluator switch and the number of selected rows.
                    addInnerEvaluatorF7(contentEntry);
                    break;
                //编辑内部评价者
                case "editinner":
                    showEmployeeF7();
                    break;
                //选择外部评价者
                case "selectouter":
                    showOuter();
                    break;
                //编辑外部评价者
                case "editouter":
                    editOuter();
                    break;
                // The delete dialog's result arrives in closedCallBack under action id
                // "soeem_delevaluator".
                case "delevaluator":
                    showDeleEvaluator(contentEntry.getString("evaledobjtype"));
                    break;
            }
        }
    }

    /**
     * Opens the modal delete dialog for the selected grid rows; it passes the selected row indexes
     * and the current content id so the dialog can find the same content row.
     */
    private void showDeleEvaluator(String evaledObjType) {
        // isSelectData already shows the "please select" tip, so an empty selection just returns
        // here.
        int[] selectData = isSelectData();
        if (selectData == null || selectData.length == 0) {
            return;
        }
        DynamicObject contentDy = getContentDy();
        EntryGrid entryGrid = this.getControl(getEntryName(contentDy));
        int[] selectRows = entryGrid.getSelectRows();
        //弹出可选择的评价者
        FormShowParameter formShowParameter = new FormShowParameter();
        // The callback id equals the form id, which closedCallBack matches at the end of its
        // processing.
        formShowParameter.setFormId("soeem_delevaluator");
        formShowParameter.setCustomParam("selectRows",selectRows);
        formShowParameter.setCustomParam("contententryentityid", this.getView().getFormShowParameter().getCustomParam("contententryentityid"));
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "soeem_delevaluator"));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(formShowParameter);
    }

    /**
     * Runs after the user confirms "evaluator_empty" and clears every inner and outer evaluator of
     * the first selected grid row only. Outer evaluator records that no other row uses are deleted
     * from the parent.
     */
    private void emptyEvaluator() {
        IFormView parentView = this.getView().getParentView();
        IDataModel parentViewModel = parentView.getModel();
        DynamicObject contentDy = getContentDy();
        String evaledObjType = contentDy.getString("evaledobjtype");
        DynamicObjectCollection subOutRealEntryCol = contentDy.getDynamicObjectCollection("realoutsidersubentry");
        DynamicObjectCollection subEvaluatorRealCol = contentDy.getDynamicObjectCollection("evaluatorrealsubentry");
        EntryGrid entryGrid = this.getControl(getEntryName(contentDy));
        int[] selectRows = entryGrid.getSelectRows();
        // The parent model resolves sub-entry row indexes against its current content row, so that
        // row must point at this form's content before any sub-entry is changed below.
        this.getView().getParentView().getModel().setEntryCurrentRowIndex("contententryentity", TaskAddevalIndicatorHelper.getContentIndex(contentDy,this.getView()));
        DynamicObjectCollection entity = this.getModel().getEntryEntity(getEntryName(contentDy));
        // Only the first selected row is cleared, even when several rows are selected.
        DynamicObject evaluatorDy = entity.get(selectRows[0]);

        //删除当前行未被其他行引用的外部评价者
        clearEvaluatorOuter(evaluatorDy,subOutRealEntryCol,parentViewModel,contentDy, subEvaluatorRealCol);
        //清空当前行的内部评价者和外部评价者标记
        clearEvaluatorInter(subEvaluatorRealCol,evaluatorDy,parentViewModel);

        // Which tag and employee fields get cleared depends on whether the person grid ("10") or
        // the organisation grid (any other type) is in use.
        if(HRStringUtils.equals(evaledObjType,"10")){
            this.getModel().setValue("evaluator_tag",null,selectRows[0]);
            this.getModel().setValue("evaluatorrealid_tag",null,selectRows[0]);

            // An empty Long array clears the multi-value employee field; setting null is not used
            // for it.
            this.getModel().setValue("employee",new Long[0],selectRows[0]);
        }else{
            this.getModel().setValue("evaluatororg_tag",null,selectRows[0]);
            this.getModel().setValue("evaluatorrealidorg_tag",null,selectRows[0]);

            this.getModel().setValue("employeeorg",new Long[0],selectRows[0]);
        }


        // Both grids are refreshed whatever the type, and the parent sub-entries are refreshed
        // before sendFormAction pushes them to the parent page.
        this.getView().updateView("entryentity");
        this.getView().updateView("entryentityorg");
        parentView.updateView("evaluatorrealsubentry");
        parentView.updateView("realoutsidersubentry");

        this.getView().sendFormAction(parentView);
    }

    /**
     * Returns the grid key used for the current content: "entryentity" for type "10",
     * "entryentityorg" for every other value, including null.
     */
    private String getEntryName(DynamicObject contentDy) {
        String evaledObjType = contentDy.getString("evaledobjtype");
        if(HRStringUtils.equals(evaledObjType,"10")){
            return "entryentity";
        }else{
            return "entryentityorg";
        }
    }

    /**
     * Finds the parent evaluator sub-entry row with the same id as the grid row and clears its
     * inner evaluators and outer id tag. The index i is relative to the parent's current content
     * row, which emptyEvaluator sets beforehand.
     */
    private void clearEvaluatorInter(DynamicObjectCollection subEvaluatorRealCol, DynamicObject evaluatorDy, IDataModel parentViewModel) {
        for(int i = 0; i < subEvaluatorRealCol.size(); i++){
            Long evalObjId = subEvaluatorRealCol.get(i).getLong("id");
            if(evalObjId.equals(evaluatorDy.getLong("id"))){
                parentViewModel.setValue("inevaluator",new Long[0],i);
                parentViewModel.setValue("outevaluator_tag",null,i);
            }
        }
    }

    /**
     * Deletes outer evaluator records listed in the row's tag field that no other evaluator row of
     * the content still references. For example, tag "101,102" with 102 also used by another row
     * deletes only the record with id 101.
     */
    private void clearEvaluatorOuter(DynamicObject evaluatorDy, DynamicObjectCollection subOutRealEntryCol, IDataModel parentViewModel,DynamicObject contentDy, DynamicObjectCollection subEvaluatorRealCol) {
        String evaluatorReal = evaluatorDy.getString(getEvaluatorRealName(contentDy));
        // A null or empty tag means there are no outer evaluators, so nothing is deleted.
        if(!HRStringUtils.isNotEmpty(evaluatorReal) || HRStringUtils.equals(evaluatorReal,"")){
            return;
        }
        // Every comma-separated token is parsed with Long.parseLong, so the tag must hold only
        // numeric ids.
        String[] evaluatorRealIds = evaluatorReal.split(",");
        List<Integer> indexInt = Lists.newArrayListWithExpectedSize(10);
        List<Long> outerList = Lists.newArrayListWithExpectedSize(10);
        for (String outerId : evaluatorRealIds) {
            outerList.add(Long.parseLong(outerId));
        }
        // Records the indexes of outer rows to delete; collecting all indexes first and deleting
        // them in one deleteEntryRows call keeps the indexes valid, since deleting one at a time
        // would shift later rows.
        for(int index = 0; index < subOutRealEntryCol.size(); index++){
            Long entryid = subOutRealEntryCol.get(index).getLong("id");
            if(outerList.contains(entryid)){
                Boolean validOuterIdIsEqual = this.validOuterIdIsEqual(entryid,subEvaluatorRealCol,evaluatorDy);
                if(!validOuterIdIsEqual){
                    indexInt.add(index);
                }
            }
        }
        int[] indexIntArray = indexInt.stream().mapToInt(i -> i).toArray();
        // The current content row is set again right before deleting, because the deletion
        // addresses realoutsidersubentry relative to that parent row.
        this.getView().getParentView().getModel().setEntryCurrentRowIndex("contententryentity", TaskAddevalIndicatorHelper.getContentIndex(contentDy,this.getView()));
        parentViewModel.deleteEntryRows("realoutsidersubentry",indexIntArray);
    }

    /**
     * Opens the outer-evaluator dialog in edit mode for the grid's current (focused) row, not its
     * selection. It passes that row's outer id tag and its id as realobjid, and the result returns
     * under "soeem_editsetoutevaluator".
     */
    private void editOuter() {
        IDataModel model = this.getModel();
        DynamicObject contentDy = getContentDy();
        FormShowParameter formShowParameter = new FormShowParameter();
        int entryentityIndex = model.getEntryCurrentRowIndex(getEntryName(contentDy));
        DynamicObjectCollection entryEntity = model.getEntryEntity(getEntryName(contentDy));
        DynamicObject outerDy = entryEntity.get(entryentityIndex);
        formShowParameter.setCustomParam("outerIds", outerDy.getString(getEvaluatorRealName(contentDy)));
        formShowParameter.setCustomParam("realobjid", outerDy.getLong("id"));
        formShowParameter.setCustomParam("contententryentityid",this.getView().getFormShowParameter().getCustomParam("contententryentityid"));
        formShowParameter.setFormId("soeem_setoutevaluator");
        formShowParameter.setStatus(OperationStatus.EDIT);
        formShowParameter.setCloseCallBack(new CloseCallBack(this,"soeem_editsetoutevaluator"));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(formShowParameter);
    }
    /**
     * Returns the selected row indexes of the active grid, showing a tip when there are none.
     * Callers must still test for null or empty themselves, because the rows are returned in both
     * cases.
     */
    private int[] isSelectData() {
        DynamicObject contentDy = getContentDy();
        EntryGrid entryGrid = this.getControl(getEntryName(contentDy));
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows == null || selectRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "SetIndicatorPlugin_1", "sihc-soeem-formplugin"));
            return selectRows;
        }
        return selectRows;
    }

    /**
     * Copies the four evaluator switches from the current content row into this form's header
     * before binding, so the header controls start from the content's stored values.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        DynamicObject contentEntry = getCurEvalContDynObj(this.getView());
        this.getModel().setValue("specificevaluator", contentEntry.get("specificevaluator"));
        this.getModel().setValue("evaluatornummax", contentEntry.get("evaluatornummax"));
        this.getModel().setValue("evalmainbody", contentEntry.get("evalmainbody"));
        this.getModel().setValue("setouterevaluator", contentEntry.get("setouterevaluator"));
    }

    /**
     * Reacts to the header switches. The checks use contains on the property's string form, so
     * every branch whose key is a substring of that text runs. A specificevaluator change also
     * re-evaluates the message button at the end.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String changeProperty = e.getProperty().toString();

        DynamicObject contentEntry = getCurEvalContDynObj(this.getView());

        // 是否指定评价者 修改时
        if (changeProperty.contains("specificevaluator")) {
            // A page-cache flag set by confirmCallBack marks a value that was put back after a
            // cancelled confirmation. It is removed and the event ignored, so reverting does not
            // open the dialog again.
            if (!HRStringUtils.isEmpty(this.getView().getPageCache().get("ischange_specificevaluator"))) {
                this.getView().getPageCache().remove("ischange_specificevaluator");
                return;
            }
            String specificeValuator = (String) this.getModel().getValue("specificevaluator");
            // Switching to "10" clears the evaluator cap and defaults both main body and outer
            // evaluators to "20" before writing the switch to the content row. That is why the
            // "one_zero" layout is applied rather than "one_one".
            if (HRStringUtils.equals("10",specificeValuator)) {
                //改成是时将评价者选择上限配置置空
                this.getModel().setValue("evaluatornummax", null);
                //评价主体和外部评价者默认为否
                this.getModel().setValue("evalmainbody","20");
                this.getModel().setValue("setouterevaluator","20");
                updateContentModel("specificevaluator", this.getView());
                Pair<Set<String>, Set<String>> initVisibleIdPair = visibleIdMap.get("one_zero");
                this.getView().setVisible(true, initVisibleIdPair.getLeft().stream().toArray(String[]::new));
                this.getView().setVisible(false, initVisibleIdPair.getRight().stream().toArray(String[]::new));
            } else if (HRStringUtils.equals("20",specificeValuator)) {
                //清空评价者信息
                boolean isShow = false;
                // Switching to "20" needs confirmation only when some evaluator row already has
                // inner evaluators, an outer tag or an evaluation body; otherwise the change is
                // written and the "zero" layout is applied at once.
                DynamicObjectCollection evaluatorRealSubEntry = contentEntry.getDynamicObjectCollection("evaluatorrealsubentry");
                for (DynamicObject evaluator : evaluatorRealSubEntry) {
                    if(!CollectionUtils.isEmpty(evaluator.getDynamicObjectCollection("inevaluator"))
                            || HRStringUtils.isNotEmpty(evaluator.getString("outevaluator_tag"))
                            || Objects.nonNull(evaluator.get("evalbody"))){
                        isShow = true;
                        break;
                    }
                }
                // The confirm result is handled in confirmCallBack under
                // "specificevaluator_change"; until then the content row keeps its old value.
                if(isShow){
                    ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("specificevaluator_change",this);
                    this.getView().showConfirm(ResManager.loadKDString("切换后将清空评价者相关信息，是否确定？" ,"EvaluatorRealPlugin_4", "sihc-soeem-formplugin"), MessageBoxOptions.OKCancel, confirmCallBackListener);
                }else{
                    updateContentModel("specificevaluator", this.getView());
                    Pair<Set<String>, Set<String>> initVisibleIdPair = visibleIdMap.get("zero");
                    this.getView().setVisible(true, initVisibleIdPair.getLeft().stream().toArray(String[]::new));
                    this.getView().setVisible(false, initVisibleIdPair.getRight().stream().toArray(String[]::new));
                }
            }
        }

        // 评价主体是否待测人本人 修改时
        if (changeProperty.contains("evalmainbody")) {
            // Two separate flags exist because confirmCallBack reverts the "yes" and "no"
            // directions with different flags; either one suppresses just this event.
            if (!HRStringUtils.isEmpty(this.getView().getPageCache().get("ischange_evalmainbody_yes"))) {
                this.getView().getPageCache().remove("ischange_evalmainbody_yes");
                return;
            }
            if (!HRStringUtils.isEmpty(this.getView().getPageCache().get("ischange_evalmainbody_no"))) {
                this.getView().getPageCache().remove("ischange_evalmainbody_no");
                return;
            }
            // Main body set to "20": only rows that already have an evaluation body would lose
            // data, so only evalbody is checked before asking.
            if (HRStringUtils.equals("20", (String)this.getModel().getValue("evalmainbody"))) {
                //清空评价者信息
                boolean isShow = false;
                DynamicObjectCollection evaluatorRealSubEntry = contentEntry.getDynamicObjectCollection("evaluatorrealsubentry");
                for (DynamicObject evaluator : evaluatorRealSubEntry) {
                    if (Objects.nonNull(evaluator.get("evalbody"))) {
                        isShow = true;
                        break;
                    }
                }
                if(isShow){
                    ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("evalmainbody_no_change",this);
                    this.getView().showConfirm(ResManager.loadKDString("切换后将清空评价者相关信息，是否确定？" ,"EvaluatorRealPlugin_4", "sihc-soeem-formplugin"), MessageBoxOptions.OKCancel, confirmCallBackListener);
                }else{
                    updateContentModel("evalmainbody", this.getView());
                    Pair<Set<String>, Set<String>> initVisibleIdPair = visibleIdMap.get("one_zero");
                    this.getView().setVisible(true, initVisibleIdPair.getLeft().stream().toArray(String[]::new));
                    this.getView().setVisible(false, initVisibleIdPair.getRight().stream().toArray(String[]::new));
                }
            }

            // Main body set to "10": rows that already have inner or outer evaluators would be
            // cleared, so those fields decide whether to ask; with no such rows the "one_one"
            // layout is applied straight away.
            if (HRStringUtils.equals("10", (String)this.getModel().getValue("evalmainbody"))) {
                //清空评价者信息
                boolean isShow = false;
                DynamicObjectCollection evaluatorRealSubEntry = contentEntry.getDynamicObjectCollection("evaluatorrealsubentry");
                for (DynamicObject evaluator : evaluatorRealSubEntry) {
                    if(!CollectionUtils.isEmpty(evaluator.getDynamicObjectCollection("inevaluator"))
                            || HRStringUtils.isNotEmpty(evaluator.getString("outevaluator_tag"))){
                        isShow = true;
                        break;
                    }
                }
                if(isShow){
                    ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("evalmainbody_yes_change",this);
                    this.getView().showConfirm(ResManager.loadKDString("切换后将清空评价者相关信息，是否确定？" ,"EvaluatorRealPlugin_4", "sihc-soeem-formplugin"), MessageBoxOptions.OKCancel, confirmCallBackListener);
                }else{
                    updateContentModel("evalmainbody", this.getView());
                    Pair<Set<String>, Set<String>> initVisibleIdPair = visibleIdMap.get("one_one");
                    this.getView().setVisible(true, initVisibleIdPair.getLeft().stream().toArray(String[]::new));
                    this.getView().setVisible(false, initVisibleIdPair.getRight().stream().toArray(String[]::new));
                }
            }
        }
        // 设置评价者选择上限 修改时
        if (changeProperty.contains("evaluatornummax")) {
            // The evaluator cap has no side effects here; it is only written back to the content
            // row.
            updateContentModel("evaluatornummax", this.getView());
        }

        // 是否设置外部评价者 修改时
        if (changeProperty.contains("setouterevaluator")) {
            // The outer-evaluator switch has its own confirmation flow, kept in a separate method.
            changOuterEvaluator(contentEntry);
        }

        String name = e.getProperty().getName();
        if ("specificevaluator".equals(name)) {
            this.setBtnSendMsgVisible();
        }
    }

    /**
     * Handles the outer-evaluator switch. A value reverted after a cancelled confirmation is
     * skipped via a cache flag. Turning outer evaluators off ("20") while outer records exist asks
     * first, and every other change is written to the content row directly.
     */
    private void changOuterEvaluator(DynamicObject contentEntry) {
        if (!HRStringUtils.isEmpty(this.getView().getPageCache().get("ischange_setouterevaluator_no"))) {
            this.getView().getPageCache().remove("ischange_setouterevaluator_no");
            return;
        }
        if (HRStringUtils.equals("20", (String)this.getModel().getValue("setouterevaluator"))) {
            //不需要外部评价者
            boolean isShow = false;
            DynamicObjectCollection evaluatorOutRealSubEntry = contentEntry.getDynamicObjectCollection("realoutsidersubentry");
            // Any outer record in the content's realoutsidersubentry means switching off would
            // lose data and must be confirmed.
            if(!evaluatorOutRealSubEntry.isEmpty()){
                isShow = true;
            }
            if(isShow){
                //已有外部评价者时需确认
                ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("setouterevaluator_no_change",this);
                this.getView().showConfirm(ResManager.loadKDString("切换后将清空外部评价者相关信息，是否确定？" ,"EvaluatorRealPlugin_6", "sihc-soeem-formplugin"), MessageBoxOptions.OKCancel, confirmCallBackListener);
            }else{
                updateContentModel("setouterevaluator", this.getView());
            }
        }else{
            updateContentModel("setouterevaluator", this.getView());
        }
    }

    /**
     * Shows the "setmsg" button only when specificevaluator is "10" and hides it for any other
     * value; a null value leaves its visibility unchanged.
     */
    private void setBtnSendMsgVisible() {

        Object value = this.getModel().getValue("specificevaluator");
        if (value == null) {
            return;
        }
        String val = value.toString();
        getView().setVisible(HRStringUtils.equals(val, "10"), "setmsg");

    }

    /**
     * Opens the outer-evaluator dialog in add mode once at least one grid row is selected;
     * closedCallBack applies its result to every selected row under "soeem_setoutevaluator".
     */
    private void showOuter() {
        int[] selectData = this.isSelectData();
        if (selectData == null || selectData.length == 0) {
            return;
        }
        //弹出可选择的外部评价者
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("soeem_setoutevaluator");
        formShowParameter.setStatus(OperationStatus.ADDNEW);
        formShowParameter.setCustomParam("contententryentityid", this.getView().getFormShowParameter().getCustomParam("contententryentityid"));
        formShowParameter.setCloseCallBack(new CloseCallBack(this,"soeem_setoutevaluator"));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(formShowParameter);
    }

    /***
     *
     * 处理返回结果
     *
     * @param closedCallBackEvent
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // 获取窗口传来的标识,选择外部评价者=soeem_setoutevaluator,添加内部评价者=add_selectinner
        String actionId = closedCallBackEvent.getActionId();
        // Collects the per-row duplicate messages produced during one callback, separated by CRLF,
        // so showTipMessage can show them together at the end.
        StringJoiner stringJoiner = new StringJoiner("\r\n");
        //设置评价主体
        if (HRStringUtils.equals("setevaluatorbody", actionId)) {
            // The body and message dialogs return early, so the refresh sequence at the end of
            // this method does not run for them.
            setEvaluatorBody(closedCallBackEvent.getReturnData(), getCurEvalContDynObj(this.getView()), this.getView());
            return;
        }

        //设置消息
        if (HRStringUtils.equals("setmsg", actionId)) {
            setEvaluatorMsg(closedCallBackEvent.getReturnData(), getCurEvalContDynObj(this.getView()), this.getView());
            return;
        }

        // Shared state for every branch below: the current content row, its outer and evaluator
        // sub-entries, its index in the parent, and the selected rows of the active grid.
        IFormView parentView = this.getView().getParentView();
        IDataModel parentViewModel = parentView.getModel();
        DynamicObject contentDy = getContentDy();
        DynamicObjectCollection subOutRealEntryCol = contentDy.getDynamicObjectCollection("realoutsidersubentry");
        DynamicObjectCollection subEvaluatorRealCol = contentDy.getDynamicObjectCollection("evaluatorrealsubentry");
        int contentIndex = TaskAddevalIndicatorHelper.getContentIndex(contentDy,this.getView());
        EntryGrid entryGrid = this.getControl(getEntryName(contentDy));
        int[] selectRows = entryGrid.getSelectRows();
        DynamicObjectCollection entity = this.getView().getModel().getEntryEntity(getEntryName(contentDy));
        // Adds returned outer evaluators to each selected row, keeping the ones already there. A
        // row is skipped when it has no parent evaluator row with the same id.
        if(HRStringUtils.equals(actionId, "soeem_setoutevaluator")) {
            List<Map<String, String>> returnData = (List<Map<String, String>>) closedCallBackEvent.getReturnData();
            if(returnData != null && selectRows != null && selectRows.length > 0 ) {
                for (int selectRow : selectRows){
                    // 分录id和重名姓名集合
                    Map<String, String> evalBodyRepeatNameMap = Maps.newHashMapWithExpectedSize(16);
                    DynamicObject dynamicObject = entity.get(selectRow);
                    if (dynamicObject != null) {
                        DynamicObject evaluatorRealDy = this.getEvaluatorRealSubEntryDy(subEvaluatorRealCol,dynamicObject);
                        // The old tag value is passed on so setOuterIdsValue can append the new
                        // ids to it instead of replacing them.
                        String oldEvaluatorRealId = dynamicObject.getString(getEvaluatorRealName(contentDy));
                        if(evaluatorRealDy != null) {
                            //设置外部评价者
                            this.setOuterIdsValue(oldEvaluatorRealId, returnData, subOutRealEntryCol, selectRow, evaluatorRealDy, subEvaluatorRealCol, evalBodyRepeatNameMap);
                        }
                    }
                    // 设置错误姓名
                    setShowTipMessage(evalBodyRepeatNameMap, dynamicObject, stringJoiner);
                }
                // 展示title信息
                showTipMessage(stringJoiner);
            }
        }else if(HRStringUtils.equals(actionId, "soeem_editsetoutevaluator")){
            // Result of the combined inner/outer dialog. It fully replaces the inner and outer
            // evaluators of each selected row, and the inner ids arrive as a comma string under
            // "inevaluatorids".
            List<Map<String, String>> returnData = (List<Map<String, String>>) closedCallBackEvent.getReturnData();
            if(returnData != null){
                List<DynamicObject> innerList = this.getReturnInnerList(returnData);
                if(selectRows != null && selectRows.length > 0 ) {
                    for (int selectRow : selectRows){
                        // The remaining budget is recomputed per row because earlier rows in this
                        // loop may already have added evaluators.
                        needNum = validNeedEvaluatorNum(subEvaluatorRealCol, subOutRealEntryCol);
                        // 分录id和重名姓名集合
                        Map<String, String> evalBodyRepeatNameMap = Maps.newHashMapWithExpectedSize(16);
                        DynamicObject objFormDy = entity.get(selectRow);
                        // Returning here also skips the refresh steps at the end of the method.
                        if(objFormDy == null){
                            return;
                        }
                        DynamicObject evaluatorRealDy = this.getEvaluatorRealSubEntryDy(subEvaluatorRealCol,objFormDy);
                        if(evaluatorRealDy == null) {
                            return;
                        }
                        int evaluatorRealDyIndex = this.getEvaluatorRealDyIndex(subEvaluatorRealCol,evaluatorRealDy);
                        // Outer records referenced only by this row are deleted before the new
                        // ones are added, so records the dialog dropped do not remain.
                        deleteOuterByReal(subOutRealEntryCol, evaluatorRealDy, parentViewModel, contentDy, subEvaluatorRealCol);
                        this.getModel().setValue(this.getEmployeeName(contentDy), new Long[0], selectRow);
                        // Clears the parent inevaluator field addressed by the grid row index
                        // within the current content row before byBodySetInValue writes the new
                        // list.
                        this.getView().getParentView().getModel().setValue("inevaluator", new Long[0], selectRow, contentIndex);
                        if(!innerList.isEmpty()){
                            this.byBodySetInValue(innerList,evaluatorRealDy,subEvaluatorRealCol,stringJoiner,objFormDy,evaluatorRealDyIndex,contentIndex,contentDy, selectRow);
                        }
                        // Outer evaluators are added after inner ones, so the budget check in
                        // validEvaluatorOuterNum already counts the inner evaluators just written.
                        editSetOuterIdsValue(returnData, subOutRealEntryCol, selectRow, evaluatorRealDy, subEvaluatorRealCol, evalBodyRepeatNameMap, contentIndex);
                        setShowTipMessage(evalBodyRepeatNameMap, objFormDy, stringJoiner);
                        // The per-callback counter is reset after each row, so every row is
                        // measured against needNum on its own.
                        validEvaluatorCount = 0;
                    }
                    showTipMessage(stringJoiner);
                }
            }
        }else if (HRStringUtils.equals(actionId, "selectinner")){
        	//获取被测评对象行
            DynamicObject dynamicObject = entity.get(selectRows[0]);
            // Result of the employee list opened with existing evaluators preselected. The first
            // selected row's inner evaluators are cleared and then the returned selection is
            // written to every selected row, replacing earlier lists.
            DynamicObject evaluatorRealDy = this.getEvaluatorRealSubEntryDy(subEvaluatorRealCol,dynamicObject);
            if(evaluatorRealDy != null) {
                int evaluatorRealDyIndex = this.getEvaluatorRealDyIndex(subEvaluatorRealCol,evaluatorRealDy);
                this.getView().getParentView().getModel().setValue("inevaluator", new Long[0], evaluatorRealDyIndex, contentIndex);
                // needNum is computed after clearing, so the row's own former evaluators no longer
                // use up budget.
                needNum = validNeedEvaluatorNum(subEvaluatorRealCol, subOutRealEntryCol);
                // No returned employees means the list was closed without a choice; the row stays
                // cleared and the refresh at the end is skipped.
                List<DynamicObject> innerDyList = getInnerDyList(closedCallBackEvent);
                if(innerDyList.isEmpty()){
                    return;
                }
                //添加对应行的评价者
                if(selectRows != null && selectRows.length > 0 ) {
                    for (int selectRow : selectRows){
                        dynamicObject = entity.get(selectRow);
                        evaluatorRealDy = this.getEvaluatorRealSubEntryDy(subEvaluatorRealCol,dynamicObject);
                        evaluatorRealDyIndex = this.getEvaluatorRealDyIndex(subEvaluatorRealCol,evaluatorRealDy);
                        // Writes the validated inner evaluator ids to each selected row's parent
                        // sub-entry and mirrors them into the grid.
                        this.byBodySetInValue(innerDyList,evaluatorRealDy,subEvaluatorRealCol,stringJoiner,dynamicObject,evaluatorRealDyIndex,contentIndex,contentDy, selectRow);
                    }
                }
                // 校验结束，设置消息提示
                showTipMessage(stringJoiner);
            }
        }else if (HRStringUtils.equals(actionId, "add_selectinner")) {
            // Result of the employee list opened without preselection. The returned employees go
            // through the same duplicate and cap checks, and the result replaces the inevaluator
            // list of each selected row.
            needNum = validNeedEvaluatorNum(subEvaluatorRealCol, subOutRealEntryCol);
            List<DynamicObject> innerDyList = getInnerDyList(closedCallBackEvent);
            if (innerDyList.isEmpty()) {
                return;
            }
            //添加对应行的评价者
            if (selectRows != null && selectRows.length > 0) {
                for (int selectRow : selectRows) {
                    // 分录id和重名姓名集合
                    Map<String, String> evalBodyRepeatNameMap = Maps.newHashMapWithExpectedSize(16);
                    DynamicObject oldDynamicObject = entity.get(selectRow);
                    DynamicObject evaluatorRealDy = this.getEvaluatorRealSubEntryDy(subEvaluatorRealCol,oldDynamicObject);
                    if (evaluatorRealDy != null) {
                        int evaluatorRealDyIndex = this.getEvaluatorRealDyIndex(subEvaluatorRealCol,evaluatorRealDy);
                        // Collects the employee ids that pass the checks for this row; it starts
                        // empty, so the ids written below are only the returned ones that passed.
                        List<Long> employeIds = new ArrayList<>(10);
                        for (DynamicObject dynamicObject : innerDyList) {
                            // 如果评价者中有待测评人:要校验是否已添加评价者 否则：评价者数量可以添加
                            if (HRStringUtils.equals(this.getModel().getDataEntity(true).getString("evalmainbody"), "10")) {
                                // With main body "10" the employee is first checked against other
                                // evaluation bodies of the same evaluated object; otherwise only
                                // the budget is checked.
                                validNeedEvalbody(evaluatorRealDy,dynamicObject,subEvaluatorRealCol,employeIds,evalBodyRepeatNameMap);
                            }else{
                                Long.valueOf(dynamicObject.getLong("id"));
                                validEvaluatorCount(dynamicObject, employeIds,evaluatorRealDy,subEvaluatorRealCol);
                            }
                        }
                        // 分录id和重名姓名集合
                        setShowTipMessage(evalBodyRepeatNameMap, oldDynamicObject, stringJoiner);
                        // The parent sub-entry row is written first, and the grid's employee field
                        // is then set from that parent row's inevaluator collection so both sides
                        // hold the same values.
                        this.getView().getParentView().getModel().setValue("inevaluator", employeIds.toArray(new Long[0]), evaluatorRealDyIndex, contentIndex);
                        this.getModel().setValue(this.getEmployeeName(contentDy), evaluatorRealDy.get("inevaluator"), selectRow);
                    }
                    validEvaluatorCount = 0;
                }
                // 校验结束，设置消息提示
                showTipMessage(stringJoiner);
            }
        }
        // The counter and budget are instance fields shared by helper methods, so they are reset
        // after every callback to avoid leaking into the next one.
        validEvaluatorCount = 0;
        needNum = 0;
        // Refreshes the evaluator panel and the parent's sub-entries, then pushes the parent
        // changes to its page.
        this.getView().updateView("evaluatorinfoflex");
        this.getView().getParentView().updateView("realoutsidersubentry");
        this.getView().getParentView().updateView("evaluatorrealsubentry");
        this.getView().sendFormAction(this.getView().getParentView());

        // Rebuilds the displayed evaluator text of every grid row from its inner employees and
        // outer tag before the grids are refreshed.
        setEvaluatorOrOrg(contentDy,subOutRealEntryCol,entity);

        this.getView().updateView("entryentity");
        this.getView().updateView("entryentityorg");
        this.getView().invokeOperation("refresh");

        // The delete dialog's result is applied after the common refresh and refreshes again once
        // done. Each returned map names an evaluated object, an evaluation body, a data source and
        // an evaluator id.
        if(actionId.equals("soeem_delevaluator")){
            List<Map<Object, Object>> returnData = (List<Map<Object, Object>>) closedCallBackEvent.getReturnData();
            DynamicObject content = getContentDy();
            // The main body is read from the content row, not from this form's header, to choose
            // how evaluator rows are matched.
            Object evalmainbody = contentDy.get("evalmainbody");
            DynamicObjectCollection evaluatorrealsubentry = content.getDynamicObjectCollection("evaluatorrealsubentry");
            if(!HRObjectUtils.isEmpty(returnData)){
                //评价主体是"指定人员",删除:删除评价者里被测评人跟评价主体相同的评价者
                if(evalmainbody.equals("10")){
                    //遍历returnData，取出evaledobj、employeeid、evalbody;
                    for (Map<Object, Object> returnDatum : returnData) {
                        // With main body "10", an evaluator row matches a returned item only if
                        // both evaluated object and evaluation body id are equal.
                        Object evaledobj = returnDatum.get("evaledobj");
                        Object evalbody = returnDatum.get("evalbody");
                        List<Object> employee = new ArrayList<>(10);
                        List<Object> outer = new ArrayList<>(10);
                        // Data source "1" marks an inner evaluator (employee id); every other
                        // value is treated as an outer evaluator id.
                        for (DynamicObject evaluator : evaluatorrealsubentry) {
                            if(HRObjectUtils.equals(evaluator.get("evaledobj"),evaledobj) && HRObjectUtils.equals(evaluator.getString("evalbody.id"),evalbody)){
                                //获取要删除的内部评价者或外部评价者
                                if(returnDatum.get("perdatasource").equals("1")){
                                    employee.add(returnDatum.get("employeeid"));
                                }else{
                                    outer.add(returnDatum.get("employeeid"));
                                }
                            }
                        }
                        //清空评价者的评价者信息，然后重新设置过的值
                        DynamicObjectCollection evaluatorreal = content.getDynamicObjectCollection("evaluatorrealsubentry");
                        // Takes a snapshot of the rows before clearing the collection, then adds
                        // them back in the same order; matched rows are replaced by rebuilt copies
                        // and all others are re-added unchanged.
                        List<DynamicObject> oldevaluatorrealsubentry = evaluatorreal.stream().collect(Collectors.toList());
                        evaluatorrealsubentry.clear();
                        for (DynamicObject evaluatorDot : oldevaluatorrealsubentry) {
                            if(HRObjectUtils.equals(evaluatorDot.get("evaledobj"),evaledobj) && HRObjectUtils.equals(evaluatorDot.getString("evalbody.id"),evalbody)){
                                //拼装新的评价者分录
                                DynamicObjectType evaluatorType = evaluatorrealsubentry.getDynamicObjectType();
                                // The rebuilt row keeps the original id, so the link to the grid
                                // row with that id is preserved.
                                DynamicObject evaluator = new DynamicObject(evaluatorType);
                                evaluator.set("id", evaluatorDot.get("id"));
                                evaluator.set("evaledobj",evaluatorDot.get("evaledobj"));
                                evaluator.set("evaledobjtypereal",evaluatorDot.get("evaledobjtypereal"));
                                evaluator.set("evalrelaevalobjid",evaluatorDot.get("evalrelaevalobjid"));
                                evaluator.set("evalbody",evaluatorDot.getDynamicObject("evalbody"));
                                evaluator.set("evalbodyweightreal",evaluatorDot.get("evalbodyweightreal"));
                                evaluator.set("evalbodydesreal",evaluatorDot.get("evalbodydesreal"));
                                // Inner evaluators are filtered by equality with the returned ids,
                                // so those ids must be Long values for contains to match the long
                                // employee ids.
                                if(!employee.isEmpty()){
                                    //先设置内评评价者
                                    DynamicObjectCollection inevaluator = evaluatorDot.getDynamicObjectCollection("inevaluator");
                                    List<Long> employeIds = new ArrayList<>(10);
                                    for (DynamicObject object : inevaluator) {
                                        long empId = object.getLong("fbasedataid_id");
                                        if (!employee.contains(empId)) {
                                            employeIds.add(empId);
                                        }
                                    }
                                    // The original inevaluator collection is cleared and refilled
                                    // in place with the remaining ids, then set on the rebuilt
                                    // row.
                                    DynamicObjectCollection dynamicObjects = (DynamicObjectCollection)evaluatorDot.get("inevaluator");
                                    dynamicObjects.clear();
                                    for (Long employeId : employeIds) {
                                        DynamicObject object = new DynamicObject(dynamicObjects.getDynamicObjectType());
                                        object.set("fbasedataid_id", employeId);
                                        dynamicObjects.add(object);
                                    }
                                    evaluator.set("inevaluator",dynamicObjects);
                                    evaluator.set("outevaluator_tag",evaluatorDot.get("outevaluator_tag"));
                                }
                                if(!outer.isEmpty()){
                                    // The outer tag is rebuilt without the deleted ids; for
                                    // example, "5,6," with 6 deleted becomes "5,".
                                    String outevaluator = evaluatorDot.getString("outevaluator_tag");
                                    List<Long> outerEvalInfoIdList = this.getOuterEvalInfoIdList(outevaluator);
                                    StringBuilder outIdString = new StringBuilder();
                                    for (Long oueterId : outerEvalInfoIdList) {
                                        if(!outer.contains(oueterId)){
                                            outIdString.append(oueterId).append(",");
                                        }
                                    }
                                    //设置外部评价者
                                    evaluator.set("outevaluator_tag",outIdString.toString());
                                    evaluator.set("inevaluator",evaluatorDot.getDynamicObjectCollection("inevaluator"));

                                    //删除真实外部评价者
                                    List<Long> outerIdList = this.getOuterEvalInfoIdList(outIdString.toString());
                                    List<DynamicObject> removeOuter = new ArrayList<>(outerIdList.size());
                                    for (DynamicObject outReal : subOutRealEntryCol) {
                                        String id = outReal.getString("id");
                                        if (outerIdList.contains(Long.valueOf(id))) {
                                            DynamicObject outerRealSubEntryDy = getOuterRealSubEntryDy(subEvaluatorRealCol, id);
                                            //如果没有才删除该真实外部评价者
                                            if (outerRealSubEntryDy == null) {
                                                removeOuter.add(outReal);
                                            }
                                        }
                                    }
                                    subEvaluatorRealCol.removeAll(removeOuter);
                                }
                                // The rebuilt row takes the original row's place in the cleared
                                // collection.
                                evaluatorrealsubentry.add(evaluator);
                            }else{
                                evaluatorrealsubentry.add(evaluatorDot);
                            }
                        }
                    }
                    // 通知刷新到外面
                    this.getView().getParentView().updateView("realoutsidersubentry");
                    // Pushes the rebuilt parent sub-entries to the parent page and redraws this
                    // form's grids from them.
                    this.getView().getParentView().updateView("evaluatorrealsubentry");
                    this.getView().sendFormAction(this.getView().getParentView());

                    setEvaluatorOrOrg(contentDy,subOutRealEntryCol,entity);
                    this.getView().updateView("entryentity");
                    this.getView().updateView("entryentityorg");
                    this.getView().invokeOperation("refresh");

                }else if (evalmainbody.equals("20")){//评价主体是"待测评人"的删除
                    //遍历returnData，取出evaledobj、employeeid;
                    for (Map<Object, Object> returnDatum : returnData) {
                        // With main body "20", rows are matched only by evaluated object, and the
                        // rebuilt rows do not copy evaluation body, weight or description.
                        Object evaledobj = returnDatum.get("evaledobj");
                        List<Object> employee = new ArrayList<>(10);
                        List<Object> outer = new ArrayList<>(10);
                        for (DynamicObject evaluator : evaluatorrealsubentry) {
                            if(HRObjectUtils.equals(evaluator.get("evaledobj"),evaledobj)){
                            //获取要删除的内部评价者或外部评价者
                                if(returnDatum.get("perdatasource").equals("1")){
                                    employee.add(returnDatum.get("employeeid"));
                                }else{
                                    outer.add(returnDatum.get("employeeid"));
                                }
                            }
                        }
                        //清空评价者的评价者信息，然后重新设置过的值
                        DynamicObjectCollection evaluatorreal = content.getDynamicObjectCollection("evaluatorrealsubentry");
                        List<DynamicObject> oldevaluatorrealsubentry = evaluatorreal.stream().collect(Collectors.toList());
                        evaluatorrealsubentry.clear();
                        for (DynamicObject evaluatorDot : oldevaluatorrealsubentry) {
                            // The same rebuild as the "10" branch, without the evaluation-body
                            // condition.
                            if(HRObjectUtils.equals(evaluatorDot.get("evaledobj"),evaledobj)){
                                //拼装新的评价者分录
                                DynamicObjectType evaluatorType = evaluatorrealsubentry.getDynamicObjectType();
                                DynamicObject evaluator = new DynamicObject(evaluatorType);
                                evaluator.set("id", evaluatorDot.get("id"));
                                evaluator.set("evaledobj",evaluatorDot.get("evaledobj"));
                                evaluator.set("evaledobjtypereal",evaluatorDot.get("evaledobjtypereal"));
                                evaluator.set("evalrelaevalobjid",evaluatorDot.get("evalrelaevalobjid"));
                                if(!employee.isEmpty()){
                                    //先设置内评评价者
                                    DynamicObjectCollection inevaluator = evaluatorDot.getDynamicObjectCollection("inevaluator");
                                    List<Long> employeIds = new ArrayList<>(10);
                                    for (DynamicObject object : inevaluator) {
                                        long empId = object.getLong("fbasedataid_id");
                                        if (!employee.contains(empId)) {
                                            employeIds.add(empId);
                                        }
                                    }
                                    DynamicObjectCollection dynamicObjects = (DynamicObjectCollection)evaluatorDot.get("inevaluator");
                                    dynamicObjects.clear();
                                    for (Long employeId : employeIds) {
                                        DynamicObject object = new DynamicObject(dynamicObjects.getDynamicObjectType());
                                        object.set("fbasedataid_id", employeId);
                                        dynamicObjects.add(object);
                                    }
                                    evaluator.set("inevaluator",dynamicObjects);
                                    evaluator.set("outevaluator_tag",evaluatorDot.get("outevaluator_tag"));
                                }
                                if(!outer.isEmpty()){
                                    String outevaluator = evaluatorDot.getString("outevaluator_tag");
                                    List<Long> outerEvalInfoIdList = this.getOuterEvalInfoIdList(outevaluator);
                                    StringBuilder outIdString = new StringBuilder();
                                    for (Long oueterId : outerEvalInfoIdList) {
                                        if(!outer.contains(oueterId)){
                                            outIdString.append(oueterId).append(",");
                                        }
                                    }
                                    //设置外部评价者
                                    evaluator.set("outevaluator_tag",outIdString.toString());
                                    evaluator.set("inevaluator",evaluatorDot.getDynamicObjectCollection("inevaluator"));

                                    //删除真实外部评价者
                                    List<Long> outerIdList = this.getOuterEvalInfoIdList(outIdString.toString());
                                    List<DynamicObject> removeOuter = new ArrayList<>(outerIdList.size());
                                    for (DynamicObject outReal : subOutRealEntryCol) {
                                        String id = outReal.getString("id");
                                        if (outerIdList.contains(Long.valueOf(id))) {
                                            DynamicObject outerRealSubEntryDy = getOuterRealSubEntryDy(subEvaluatorRealCol, id);
                                            //如果没有才删除该真实外部评价者
                                            if (outerRealSubEntryDy == null) {
                                                removeOuter.add(outReal);
                                            }
                                        }
                                    }
                                    subEvaluatorRealCol.removeAll(removeOuter);
                                }
                                evaluatorrealsubentry.add(evaluator);
                            }else{
                                evaluatorrealsubentry.add(evaluatorDot);
                            }
                        }
                    }
                    // 通知刷新到外面
                    this.getView().getParentView().updateView("realoutsidersubentry");
                    this.getView().getParentView().updateView("evaluatorrealsubentry");
                    this.getView().sendFormAction(this.getView().getParentView());

                    setEvaluatorOrOrg(contentDy,subOutRealEntryCol,entity);
                    this.getView().updateView("entryentity");
                    this.getView().updateView("entryentityorg");
                    this.getView().invokeOperation("refresh");

                }
            }
        }
    }

    /**
     * Takes the first returned map that contains "inevaluatorids" and loads those employees; an
     * empty id string yields an empty list. At least one returned map must carry that key, since
     * get(0) is called on the filtered list.
     */
    private List<DynamicObject> getReturnInnerList(List<Map<String, String>> returnData) {
        List<Map<String, String>> inEvaluatorMap = returnData.stream().filter(returnMap -> returnMap.containsKey("inevaluatorids")).collect(Collectors.toList());
        String inEvaluatorIdsIng = inEvaluatorMap.get(0).get("inevaluatorids");
        if(!HRStringUtils.isEmpty(inEvaluatorIdsIng)){
            List<DynamicObject> innerDyList = this.getInEvaluatorList(inEvaluatorIdsIng);
            return innerDyList;
        }
        return new ArrayList<>();
    }

    /**
     * Builds a new inner evaluator list for one row from innerDyList after duplicate and budget
     * checks. It writes the list to both the parent sub-entry row and the grid row, replacing what
     * was there, and adds any duplicate message to the joiner.
     */
    private void byBodySetInValue(List<DynamicObject> innerDyList, DynamicObject evaluatorRealDy, DynamicObjectCollection subEvaluatorRealCol, StringJoiner stringJoiner, DynamicObject dynamicObject, int evaluatorRealDyIndex, int contentIndex, DynamicObject contentDy, int selectRow) {
        // 分录id和重名姓名集合
        Map<String, String> evalBodyRepeatNameMap = Maps.newHashMapWithExpectedSize(16);
        List<Long> employeIds = new ArrayList<>(10);
        for (DynamicObject object : innerDyList) {
            // 如果评价者中有待测评人:要校验是否已添加评价者 否则：评价者数量可以添加
            if (HRStringUtils.equals(this.getModel().getDataEntity(true).getString("evalmainbody"), "10")) {
                validNeedEvalbody(evaluatorRealDy,object,subEvaluatorRealCol,employeIds,evalBodyRepeatNameMap);
            }else{
                this.validEvaluatorCount(object, employeIds,evaluatorRealDy,subEvaluatorRealCol);
            }
        }
        // 设置新入参的集合
        setShowTipMessage(evalBodyRepeatNameMap, dynamicObject, stringJoiner);
        this.getView().getParentView().getModel().setValue("inevaluator", employeIds.toArray(new Long[0]), evaluatorRealDyIndex, contentIndex);
        this.getModel().setValue(this.getEmployeeName(contentDy), employeIds.toArray(new Long[0]), selectRow);
    }

    /**
     *  校验后，需要添加的员工
     * @param inEvaluatorIdsIng
     * @return
     */
    private List<DynamicObject> getInEvaluatorList(String inEvaluatorIdsIng) {
        // Each comma-separated token must be a numeric id; an empty token would fail to parse.
        String[] inEvaluatorIds = inEvaluatorIdsIng.split(",");
        List<Long> innerIds = Lists.newArrayListWithExpectedSize(10);
        for (String inEvaluatorId : inEvaluatorIds) {
            innerIds.add(Long.parseLong(inEvaluatorId));
        }
        HRBaseServiceHelper employeHelper = HRBaseServiceHelper.create("hrpi_employee");
        DynamicObject[] inEmployees = employeHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", innerIds) });
        List<DynamicObject> innerDyList = Arrays.asList(inEmployees);
        // Sorts the loaded employees by employee number as text, with a missing number sorted as
        // an empty string, so they are added in a stable order.
        innerDyList.sort(Comparator.comparing(obj -> {
            Object empNumber = obj.get("empnumber");
            return empNumber != null ? empNumber.toString() : "";
        }));
        return innerDyList;
    }

    /**
     * 设置提示消息
     * @param evalBodyRepeatNameMap
     * @param dynamicObject
     * @param stringJoiner
     */
    private void setShowTipMessage(Map<String, String> evalBodyRepeatNameMap, DynamicObject dynamicObject, StringJoiner stringJoiner) {
        // Builds one line per evaluation body that collected duplicate names, formatted with the
        // grid row's person or organisation name, the body name and the names. An empty string is
        // still added when there are no duplicates; showTipMessage trims these away.
        String finalMessage = evalBodyRepeatNameMap.entrySet().stream()
                .filter(entry -> entry.getValue() != null && !entry.getValue().isEmpty())
                .map(entry -> String.format(
                        ResManager.loadKDString("%1$s:【%2$s】已有评价者“%3$s”，不再重复添加。", "EvaluatorRealPlugin_3", "sihc-soeem-formplugin")
                        , dynamicObject.getString(getEvaluatorName()
                        ), entry.getKey(), entry.getValue()))
                .filter(msg -> !msg.isEmpty())
                .collect(Collectors.joining("\r\n"));
        stringJoiner.add(finalMessage);
    }

    /**
     * 校验即将添加评价者的数量是否超出上限
     * @param selectDy
     * @param employeIds
     * @param evaluatorRealDy
     * @param subEvaluatorRealCol
     */
    private void validEvaluatorCount(DynamicObject selectDy, List<Long> employeIds, DynamicObject evaluatorRealDy, DynamicObjectCollection subEvaluatorRealCol) {
        // Counts an employee against the budget only when no evaluator row in this content already
        // has it. Example with needNum 2, existing {1} and a selection of 1, 2, 3, 4: 1 is added
        // uncounted, 2 and 3 bring the count to 2, and 4 makes it 3, which is over 2, so 4 is
        // skipped with an error.
        Long employeId = selectDy.getLong("id");
        Set<Long> realInnerNums = getRealInnerNums(subEvaluatorRealCol);
        //同一个测评内容下重复不记录
        if(!realInnerNums.contains(employeId)){
            validEvaluatorCount++;
        }
        // The error is shown once for every skipped employee; the counter keeps growing, so every
        // later new employee in the same row is skipped too.
        if(validEvaluatorCount > needNum) {//评价者数量超上限
            this.getView().showErrorNotification(ResManager.loadKDString("当前测评内容下评价者数量已超500上限，超出部分不会添加。", "EvaluatorRealPlugin_2", "sihc-soeem-formplugin"));
            return;
        }
        employeIds.add(employeId);
    }

    /**
     *  再页面上校验
     * @param evaluatorRealDy
     * @param selectDy [需要添加的内部评价者]
     * @param subEvaluatorRealCol
     * @param employeIds
     * @param evalBodyRepeatNameMap
     */
    private void validNeedEvalbody(DynamicObject evaluatorRealDy, DynamicObject selectDy, DynamicObjectCollection subEvaluatorRealCol, List<Long> employeIds, Map<String, String> evalBodyRepeatNameMap) {
        // 如果有其他被测评对象，则判断是否重复；如果重复，则不添加；如果不重复，则添加;
        // 如果没有其他被测评对象，则添加
        List<DynamicObject> otherEvalObjList = this.getOtherEvalObjList(subEvaluatorRealCol, evaluatorRealDy);
        // When no other evaluator row exists for the same evaluated object, only the budget check
        // applies.
        if (otherEvalObjList.isEmpty()) {
            //校验评价者数量上限
            this.validEvaluatorCount(selectDy, employeIds,evaluatorRealDy,subEvaluatorRealCol);
        } else { // 如果有其他被测评对象
            int count = 0;
            // Registers every other evaluation body of this object with an empty name list, so
            // appendEvalName can find an entry to extend.
            handleEvalBodyName(otherEvalObjList, evalBodyRepeatNameMap);
            for (DynamicObject otherEvalObj : otherEvalObjList) {
                DynamicObjectCollection interDyColl = otherEvalObj.getDynamicObjectCollection("inevaluator");
                //遍历内部评价者
                for(DynamicObject innerDy : interDyColl) {
                    // An employee already evaluating this object under another body is not added;
                    // instead its name is recorded against that body for the message.
                    if (innerDy.get("fbasedataid.id").equals(selectDy.get("id"))) { //内部评价者相同，提示
                        appendEvalName(evalBodyRepeatNameMap, innerDy, otherEvalObj);
                        count++;
                    }
                }
            }
            if (count == 0) {
                validEvaluatorCount(selectDy, employeIds,evaluatorRealDy,subEvaluatorRealCol);
            }
        }
    }

    /**
     * Appends the returned outer evaluator's name to every map entry whose key contains this row's
     * body name. For example, "" becomes "Zhang" and then "Zhang，Li", joined with a full-width
     * comma.
     */
    private void appendOuterEvalName(Map<String, String> evalBodyRepeatNameMap, Map<String, String> returnDatum, DynamicObject otherEvalObj) {
        String outerName = returnDatum.get("evaloroutname");
        DynamicObject evalBody = otherEvalObj.getDynamicObject("evalbody");
        for(Map.Entry<String, String> entry : evalBodyRepeatNameMap.entrySet()){
            if(entry.getKey().contains(evalBody.getString("name"))){
                String existingValue = entry.getValue();
                // 如果原来的字段已经存在值,则应添加标点符号
                String newValue = existingValue.isEmpty() ? outerName : existingValue + "，" + outerName;
                evalBodyRepeatNameMap.put(entry.getKey(), newValue);
            }
        }
    }

    /**
     * 记录重复的内部评价者姓名
     * @param evalBodyRepeatNameMap
     * @param innerDy
     * @param otherEvalObj
     */
    private void appendEvalName(Map<String, String> evalBodyRepeatNameMap, DynamicObject innerDy, DynamicObject otherEvalObj) {
        DynamicObject employee = (DynamicObject)innerDy.get("fbasedataid");
        // Loads the employee record once per duplicate to get the person's name for the message.
        String name = BusinessDataServiceHelper.loadSingle(employee.get("id"), "hrpi_employee").getString("person.name");
        DynamicObject evalBody = otherEvalObj.getDynamicObject("evalbody");
        for(Map.Entry<String, String> entry : evalBodyRepeatNameMap.entrySet()){
            if(entry.getKey().contains(evalBody.getString("name"))){
                String existingValue = entry.getValue();
                // 如果原来的字段已经存在值,则应添加标点符号
                String newValue = existingValue.isEmpty() ? name : existingValue + "，" + name;
                evalBodyRepeatNameMap.put(entry.getKey(), newValue);
            }
        }
    }

    /**
     * Seeds a map entry with an empty value for each other evaluation body name; existing entries
     * keep their collected names.
     */
    private void handleEvalBodyName(List<DynamicObject> otherEvalObjList, Map<String, String> evalBodyRepeatNameMap) {
        for(DynamicObject otherEvalObj : otherEvalObjList) {
            //获得评价主体
            DynamicObject evalBody = otherEvalObj.getDynamicObject("evalbody");
            String evalBodyName = evalBody.getString("name");
            if (!evalBodyRepeatNameMap.containsKey(evalBodyName)) {
                evalBodyRepeatNameMap.put(evalBodyName,"");
            }
        }
    }

    private void showTipMessage(StringJoiner stringJoiner) {
        // The trimmed text decides how it is shown: a single line becomes a tip, several lines
        // open a message dialog, and blank text shows nothing.
        String errorMessage = stringJoiner.toString().trim();
        if (!errorMessage.isEmpty()) {
            // 判断错误信息是否为单个错误
            if (!errorMessage.contains("\r\n")) {
                this.getView().showTipNotification(errorMessage);
            } else {
                String[] split = errorMessage.split("\r\n");
                if (split.length == 1) {
                    this.getView().showTipNotification(errorMessage.trim());
                } else {
                    // 去除掉空行的数据
                    String cleanedErrorMessage = errorMessage.replaceAll("(?m)^[\\s&&[^\\S\\r\\n]]+$[\r\n]*", "").trim();
                    // Before display, lines made only of spaces or tabs are removed together with
                    // their line breaks, then the text is trimmed again.
                    this.getView().showMessage(ResManager.loadKDString("保存失败", "EvaluationTplEdit_1",
                            "sihc-soeem-formplugin", new Object[0]), cleanedErrorMessage, MessageTypes.Default);
                }
            }
        }
    }

    /**
     * Grid field holding the comma list of outer evaluator ids: "evaluatorrealid_tag" for type
     * "10", "evaluatorrealidorg_tag" otherwise.
     */
    private String getEvaluatorRealName(DynamicObject contentDy) {
        String evaledObjType = contentDy.getString("evaledobjtype");
        if(HRStringUtils.equals(evaledObjType,"10")){
            return "evaluatorrealid_tag";
        }else{
            return "evaluatorrealidorg_tag";
        }
    }

    /**
     * Grid field holding the inner employees: "employee" for type "10", "employeeorg" otherwise.
     */
    private String getEmployeeName(DynamicObject contentDy) {
        String evaledObjType = contentDy.getString("evaledobjtype");
        if(HRStringUtils.equals(evaledObjType,"10")){
            return "employee";
        }else{
            return "employeeorg";
        }
    }

    /**
     * Chooses which grid's display text to rebuild, using the same "10" or other split as
     * getEntryName.
     */
    private void setEvaluatorOrOrg(DynamicObject contentDy,DynamicObjectCollection subOutRealEntryCol,DynamicObjectCollection entryentity) {
        String evaledObjType = contentDy.getString("evaledobjtype");
        if(HRStringUtils.equals(evaledObjType,"10")){
            //获取内部评价者的姓名,外部评价者tag
            this.setEvaluator(subOutRealEntryCol, entryentity);
        }else{
            //获取内部评价者的姓名,外部评价者tag
            this.setEvaluatorOrg(subOutRealEntryCol, entryentity);
        }
    }

    /**
     * 获取当期考核内容
     * @return
     */
    private DynamicObject getContentDy(){
        IFormView parentView = this.getView().getParentView();
        IDataModel parentViewModel = parentView.getModel();
        // The content row is found by the id passed in the "contententryentityid" custom
        // parameter, looked up fresh in the parent's live content entry on every call.
        Long contentId = (Long)this.getView().getFormShowParameter().getCustomParam("contententryentityid");
        DynamicObjectCollection contententryEntity = parentViewModel.getEntryEntity("contententryentity");
        return TaskAddevalIndicatorHelper.getContentDy(contententryEntity,contentId);
    }

    /**
     * 已存在评价者，然后添加新的评价者
     * @param employeIds
     * @param evaluatorRealDy
     * @return
     */
    private List<Long> getOldAndNewInner(List<Long> employeIds, DynamicObject evaluatorRealDy) {
        // Returns the row's existing inner evaluator ids followed by the given new ids; duplicates
        // between the two are kept.
        DynamicObjectCollection inevaluatorCol = evaluatorRealDy.getDynamicObjectCollection("inevaluator");
        List<Long> laterEmployeIds = new ArrayList<>(10);
        for (DynamicObject inevaluator : inevaluatorCol) {
            Long innerEvaluatorId = inevaluator.getLong("fbasedataid.id");
            laterEmployeIds.add(innerEvaluatorId);
        }
        laterEmployeIds.addAll(employeIds);
        return laterEmployeIds;
    }

    /**
     * 已存在评价者，校验是否相等
     * @param evaluatorRealDy
     * @param employeId
     * @return
     */
    private Boolean validInnerIsEqual(DynamicObject evaluatorRealDy, Long employeId) {
        // Returns TRUE as soon as one inner evaluator of the row has the given employee id, and
        // FALSE for an empty list.
        DynamicObjectCollection inevaluatorCol = evaluatorRealDy.getDynamicObjectCollection("inevaluator");
        for (DynamicObject dynamicObject : inevaluatorCol) {
            Long innerEvaluatorId = dynamicObject.getLong("fbasedataid.id");
            // 证明存在相同
            if(innerEvaluatorId.equals(employeId)){
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    /**
     * 内部评价者返回结果
     * @param closedCallBackEvent
     * @return
     */
    private List<DynamicObject> getInnerDyList(ClosedCallBackEvent closedCallBackEvent) {
        // Turns the list picker's selected rows into employee objects by loading them by primary
        // key. Nothing selected gives an empty list, and no sorting is applied.
        ListSelectedRowCollection returnData = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
        List<DynamicObject> innerDyList = new ArrayList<>(10);
        List<Object> innerDyIds = new ArrayList<>(10);
        if(!HRObjectUtils.isEmpty(returnData)){
            for (ListSelectedRow returnDatum : returnData) {
                Object primaryKeyValue = returnDatum.getPrimaryKeyValue();
                innerDyIds.add(primaryKeyValue);
            }
            HRBaseServiceHelper employeHelper = HRBaseServiceHelper.create("hrpi_employee");
            DynamicObject[] inEmployees = employeHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", innerDyIds) });
            for (DynamicObject inEmployee : inEmployees) {
                innerDyList.add(inEmployee);
            }
        }
        return innerDyList;
    }

    /**
     * Remaining budget = 500 − distinct inner evaluator ids across the content − outer records.
     * For example, 300 distinct inner and 150 outer give 50; the result can be negative if the
     * content is already over the cap.
     */
    private int validNeedEvaluatorNum(DynamicObjectCollection subEvaluatorRealCol, DynamicObjectCollection subOutRealEntryCol) {
        int nowEvaluatorNum = 0;
        // 校验需要多少个评价者
        Set<Long> realInnerSets = getRealInnerNums(subEvaluatorRealCol);
        nowEvaluatorNum += realInnerSets.size();
        nowEvaluatorNum += subOutRealEntryCol.size();
        return 500 - nowEvaluatorNum;
    }


    /**
     * 编辑设置评价者值
     * @param returnData
     * @param subOutRealEntryCol
     * @param selectRow
     * @param evaluatorRealDy
     * @param subEvaluatorRealCol
     * @param evalBodyRepeatNameMap
     * @param contentIndex
     */
    private void editSetOuterIdsValue(List<Map<String, String>> returnData, DynamicObjectCollection subOutRealEntryCol, int selectRow, DynamicObject evaluatorRealDy, DynamicObjectCollection subEvaluatorRealCol, Map<String, String> evalBodyRepeatNameMap, int contentIndex) {
        // Starts from an empty id string, unlike setOuterIdsValue, so the row's outer tag is
        // replaced by exactly what the edit dialog returned and passed the checks.
        DynamicObject contentDy = getContentDy();
        StringBuilder outIdString = new StringBuilder();
        // 表示按照新增编辑  是否重复
        for (Map<String, String> returnDatum : returnData){
            //判断评价主体是否相同
            if (HRStringUtils.equals(this.getModel().getDataEntity(true).getString("evalmainbody"), "10")) {
                //如果评价主体是待测评人,那么校验其他的被测评对象
                validOuterOtherEvalBodyPro(evaluatorRealDy,returnDatum,subEvaluatorRealCol,subOutRealEntryCol,outIdString,selectRow,evalBodyRepeatNameMap);
            }else{//没有其他被测评对象的情况下
                // 判断是否以达到上限
                Boolean validEvaluatorNum = validEvaluatorOuterNum(subEvaluatorRealCol, subOutRealEntryCol, returnDatum);
                // An item over the cap is skipped and the loop goes on, so later items that reuse
                // an existing record (adding 0) can still be linked.
                if(validEvaluatorNum){
                    continue;
                }
                // 如果名称和电话都相同 则重复校验 以手机号为准
                validExistOuterId(subOutRealEntryCol, returnDatum, outIdString);
            }
        }
        //外部评价者和外部评价者tag
        String outerIdString = outIdString.toString();
        // The collected ids are parsed back into a list and formatted again by OuterEvalFieldUtil.
        // The trimmed result goes both to the grid tag field and to the parent row's
        // outevaluator_tag so the two stay in step.
        List<Long> outerEvalInfoIdList = getOuterEvalInfoIdList(outerIdString);
        String outIdStrings = OuterEvalFieldUtil.handleOuterIdString(outerEvalInfoIdList);
        setOuterEvalFeild(contentDy, outIdStrings.trim(), selectRow);
        evaluatorRealDy.set("outevaluator_tag", outIdStrings.trim());
    }

    /**
     * Writes the outer id string into the grid tag field that matches the evaluated-object type.
     */
    private void setOuterEvalFeild(DynamicObject contentDy, String outIdString, int selectRow) {
        if(HRStringUtils.equals(contentDy.getString("evaledobjtype"),"10")){
            this.getModel().setValue("evaluatorrealid_tag",outIdString,selectRow);
        }else{
            this.getModel().setValue("evaluatorrealidorg_tag",outIdString,selectRow);
        }
    }

    /**
     * 校验评价者数量是否超过上限
     * @param subEvaluatorRealCol
     * @param subOutRealEntryCol
     * @param returnDatum
     * @return
     */
    private Boolean validEvaluatorOuterNum(DynamicObjectCollection subEvaluatorRealCol, DynamicObjectCollection subOutRealEntryCol, Map<String, String> returnDatum) {
        // Returns TRUE when adding this outer evaluator would exceed 500. A returned item equal to
        // an existing record adds 0; for example, 400 distinct inner plus 100 outer plus 1 new
        // gives 501, so it is rejected with an error.
        String outerId = validDataEqual(subOutRealEntryCol, returnDatum);
        int returnOutNum;
        if (!HRStringUtils.equals(outerId, "")) {
            // 如果存在，则不添加数量
            returnOutNum = 0;
        } else {
            // 如果不存在，则添加后数量加1
            returnOutNum = 1;
        }
        Set<Long> realInnerSets = getRealInnerNums(subEvaluatorRealCol);
        int currentEvalNum = realInnerSets.size() + subOutRealEntryCol.size() + returnOutNum;
        if (currentEvalNum > 500) {
            this.getView().showErrorNotification(ResManager.loadKDString("当前测评内容下评价者数量已超500上限，超出部分不会添加。", "EvaluatorRealPlugin_2", "sihc-soeem-formplugin"));
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     *
     * @param subEvaluatorRealCol
     * @return 评价者中去重后的内部评价者id
     */
    private Set<Long> getRealInnerNums(DynamicObjectCollection subEvaluatorRealCol) {
        // Gathers the distinct inner evaluator ids over all evaluator rows of the content, so one
        // employee evaluating several objects counts once toward the cap.
        Set<Long> realInnerSets = Sets.newHashSetWithExpectedSize(10);
        for (DynamicObject subEvaluatorRealDy : subEvaluatorRealCol) {
            DynamicObjectCollection inEvaluatorCol = subEvaluatorRealDy.getDynamicObjectCollection("inevaluator");
            for (DynamicObject inEvaluator : inEvaluatorCol) {
                Long inEvaluatorId = inEvaluator.getLong("fbasedataid.id");
                realInnerSets.add(inEvaluatorId);
            }
        }
        return realInnerSets;
    }


    private void setOuterIdsValue(String oldEvaluatorRealId, List<Map<String, String>> returnData, DynamicObjectCollection subOutRealEntryCol, int selectRow, DynamicObject evaluatorRealDy, DynamicObjectCollection subEvaluatorRealCol, Map<String, String> evalBodyRepeatNameMap) {
        DynamicObject contentDy = getContentDy();
        StringBuilder outIdString = new StringBuilder();
        // Starts from the row's current tag so new outer ids are appended to the existing ones.
        outIdString.append(oldEvaluatorRealId);
        for (Map<String, String> returnDatum : returnData){
            //判断评价主体是否相同
            if (HRStringUtils.equals(this.getModel().getDataEntity(true).getString("evalmainbody"), "10")) {
                // 已经有此手机号的外部评价者,不添加评价者
                if(isHaveEqualTele( oldEvaluatorRealId, subOutRealEntryCol, returnDatum)){
                    // With main body "10", an item whose telephone matches an outer evaluator
                    // already in this row's old tag is skipped.
                    continue;
                }
                //如果评价主体是待测评人,那么校验其他的被测评对象
                validOuterOtherEvalBodyPro(evaluatorRealDy,returnDatum,subEvaluatorRealCol,subOutRealEntryCol,outIdString,selectRow,evalBodyRepeatNameMap);
            }else{//没有其他被测评对象的情况下
                // Without the main-body check, an item whose telephone already belongs to one of
                // this row's outer evaluators is skipped as already added.
                Boolean validNameIsEqual = validNameIsEqual(evaluatorRealDy, returnDatum, subOutRealEntryCol);
                // 判断是否已经添加过,如果已经添加过,再次添加不管
                if(validNameIsEqual){
                    continue;
                }
                // 判断是否以达到上限
                Boolean validEvaluatorNum = validEvaluatorOuterNum(subEvaluatorRealCol,subOutRealEntryCol,returnDatum);
                // Reaching the cap stops processing the remaining items and returns before the tag
                // fields are written.
                if(validEvaluatorNum){
                    return;
                }
                // 如果名称和电话都相同 则重复校验 以手机号为准
                validExistOuterId(subOutRealEntryCol,returnDatum,outIdString);
            }
        }
        //外部评价者和外部评价者tag
        String outerIdString = outIdString.toString();
        List<Long> outerEvalInfoIdList = this.getOuterEvalInfoIdList(outerIdString);
        String outIdStrings = OuterEvalFieldUtil.handleOuterIdString(outerEvalInfoIdList);
        setOuterEvalFeild(contentDy,outIdStrings.trim(),selectRow);
        evaluatorRealDy.set("outevaluator_tag",outIdStrings.trim());
    }

    /**
     * 如果评价主体是待测评人,那么校验其他的被测评对象
     * @param evaluatorRealDy
     * @param returnDatum 获取页面返回值
     * @param subEvaluatorRealCol
     * @param subOutRealEntryCol
     * @param outIdString
     * @param selectRow
     * @param evalBodyRepeatNameMap
     */
    private void validOuterOtherEvalBodyPro(DynamicObject evaluatorRealDy, Map<String, String> returnDatum, DynamicObjectCollection subEvaluatorRealCol, DynamicObjectCollection subOutRealEntryCol, StringBuilder outIdString, int selectRow, Map<String, String> evalBodyRepeatNameMap) {

        // Checks a returned outer evaluator against the other evaluation bodies of the same
        // evaluated object. If one of them already has an outer evaluator with the same name and
        // telephone, it is recorded as a duplicate and not added; otherwise it is added subject to
        // the cap.
        List<DynamicObject> otherEvalObjList = getOtherEvalObjList(subEvaluatorRealCol, evaluatorRealDy);

        if(otherEvalObjList.isEmpty()){
            handleNonExistingEvalInfo(evaluatorRealDy,returnDatum,subOutRealEntryCol,outIdString,selectRow,subEvaluatorRealCol);
        } else {
            int count = 0;
            handleEvalBodyName(otherEvalObjList,evalBodyRepeatNameMap);
            for (DynamicObject otherEvalObj : otherEvalObjList){
                // 获取此评价主体下被测评人的外部评价者
                String evaluatorOuter = otherEvalObj.getString("outevaluator_tag");
                // Rows without an outer tag cannot hold a duplicate and are passed over.
                if(HRStringUtils.isNotEmpty(evaluatorOuter)){
                    List<Long> outerEvalInfoIdList = this.getOuterEvalInfoIdList(evaluatorOuter);
                    for (DynamicObject outerEvalDy : subOutRealEntryCol) {
                        //如果当前真实外部评价者在上面的存在，代表可能重复
                        if(outerEvalInfoIdList.contains(outerEvalDy.getLong("id"))){
                            //没有电话时不再处理
                            if(!returnDatum.containsKey("evalorouttel")){
                                // An item with no telephone key ends the check at once, so it is
                                // neither added nor reported.
                                return;
                            }
                            // Name and telephone must both match to count as a duplicate;
                            // differing email or company does not matter here.
                            if (returnDatum.get("evaloroutname").equals(outerEvalDy.getString("evaloroutname")) &&
                                    returnDatum.get("evalorouttel").equals(outerEvalDy.getString("evalorouttel"))) {
                                appendOuterEvalName(evalBodyRepeatNameMap, returnDatum, otherEvalObj);
                                count++;
                            }
                        }
                    }
                }
            }

            // Only an outer evaluator that matched nothing under the other bodies goes on to the
            // cap check and is added.
            if (count==0) {
                handleNonExistingEvalInfo(evaluatorRealDy,returnDatum,subOutRealEntryCol,outIdString,selectRow,subEvaluatorRealCol);
            }
        }
    }

    private void handleNonExistingEvalInfo(DynamicObject evaluatorRealDy, Map<String, String> returnDatum, DynamicObjectCollection subOutRealEntryCol, StringBuilder outIdString, int selectRow, DynamicObjectCollection subEvaluatorRealCol) {
        //如果无外部评价者的情况下，之前没有重复电话，那么校验之前的内部数量和外部数量加上添加的可能外部的数量
        Boolean validEvaluatorNum = this.validEvaluatorOuterNum(subEvaluatorRealCol,subOutRealEntryCol,returnDatum);
        // Over the cap the item is dropped; otherwise validExistOuterId links or creates its
        // record.
        if(validEvaluatorNum){
            return;
        }
        // 如果名称和电话都相同 则不会进行添加
        this.validExistOuterId(subOutRealEntryCol, returnDatum, outIdString);
    }

    /**
     * 获取评价者名称
     * @return 评价者:pername
     *          评价者组织:orgname
     */
    private String getEvaluatorName() {
        // Column used to name the evaluated object in messages: "pername" for persons, "orgname"
        // otherwise.
        DynamicObject contentDy = getContentDy();
        if(HRStringUtils.equals(contentDy.getString("evaledobjtype"),"10")){
            return "pername";
        }else{
            return "orgname";
        }
    }

    /**
     * 获取除外本被测评对象外的其他评价者信息
     * @param subEvaluatorRealCol
     * @param evaluatorRealDy
     * @return
     */
    private List<DynamicObject> getOtherEvalObjList(DynamicObjectCollection subEvaluatorRealCol, DynamicObject evaluatorRealDy) {
        List<DynamicObject> otherEvalObjList = Lists.newArrayListWithExpectedSize(10);
        subEvaluatorRealCol.forEach(dy -> {
            // Keeps rows for the same evaluated object that are not the given row itself, i.e. the
            // same object under other evaluation bodies.
            if(dy.getLong("evaledobj") == evaluatorRealDy.getLong("evaledobj") && evaluatorRealDy.getLong("id") != dy.getLong("id")) {
                otherEvalObjList.add(dy);
            }
        });
        return otherEvalObjList;
    }

    /**
     *
     * @param evaluatorOuter 当前被测评分录外部评价者id，id,id
     * @return 当前被测评分录外部评价者id
     */
    private List<Long> getOuterEvalInfoIdList(String evaluatorOuter) {
        // Splits a comma list into ids, skipping empty tokens and trimming spaces; for example,
        // "5,,6," gives [5, 6].
        String[] evaluatorOuters = evaluatorOuter.split(",");
        List<Long> evaluatorOuterList = Lists.newArrayListWithExpectedSize(10);
        for (String evaluatorOuterId : evaluatorOuters) {
            if(!evaluatorOuterId.isEmpty()){
                evaluatorOuterList.add(Long.parseLong(evaluatorOuterId.trim()));
            }
        }
        return evaluatorOuterList;
    }

    /**
     * 判断电话或者名称
     * @param evaluatorRealDy
     * @param returnDatum
     * @param subOutRealEntryCol
     * @return
     */
    private Boolean validNameIsEqual(DynamicObject evaluatorRealDy, Map<String, String> returnDatum, DynamicObjectCollection subOutRealEntryCol) {
            // 判断此被测评人外部评价者是否与当前传入的外部评价者相同
            String evaluatorOuter = evaluatorRealDy.getString("outevaluator_tag");
            // Only the telephone is compared, so a returned evaluator with a different name but
            // the same number as one already on this row counts as already added.
            if (HRStringUtils.isNotEmpty(evaluatorOuter)) {
                List<Long> evaluatorOuterList = getOuterEvalInfoIdList(evaluatorOuter);
                List<String> evaluatorOuterTeleList = Lists.newArrayListWithExpectedSize(10);
                for (DynamicObject subOuterDy : subOutRealEntryCol) {
                    if (evaluatorOuterList.contains(subOuterDy.getLong("id"))) {
                        // 判断电话
                        evaluatorOuterTeleList.add(subOuterDy.getString("evalorouttel"));
                    }
                }
                //判断电话
                String evaluatorTele = returnDatum.get("evalorouttel");
                // A null returned telephone matches an existing record whose telephone is also
                // null.
                if (evaluatorOuterTeleList.contains(evaluatorTele)) {
                    return Boolean.TRUE;
                }
            }
        return Boolean.FALSE;
    }

    private void genOuterIdAndSetValue(DynamicObjectCollection subOutRealEntryCol, Map<String, String> returnDatum, StringBuilder outIdString ) {
        DynamicObjectType subEntryType = subOutRealEntryCol.getDynamicObjectType();
        DynamicObject outerDy = new DynamicObject(subEntryType);
        // The new record gets an id generated by the ORM for the outer sub-entry type, before
        // being added, so the id can go straight into the tag string.
        Long outerId = ORM.create().genLongId(subEntryType);
        outerDy.set("id", outerId);
        this.setOuterEntryValue(outerDy, returnDatum);
        // The id is appended with a trailing comma, the form getOuterEvalInfoIdList accepts.
        outIdString.append(outerId).append(",");
        subOutRealEntryCol.add(outerDy);
    }

    /**
     * Copies the eight outer evaluator fields from the dialog's returned map onto a record; absent
     * keys become null.
     */
    private void setOuterEntryValue(DynamicObject outerDy, Map<String, String> returnDatum) {
        outerDy.set("evaloroutname",returnDatum.get("evaloroutname"));
        outerDy.set("evalorouttel",returnDatum.get("evalorouttel"));
        outerDy.set("evaloroutemail",returnDatum.get("evaloroutemail"));
        outerDy.set("evaloroutcompany",returnDatum.get("evaloroutcompany"));
        outerDy.set("evaloroutadminorg",returnDatum.get("evaloroutadminorg"));
        outerDy.set("evaloroutpos",returnDatum.get("evaloroutpos"));
        outerDy.set("evaloroutstdpos",returnDatum.get("evaloroutstdpos"));
        outerDy.set("evaloroutjob",returnDatum.get("evaloroutjob"));
    }

    /**
     * 校验外部id是否存在的处理
     * @param subOutRealEntryCol
     * @param returnDatum
     * @param outIdString
     */
    private void validExistOuterId(DynamicObjectCollection subOutRealEntryCol, Map<String, String> returnDatum, StringBuilder outIdString) {

            String returnOuterId = returnDatum.get("outerid");
            // Outer id "0" marks an evaluator entered as new in the dialog. An existing record
            // with all eight fields equal is reused; otherwise a new record is created.
            if(HRStringUtils.equals(returnOuterId,"0")){
                String outerId = this.validDataEqual(subOutRealEntryCol, returnDatum);
                if (!HRStringUtils.equals(outerId, "")) {//证明存在数据
                    outIdString.append(outerId).append(",");
                } else {//证明不存在
                    this.genOuterIdAndSetValue(subOutRealEntryCol,returnDatum, outIdString);
                }
            }else if(returnDatum.containsKey("evalorouttel")){
                // Any other outer id refers to an existing record: it is updated with the returned
                // fields and linked, or recreated under a new id if no record with that id is
                // left. Items without a telephone key are ignored in this case.
                DynamicObject outerRealSubEntryDy = this.getOuterRealSubEntryDy(subOutRealEntryCol, returnOuterId);
                if (outerRealSubEntryDy != null) {
                    this.setOuterEntryValue(outerRealSubEntryDy, returnDatum);
                    outIdString.append(returnOuterId).append(",");
                }else{
                    this.genOuterIdAndSetValue(subOutRealEntryCol, returnDatum, outIdString);
                }
            }
    }

    /**
     * 确保外部id再评价表中存在
     * @param subOutRealEntryCol
     * @param returnOuterId
     * @return
     */
    private DynamicObject getOuterRealSubEntryDy(DynamicObjectCollection subOutRealEntryCol, String returnOuterId) {
        for(DynamicObject object : subOutRealEntryCol){
            String evaluatorRealId = object.getString("id");
            // Ids are compared as strings, so the returned id must be written exactly as the
            // record's id.
            if (evaluatorRealId.equals(returnOuterId)){
                return object;
            }
        }
        return null;
    }

        /**
         * 判断当前评价表格是否有对应评价者
         * @param subOutRealEntryCol
         * @param returnDatum
         * @return
         */
    private String validDataEqual(DynamicObjectCollection subOutRealEntryCol, Map<String, String> returnDatum) {
        // Returns the id of the outer record whose telephone and all seven other fields equal the
        // returned item, or "" when none matches or the item has no telephone key.
        if(!returnDatum.containsKey("evalorouttel")){
            return "";
        }
            String evaluatorTele = returnDatum.get("evalorouttel");
            for (DynamicObject subOuterDy : subOutRealEntryCol){
                if(HRStringUtils.equals(evaluatorTele,subOuterDy.getString("evalorouttel"))){
                    if(HRStringUtils.equals(returnDatum.get("evaloroutname"),subOuterDy.getString("evaloroutname"))
                            && HRStringUtils.equals(returnDatum.get("evaloroutemail"),subOuterDy.getString("evaloroutemail"))
                            && HRStringUtils.equals(returnDatum.get("evaloroutcompany"),subOuterDy.getString("evaloroutcompany"))
                            && HRStringUtils.equals(returnDatum.get("evaloroutadminorg"),subOuterDy.getString("evaloroutadminorg"))
                            && HRStringUtils.equals(returnDatum.get("evaloroutpos"),subOuterDy.getString("evaloroutpos"))
                            && HRStringUtils.equals(returnDatum.get("evaloroutstdpos"),subOuterDy.getString("evaloroutstdpos"))
                            && HRStringUtils.equals(returnDatum.get("evaloroutjob"),subOuterDy.getString("evaloroutjob"))){
                        return subOuterDy.getString("id");
                    }
                }
            }
        return "";
    }

    /**
     * 编辑已验证是否存在相同手机号
     * @param oldEvaluatorRealId
     * @param subEvaluatorRealCol
     * @param returnDatum
     * @return
     */
    private Boolean isHaveEqualTele(String oldEvaluatorRealId, DynamicObjectCollection subEvaluatorRealCol, Map<String, String> returnDatum) {
        // Returns TRUE when one of the records whose ids appear in oldEvaluatorRealId has the
        // returned telephone. The caller passes the outer record collection as the second
        // argument, and a null or empty id string gives FALSE.
        if(HRStringUtils.isNotEmpty(oldEvaluatorRealId)){
            String[] outerIds = oldEvaluatorRealId.split(",");
            List<Long> outerList = Lists.newArrayListWithExpectedSize(10);
            for (String outerId : outerIds) {
                outerList.add(Long.parseLong(outerId));
            }
            for (DynamicObject dynamicObject : subEvaluatorRealCol) {
                if (outerList.contains(dynamicObject.getLong("id")) && returnDatum.get("evalorouttel").equals(dynamicObject.getString("evalorouttel"))){
                    return Boolean.TRUE;
                }
            }
        }
        return Boolean.FALSE;
    }

    /**
     * 当前内部评价者和外部评价者的信息
     * @param subOutRealEntryCol
     * @param entryentity
     */
    private void setEvaluator(DynamicObjectCollection subOutRealEntryCol, DynamicObjectCollection entryentity) {
        for (int i = 0; i < entryentity.size(); i++) {
            // Walks the person grid by index and rebuilds each row's evaluator text from its
            // employees and outer tag with appendEvaluatorName.
            DynamicObject objDy = (DynamicObject)this.getView().getModel().getEntryEntity("entryentity").get(i);
            DynamicObjectCollection innerEvaluatorCol = objDy.getDynamicObjectCollection("employee");
            String evaluatorRealString = objDy.getString("evaluatorrealid_tag");
            StringBuilder evaluator = new StringBuilder();
            appendEvaluatorName(innerEvaluatorCol,evaluatorRealString,evaluator,subOutRealEntryCol);
            //设置当前被测评对象的评价者
            this.getModel().setValue("evaluator_tag", evaluator.toString(), i);
        }
    }

    /**
     * 新增、编辑、删除时需要更新评价者或者评价者组织
     * @param subOutRealEntryCol
     * @param entryentity
     */
    private void setEvaluatorOrg(DynamicObjectCollection subOutRealEntryCol, DynamicObjectCollection entryentity) {
        // The same rebuild for the organisation grid, written to "evaluatororg_tag".
        for (int i = 0; i < entryentity.size(); i++) {
            DynamicObject objDy = (DynamicObject)this.getView().getModel().getEntryEntity("entryentityorg").get(i);
            DynamicObjectCollection innerEvaluatorCol = objDy.getDynamicObjectCollection("employeeorg");
            String evaluatorRealString = objDy.getString("evaluatorrealidorg_tag");
            StringBuilder evaluator = new StringBuilder();
            appendEvaluatorName(innerEvaluatorCol,evaluatorRealString,evaluator,subOutRealEntryCol);
            //设置当前被测评对象的评价者
            this.getModel().setValue("evaluatororg_tag", evaluator, i);
        }
    }

    /**
     * 获取realSubEntry中的行号
     * @param subEvaluatorRealCol
     * @param evaluatorRealDy
     * @return
     */
    private int getEvaluatorRealDyIndex(DynamicObjectCollection subEvaluatorRealCol, DynamicObject evaluatorRealDy) {
        // 获取更新的行号
        for(int index = 0 ; index < subEvaluatorRealCol.size() ; index ++){
            // Locates the parent sub-entry row whose id equals the given row's id; if none
            // matches, 0 is returned, so callers then address the first row.
            Long evaluatorRealId = subEvaluatorRealCol.get(index).getLong("id");
            if(evaluatorRealId.equals(evaluatorRealDy.getLong("id"))){
                //获取下标
                return index;
            }
        }
        return 0;
    }

    /**
     * 清空外部评价者前判断需要删除
     * @param subOutRealEntryCol
     * @param evaluatorRealDy
     */
    private void deleteOuterByReal(DynamicObjectCollection subOutRealEntryCol, DynamicObject evaluatorRealDy, IDataModel parentViewModel,DynamicObject contentDy, DynamicObjectCollection subEvaluatorRealCol) {
        List<Integer> indexInt = Lists.newArrayListWithExpectedSize(10);
        List<Long> outerIdList = Lists.newArrayListWithExpectedSize(10);
        // Unlike clearEvaluatorOuter, this reads the ids from the parent row's outevaluator_tag
        // rather than from the grid tag.
        String outEvaluator = evaluatorRealDy.getString("outevaluator_tag");
        if(HRStringUtils.isNotEmpty(outEvaluator)){
            String[] outEvaluatorIds = outEvaluator.split(",");
            for (String id : outEvaluatorIds) {
                outerIdList.add(Long.parseLong(id));
            }

            for(int index = 0; index < subOutRealEntryCol.size(); index++){
                Long entryid = subOutRealEntryCol.get(index).getLong("id");
                if(outerIdList.contains(entryid)){
                    // A record is deleted only when no other evaluator row of the content still
                    // lists its id.
                    Boolean validOuterIdIsEqual = this.validOuterIdIsEqual(entryid,subEvaluatorRealCol,evaluatorRealDy);
                    if(!validOuterIdIsEqual){
                        indexInt.add(index);
                    }
                }
            }
            int[] indexIntArray = indexInt.stream().mapToInt(i -> i).toArray();

            // 通知刷新到外面
            this.getView().getParentView().getModel().setEntryCurrentRowIndex("contententryentity", TaskAddevalIndicatorHelper.getContentIndex(contentDy,this.getView()));
            // All collected rows are deleted in one call after the current content row is set, as
            // in clearEvaluatorOuter.
            parentViewModel.deleteEntryRows("realoutsidersubentry",indexIntArray);
        }
    }

    /**
     * 验证外部评价者是否存在相同
     * @param entryid  当前要删除的真实外部评价者
     * @param subEvaluatorRealCol 评价者分录
     * @param evaluatorRealDy 当前被评价者分录
     * @return
     */
    private Boolean validOuterIdIsEqual(Long entryid, DynamicObjectCollection subEvaluatorRealCol, DynamicObject evaluatorRealDy) {
        // Returns TRUE when any evaluator row other than the given one lists entryid in its outer
        // tag, meaning the outer record is still in use and must be kept.
        List<DynamicObject> otherSubOutRealEntryList = Lists.newArrayListWithExpectedSize(10);
        // 先获取当前行之外的其他评价者行
        for (DynamicObject subOutRealEvaluator : subEvaluatorRealCol) {
            Long subOutRealEvaluatorId = subOutRealEvaluator.getLong("id");
            if(!subOutRealEvaluatorId.equals(evaluatorRealDy.getLong("id"))){
                otherSubOutRealEntryList.add(subOutRealEvaluator);
            }
        }
        // 再判断此外部评价者是否还被其他行引用
        for(DynamicObject otherSubOutRealEvaluator : otherSubOutRealEntryList){
            List<Long> outerIdList = Lists.newArrayListWithExpectedSize(10);
            String outEvaluator = otherSubOutRealEvaluator.getString("outevaluator_tag");
            if(HRStringUtils.isNotEmpty(outEvaluator)){
                String[] outEvaluatorIds = outEvaluator.split(",");
                for (String id : outEvaluatorIds) {
                    outerIdList.add(Long.parseLong(id));
                }
            }
            if(outerIdList.contains(entryid)){
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    /**
     *
     * @param subEvaluatorRealCol 被评价者分录
     * @param dynamicObject 当前被评价者行分录
     * @return 获取当前被评价者行的评价者行
     */
    private DynamicObject getEvaluatorRealSubEntryDy(DynamicObjectCollection subEvaluatorRealCol, DynamicObject dynamicObject) {
        // 获取对应行的评价者
        for (DynamicObject object : subEvaluatorRealCol) {
            // Grid rows and parent evaluator sub-entry rows share ids, and this lookup links a
            // grid row to its parent row, returning null when none matches.
            Long evaluatorRealId = object.getLong("id");
            if (evaluatorRealId.equals(dynamicObject.getLong("id"))) {
                return object;
            }
        }
        return null;
    }


    /**
     * 新增被评价者时需要判断是否需要评价者
     * @param contentEntry
     */
    private void addInnerEvaluatorF7(DynamicObject contentEntry) {
        // Routing for the inner-evaluator button. With outer evaluators enabled ("10"), one
        // selected row opens the combined dialog for that row and several rows open it blank. With
        // them disabled ("20"), one row opens the employee list with current evaluators
        // preselected and several rows open it empty. Any other value opens nothing.
        String isNeedOuter = this.getView().getModel().getDataEntity().getString("setouterevaluator");//10：需要，20：不需要
        int[] selectData = isSelectData();
        if (selectData == null || selectData.length == 0) {
            return;
        }
        if(HRStringUtils.equals(isNeedOuter,"10")) {
            if (selectData.length == 1) {
                showSingleOuetAndInner(contentEntry, selectData);
            } else {
                showMulOuetAndInner();
            }
        }else if(HRStringUtils.equals(isNeedOuter,"20")){
            if (selectData.length == 1) {
                showEmployeeF7();
            } else {
                showEmptyEmployeeF7();
            }
        }
    }

    /**
     * Opens the combined inner/outer dialog in add mode without row data; its result replaces the
     * evaluators of every selected row.
     */
    private void showMulOuetAndInner() {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("soeem_setevaluator");
        formShowParameter.setStatus(OperationStatus.ADDNEW);
        formShowParameter.setCustomParam("contententryentityid", this.getView().getFormShowParameter().getCustomParam("contententryentityid"));
        formShowParameter.setCloseCallBack(new CloseCallBack(this,"soeem_editsetoutevaluator"));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(formShowParameter);
    }

    /**
     * 弹出选择内外部评价者
     * @param contentEntry
     * @param selectData //表示点击多少行的内部被测评人
     */
    private void showSingleOuetAndInner(DynamicObject contentEntry, int[] selectData) {
        DynamicObjectCollection evaluatorRealSubentry = contentEntry.getDynamicObjectCollection("evaluatorrealsubentry");
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("soeem_setevaluator");
        formShowParameter.setStatus(OperationStatus.EDIT);
        // The selected grid index is used directly as an index into the parent's evaluator
        // sub-entry, so both must list rows in the same order.
        formShowParameter.setCustomParam("realobjid", evaluatorRealSubentry.get(selectData[0]).getLong("id"));
        formShowParameter.setCustomParam("outerIds",evaluatorRealSubentry.get(selectData[0]).getString("outevaluator_tag"));
        formShowParameter.setCustomParam("contententryentityid",this.getView().getFormShowParameter().getCustomParam("contententryentityid"));
        formShowParameter.setCloseCallBack(new CloseCallBack(this,"soeem_editsetoutevaluator"));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(formShowParameter);
    }
    /**
     * 选择内部评价者
     */
    private void showEmptyEmployeeF7() {
        // Multi-select employee list whose result returns as "add_selectinner". Only employees
        // with businessstatus "1", the current version and a non-null person name are offered.
        ListShowParameter showListForm =  ShowFormHelper.createShowListForm("hrpi_employeef7querylist", true);
        showListForm.setShowApproved(false);
        showListForm.setFormId("hrpi_employeetreelistf7");
        showListForm.setShowUsed(true);
        showListForm.setCustomParam("nameKey", "person.name");//姓名
        showListForm.setCustomParam("numberKey", "person.number");
        showListForm.setCloseCallBack(new CloseCallBack(this, "add_selectinner"));
        //获取在职、当前人员
        QFilter businessstatusFilter = new QFilter("businessstatus","=","1");
        //创建过滤条件-当前版本
        QFilter cFilter = new QFilter("iscurrentversion","=","1");
        QFilter employNameFilter = new QFilter("person.name","!=",null);
        showListForm.getListFilterParameter().getQFilters().add(businessstatusFilter.and(cFilter).and(employNameFilter));
        getView().showForm(showListForm);
    }

    /**
     * 选择内部评价者
     */
    private void showEmployeeF7() {
        // Same employee list as showEmptyEmployeeF7, but returning as "selectinner" and
        // preselecting the first selected row's current inner evaluators.
        ListShowParameter showListForm =  ShowFormHelper.createShowListForm("hrpi_employeef7querylist", true);
        showListForm.setShowApproved(false);
        showListForm.setFormId("hrpi_employeetreelistf7");
        showListForm.setShowUsed(true);
        showListForm.setCustomParam("nameKey", "person.name");//姓名
        showListForm.setCustomParam("numberKey", "person.number");
        showListForm.setCloseCallBack(new CloseCallBack(this, "selectinner"));
        //默认选中已有的内部评价者
        DynamicObject contentDy = getContentDy();
        EntryGrid entryGrid = this.getControl(getEntryName(contentDy));
        int[] selectRows = entryGrid.getSelectRows();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(getEntryName(contentDy));
        DynamicObject dynamicObject = entryEntity.get(selectRows[0]);
        DynamicObjectCollection subEvaluatorRealCol = contentDy.getDynamicObjectCollection("evaluatorrealsubentry");
        DynamicObject evaluatorRealDy = this.getEvaluatorRealSubEntryDy(subEvaluatorRealCol,dynamicObject);
        // Preselection happens only when the first selected row has a parent evaluator row with at
        // least one inner evaluator.
        if(evaluatorRealDy != null) {
            DynamicObjectCollection collection = evaluatorRealDy.getDynamicObjectCollection("inevaluator");
            if (!collection.isEmpty() && collection.size() > 0) {
                List<Long> employes = new ArrayList<>(entryEntity.size());
                collection.forEach(entity -> {
                    employes.add(entity.getLong("fbasedataid.id"));
                });
                showListForm.setSelectedRows(employes.toArray());
            }
        }
        //获取在职、当前人员
        QFilter businessstatusFilter = new QFilter("businessstatus","=","1");
        //创建过滤条件-当前版本
        QFilter cFilter = new QFilter("iscurrentversion","=","1");
        QFilter employNameFilter = new QFilter("person.name","!=",null);
        showListForm.getListFilterParameter().getQFilters().add(businessstatusFilter.and(cFilter).and(employNameFilter));
        getView().showForm(showListForm);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Runs before an operation. validIsEvalBody may cancel it, but the checks below still run,
        // so several messages can appear for one click.
        FormOperate formOperate = (FormOperate) args.getSource();
        String evalMainBody = this.getModel().getDataEntity().getString("evalmainbody");
        DynamicObject contentDy = getContentDy();
        validIsEvalBody(formOperate,evalMainBody,args,contentDy);

        // For inner selection with main body "10", selected rows of the same evaluated object must
        // all share one evaluation body. For example, rows "Wang/Leader" and "Wang/Peer" give one
        // message and cancel the operation.
        if (HRStringUtils.equals("selectinner", formOperate.getOperateKey()) &&
                HRStringUtils.equals(evalMainBody, "10")){
            EntryGrid entryGrid = this.getControl(getEntryName(contentDy));
            int[] selectRows = entryGrid.getSelectRows();
            DynamicObjectCollection entryEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection(getEntryName(contentDy));
            Set<String> perNameSet = Sets.newHashSetWithExpectedSize(entryEntity.size());
            StringJoiner stringJoiner = new StringJoiner("\r\n");
            for (int selectRow : selectRows) {
                String perName = entryEntity.get(selectRow).getString(getEvaluatorName());
                DynamicObject evalBodyNameDy ;
                if(HRStringUtils.equals(contentDy.getString("evaledobjtype"),"10")) {
                    evalBodyNameDy = entryEntity.get(selectRow).getDynamicObject("evalbody");
                }else{
                    evalBodyNameDy = entryEntity.get(selectRow).getDynamicObject("evalbodyorg");
                }
                if (evalBodyNameDy != null) {
                    String evalBodyNameReal = evalBodyNameDy.getString("name");

                    // The body name is remembered on the first occurrence of each object name;
                    // later rows with that name are compared with it.
                    if (perNameSet.contains(perName)) {
                        if (!evalBodyNameReal.equals(seenEvalBodyName.get(perName))) {
                            String message = ResManager.loadKDString("“%s”:不允许同时对相同被测评对象的不同评价主体设置评价者。", "EvaluatorRealPlugin_1", "sihc-soeem-formplugin", perName);
                            // A message already in the joiner is not added again, so three
                            // conflicting rows for one object give a single line.
                            String[] tipMessageSet = stringJoiner.toString().split("\r\n");
                            List<String> tipMessageList = Arrays.asList(tipMessageSet);
                            if (!tipMessageList.contains(message)) {
                                stringJoiner.add(message);
                            }
                        }
                    } else {
                        perNameSet.add(perName);
                        seenEvalBodyName.put(perName, evalBodyNameReal);
                    }
                }
            }
            // 展示title信息
            showMessage(stringJoiner, args);
        }
        //清空
        if (HRStringUtils.equals("empty", formOperate.getOperateKey())) {
            // Clearing only asks for confirmation here; the actual clearing runs in emptyEvaluator
            // after the user confirms.
            handleEmptyEvaluator(contentDy);
        }

        //删除评价者
        if (HRStringUtils.equals("delevaluator", formOperate.getOperateKey())) {
            Object evaledobjtype = contentDy.get("evaledobjtype");
            EntryGrid entryGrid = this.getControl(getEntryName(contentDy));
            int[] selectRows = entryGrid.getSelectRows();
            // An empty selection lets the delete operation go on; afterDoOperation then returns in
            // showDeleEvaluator after showing the selection tip.
            if(selectRows.length == 0){
                return;
            }
            //统计所选行中评价者为空的行数
            int index = 0;
            if (evaledobjtype.equals("10")) {//被测评对象类型为个人
                DynamicObjectCollection entryentity = this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
                for (int selectRow : selectRows) {
                    Object evaluator = entryentity.get(selectRow).get("evaluator_tag");
                    if(HRObjectUtils.isEmpty(evaluator)){
                        index++;
                    }
                }
            } else {//被测评对象类型为机构
                DynamicObjectCollection entryentityorg = this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("entryentityorg");
                for (int selectRow : selectRows) {
                    Object evaluator = entryentityorg.get(selectRow).get("evaluatororg_tag");
                    if (HRObjectUtils.isEmpty(evaluator)) {
                        index++;
                    }
                }
            }
            // The operation is cancelled only when every selected row has an empty evaluator text;
            // if any row has evaluators, the delete dialog opens.
            if(index == selectRows.length){
                this.getView().showTipNotification(ResManager.loadKDString("请设置评价者。", "AdjustEvaluatorRelationPlugin_0",
                        "sihc-soeem-formplugin", new Object[0]));
                args.setCancel(true);
            }
        }
    }

    /**
     * Asks for confirmation before clearing the first selected row, and only when its evaluator
     * text is not empty; with no selection nothing happens.
     */
    private void handleEmptyEvaluator(DynamicObject contentDy) {
        EntryGrid entryGrid = this.getControl(getEntryName(contentDy));
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows == null || selectRows.length == 0) {
            return;
        }

        DynamicObjectCollection entity = this.getModel().getEntryEntity(getEntryName(contentDy));
        DynamicObject evaluatorDy = entity.get(selectRows[0]);

        //判断评价者是否为空,不为空时提示信息,确认后清空评价者;
        String evaluator ;
        if(HRStringUtils.equals(contentDy.getString("evaledobjtype"),"10")) {
            evaluator = evaluatorDy.getString("evaluator_tag");
        }else{
            evaluator = evaluatorDy.getString("evaluatororg_tag");
        }
        if (!evaluator.isEmpty()) {
            ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("evaluator_empty", this);
            this.getView().showConfirm(ResManager
                    .loadKDString("清空后将无法恢复，确定清空该行评价者数据？", "EvaluatorRealPlugin_5", "sihc-soeem-formplugin"), MessageBoxOptions.OKCancel, confirmCallBackListener);
        }
    }

    private void showMessage(StringJoiner stringJoiner, BeforeDoOperationEventArgs args) {
        if (!stringJoiner.toString().isEmpty()) {
            // 判断错误信息是否为单个错误
            String[] split = stringJoiner.toString().split("\r\n");
            // One line is shown as a tip and several as a dialog; either way the operation is
            // cancelled.
            if (split.length == 1) {
                this.getView().showTipNotification(stringJoiner.toString());
            } else {
                this.getView().showMessage(ResManager.loadKDString("操作失败", "EvalOuterObjectPlugin_4",
                        "sihc-soeem-formplugin", new Object[0]), stringJoiner.toString(), MessageTypes.Default);
            }
            args.setCancel(true);
        }
    }

    /**
     * 校验评价主体
     * @param formOperate
     * @param evalMainBody
     * @param args
     * @param contentDy
     */
    private void validIsEvalBody(FormOperate formOperate, String evalMainBody, BeforeDoOperationEventArgs args,DynamicObject contentDy) {
        //评价者和指定人时，若无评价主体则拦截
        if(KEY_FORMOPERATE_EVALUATOR.contains(formOperate.getOperateKey()) &&
                HRStringUtils.equals(evalMainBody, "10")){
            // For the pick and edit operations with main body "10", every selected row must have
            // an evaluation body, read from "evalbody" for persons and "evalbodyorg" otherwise.
            // The first row without one cancels the operation with a tip.
            EntryGrid entryGrid = this.getControl(getEntryName(contentDy));
            int[] selectRows = entryGrid.getSelectRows();
            DynamicObjectCollection entryEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection(getEntryName(contentDy));
            for (int index = 0; index < selectRows.length; index ++) {
                DynamicObject evalBody ;
                if(HRStringUtils.equals(contentDy.getString("evaledobjtype"),"10")) {
                    evalBody = entryEntity.get(selectRows[index]).getDynamicObject("evalbody");
                }else{
                    evalBody = entryEntity.get(selectRows[index]).getDynamicObject("evalbodyorg");
                }
                if(HRObjectUtils.isEmpty(evalBody)){
                    this.getView().showTipNotification(ResManager
                            .loadKDString("请设置评价主体。", "EvaluatorRealPlugin_0", "sihc-soeem-formplugin"));
                    args.setCancel(true);
                    return;
                }
            }
        }
    }


    @Override
    public void beforePropertyChanged(PropertyChangedArgs e) {
        super.beforePropertyChanged(e);

        // Before the main body or outer switch changes, its current value is stored in the page
        // cache so a cancelled confirmation can put it back.
        if (HRStringUtils.equals(e.getProperty().getName(), "evalmainbody")) {
            this.getView().getPageCache().put("evalmainbody_cache", this.getModel().getValue("evalmainbody").toString());
        }

        if (HRStringUtils.equals(e.getProperty().getName(), "setouterevaluator")) {
            this.getView().getPageCache().put("setouterevaluator_cache", this.getModel().getValue("setouterevaluator").toString());
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();

        // Confirmed: the new switch value is saved to the content row, all evaluator rows are
        // cleared and re-rendered with true, and the "zero" layout is applied. Cancelled: "10" is
        // put back under a suppress flag, because "10" is the only value this confirmation is
        // raised from.
        if ("specificevaluator_change".equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(result)) {
                DynamicObject contentEntry = getCurEvalContDynObj(this.getView());
                contentEntry.set("specificevaluator",  this.getView().getModel().getValue("specificevaluator"));
                DynamicObjectCollection evaluatorRealSubEntry = contentEntry.getDynamicObjectCollection("evaluatorrealsubentry");
                evaluatorRealSubEntry.clear();
                renderEvaluatorInfoEntry(this.getView(),(AbstractFormDataModel) this.getModel(), getCurEvalContDynObj(this.getView()), evaluatorRealSubEntry, true);
                IFormView view = this.getView();
                view.getParentView().updateView("contententryentity");
                view.getParentView().updateView("evaluatorrealsubentry");
                view.getParentView().updateView("realoutsidersubentry");
                this.getView().sendFormAction(this.getView().getParentView());
                String evaledObjType = contentEntry.getString("evaledobjtype");
                // 渲染评价被评价对象分录-个人（这里是基于DynamicObjectCollection来加载的，不是从Model取的）
                if(HRStringUtils.equals(evaledObjType,"10")){
                    DynamicObjectCollection objInfoPerSubEntry = contentEntry.getDynamicObjectCollection("objinfopersubentry");
                    renderEvaluatorInfoEntryPer(this.getView(),(AbstractFormDataModel) this.getModel(), contentEntry, objInfoPerSubEntry, contentEntry.getDynamicObjectCollection("evaluatorrealsubentry"));
                }
                // 渲染评价被评价对象分录-机构（这里是基于DynamicObjectCollection来加载的，不是从Model取的）
                if(HRStringUtils.equals(evaledObjType,"20")){
                    DynamicObjectCollection objInfoOrgSubEntry = contentEntry.getDynamicObjectCollection("objinfoorgsubentry");
                    renderEvaluatorInfoEntryOrg(this.getView(),(AbstractFormDataModel) this.getModel(), contentEntry, objInfoOrgSubEntry, contentEntry.getDynamicObjectCollection("evaluatorrealsubentry"));
                }

                Pair<Set<String>, Set<String>> initVisibleIdPair = visibleIdMap.get("zero");
                this.getView().setVisible(true, initVisibleIdPair.getLeft().stream().toArray(String[]::new));
                this.getView().setVisible(false, initVisibleIdPair.getRight().stream().toArray(String[]::new));
            } else { // 取消时恢复原值
                // The flag must be set before setValue, since setValue fires propertyChanged,
                // which uses the flag to skip its own handling.
                this.getView().getPageCache().put("ischange_specificevaluator", "change");
                this.getModel().setValue("specificevaluator", "10");
                updateContentModel("specificevaluator", this.getView());
            }
        }

        //评价主体选择是 -> 否
        if ("evalmainbody_no_change".equals(callBackId)) {
            // Main body switched from "10" to "20" and confirmed: the value is saved, evaluator
            // rows are cleared and re-rendered, and the "one_zero" layout is applied. Cancelled:
            // the cached old value is restored under a suppress flag.
            if (MessageBoxResult.Yes.equals(result)) {
                DynamicObject contentEntry = getCurEvalContDynObj(this.getView());
                contentEntry.set("evalmainbody",  this.getView().getModel().getValue("evalmainbody"));

                DynamicObjectCollection evaluatorRealSubEntry = contentEntry.getDynamicObjectCollection("evaluatorrealsubentry");
                evaluatorRealSubEntry.clear();
                renderEvaluatorInfoEntry(this.getView(),(AbstractFormDataModel) this.getModel(), getCurEvalContDynObj(this.getView()), evaluatorRealSubEntry, true);
                IFormView view = this.getView();
                view.getParentView().updateView("contententryentity");
                view.getParentView().updateView("evaluatorrealsubentry");
                view.getParentView().updateView("realoutsidersubentry");
                this.getView().sendFormAction(this.getView().getParentView());

                String evaledObjType = contentEntry.getString("evaledobjtype");
                // 渲染评价被评价对象分录-个人（这里是基于DynamicObjectCollection来加载的，不是从Model取的）
                if(HRStringUtils.equals(evaledObjType,"10")){
                    DynamicObjectCollection objInfoPerSubEntry = contentEntry.getDynamicObjectCollection("objinfopersubentry");
                    renderEvaluatorInfoEntryPer(this.getView(),(AbstractFormDataModel) this.getModel(), contentEntry, objInfoPerSubEntry, contentEntry.getDynamicObjectCollection("evaluatorrealsubentry"));
                }
                // 渲染评价被评价对象分录-机构（这里是基于DynamicObjectCollection来加载的，不是从Model取的）
                if(HRStringUtils.equals(evaledObjType,"20")){
                    DynamicObjectCollection objInfoOrgSubEntry = contentEntry.getDynamicObjectCollection("objinfoorgsubentry");
                    renderEvaluatorInfoEntryOrg(this.getView(),(AbstractFormDataModel) this.getModel(), contentEntry, objInfoOrgSubEntry, contentEntry.getDynamicObjectCollection("evaluatorrealsubentry"));
                }

                Pair<Set<String>, Set<String>> initVisibleIdPair = visibleIdMap.get("one_zero");
                this.getView().setVisible(true, initVisibleIdPair.getLeft().stream().toArray(String[]::new));
                this.getView().setVisible(false, initVisibleIdPair.getRight().stream().toArray(String[]::new));
            } else { // 取消时恢复缓存的原值
                this.getView().getPageCache().put("ischange_evalmainbody_no", "change");
                this.getModel().setValue("evalmainbody", this.getView().getPageCache().get("evalmainbody_cache"));
                updateContentModel("specificevaluator", this.getView());
            }
        }

        //评价主体选择否 -> 是
        if ("evalmainbody_yes_change".equals(callBackId)) {
            // Main body switched from "20" to "10" and confirmed: the same clear-and-re-render,
            // then the "one_one" layout that shows the evaluation body columns.
            if (MessageBoxResult.Yes.equals(result)) {
                DynamicObject contentEntry = getCurEvalContDynObj(this.getView());
                contentEntry.set("evalmainbody",  this.getView().getModel().getValue("evalmainbody"));

                DynamicObjectCollection evaluatorRealSubEntry = contentEntry.getDynamicObjectCollection("evaluatorrealsubentry");
                evaluatorRealSubEntry.clear();
                renderEvaluatorInfoEntry(this.getView(),(AbstractFormDataModel) this.getModel(), getCurEvalContDynObj(this.getView()), evaluatorRealSubEntry, true);
                IFormView view = this.getView();
                view.getParentView().updateView("contententryentity");
                view.getParentView().updateView("evaluatorrealsubentry");
                view.getParentView().updateView("realoutsidersubentry");
                this.getView().sendFormAction(this.getView().getParentView());

                String evaledObjType = contentEntry.getString("evaledobjtype");
                // 渲染评价被评价对象分录-个人（这里是基于DynamicObjectCollection来加载的，不是从Model取的）
                if(HRStringUtils.equals(evaledObjType,"10")){
                    DynamicObjectCollection objInfoPerSubEntry = contentEntry.getDynamicObjectCollection("objinfopersubentry");
                    renderEvaluatorInfoEntryPer(this.getView(),(AbstractFormDataModel) this.getModel(), contentEntry, objInfoPerSubEntry, contentEntry.getDynamicObjectCollection("evaluatorrealsubentry"));
                }
                // 渲染评价被评价对象分录-机构（这里是基于DynamicObjectCollection来加载的，不是从Model取的）
                if(HRStringUtils.equals(evaledObjType,"20")){
                    DynamicObjectCollection objInfoOrgSubEntry = contentEntry.getDynamicObjectCollection("objinfoorgsubentry");
                    renderEvaluatorInfoEntryOrg(this.getView(),(AbstractFormDataModel) this.getModel(), contentEntry, objInfoOrgSubEntry, contentEntry.getDynamicObjectCollection("evaluatorrealsubentry"));
                }

                Pair<Set<String>, Set<String>> initVisibleIdPair = visibleIdMap.get("one_one");
                this.getView().setVisible(true, initVisibleIdPair.getLeft().stream().toArray(String[]::new));
                this.getView().setVisible(false, initVisibleIdPair.getRight().stream().toArray(String[]::new));
            } else { // 取消时恢复缓存的原值
                // The cached value from beforePropertyChanged is restored with the "yes" flag set,
                // so propertyChanged ignores the revert.
                this.getView().getPageCache().put("ischange_evalmainbody_yes", "change");
                this.getModel().setValue("evalmainbody", this.getView().getPageCache().get("evalmainbody_cache"));

                updateContentModel("evalmainbody", this.getView());
            }
        }

        if ("evaluator_empty".equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(result)) {
                // Confirmed clearing runs emptyEvaluator. Declining stores a cache marker and
                // refreshes the parent content entry.
                emptyEvaluator();
            } else {
                this.getView().getPageCache().put("evaluator_empty", "empty");
                this.getView().getParentView().updateView("contententryentity");
                this.getView().sendFormAction(this.getView().getParentView());
            }
        }

        //切换为不设置外部评价者
        if ("setouterevaluator_no_change".equals(callBackId)) {
            // Turning outer evaluators off and confirming saves the value and re-renders the
            // evaluator rows with true. Unlike the other confirmations, it does not clear
            // evaluatorrealsubentry here and does not change visibility.
            if (MessageBoxResult.Yes.equals(result)) {
                DynamicObject contentEntry = getCurEvalContDynObj(this.getView());
                contentEntry.set("setouterevaluator",  this.getView().getModel().getValue("setouterevaluator"));
                DynamicObjectCollection evaluatorRealSubEntry = contentEntry.getDynamicObjectCollection("evaluatorrealsubentry");
                renderEvaluatorInfoEntry(this.getView(),(AbstractFormDataModel) this.getModel(), getCurEvalContDynObj(this.getView()), evaluatorRealSubEntry, true);
                IFormView view = this.getView();
                view.getParentView().updateView("contententryentity");
                view.getParentView().updateView("evaluatorrealsubentry");
                view.getParentView().updateView("realoutsidersubentry");
                this.getView().sendFormAction(this.getView().getParentView());
                String evaledObjType = contentEntry.getString("evaledobjtype");
                // 渲染评价被评价对象分录-个人（这里是基于DynamicObjectCollection来加载的，不是从Model取的）
                if(HRStringUtils.equals(evaledObjType,"10")){
                    DynamicObjectCollection objInfoPerSubEntry = contentEntry.getDynamicObjectCollection("objinfopersubentry");
                    renderEvaluatorInfoEntryPer(this.getView(),(AbstractFormDataModel) this.getModel(), contentEntry, objInfoPerSubEntry, contentEntry.getDynamicObjectCollection("evaluatorrealsubentry"));
                }
                // 渲染评价被评价对象分录-机构（这里是基于DynamicObjectCollection来加载的，不是从Model取的）
                if(HRStringUtils.equals(evaledObjType,"20")){
                    DynamicObjectCollection objInfoOrgSubEntry = contentEntry.getDynamicObjectCollection("objinfoorgsubentry");
                    renderEvaluatorInfoEntryOrg(this.getView(),(AbstractFormDataModel) this.getModel(), contentEntry, objInfoOrgSubEntry, contentEntry.getDynamicObjectCollection("evaluatorrealsubentry"));
                }
            } else { // 取消时恢复缓存的原值
                // Cancelling restores the cached switch value under the "no" flag, which
                // changOuterEvaluator checks and removes.
                this.getView().getPageCache().put("ischange_setouterevaluator_no", "change");
                this.getModel().setValue("setouterevaluator", this.getView().getPageCache().get("setouterevaluator_cache"));
                updateContentModel("specificevaluator", this.getView());
            }
        }
    }

}
