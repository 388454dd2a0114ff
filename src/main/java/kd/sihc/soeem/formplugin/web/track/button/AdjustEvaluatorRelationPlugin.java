/*
 * Lets a user adjust who evaluates each evaluated object under one content row of a parent task
 * form, the row being picked by the custom parameter contententryentityid. Rows of this form's
 * grid (entryentity or entryentityorg) are matched by id to the parent's evaluatorrealsubentry
 * rows. There, inevaluator holds internal employees and outevaluator_tag holds comma-separated ids
 * of realoutsidersubentry rows for external evaluators. Operations are vetted in
 * beforeDoOperation, open dialogs in afterDoOperation, and are applied in closedCallBack or
 * confirmCallBack, which write to the parent model and push it with updateView and sendFormAction.
 * Two instance counters enforce a 500-evaluator cap within one callback.
 */
package kd.sihc.soeem.formplugin.web.track.button;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Optional;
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
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hrmp.bes.common.utils.OuterEvalFieldUtil;
import kd.sihc.soeem.business.domain.evalindicator.TaskAddevalIndicatorHelper;
import kd.sihc.soeem.formplugin.web.task.evolor.EvaluatorRealCommonPlugin;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Acts both as a dynamic form plugin and as an EvaluatorRealCommonPlugin, whose
 * renderEvaluatorInfoEntry, renderEvaluatorInfoEntryPer and renderEvaluatorInfoEntryOrg are called
 * from afterBindData. Instance fields live as long as the plugin instance. The static map is
 * shared by all instances and is only read after class initialisation.
 */
public class AdjustEvaluatorRelationPlugin extends HRDynamicFormBasePlugin implements EvaluatorRealCommonPlugin {

    /**
     * Maps a layout key to a pair of control key sets: the left set is made visible and the right
     * set hidden. afterBindData picks the key from specificevaluator and evalmainbody of the
     * content row. The sets are filled once in the static block and only read afterwards, so
     * sharing them across instances gives every form the same layouts.
     */
    private static final Map<String, Pair<Set<String>, Set<String>>> visibleIdMap = Maps.newHashMapWithExpectedSize(16);
    /**
     * Remembers, per row display name, the first evaluation body name seen in beforeDoOperation's
     * mixed-body check. Entries stay on the instance between operations. A name is overwritten
     * whenever it is met first in a later check, because perNameSet starts empty each time.
     */
    private final Map<String, String> seenEvalBodyName = Maps.newHashMapWithExpectedSize(16);
    /**
     * Counts internal employees newly added across all selected rows within one closedCallBack. An
     * employee already present anywhere in the content does not raise it. validEvaluatorCount
     * compares it with NEEDNUM, and closedCallBack resets it to 0 near its end, so it carries no
     * meaning between callbacks.
     */
    private int validEvaluatorCount = 0;
    /**
     * Remaining room under the 500 cap. validNeedEvaluatorNum sets it at the start of the two
     * internal-evaluator branches of closedCallBack, and it is reset to 0 afterwards. For example,
     * 120 distinct internal ids and 30 outer rows leave 500 - 150 = 350.
     */
    private int NEEDNUM = 0;
    private static final Log LOG = LogFactory.getLog(AdjustEvaluatorRelationPlugin.class);

    static {
        // 上半部分一对一的情况
        visibleIdMap.put("one_one", Pair.of(Sets.newHashSet("evalmainbody", "evalorinfoflex", "evalbodynamereal", "evalbodyweightreal", "evalbodydesreal", "setevalbody", "evalbodynamerealorg", "evalbodyweightrealorg", "evalbodydesrealorg"),
                Sets.newHashSet("evaluatornummax", "nospecificevaluatorflex")));
        // 上半部分一对多的情况
        visibleIdMap.put("one_zero", Pair.of(Sets.newHashSet("evalmainbody", "evalorinfoflex"),
                Sets.newHashSet("evaluatornummax", "evalbodynamereal", "evalbodyweightreal", "evalbodydesreal", "evalbodynamerealorg", "evalbodyweightrealorg", "evalbodydesrealorg", "nospecificevaluatorflex")));
        // 上半部分不可见
        visibleIdMap.put("zero", Pair.of(Sets.newHashSet("evaluatornummax", "nospecificevaluatorflex"),
                Sets.newHashSet("evalmainbody", "evalorinfoflex", "evalbodynamereal", "evalbodyweightreal", "evalbodydesreal", "setevalbody", "evalbodynamerealorg", "evalbodyweightrealorg", "evalbodydesrealorg")));
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The keys selectouter and selectinner are also operation keys handled in
        // beforeDoOperation and afterDoOperation. The toolbar gets an item-click listener.
        this.addClickListeners("selectouter");
        this.addClickListeners("selectinner");

        this.addItemClickListeners("opentoolbarap");
    }

    @Override
    public void afterBindData(EventObject e) { 
        super.afterBindData(e);
        // Reads the parent's content row for this form. beforeBindData has already copied its
        // specificevaluator, evaluatornummax and evalmainbody into this form's own model.
        DynamicObject contentEntry = getCurEvalContDynObj(this.getView());
        String bodyIsVisableKey;
        // Chooses the layout key. specificevaluator "10" with evalmainbody "10" gives one_one.
        // specificevaluator "10" with any other evalmainbody gives one_zero. Any other
        // specificevaluator gives zero.
        if (HRStringUtils.equals("10",contentEntry.getString("specificevaluator"))) {
            if (HRStringUtils.equals("10",contentEntry.getString("evalmainbody"))) {
                bodyIsVisableKey = "one_one";
            }
            else {
                bodyIsVisableKey = "one_zero";
            }
        }
        else {
            bodyIsVisableKey = "zero";
        }
        Pair<Set<String>, Set<String>> initVisibleIdPair = visibleIdMap.get(bodyIsVisableKey);
        // Within one key the visible and hidden sets never overlap, so the order of these two
        // calls does not change the result. Controls in neither set, such as setevalbody under
        // one_zero, keep their configured visibility.
        this.getView().setVisible(true,initVisibleIdPair.getLeft().stream().toArray(String[]::new));
        this.getView().setVisible(false,initVisibleIdPair.getRight().stream().toArray(String[]::new));
        // Only the grid matching evaledobjtype is shown. Values other than "10" and "20" leave
        // both grids as configured, while getEntryName still treats such values like "20".
        String evaledObjType = contentEntry.getString("evaledobjtype");
        if (HRStringUtils.equals(evaledObjType,"10")){
            this.getView().setVisible(true, "entryentity");
            this.getView().setVisible(false, "entryentityorg");
        }
        if (HRStringUtils.equals(evaledObjType,"20")){
            this.getView().setVisible(true, "entryentityorg");
            this.getView().setVisible(false, "entryentity");
        }

        // 赋值,执行带中间事件的调整
        IFormView parentView = this.getView().getParentView();
        // Calls renderEvaluatorInfoEntry for every content row of the parent, not only the current
        // one, passing each row's evaluatorrealsubentry and false. The parent grids are refreshed
        // once after the loop.
        DynamicObjectCollection contents = parentView.getModel().getEntryEntity("contententryentity");
        for (DynamicObject content : contents) {
            DynamicObjectCollection evaluatorRealSubEntry = content.getDynamicObjectCollection("evaluatorrealsubentry");
            this.renderEvaluatorInfoEntry(getView(), (AbstractFormDataModel) this.getModel(), content, evaluatorRealSubEntry, false);
        }
        IFormView view = this.getView();
        // Refreshes the parent's content grid, evaluator sub-entry and outer sub-entry.
        // sendFormAction is then called with the parent view so that those refreshes reach the
        // parent page from this child view.
        view.getParentView().updateView("contententryentity");
        view.getParentView().updateView("evaluatorrealsubentry");
        view.getParentView().updateView("realoutsidersubentry");
        view.sendFormAction(view.getParentView());

        // 人员不能兼任
        if (HRStringUtils.equals(evaledObjType,"10")){
            DynamicObjectCollection objInfoPerSubEntry = contentEntry.getDynamicObjectCollection("objinfopersubentry");
            this.renderEvaluatorInfoEntryPer(getView(), (AbstractFormDataModel) this.getModel(), contentEntry,objInfoPerSubEntry,contentEntry.getDynamicObjectCollection("evaluatorrealsubentry"));
        }
        // 机构不能兼任
        if (HRStringUtils.equals(evaledObjType,"20")){
            DynamicObjectCollection objInfoOrgSubEntry = contentEntry.getDynamicObjectCollection("objinfoorgsubentry");
            this.renderEvaluatorInfoEntryOrg(getView(), (AbstractFormDataModel) this.getModel(), contentEntry,objInfoOrgSubEntry,contentEntry.getDynamicObjectCollection("evaluatorrealsubentry"));
        }
        // Runs last, so its visibility changes override those applied above from visibleIdMap.
        handleAnon(this.getView(),contentEntry.getString("specificevaluator"));
    }

    /**
     * Hides evalorinfoflex and flexpanelap and shows nospecificevaluatorflex only when the
     * parent's realorcryptonym is "1" and specificEvaluator is "20". In every other case the
     * layout set in afterBindData stays.
     */
    private void handleAnon(IFormView view, String specificEvaluator) {
        String realAnonymous = view.getParentView().getModel().getDataEntity().getString("realorcryptonym");
        if ("1".equals(realAnonymous) && HRStringUtils.equals( "20",specificEvaluator)) {
            this.getView().setVisible(false,"evalorinfoflex");
            this.getView().setVisible(true,"nospecificevaluatorflex");
            this.getView().setVisible(false,"flexpanelap");
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // The content row is looked up before the success check, so it is fetched even for failed
        // operations. Only the delevaluator case uses it.
        DynamicObject contentEntry = getCurEvalContDynObj(this.getView());
        // Nothing is opened unless the operation result exists and reports success.
        if (ObjectUtils.isEmpty(args.getOperationResult()) || !args.getOperationResult().isSuccess()) {
            return;
        }
        String operateKey = args.getOperateKey();
        // Each key opens a dialog whose close callback id selects the branch in closedCallBack.
        // editinner maps to selectinner (replace internal), selectinner to add_selectinner (append
        // internal), selectouter to soeem_setoutevaluator (append external), editouter to
        // soeem_editsetoutevaluator (replace external), and delevaluator to
        // soeem_trackdelevaluator. Any other key does nothing here.
        switch (operateKey) {
            case "editinner":
                // 选择内部参评人
                showEmployeeF7();
                break;
            case "editouter":
                // 编辑外部参评人
                editOuter();
                break;
            case "selectinner":
                // 添加内部评价者
                addInnerEvaluatorF7();
                break;
            case "selectouter":
                // 新增外部评价者
                showOuter();
                break;
            case "delevaluator":
                showDeleEvaluator(contentEntry.getString("evaledobjtype"));
                break;
        }
    }

    private void showDeleEvaluator(String evaledObjType) {
        // isSelectData returns true after showing a tip when nothing is selected, so true means
        // stop.
        Boolean selectData = isSelectData();
        if (selectData) {
            return;
        }
        DynamicObject contentDy = getContentDy();
        EntryGrid entryGrid = this.getControl(getEntryName(contentDy));
        // Passes every selected row index, together with the content id, to the delete dialog. The
        // list the dialog returns is handled in the soeem_trackdelevaluator part of
        // closedCallBack.
        int[] selectRows = entryGrid.getSelectRows();
        //删除评价者
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("soeem_trackdelevaluator");
        formShowParameter.setCustomParam("selectRows", selectRows);
        formShowParameter.setCustomParam("contententryentityid", this.getView().getFormShowParameter().getCustomParam("contententryentityid"));
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "soeem_trackdelevaluator"));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(formShowParameter);
    }

    /**
     * Opens the multi-select employee list used to replace internal evaluators. Its result comes
     * back as selectinner in closedCallBack, which overwrites the inevaluator set of each selected
     * row with the picked employees.
     */
    private void showEmployeeF7() {
        // 设置为多选
        ListShowParameter ff = ShowFormHelper.createShowListForm("hrpi_employeef7querylist", true);
        ff.setShowApproved(false);
        // 卡片id
        ff.setFormId("hrpi_employeetreelistf7");
        ff.setShowUsed(true);
        // 人员列表页面支持右键显示人员及姓名
        ff.setCustomParam("nameKey", "person.name");
        ff.setCustomParam("numberKey", "person.number");
        ff.setCloseCallBack(new CloseCallBack(this, "selectinner"));
        DynamicObject contentDy = getContentDy();
        EntryGrid entryGrid = this.getControl(getEntryName(contentDy));
        int[] selectRows = entryGrid.getSelectRows();
        // The grid selection is read before this check. With no selection the list is not shown.
        if (isSelectData()) {
            return;
        }
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(this.getEntryName(contentDy));
        // Only the first selected row's existing internal evaluators are pre-selected in the list,
        // even when several rows are selected.
        DynamicObject dynamicObject = entryEntity.get(selectRows[0]);
        DynamicObjectCollection subEvaluatorRealCol = contentDy.getDynamicObjectCollection("evaluatorrealsubentry");
        // The sub-entry row is found by matching its id against the grid row's id.
        // getEvaluatorRealSubEntryDy returns an object in all cases.
        DynamicObject evaluatorRealDy = getEvaluatorRealSubEntryDy(subEvaluatorRealCol, dynamicObject);
        if (evaluatorRealDy != null) {
            DynamicObjectCollection collection = evaluatorRealDy.getDynamicObjectCollection("inevaluator");
            if (!collection.isEmpty() && collection.size() > 0) {
                List<Long> employes = new ArrayList<>(entryEntity.size());
                // Pre-selection uses the employee ids held under fbasedataid.id in the
                // multi-basedata rows of inevaluator.
                collection.forEach(entity -> employes.add(entity.getLong("fbasedataid.id")));
                ff.setSelectedRows(employes.toArray());
            }
        }
        // 只有在职人员
        QFilter businessstatusFilter = new QFilter("businessstatus", "=", "1");
        // 当前人员信息
        QFilter cFilter = new QFilter("iscurrentversion", "=", "1");
        // The two filters are joined with and into one QFilter before being added, so a listed
        // employee must satisfy both.
        ff.getListFilterParameter().getQFilters().add(businessstatusFilter.and(cFilter));
        this.getView().showForm(ff);
    }

    private void editOuter() {
        IDataModel model = this.getModel();
        DynamicObject contentDy = getContentDy();

        FormShowParameter formShowParameter = new FormShowParameter();
        // Uses the grid's current row, not the selection, to choose whose outer ids are passed as
        // outerIds. The dialog opens in edit status, and its result replaces that row's outer list
        // in closedCallBack.
        int entryentityIndex = model.getEntryCurrentRowIndex(getEntryName(contentDy));
        DynamicObjectCollection entryEntity = model.getEntryEntity(this.getEntryName(contentDy));
        DynamicObject outerDy = entryEntity.get(entryentityIndex);
        formShowParameter.setCustomParam("outerIds", outerDy.getString(this.getEvaluatorRealName(contentDy)));
        formShowParameter.setCustomParam("contententryentityid", this.getView().getFormShowParameter().getCustomParam("contententryentityid"));
        formShowParameter.setFormId("soeem_trackoutevaluator");
        formShowParameter.setStatus(OperationStatus.EDIT);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "soeem_editsetoutevaluator"));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(formShowParameter);
    }

    /**
     * Adds internal evaluators without pre-selection. Its result comes back as add_selectinner,
     * which merges the picked employees with those already on each selected row.
     */
    private void addInnerEvaluatorF7() {
        Boolean selectData = isSelectData();
        if (selectData) {
            return;
        }
        // 设置为多选
        ListShowParameter ff = ShowFormHelper.createShowListForm("hrpi_employeef7querylist", true);
        ff.setShowApproved(false);
        // 卡片id
        ff.setFormId("hrpi_employeetreelistf7");
        ff.setShowUsed(true);
        // 人员列表页面支持右键显示人员及姓名
        ff.setCustomParam("nameKey", "person.name");
        ff.setCustomParam("numberKey", "person.number");
        ff.setCloseCallBack(new CloseCallBack(this, "add_selectinner"));
        // 只有在职人员
        QFilter businessstatusFilter = new QFilter("businessstatus", "=", "1");
        // 当前人员信息
        QFilter cFilter = new QFilter("iscurrentversion", "=", "1");
        // Besides the two filters also used in showEmployeeF7, this list leaves out employees
        // whose person.name is null.
        QFilter employNameFilter = new QFilter("person.name", "!=", null);
        ff.getListFilterParameter().getQFilters().add(businessstatusFilter.and(cFilter).and(employNameFilter));
        this.getView().showForm(ff);
    }

    /**
     * Opens the outer-evaluator dialog in add-new status. The maps it returns are appended to the
     * selected rows in the soeem_setoutevaluator branch of closedCallBack.
     */
    private void showOuter() {
        Boolean selectData = isSelectData();
        if (selectData) {
            return;
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("soeem_trackoutevaluator");
        formShowParameter.setStatus(OperationStatus.ADDNEW);
        formShowParameter.setCustomParam("contententryentityid", this.getView().getFormShowParameter().getCustomParam("contententryentityid"));
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "soeem_setoutevaluator"));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(formShowParameter);
    }

    /**
     * Resolves the current content row from the parent model through TaskAddevalIndicatorHelper.
     * The contententryentityid parameter is cast to Long here, whereas getCurEvalContDynObj
     * compares its string form.
     */
    private DynamicObject getContentDy() {
        IFormView parentView = this.getView().getParentView();
        IDataModel parentViewModel = parentView.getModel();
        Long contentId = (Long) this.getView().getFormShowParameter().getCustomParam("contententryentityid");
        DynamicObjectCollection contententryEntity = parentViewModel.getEntryEntity("contententryentity");
        DynamicObject contentDy = TaskAddevalIndicatorHelper.getContentDy(contententryEntity, contentId);
        return contentDy;
    }

    /**
     * Grid key for this content: entryentity when evaledobjtype is "10", and entryentityorg for
     * any other value, including null.
     */
    private String getEntryName(DynamicObject contentDy) {
        String entryName;
        String evaledObjType = contentDy.getString("evaledobjtype");
        if (HRStringUtils.equals(evaledObjType, "10")) {
            entryName = "entryentity";
        } else {
            entryName = "entryentityorg";
        }
        return entryName;
    }

    /**
     * Linear search by id. Returns a new, empty DynamicObject rather than null when no sub-entry
     * row has the grid row's id.
     */
    private DynamicObject getEvaluatorRealSubEntryDy(DynamicObjectCollection subEvaluatorRealCol, DynamicObject dynamicObject) {
        for (DynamicObject object : subEvaluatorRealCol) {
            Long evaluatorRealId = object.getLong("id");
            if (evaluatorRealId.equals(dynamicObject.getLong("id"))) {
                return object;
            }
        }
        return new DynamicObject();
    }

    /**
     * Names the grid field that holds the comma-separated outer ids: evaluatorrealid_tag for "10",
     * evaluatorrealidorg_tag otherwise.
     */
    private String getEvaluatorRealName(DynamicObject contentDy) {
        String EvaluatorRealName;
        String evaledObjType = contentDy.getString("evaledobjtype");
        if (HRStringUtils.equals(evaledObjType, "10")) {
            EvaluatorRealName = "evaluatorrealid_tag";
        } else {
            EvaluatorRealName = "evaluatorrealidorg_tag";
        }
        return EvaluatorRealName;
    }

    // 判断是否选中数据
    private Boolean isSelectData() {
        DynamicObject contentDy = getContentDy();
        EntryGrid entryGrid = this.getControl(getEntryName(contentDy));
        int[] selectRows = entryGrid.getSelectRows();
        // A null or empty selection yields true, the signal for callers to stop. Any selected row
        // yields false.
        if (selectRows == null || selectRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "SetIndicatorPlugin_1", "sihc-soeem-formplugin"));
            return true;
        }
        return false;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Handles only the evaluator_empty confirmation raised by handleEmptyEvaluator. Yes clears
        // the first selected row through emptyEvaluator. Any other answer stores "empty" in the
        // page cache under the same key and refreshes the parent content grid.
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        if ("evaluator_empty".equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(result)) {
                emptyEvaluator();
            } else {
                this.getView().getPageCache().put("evaluator_empty", "empty");
                // 执行操作刷新左侧并回到上一个界面
                this.getView().getParentView().updateView("contententryentity");
                this.getView().sendFormAction(this.getView().getParentView());
            }
        }
    }

    /**
     * Clears the evaluators of the first selected grid row only. First, outer rows no longer
     * referenced elsewhere are deleted from the parent. Then the matching sub-entry's internal set
     * and outer tag are blanked. Last, this grid row's display text, outer ids and employee column
     * are reset.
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
        // 此处加一步，左侧内容明细分录回到上一上次。
        this.getView().getParentView().getModel().setEntryCurrentRowIndex("contententryentity", TaskAddevalIndicatorHelper.getContentIndex(contentDy, this.getView()));

        DynamicObjectCollection entity = this.getModel().getEntryEntity(this.getEntryName(contentDy));
        DynamicObject evaluatorDy = (DynamicObject) entity.get(selectRows[0]);

        // 删除外部参评人
        clearEvaluatorOuter(evaluatorDy, subOutRealEntryCol, parentViewModel, contentDy, subEvaluatorRealCol);
        // 删除内部参评人
        clearEvaluatorInter(subEvaluatorRealCol, evaluatorDy, parentViewModel);

        // 设置外部评价者和内部评价者为空
        if (HRStringUtils.equals(evaledObjType, "10")) {
            // An empty Long array clears the multi-basedata employee column, while the text and id
            // fields are set to null.
            this.getModel().setValue("evaluator_tag", null, selectRows[0]);
            this.getModel().setValue("evaluatorrealid_tag", null, selectRows[0]);
            this.getModel().setValue("employee", new Long[]{}, selectRows[0]);
        } else {
            this.getModel().setValue("evaluatororg_tag", null, selectRows[0]);
            this.getModel().setValue("evaluatorrealidorg_tag", null, selectRows[0]);
            this.getModel().setValue("employeeorg", new Long[]{}, selectRows[0]);
        }
        // 更新页面数据
        this.getView().updateView("entryentity");
        this.getView().updateView("entryentityorg");
        parentView.updateView("evaluatorrealsubentry");
        parentView.updateView("realoutsidersubentry");
        // 第二个页面如果用到数据，需要调用这个方法
        this.getView().sendFormAction(parentView);
    }

    /**
     * Parses the grid row's outer id list, then collects the index of each parent outer row whose
     * id is listed and that no other evaluatorrealsubentry row references. For example, with ids
     * "7,9" where 9 is also on another row, only the row with id 7 is deleted.
     */
    private void clearEvaluatorOuter(DynamicObject evaluatorDy, DynamicObjectCollection subOutRealEntryCol, IDataModel parentViewModel, DynamicObject contentDy, DynamicObjectCollection subEvaluatorRealCol) {
        // 删除外部参评人
        String evaluatorReal = evaluatorDy.getString(getEvaluatorRealName(contentDy));
        if (HRStringUtils.isNotEmpty(evaluatorReal) && evaluatorReal != "") {
            String[] evaluatorRealIds = evaluatorReal.split(",");
            List<Integer> indexInt = Lists.newArrayListWithExpectedSize(10);
            List<Long> outerList = Lists.newArrayListWithExpectedSize(10);
            for (String outerId : evaluatorRealIds) {
                // Long.parseLong throws on any non-numeric piece, so the tag must hold only digits
                // separated by commas.
                outerList.add(Long.parseLong(outerId));
            }
            // 循环评价主体，判断评价主体中外部参评人id是否重复，如果没有，则删除
            int index = 0;
            while (index < subOutRealEntryCol.size()) {
                Long entryid = ((DynamicObject) subOutRealEntryCol.get(index)).getLong("id");
                if (outerList.contains(entryid)) {
                    // 比对其他行中的外部评价者属性是否相同
                    Boolean validOuterIdIsEqual = validOuterIdIsEqual(entryid, subEvaluatorRealCol, evaluatorDy);
                    if (!validOuterIdIsEqual) {
                        indexInt.add(index);
                    }
                }
                index++;
            }
            // Indexes are collected in one ascending pass and deleted together afterwards, so no
            // deletion shifts an index that is still to be visited.
            int[] indexIntArray = indexInt.stream().mapToInt(i -> i).toArray();
            // 此处加一步，左侧内容明细分录回到上一上次。
            this.getView().getParentView().getModel().setEntryCurrentRowIndex("contententryentity", TaskAddevalIndicatorHelper.getContentIndex(contentDy, this.getView()));
            parentViewModel.deleteEntryRows("realoutsidersubentry", indexIntArray);
        }
    }

    /**
     * 清理内部参评人
     * @param subEvaluatorRealCol 评价者内部
     */
    private void clearEvaluatorInter(DynamicObjectCollection subEvaluatorRealCol, DynamicObject evaluatorDy, IDataModel parentViewModel) {
        // Blanks inevaluator and outevaluator_tag on each sub-entry row whose id equals the grid
        // row's id. The index passed to the parent model is the sub-entry index under the current
        // content row, which emptyEvaluator sets first.
        int i = 0;
        while (i < subEvaluatorRealCol.size()) {
            Long evalObjId = ((DynamicObject) subEvaluatorRealCol.get(i)).getLong("id");
            if (evalObjId.equals(evaluatorDy.getLong("id"))) {
                parentViewModel.setValue("inevaluator", new Long[]{}, i);
                parentViewModel.setValue("outevaluator_tag",null,i);
            }
            i++;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Dispatches on the close action id. Each branch reads the selected grid rows, writes
        // through the parent model or into the content row's collections, and collects per-row
        // repeat messages in one StringJoiner, shown once at the end of that branch.
        String actionId = closedCallBackEvent.getActionId();
        StringJoiner stringJoiner = new StringJoiner("\r\n");
        IFormView parentView = this.getView().getParentView();
        IDataModel parentViewModel = parentView.getModel();
        DynamicObject contentDy = getContentDy();

        DynamicObjectCollection subOutRealEntryCol = contentDy.getDynamicObjectCollection("realoutsidersubentry");
        DynamicObjectCollection subEvaluatorRealCol = contentDy.getDynamicObjectCollection("evaluatorrealsubentry");

        // Index of the current content row in the parent. The four-argument setValue needs it to
        // address a sub-entry row under a given content row.
        int contentIndex = TaskAddevalIndicatorHelper.getContentIndex(contentDy, this.getView());
        EntryGrid entryGrid = this.getControl(getEntryName(contentDy));
        int[] selectRows = entryGrid.getSelectRows();
        DynamicObjectCollection entity = this.getModel().getEntryEntity(this.getEntryName(contentDy));
        // 新增外部参评人
        if (HRStringUtils.equals(actionId, "soeem_setoutevaluator")) {
            List<Map<String, String>> returnData = (List<Map<String, String>>) closedCallBackEvent.getReturnData();
            if (returnData != null && selectRows != null && selectRows.length > 0) {
                // 将外部参评人信息设置到字段上，连带传递进来的一组数据进行处理
                for (int selectRow : selectRows) {
                    Map<String, String> evalBodyRepeatNameMap = Maps.newHashMapWithExpectedSize(16);
                    DynamicObject dynamicObject = entity.get(selectRow);
                    // A null row still adds an entry to the joiner through setShowTipMessage, and
                    // that entry is empty because the map is empty.
                    if (dynamicObject == null) {
                        setShowTipMessage(evalBodyRepeatNameMap, dynamicObject, stringJoiner);
                        continue;
                    }
                    DynamicObject evaluatorRealDy = getEvaluatorRealSubEntryDy(subEvaluatorRealCol, dynamicObject);
                    // The old id list comes from this form's grid row, not from the sub-entry's
                    // outevaluator_tag.
                    String oldEvaluatorRealId = dynamicObject.getString(this.getEvaluatorRealName(contentDy));
                    if (evaluatorRealDy!= null) {
                        setOuterIdsValue(oldEvaluatorRealId, returnData, subOutRealEntryCol, selectRow, evaluatorRealDy, subEvaluatorRealCol,evalBodyRepeatNameMap);
                    }
                    setShowTipMessage(evalBodyRepeatNameMap, dynamicObject, stringJoiner);
                }
                showTipMessage(stringJoiner);
            }
            // 编辑外部参评人
        } else if (HRStringUtils.equals(actionId, "soeem_editsetoutevaluator")) {
            List<Map<String, String>> returnData = (List<Map<String, String>>) closedCallBackEvent.getReturnData();
            if (returnData != null && selectRows != null && selectRows.length > 0) {
                // 将外部参评人信息设置到字段上，连带传递进来的一组数据进行处理
                for (int selectRow : selectRows) {
                    Map<String, String> evalBodyRepeatNameMap = Maps.newHashMapWithExpectedSize(16);
                    DynamicObject dynamicObject = entity.get(selectRow);
                    if (dynamicObject == null) {
                        setShowTipMessage(evalBodyRepeatNameMap, dynamicObject, stringJoiner);
                        continue;
                    }
                    DynamicObject evaluatorRealDy = getEvaluatorRealSubEntryDy(subEvaluatorRealCol, dynamicObject);
                    if (evaluatorRealDy != null) {
                        deleteOuterByReal(subOutRealEntryCol, evaluatorRealDy,parentViewModel,contentDy,subEvaluatorRealCol);
                        editSetOuterIdsValue(returnData, subOutRealEntryCol, selectRow, evaluatorRealDy, subEvaluatorRealCol,evalBodyRepeatNameMap);
                    }
                    setShowTipMessage(evalBodyRepeatNameMap, dynamicObject, stringJoiner);

                }
                showTipMessage(stringJoiner);
            }
            //添加内部参评人
        } else if (HRStringUtils.equals(actionId, "selectinner")) {
            DynamicObject dynamicObject = entity.get(selectRows[0]);
            DynamicObject evaluatorRealDy = getEvaluatorRealSubEntryDy(subEvaluatorRealCol, dynamicObject);
            if (evaluatorRealDy != null) {
                // Position of the first selected row's sub-entry. Its inevaluator is emptied
                // before the cap is computed, so its old members count against the 500 only if
                // they also sit on another row.
                int evaluatorRealDyIndex = getEvaluatorRealDyIndex(subEvaluatorRealCol, evaluatorRealDy);
                Long startTime = System.currentTimeMillis();
                List<DynamicObject> innerDyList = getInnerDyList(closedCallBackEvent);
                Long endTime = System.currentTimeMillis();
                LOG.info("getInnerDyList execution time: " + (endTime - startTime) + " milliseconds");
                // An empty pick returns before anything is cleared, and so also skips the counter
                // reset and refresh at the end of the method.
                if (innerDyList.isEmpty()){
                    return;
                }
                // 先将原有的inevaluator相关删除了
                this.getView().getParentView().getModel().setValue("inevaluator", new Long[]{},evaluatorRealDyIndex,contentIndex);
                // Set before the loop, because validEvaluatorCount compares the running counter
                // with it for every picked employee.
                NEEDNUM = validNeedEvaluatorNum(subEvaluatorRealCol, subOutRealEntryCol);
                if (selectRows != null && selectRows.length > 0) {
                    for (int selectRow : selectRows) {
                        dynamicObject = entity.get(selectRow);
                        evaluatorRealDy = getEvaluatorRealSubEntryDy(subEvaluatorRealCol, dynamicObject);
                        evaluatorRealDyIndex = getEvaluatorRealDyIndex(subEvaluatorRealCol, evaluatorRealDy);
                        Map<String, String> evalBodyRepeatNameMap = Maps.newHashMapWithExpectedSize(16);
                        List<Long> employeIds = new ArrayList<>(10);
                        // evalmainbody is read from this form's model. When it is "10", each
                        // picked employee first goes through validNeedEvalbody, which looks at
                        // sibling rows of the same evaluated object. Otherwise only the cap check
                        // applies.
                        for (DynamicObject object : innerDyList) {
                            // 判断主体是否不能兼任
                            if (HRStringUtils.equals(getModel().getDataEntity(true).getString("evalmainbody"),"10")) {
                                // 判断是否存在此参评人
                                validNeedEvalbody(evaluatorRealDy,object,subEvaluatorRealCol,employeIds,actionId,evalBodyRepeatNameMap);
                            }
                            else {
                                // 判断内部参评人是否超出总数,如果存在此评价者就不用自增了
                                validEvaluatorCount(object, employeIds,subEvaluatorRealCol);
                            }
                        }
                        setShowTipMessage(evalBodyRepeatNameMap, dynamicObject, stringJoiner);
                        //重新设置
                        this.getView().getParentView().getModel().setValue("inevaluator", employeIds.toArray(new Long[]{}),evaluatorRealDyIndex,contentIndex);
                        // Mirrors the parent value into this grid's employee or employeeorg column
                        // by reading the sub-entry's inevaluator after the parent setValue, so
                        // both views show the same set.
                        this.getModel().setValue(this.getEmployeeName(contentDy), evaluatorRealDy.get("inevaluator"), selectRow);
                    }
                   
                }
                showTipMessage(stringJoiner);
                Long lastTime = System.currentTimeMillis();
                LOG.info("selectInner execution time: " + (lastTime - endTime) + " milliseconds");
            }
            // 新增内部参评人
        } else if (HRStringUtils.equals(actionId, "add_selectinner")) {
            // Appends internal evaluators. NEEDNUM is computed from the current data, nothing is
            // cleared first, and getOldAndNewInner merges the existing members back in.
            NEEDNUM = validNeedEvaluatorNum(subEvaluatorRealCol, subOutRealEntryCol);
            List<DynamicObject> innerDyList = getInnerDyList(closedCallBackEvent);
            if (innerDyList.isEmpty()){
                return;
            }
            if (selectRows != null && selectRows.length > 0) {
                for (int selectRow : selectRows) {
                    Map<String, String> evalBodyRepeatNameMap = Maps.newHashMapWithExpectedSize(16);
                    DynamicObject oldDynamicObject = entity.get(selectRow);
                    DynamicObject evaluatorRealDy = getEvaluatorRealSubEntryDy(subEvaluatorRealCol, oldDynamicObject);
                    if (evaluatorRealDy == null) {
                        continue;
                    }
                    int evaluatorRealDyIndex = getEvaluatorRealDyIndex(subEvaluatorRealCol, evaluatorRealDy);
                    List<Long> employeIds = new ArrayList<>(10);
                    for (DynamicObject dynamicObject : innerDyList) {
                        // 判断主体是否不能兼任
                        if (HRStringUtils.equals(getModel().getDataEntity(true).getString("evalmainbody"),"10")) {
                            validNeedEvalbody(evaluatorRealDy,dynamicObject,subEvaluatorRealCol,employeIds,actionId,evalBodyRepeatNameMap);
                        }
                        else {
                            Long employeId = dynamicObject.getLong("id");
                            // 判断内部评价者是否重复,重复就不用参评了也不用提示了
                            Boolean validInnerIsEqual = validInnerIsEqual(evaluatorRealDy,employeId);
                            // When evalmainbody is not "10", an employee already on this row is
                            // skipped silently and leaves the counter unchanged.
                            if (validInnerIsEqual) {
                                continue;
                            }
                            validEvaluatorCount(dynamicObject, employeIds,subEvaluatorRealCol);
                        }
                    }
                    // The row's repeat message is added before the merge. The merged list holds
                    // the existing ids first, then the new ones in pick order.
                    setShowTipMessage(evalBodyRepeatNameMap, oldDynamicObject, stringJoiner);
                    // 需要将要添加的人与原有的人综合整理
                    List<Long> innerEmployeIds = getOldAndNewInner(employeIds, evaluatorRealDy);
                    // 要从参评者那边取,这个是原有的集合
                    this.getView().getParentView().getModel().setValue("inevaluator", innerEmployeIds.toArray(new Long[]{}),evaluatorRealDyIndex,contentIndex);
                    this.getModel().setValue(this.getEmployeeName(contentDy), evaluatorRealDy.get("inevaluator"), selectRow);
                }
                showTipMessage(stringJoiner);
            }
        }
        // Counters are reset here for every action id, including ids that matched no branch, so
        // the next callback starts from zero.
        validEvaluatorCount = 0;
        NEEDNUM = 0;
        this.getView().updateView("evaluatorinfoflex");
        this.getView().getParentView().updateView("realoutsidersubentry");
        this.getView().getParentView().updateView("evaluatorrealsubentry");
        this.getView().sendFormAction(this.getView().getParentView());
        // Display strings are rebuilt for every grid row from its employee column and outer id
        // field, after the parent has been synced.
        setEvaluatorOrOrg(contentDy, subOutRealEntryCol, entity);
        this.getView().updateView("entryentity");
        this.getView().updateView("entryentityorg");
        // The refresh operation runs before the delete branch below, which syncs and refreshes
        // again afterwards.
        this.getView().invokeOperation("refresh");

        // Each returned map carries evaledobj, evalbody, employeeid and perdatasource. When
        // perdatasource is "1" the id goes to the internal removal list, otherwise to the external
        // one. Sub-entry rows are then rebuilt in their original order, and each matching row is
        // replaced by a copy that keeps only the members that were not removed.
        if (actionId.equals("soeem_trackdelevaluator")){
            List<Map<Object , Object >> returnData = (List<Map<Object,Object>>) closedCallBackEvent.getReturnData();
            DynamicObject content = this.getContentDy();
            Object evalmainbody = contentDy.get("evalmainbody");
            DynamicObjectCollection evaluatorrealsubentry = content.getDynamicObjectCollection("evaluatorrealsubentry");
            if (!HRObjectUtils.isEmpty(returnData)){
                // 主体可以兼任
                if (evalmainbody.equals("10")){
                    for (Map<Object,Object> returnDatum: returnData) {
                        Object evaledobj = returnDatum.get("evaledobj");
                        Object evalbody = returnDatum.get("evalbody");
                        List<Object> employee = new ArrayList<>(10);
                        List<Object> outer = new ArrayList<>(10);
                        // The id is added once per matching sub-entry row, so the lists can hold
                        // repeats, which does not affect the contains checks below.
                        for (DynamicObject evaluator : evaluatorrealsubentry) {
                            if (HRObjectUtils.equals(evaluator.get("evaledobj"),evaledobj) && HRObjectUtils.equals(evaluator.getString("evalbody.id"),evalbody)){
                                if (returnDatum.get("perdatasource").equals("1")){
                                    employee.add(returnDatum.get("employeeid"));
                                }else {
                                    outer.add(returnDatum.get("employeeid"));
                                }
                            }
                        }
                        DynamicObjectCollection evaluatorreal = content.getDynamicObjectCollection("evaluatorrealsubentry");
                        // The rows are copied into a list before clear, because clear empties the
                        // same collection that is then refilled.
                        List<DynamicObject> oldevaluatorrealsubentry = evaluatorreal.stream().collect(Collectors.toList());
                        evaluatorrealsubentry.clear();
                        for (DynamicObject evaluatorDot : oldevaluatorrealsubentry) {
                            if (HRObjectUtils.equals(evaluatorDot.get("evaledobj"),evaledobj) && HRObjectUtils.equals(evaluatorDot.getString("evalbody.id"),evalbody)){
                                DynamicObjectType evaluatorType = evaluatorrealsubentry.getDynamicObjectType();
                                DynamicObject evaluator = new DynamicObject(evaluatorType);
                                evaluator.set("id",evaluatorDot.get("id"));
                                evaluator.set("evaledobj",evaluatorDot.get("evaledobj"));
                                evaluator.set("evaledobjtypereal",evaluatorDot.get("evaledobjtypereal"));
                                evaluator.set("evalrelaevalobjid",evaluatorDot.get("evalrelaevalobjid"));
                                evaluator.set("evalbody",evaluatorDot.getDynamicObject("evalbody"));
                                evaluator.set("evalbodyweightreal",evaluatorDot.get("evalbodyweightreal"));
                                evaluator.set("evalbodydesreal",evaluatorDot.get("evalbodydesreal"));
                                // Internal removal: the kept ids are written back into the
                                // original row's inevaluator collection, which the copy then
                                // reuses. The outer tag is carried over unchanged.
                                if (!employee.isEmpty()){
                                    DynamicObjectCollection inevaluator = evaluatorDot.getDynamicObjectCollection("inevaluator");
                                    List<Long> employeIds = new ArrayList<>(10);
                                    for (DynamicObject object: inevaluator) {
                                        long empId = object.getLong("fbasedataid_id");
                                        if (!employee.contains(empId)){
                                            employeIds.add(empId);
                                        }
                                    }
                                    DynamicObjectCollection dynamicObjects = (DynamicObjectCollection) evaluatorDot.get("inevaluator");
                                    dynamicObjects.clear();
                                    for (Long employeId : employeIds) {
                                        DynamicObject object = new DynamicObject(dynamicObjects.getDynamicObjectType());
                                        object.set("fbasedataid_id",employeId);
                                        dynamicObjects.add(object);
                                    }
                                    evaluator.set("inevaluator",dynamicObjects);
                                    evaluator.set("outevaluator_tag",evaluatorDot.get("outevaluator_tag"));
                                }
                                // External removal: the tag is rebuilt from the ids not being
                                // removed, each followed by a comma. For example, "4,5,6" minus 5
                                // gives "4,6,". The copy reuses the original inevaluator.
                                if (!outer.isEmpty()){
                                    String outevaluator = evaluatorDot.getString("outevaluator_tag");
                                    List<Long> outerEvalInfoIdList = getOuterEvalInfoIdList(outevaluator);
                                    StringBuilder outIdString = new StringBuilder();
                                    for (Long oueterId : outerEvalInfoIdList) {
                                        if (!outer.contains(oueterId)){
                                            outIdString.append(oueterId).append(",");
                                        }
                                    }
                                    evaluator.set("outevaluator_tag",outIdString.toString());
                                    evaluator.set("inevaluator",evaluatorDot.getDynamicObjectCollection("inevaluator"));

                                    List<Long> outerIdList = getOuterEvalInfoIdList(outIdString.toString());
                                    // Collects the outer rows whose id is still in the kept list
                                    // and matches no evaluatorrealsubentry row id, then removes
                                    // them from subEvaluatorRealCol.
                                    List<DynamicObject> removeOuter = new ArrayList<>(outerIdList.size());
                                    for (DynamicObject outReal : subOutRealEntryCol) {
                                        String id = outReal.getString("id");
                                        if (outerIdList.contains(Long.valueOf(id))){
                                            DynamicObject outerRealSubEntryDy = getOuterRealSubEntryDy(subEvaluatorRealCol, id);
                                            if (outerRealSubEntryDy == null) {
                                                removeOuter.add(outReal);
                                            }
                                        }

                                    }
                                    subEvaluatorRealCol.removeAll(removeOuter);
                                }
                                // The matching row is replaced by its copy. Every other row is
                                // re-added as it was, so row order is preserved.
                                evaluatorrealsubentry.add(evaluator);
                            }else {
                                evaluatorrealsubentry.add(evaluatorDot);
                            }
                        }
                    }
                    // The parent is synced once, after all returned maps have been applied.
                    this.getView().getParentView().updateView("realoutsidersubentry");
                    this.getView().getParentView().updateView("evaluatorrealsubentry");
                    this.getView().sendFormAction(this.getView().getParentView());
                    setEvaluatorOrOrg(contentDy, subOutRealEntryCol, entity);
                    this.getView().updateView("entryentity");
                    this.getView().updateView("entryentityorg");
                    this.getView().invokeOperation("refresh");
                }
                else if (evalmainbody.equals("20")){
                    for (Map<Object,Object> returnDatum : returnData) {
                        Object evaledobj = returnDatum.get("evaledobj");
                        List<Object> employee = new ArrayList<>(10);
                        List<Object> outer = new ArrayList<>(10);
                        for (DynamicObject evaluator : evaluatorrealsubentry) {
                            if (HRObjectUtils.equals(evaluator.get("evaledobj"),evaledobj)){
                                if (returnDatum.get("perdatasource").equals("1")){
                                    employee.add(returnDatum.get("employeeid"));
                                }else {
                                    outer.add(returnDatum.get("employeeid"));
                                }
                            }
                        }
                        DynamicObjectCollection evaluatorreal = content.getDynamicObjectCollection("evaluatorrealsubentry");
                        List<DynamicObject> oldevaluatorrealsubentry = evaluatorreal.stream().collect(Collectors.toList());
                        evaluatorrealsubentry.clear();
                        for (DynamicObject evaluatorDot : oldevaluatorrealsubentry) {
                            if (HRObjectUtils.equals(evaluatorDot.get("evaledobj"),evaledobj)){
                                DynamicObjectType evaluatorType = evaluatorrealsubentry.getDynamicObjectType();
                                DynamicObject evaluator = new DynamicObject(evaluatorType);
                                evaluator.set("id",evaluatorDot.get("id"));
                                evaluator.set("evaledobj",evaluatorDot.get("evaledobj"));
                                evaluator.set("evaledobjtypereal",evaluatorDot.get("evaledobjtypereal"));
                                evaluator.set("evalrelaevalobjid",evaluatorDot.get("evalrelaevalobjid"));
                                if (!employee.isEmpty()){
                                    DynamicObjectCollection inevaluator = evaluatorDot.getDynamicObjectCollection("inevaluator");
                                    List<Long> employeIds = new ArrayList<>(10);
                                    for (DynamicObject object: inevaluator) {
                                        long empId = object.getLong("fbasedataid_id");
                                        if (!employee.contains(empId)){
                                            employeIds.add(empId);
                                        }
                                    }
                                    DynamicObjectCollection dynamicObjects = (DynamicObjectCollection) evaluatorDot.get("inevaluator");
                                    dynamicObjects.clear();
                                    for (Long employeId : employeIds) {
                                        DynamicObject object = new DynamicObject(dynamicObjects.getDynamicObjectType());
                                        object.set("fbasedataid_id",employeId);
                                        dynamicObjects.add(object);
                                    }
                                    evaluator.set("inevaluator",dynamicObjects);
                                    evaluator.set("outevaluator_tag",evaluatorDot.get("outevaluator_tag"));
                                }
                                if (!outer.isEmpty()){
                                    String outevaluator = evaluatorDot.getString("outevaluator_tag");
                                    List<Long> outerEvalInfoIdList = getOuterEvalInfoIdList(outevaluator);
                                    StringBuilder outIdString = new StringBuilder();
                                    for (Long oueterId : outerEvalInfoIdList) {
                                        if (!outer.contains(oueterId)){
                                            outIdString.append(oueterId).append(",");
                                        }
                                    }
                                    evaluator.set("outevaluator_tag",outIdString.toString());
                                    evaluator.set("inevaluator",evaluatorDot.getDynamicObjectCollection("inevaluator"));
                                    List<Long> outerIdList = getOuterEvalInfoIdList(outIdString.toString());
                                    List<DynamicObject> removeOuter = new ArrayList<>(outerIdList.size());
                                    for (DynamicObject outReal : subOutRealEntryCol) {
                                        String id = outReal.getString("id");
                                        if (outerIdList.contains(Long.valueOf(id))){
                                            DynamicObject outerRealSubEntryDy = getOuterRealSubEntryDy(subEvaluatorRealCol, id);
                                            if (outerRealSubEntryDy == null) {
                                                removeOuter.add(outReal);
                                            }
                                        }

                                    }
                                    subEvaluatorRealCol.removeAll(removeOuter);
                                }
                                evaluatorrealsubentry.add(evaluator);
                            }else {
                                evaluatorrealsubentry.add(evaluatorDot);
                            }
                        }
                    }
                    this.getView().getParentView().updateView("realoutsidersubentry");
                    this.getView().getParentView().updateView("evaluatorrealsubentry");
                    this.getView().sendFormAction(this.getView().getParentView());
                    setEvaluatorOrOrg(contentDy, subOutRealEntryCol, entity);
                    this.getView().updateView("entryentity");
                    this.getView().updateView("entryentityorg");
                    this.getView().invokeOperation("refresh");
                }
            }
        }
    }

    /**
     * Builds the outer id list for one selected row. It starts from the row's old ids; each
     * returned map is then skipped, ends the method, or appends an id through validExistOuterId.
     * The parsed list goes through OuterEvalFieldUtil.handleOuterIdString, and the trimmed result
     * is written both to the grid field and to the sub-entry's outevaluator_tag.
     */
    private void setOuterIdsValue(String oldEvaluatorRealId, List<Map<String, String>> returnData, DynamicObjectCollection subOutRealEntryCol, int selectRow, DynamicObject evaluatorRealDy, DynamicObjectCollection subEvaluatorRealCol,Map<String, String> evalBodyRepeatNameMap) {
        DynamicObject contentDy = getContentDy();
        StringBuilder outIdString = new StringBuilder();
        outIdString.append(oldEvaluatorRealId);
        for (Map<String, String> returnDatum : returnData) {
            // 判断主体是否不能兼任
            if (HRStringUtils.equals(getModel().getDataEntity(true).getString("evalmainbody"),"10")) {
                // 还需要根据评价主体经过兼任的数据进行对比，如果已经存在了，那就不需要再添加了，也不用return
                if (isHaveEqualTele(oldEvaluatorRealId, subOutRealEntryCol, returnDatum)) {
                    // A map whose phone matches an outer row already listed on this row is skipped
                    // without a message.
                    continue;
                }
                // 兼任数据需要先判断评价者主体中外部参与人有无重复的人，且判断到达上限没有
                validOuterOtherEvalBodyPro(evaluatorRealDy, returnDatum, subEvaluatorRealCol, subOutRealEntryCol, outIdString, selectRow, evalBodyRepeatNameMap);
            }
            // 这里是在相同评价对象下他们的评价主体都不能兼任
            else {
                // 判断在本次返回数据范围内和原有的外部参评人是否重复,如果重复就不进行后续操作了，默认判断都是有效数据
                Boolean validNameIsEqual = validNameIsEqual(evaluatorRealDy, returnDatum, subOutRealEntryCol);
                if (validNameIsEqual) {
                    // A phone already on this row skips the map. The comparison is on phone only,
                    // via validNameIsEqual.
                    continue;
                }
                // 判断外部参评人加内部参评人数量是否超出总数量500
                Boolean validEvaluatorNum = validEvaluatorOuterNum(subEvaluatorRealCol, subOutRealEntryCol, returnDatum);
                if (validEvaluatorNum) {
                    // Hitting the cap returns before anything is written, so this row's field and
                    // tag keep their previous value and later maps are not processed.
                    return;
                }
                // 判断subOutRealEntryCol是否存在此外部参与人,如果存在就把id记录下来，不存在就生成id把数据存到分录中，并将id记录下来
                validExistOuterId(subOutRealEntryCol, returnDatum, outIdString);
            }
        }
        String outerIdString = outIdString.toString();
        List<Long> outerEvalInfoIdList = getOuterEvalInfoIdList(outerIdString);
        String outIdStrings = OuterEvalFieldUtil.handleOuterIdString(outerEvalInfoIdList);
        // 设置外部参评人字段值
        setOuterEvalFeild(contentDy, outIdStrings.trim(), selectRow);
        evaluatorRealDy.set("outevaluator_tag", outIdStrings.trim());
    }
    /**
     * Turns each body name that has a non-empty name list into one localised line naming the grid
     * row's display name, the body and the repeated names, joined by CRLF. A map with no such
     * entries adds an empty string, which can leave blank lines between messages.
     */
    private void setShowTipMessage(Map<String, String> evalBodyRepeatNameMap, DynamicObject dynamicObject, StringJoiner stringJoiner) {
        String finalMessage = evalBodyRepeatNameMap.entrySet().stream()
                .filter(entry -> entry.getValue() != null && !entry.getValue().isEmpty())
                .map(entry -> String.format(
                        ResManager.loadKDString("%1$s:【%2$s】已有评价者“%3$s”，不再重复添加。",
                                "EvaluatorRealPlugin_3", "sihc-soeem-formplugin"),
                        dynamicObject.getString(this.getEvaluatorName()), entry.getKey(), entry.getValue()))
                .filter(msg -> !msg.isEmpty())
                .collect(Collectors.joining("\r\n"));
        stringJoiner.add(finalMessage);
    }
    /**
     * An empty trimmed message shows nothing, and a single line shows as a tip. Several lines go
     * to a message box after the lines made only of spaces or tabs are dropped.
     */
    private void showTipMessage(StringJoiner stringJoiner) {
        String errorMessage = stringJoiner.toString().trim();
        if (errorMessage.isEmpty()) {
            return;
        }
        if (!errorMessage.contains("\r\n")) {
            this.getView().showTipNotification(errorMessage);
        } else if (errorMessage.split("\r\n").length == 1) {
            this.getView().showTipNotification(errorMessage.trim());
        } else {
            // (?m) lets ^ and $ match at line breaks. The class [\s&&[^\S\r\n]] is whitespace
            // other than CR and LF, so a line of blanks, together with the breaks after it, is
            // removed.
            String cleanedErrorMessage = errorMessage.replaceAll("(?m)^[\\s&&[^\\S\\r\\n]]+$[\r\n]*", "").trim();
            this.getView().showMessage(
                    ResManager.loadKDString("保存失败", "EvaluationTplEdit_1", "sihc-soeem-formplugin"),
                    cleanedErrorMessage,
                    MessageTypes.Default);
        }
    }

    /**
     * 删除,剩下的外部参评人里面还要判断，本次对应的参评实体是否还存在这个外部参评人,有就不删，否则删除，如果都没有那就删掉
     */
    private void deleteOuterByReal(DynamicObjectCollection subOutRealEntryCol, DynamicObject evaluatorRealDy, IDataModel parentViewModel, DynamicObject contentDy, DynamicObjectCollection subEvaluatorRealCol) {
        List<Integer> indexInt = Lists.newArrayListWithExpectedSize(10);
        List<Long> outerIdList = Lists.newArrayListWithExpectedSize(10);
        // Reads ids from the sub-entry's outevaluator_tag, unlike clearEvaluatorOuter, which reads
        // the grid field. Rows that another sub-entry row references are kept; for example, tag
        // "3,8" with 8 on another row deletes only row 3.
        String outEvaluator = evaluatorRealDy.getString("outevaluator_tag");
        if (HRStringUtils.isNotEmpty(outEvaluator)) {
            String[] outEvaluatorIds = outEvaluator.split(",");
            for (String id : outEvaluatorIds) {
                outerIdList.add(Long.parseLong(id));
            }
            int index = 0;
            while (index < subOutRealEntryCol.size()) {
                Long entryid = ((DynamicObject) subOutRealEntryCol.get(index)).getLong("id");
                if (outerIdList.contains(entryid)) {
                    // 比对其他行中的外部评价者属性是否相同
                    Boolean validOuterIdIsEqual = validOuterIdIsEqual(entryid, subEvaluatorRealCol, evaluatorRealDy);
                    if (!validOuterIdIsEqual) {
                        indexInt.add(index);
                    }
                }
                index++;
            }
            int[] indexIntArray = indexInt.stream().mapToInt(i -> i).toArray();
            // 此处加一步，左侧内容明细分录回到上一上次。
            this.getView().getParentView().getModel().setEntryCurrentRowIndex("contententryentity", TaskAddevalIndicatorHelper.getContentIndex(contentDy, this.getView()));
            parentViewModel.deleteEntryRows("realoutsidersubentry", indexIntArray);
        }
    }

    /**
     * 判断本次即将被删除的外部参评人是否在其他评价实体中被关联
     */
    private Boolean validOuterIdIsEqual(Long entryid, DynamicObjectCollection subEvaluatorRealCol, DynamicObject evaluatorRealDy) {
        List<DynamicObject> otherSubOutRealEntryList = Lists.newArrayListWithExpectedSize(10);
        for (DynamicObject subOutRealEvaluator : subEvaluatorRealCol) {
            Long subOutRealEvaluatorId = subOutRealEvaluator.getLong("id");
            if (!subOutRealEvaluatorId.equals(evaluatorRealDy.getLong("id"))) {
                otherSubOutRealEntryList.add(subOutRealEvaluator);
            }
        }
        for (DynamicObject otherSubOutRealEvaluator : otherSubOutRealEntryList) {
            List<Long> outerIdList = Lists.newArrayListWithExpectedSize(10);
            String outEvaluator = otherSubOutRealEvaluator.getString("outevaluator_tag");
            if (HRStringUtils.isNotEmpty(outEvaluator)) {
                String[] outEvaluatorIds = outEvaluator.split(",");
                for (String id : outEvaluatorIds) {
                    outerIdList.add(Long.parseLong(id));
                }
            }

            if (outerIdList.contains(entryid)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Differs from setOuterIdsValue in four ways: the list starts empty, no phone check against
     * this row is made, hitting the cap skips only that map, and the result is written without
     * trimming.
     */
    private void editSetOuterIdsValue(List<Map<String, String>> returnData, DynamicObjectCollection subOutRealEntryCol, int selectRow, DynamicObject evaluatorRealDy, DynamicObjectCollection subEvaluatorRealCol,Map<String, String> evalBodyRepeatNameMap) {
        DynamicObject contentDy = getContentDy();
        StringBuilder outIdString = new StringBuilder();
        for (Map<String, String> returnDatum : returnData) {
            // 判断主体是否不能兼任
            if (HRStringUtils.equals(getModel().getDataEntity(true).getString("evalmainbody"),"10")) {
                validOuterOtherEvalBodyPro(evaluatorRealDy, returnDatum, subEvaluatorRealCol, subOutRealEntryCol, outIdString, selectRow,evalBodyRepeatNameMap);
            }
            // 这里是在相同评价对象下他们的评价主体都不能兼任
            else {
                // 判断外部参评人加内部参评人数量是否超出总数量500
                Boolean validEvaluatorNum = validEvaluatorOuterNum(subEvaluatorRealCol, subOutRealEntryCol, returnDatum);
                if (validEvaluatorNum) {
                    continue;
                }
                // 判断subOutRealEntryCol是否存在此外部参与人,如果存在就把id记录下来，不存在就生成id把数据存到分录中，并将id记录下来
                validExistOuterId(subOutRealEntryCol, returnDatum, outIdString);
            }
        }
        String outerIdString = outIdString.toString();
        List<Long> outerEvalInfoIdList = getOuterEvalInfoIdList(outerIdString);
        String outIdStrings = OuterEvalFieldUtil.handleOuterIdString(outerEvalInfoIdList);
        // 设置外部参评人字段值
        setOuterEvalFeild(contentDy, outIdStrings, selectRow);
        evaluatorRealDy.set("outevaluator_tag", outIdStrings);
    }

    /**
     * 判断还可以允许添加的需要参评的内部参评人数
     */
    private int validNeedEvaluatorNum(DynamicObjectCollection subEvaluatorRealCol, DynamicObjectCollection subOutRealEntryCol) {
        int nowEvaluatorNum = 0;
        Set<Long> realInnerSets = this.getRealInnerNums(subEvaluatorRealCol);
        // Internal evaluators count as distinct employee ids across the whole content, external
        // ones as rows of realoutsidersubentry. The result is negative when the content already
        // holds more than 500.
        nowEvaluatorNum = realInnerSets.size() + subOutRealEntryCol.size();
        return 500 - nowEvaluatorNum;
    }

    /**
     * 根据选中行的主键加载内部评价者的员工数据
     */
    private List<DynamicObject> getInnerDyList(ClosedCallBackEvent closedCallBackEvent) {
        // The list dialog returns a ListSelectedRowCollection. An empty or null selection yields
        // an empty list without any query.
        ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
        List<DynamicObject> innerDyList = new ArrayList<>(10);
        List<Object> innerDyIds = new ArrayList<>(10);
        if (!HRObjectUtils.isEmpty(returnData)) {
            for (ListSelectedRow returnDatum :  returnData) {
                Object primaryKeyValue = returnDatum.getPrimaryKeyValue();
                innerDyIds.add(primaryKeyValue);
            }
            HRBaseServiceHelper employeHelper = HRBaseServiceHelper.create("hrpi_employee");
            // One query with an in filter loads all picked employees from hrpi_employee.
            DynamicObject[] inEmployees = employeHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("id","in",innerDyIds)});
            for (DynamicObject inEmployee : inEmployees) {
                innerDyList.add(inEmployee);
            }
        }
        return innerDyList;
    }

    /**
     * 评价实体的内部参评人index
     */
    private int getEvaluatorRealDyIndex(DynamicObjectCollection subEvaluatorRealCol, DynamicObject evaluatorRealDy) {
        int index = 0;
        while (index < subEvaluatorRealCol.size()) {
            Long evaluatorRealId = ((DynamicObject) subEvaluatorRealCol.get(index)).getLong("id");
            if (evaluatorRealId.equals(evaluatorRealDy.getLong("id"))) {
                return index;
            }
            index++;
        }
        return 0;
    }

    /**
     * Handles the case where evalmainbody is "10" for one picked employee. With no sibling rows
     * under the same evaluated object, the employee goes straight to the cap check. Otherwise the
     * sibling bodies are seeded into the map, and each sibling holding the employee adds the name
     * under its body. The employee is added only when no sibling holds it.
     */
    private void validNeedEvalbody(DynamicObject evaluatorRealDy, DynamicObject selectDy, DynamicObjectCollection subEvaluatorRealCol, List<Long> employeIds,String actionId,Map<String, String> evalBodyRepeatNameMap) {
        // 如果可以兼任
        List<DynamicObject> otherEvalObjList = getOtherEvalObjList(subEvaluatorRealCol, evaluatorRealDy);
        // 所以如果没找到，就去判断
        if (otherEvalObjList.isEmpty()) {
            validEvaluatorCount(selectDy, employeIds,subEvaluatorRealCol);
        } 
        else {
            int count = 0;
            handleEvalBodyName(otherEvalObjList,evalBodyRepeatNameMap);
            for (DynamicObject otherEvalObj : otherEvalObjList) {
                DynamicObjectCollection interDyColl = otherEvalObj.getDynamicObjectCollection("inevaluator");
                for (DynamicObject innerDy : interDyColl) {
                    // Each match costs one hrpi_employee load in appendEvalName to fetch the
                    // person's name.
                    if (innerDy.get("fbasedataid.id").equals(selectDy.get("id"))) {
                        appendEvalName(evalBodyRepeatNameMap, innerDy,otherEvalObj);
                        count++; // Increment count if a match is found (you may use it for counting matches)
                    }
                }
            }   
            if (count == 0) {
                validEvaluatorCount(selectDy, employeIds,subEvaluatorRealCol);
            }
        } 

    }

    /**
     * Worked example with NEEDNUM 2 and three new ids: the counter becomes 1 and then 2 and both
     * ids are added, while the third makes it 3 > 2, so an error shows and that id is left out. An
     * id already present in the content does not raise the counter. It is still added unless the
     * counter is already above NEEDNUM.
     */
    private void validEvaluatorCount(DynamicObject selectDy, List<Long> employeIds, DynamicObjectCollection subEvaluatorRealCol) {
        Long employeId = selectDy.getLong("id");
        // 判断是否存在此评价者
        Set<Long> realInnerNums = getRealInnerNums(subEvaluatorRealCol);
        if (!realInnerNums.contains(employeId)){
            validEvaluatorCount++;
        }
        if (validEvaluatorCount > NEEDNUM) {
            // The error is shown once for every rejected employee, not once per callback.
            this.getView().showErrorNotification(ResManager.loadKDString("当前测评内容下评价者数量已超500上限，超出部分不会添加。", "EvaluatorRealPlugin_2", "sihc-soeem-formplugin"));
            return;
        }
        employeIds.add(employeId);
    }

    /**
     * Multi-basedata column on the grid that mirrors the sub-entry's inevaluator: employee for
     * "10", employeeorg otherwise.
     */
    private String getEmployeeName(DynamicObject contentDy) {
        String paramName;
        String evaledObjType = contentDy.getString("evaledobjtype");
        if (HRStringUtils.equals(evaledObjType, "10")) {
            paramName = "employee";
        } else {
            paramName = "employeeorg";
        }
        return paramName;
    }

    /**
     * 原有的人员与本次选中添加的人员集合
     */
    private List<Long> getOldAndNewInner(List<Long> employeIds, DynamicObject evaluatorRealDy) {
        DynamicObjectCollection inevaluatorCol = evaluatorRealDy.getDynamicObjectCollection("inevaluator");
        List<Long> laterEmployeIds = new ArrayList<>(10);
        for (DynamicObject inevaluator : inevaluatorCol) {
            Long innerEvaluatorId = inevaluator.getLong("fbasedataid.id");
            laterEmployeIds.add(innerEvaluatorId);
        }
        // New ids are appended after the existing ones, and no duplicates are removed here.
        laterEmployeIds.addAll(employeIds);
        return laterEmployeIds;
    }

    /**
     * 给父界面赋值,内部评价者姓名（工号）
     */
    private void setEvaluatorOrOrg(DynamicObject contentDy, DynamicObjectCollection subOutRealEntryCol, DynamicObjectCollection entity) {
        String evaledObjType = contentDy.getString("evaledobjtype");
        // Picks the person or organisation writer by evaledobjtype. Both writers loop over every
        // grid row, not only the selected ones.
        if (HRStringUtils.equals(evaledObjType, "10")) {
            setEvaluator(subOutRealEntryCol, entity);
        } else {
            setEvaluatorOrg(subOutRealEntryCol, entity);
        }
    }

    /**
     * 判断被评价对象中外部评价者中有无重复手机号的
     */
    private Boolean isHaveEqualTele(String oldEvaluatorRealId, DynamicObjectCollection subEvaluatorRealCol, Map<String, String> returnDatum) {
        if (HRStringUtils.isNotEmpty(oldEvaluatorRealId)){
            String[] outerIds = oldEvaluatorRealId.split(",");
            List<Long> outerList = Lists.newArrayListWithExpectedSize(10);
            for (String outerId : outerIds) {
                outerList.add(Long.parseLong(outerId));
            }
            for (DynamicObject dynamicObject : subEvaluatorRealCol) {
                // 被评价对象下判断评价实体有无重复的
                if (outerList.contains(dynamicObject.getLong("id"))) {
                    // 电话号码相同就认为重复
                    if (returnDatum.get("evalorouttel").equals(dynamicObject.getString("evalorouttel"))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Counterpart of validNeedEvalbody for one external map. An outer row matches when a sibling
     * row lists it and it has the same evaloroutname and evalorouttel. Each match adds the name to
     * the map and blocks the add; with no match, handleNonExistingEvalInfo applies the cap and
     * reuses or creates the outer row.
     */
    private void validOuterOtherEvalBodyPro(DynamicObject evaluatorRealDy, Map<String, String> returnDatum, DynamicObjectCollection subEvaluatorRealCol, DynamicObjectCollection subOutRealEntryCol, StringBuilder outIdString, int selectRow, Map<String, String> evalBodyRepeatNameMap) {
        int count = 0;
        // 如果可以兼任
        List<DynamicObject> otherEvalObjList = getOtherEvalObjList(subEvaluatorRealCol, evaluatorRealDy);
        // 所以如果没找到，就去判断
        if (otherEvalObjList.isEmpty()) {
            handleNonExistingEvalInfo(evaluatorRealDy, returnDatum, subOutRealEntryCol, outIdString, selectRow, subEvaluatorRealCol);
        }
        // 需要判断总数量，去返回参评人正确
        else {
            handleEvalBodyName(otherEvalObjList,evalBodyRepeatNameMap);
            for (DynamicObject otherEvalObj : otherEvalObjList) {
                String evaluatorOuter = otherEvalObj.getString("outevaluator_tag");
                if (HRStringUtils.isNotEmpty(evaluatorOuter)) {
                    List<Long> outerEvalInfoIdList = getOuterEvalInfoIdList(evaluatorOuter);
                    for (DynamicObject outerEvalDy : subOutRealEntryCol) {
                        if (outerEvalInfoIdList.contains(outerEvalDy.getLong("id"))) {
                            // 如果手机号与名字都相同，那就表示已经存在这个人了
                            if (returnDatum.get("evaloroutname").equals(outerEvalDy.getString("evaloroutname"))&&returnDatum.get("evalorouttel").equals(outerEvalDy.getString("evalorouttel"))) {
                                appendOuterEvalName(evalBodyRepeatNameMap, returnDatum,otherEvalObj);
                                count++; // Increment count if a match is found (you may use it for counting matches)
                            }
                        }
                    }
                }
            }
            if (count == 0) {
                handleNonExistingEvalInfo(evaluatorRealDy, returnDatum, subOutRealEntryCol, outIdString, selectRow, subEvaluatorRealCol);
            }
        }
    }

    /**
     * Duplicate test on phone only. Gathers evalorouttel of the outer rows listed in this
     * sub-entry's tag and returns true when the map's phone is among them.
     */
    private Boolean validNameIsEqual(DynamicObject evaluatorRealDy, Map<String, String> returnDatum, DynamicObjectCollection subOutRealEntryCol) {
        String evaluatorOuter = evaluatorRealDy.getString("outevaluator_tag");
        // 判断是否为空，不为空纔去进行循环对比
        if (HRStringUtils.isNotEmpty(evaluatorOuter)) {
            List<Long> evaluatorOuterList = getOuterEvalInfoIdList(evaluatorOuter);
            List<String> evaluatorOuterTeleList = Lists.newArrayListWithExpectedSize(10);
            for (DynamicObject subOuterDy : subOutRealEntryCol) {
                if (evaluatorOuterList.contains(subOuterDy.getLong("id"))) {
                    evaluatorOuterTeleList.add(subOuterDy.getString("evalorouttel"));
                }
            }
            String evaluatorTele = returnDatum.get("evalorouttel");
            if (evaluatorOuterTeleList.contains(evaluatorTele)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts the map as one more evaluator only when no identical outer row exists. For example,
     * 400 distinct internal ids and 100 outer rows give 1 + 400 + 100 = 501 > 500 for a new
     * person, so the map is rejected, while an identical existing person gives 500 and passes.
     */
    private Boolean validEvaluatorOuterNum(DynamicObjectCollection subEvaluatorRealCol, DynamicObjectCollection subOutRealEntryCol, Map<String, String> returnDatum) {
        String outerId = validDataEqual(subOutRealEntryCol, returnDatum);
        int returnOutNum;
        if (!HRStringUtils.equals(outerId, "")) {
            returnOutNum = 0;
        }else {
            returnOutNum =1;
        }
        // 判断内部参评人的数量
        Set<Long> realInnerSets = getRealInnerNums(subEvaluatorRealCol);
        if (returnOutNum + realInnerSets.size() + subOutRealEntryCol.size() > 500) {
            this.getView().showErrorNotification(ResManager.loadKDString("当前测评内容下评价者数量已超500上限，超出部分不会添加。", "EvaluatorRealPlugin_2", "sihc-soeem-formplugin"));
            return true;
        }
        return false;
    }

    /**
     * 获取当前评价实体下内部评价者的人数
     * @param subEvaluatorRealCol
     * @return
     */
    private Set<Long> getRealInnerNums(DynamicObjectCollection subEvaluatorRealCol) {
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

    /**
     * Keeps the outerid from the map and generates a new id through ORM only when that value is
     * null or "0". The new row is appended to the collection, and its id plus a comma is appended
     * to the builder.
     */
    private void genOuterIdAndSetValue(DynamicObjectCollection subOutRealEntryCol, Map<String, String> returnDatum, StringBuilder outIdString) {
        DynamicObjectType subEntryType = subOutRealEntryCol.getDynamicObjectType();
        DynamicObject outerDy = new DynamicObject(subEntryType);
        // 编辑带回的外部评价者保留其ID
        String givenId = returnDatum.get("outerid");
        Long outerId = givenId == null || "0".equals(givenId) ? ORM.create().genLongId(subEntryType) : Long.valueOf(givenId);
        outerDy.set("id", outerId);
        setOuterEntryValue(outerDy, returnDatum);
        outIdString.append(outerId).append(",");
        subOutRealEntryCol.add(outerDy);
    }

    /**
     * Copies the eight outer fields straight from the map. A key missing from the map sets a null
     * value.
     */
    private void setOuterEntryValue(DynamicObject outerDy, Map<String, String> returnDatum) {
        outerDy.set("evaloroutname", returnDatum.get("evaloroutname"));
        outerDy.set("evalorouttel", returnDatum.get("evalorouttel"));
        outerDy.set("evaloroutemail", returnDatum.get("evaloroutemail"));
        outerDy.set("evaloroutcompany", returnDatum.get("evaloroutcompany"));
        outerDy.set("evaloroutadminorg", returnDatum.get("evaloroutadminorg"));
        outerDy.set("evaloroutpos", returnDatum.get("evaloroutpos"));
        outerDy.set("evaloroutstdpos", returnDatum.get("evaloroutstdpos"));
        outerDy.set("evaloroutjob", returnDatum.get("evaloroutjob"));
    }

    /**
     * outerid "0" takes the add path: an identical existing outer row is reused by id, otherwise a
     * new row is created. Any other outerid takes the edit path: the row with that id is
     * overwritten in place and its id appended, or, if no such row exists, a row is created with
     * that same id.
     */
    private void validExistOuterId(DynamicObjectCollection subOutRealEntryCol, Map<String, String> returnDatum, StringBuilder outIdString) {
        String returnOuterId = returnDatum.get("outerid");
        // 新增
        if (HRStringUtils.equals(returnOuterId, "0")) {
            // 判断下有无重复的，如果已经存在，将id记录，不存在就生成新的，并记录
            String outerId = validDataEqual(subOutRealEntryCol, returnDatum);
            if (!HRStringUtils.equals(outerId, "")){
                outIdString.append(outerId).append(",");
            }else {
                genOuterIdAndSetValue(subOutRealEntryCol, returnDatum, outIdString);
            }
        }
        // 编辑
        else {
            DynamicObject outerRealSubEntryDy = getOuterRealSubEntryDy(subOutRealEntryCol, returnOuterId);
            if (outerRealSubEntryDy != null) {
                // 设置值
                setOuterEntryValue(outerRealSubEntryDy, returnDatum);
                outIdString.append(returnOuterId).append(",");
            }else {
                genOuterIdAndSetValue(subOutRealEntryCol, returnDatum, outIdString);
            }

        }
    }

    /**
     * Compares ids as strings and returns null when none matches.
     */
    private DynamicObject getOuterRealSubEntryDy(DynamicObjectCollection subOutRealEntryCol, String returnOuterId) {
        for (DynamicObject object : subOutRealEntryCol) {
            String evaluatorRealId = object.getString("id");
            if (evaluatorRealId.equals(returnOuterId)) {
                return object;
            }
        }
        return null;
    }

    /**
     * 判断外部参与人有无重复的数据
     */
    private String validDataEqual(DynamicObjectCollection subOutRealEntryCol, Map<String, String> returnDatum) {
        String evaluatorTele = returnDatum.get("evalorouttel");
        for (DynamicObject subOuterDy : subOutRealEntryCol) {
            // 外部参评人重复的评价信息存在
            if (HRStringUtils.equals(evaluatorTele, subOuterDy.getString("evalorouttel"))) {
                // 如果信息都相同，不用判断了
                if (HRStringUtils.equals(returnDatum.get("evaloroutname"), subOuterDy.getString("evaloroutname"))
                        && HRStringUtils.equals(returnDatum.get("evaloroutemail"), subOuterDy.getString("evaloroutemail"))
                        && HRStringUtils.equals(returnDatum.get("evaloroutcompany"), subOuterDy.getString("evaloroutcompany"))
                        && HRStringUtils.equals(returnDatum.get("evaloroutadminorg"), subOuterDy.getString("evaloroutadminorg"))
                        && HRStringUtils.equals(returnDatum.get("evaloroutpos"), subOuterDy.getString("evaloroutpos"))
                        && HRStringUtils.equals(returnDatum.get("evaloroutstdpos"), subOuterDy.getString("evaloroutstdpos"))
                        && HRStringUtils.equals(returnDatum.get("evaloroutjob"), subOuterDy.getString("evaloroutjob"))) {
                    return subOuterDy.getString("id");
                }
            }
        }
        return "";
    }

    /**
     * Writes the id list into this form's grid field chosen by evaledobjtype. Callers set the
     * parent sub-entry's tag separately.
     */
    private void setOuterEvalFeild(DynamicObject contentDy, String outIdString, int selectRow) {
        if (HRStringUtils.equals(contentDy.getString("evaledobjtype"), "10")) {
            this.getModel().setValue("evaluatorrealid_tag", outIdString, selectRow);
        } else {
            this.getModel().setValue("evaluatorrealidorg_tag", outIdString, selectRow);
        }
    }

    /**
     * Column holding each grid row's display name, used in repeat messages and as the key of the
     * mixed-body check: pername for "10", orgname otherwise. The content row is resolved again on
     * every call.
     */
    private String getEvaluatorName() {
        DynamicObject contentDy = getContentDy();
        String evaluatorName;
        if (HRStringUtils.equals(contentDy.getString("evaledobjtype"), "10")) {
            evaluatorName = "pername";
        } else {
            evaluatorName = "orgname";
        }
        return evaluatorName;
    }

    /**
     * Sibling sub-entry rows: rows with the same evaledobj as evaluatorRealDy but a different id.
     */
    private List<DynamicObject> getOtherEvalObjList(DynamicObjectCollection subEvaluatorRealCol, DynamicObject evaluatorRealDy) {
        List<DynamicObject> otherEvalObjList = Lists.newArrayListWithExpectedSize(10);
        subEvaluatorRealCol.forEach(dy -> {
            if (dy.getLong("evaledobj") == evaluatorRealDy.getLong("evaledobj") && evaluatorRealDy.getLong("id") != dy.getLong("id")) {
                otherEvalObjList.add(dy);
            }
        });
        return otherEvalObjList;
    }

    /**
     * Seeds one key per sibling body name with an empty value and leaves existing values
     * untouched, so later appends have a key to fill. A key left empty produces no message.
     */
    private void handleEvalBodyName(List<DynamicObject> otherEvalObjList, Map<String, String> evalBodyRepeatNameMap) {
        for (DynamicObject otherEvalObj : otherEvalObjList) {
            DynamicObject evalBody = otherEvalObj.getDynamicObject("evalbody");
            String evalBodyName = evalBody.getString("name");
            if (!evalBodyRepeatNameMap.containsKey(evalBodyName)) {
                evalBodyRepeatNameMap.put(evalBodyName, "");
            }
        }
    }
    /**
     * Loads the employee to read person.name, then appends it to every key that contains the
     * sibling's body name, separated by a full-width comma: "" becomes "A", then "A，B".
     */
    private void appendEvalName(Map<String, String> evalBodyRepeatNameMap, DynamicObject innerDy,DynamicObject otherEvalObj ) {
        DynamicObject employee = (DynamicObject) innerDy.get("fbasedataid");
        DynamicObject employeObj = BusinessDataServiceHelper.loadSingle(employee.get("id"), "hrpi_employee");
        String name = employeObj.getString("person.name");
        DynamicObject evalBody = otherEvalObj.getDynamicObject("evalbody");
        for (Map.Entry<String, String> entry : evalBodyRepeatNameMap.entrySet()) {
            if (entry.getKey().contains(evalBody.getString("name"))) {
                String existingValue = entry.getValue();
                String newValue = existingValue.isEmpty() ? name : existingValue + "，" + name;
                evalBodyRepeatNameMap.put(entry.getKey(), newValue);
            }
        }

    }
    // 评价者名字+评价者编号（外部评价者名字+电话号码）
    private void setEvaluator(DynamicObjectCollection subOutRealEntryCol, DynamicObjectCollection entryentity) {
        // Loads each employee record for person.name, while empnumber comes from the basedata
        // object itself. A row with one employee and one outer evaluator reads, for example,
        // "N1(E1)；N2(T2)；": every item ends with a full-width semicolon, and outer items follow
        // inner ones in realoutsidersubentry order.
        for (int i = 0; i < entryentity.size(); i++) {
            DynamicObjectCollection innerEvaluatorCol = ((DynamicObject) entryentity.get(i)).getDynamicObjectCollection("employee");
            StringBuilder evaluator = new StringBuilder();
            for (DynamicObject dynamicObject : innerEvaluatorCol) {
                DynamicObject employee = (DynamicObject) dynamicObject.get("fbasedataid");
                DynamicObject employeObj = BusinessDataServiceHelper.loadSingle(employee.get("id"), "hrpi_employee");
                String name = employeObj.getString("person.name");
                String empnumber = employee.getString("empnumber");
                evaluator.append(name).append("(").append(empnumber).append(")").append("；");
            }
            String evaluatorRealString = ((DynamicObject) entryentity.get(i)).getString("evaluatorrealid_tag");
            if (HRStringUtils.isNotEmpty(evaluatorRealString)) {
                String[] outerIds = evaluatorRealString.split(",");
                List<Long> outerList = Lists.newArrayListWithExpectedSize(10);
                for (String outerId : outerIds) {
                    outerList.add(Long.parseLong(outerId));
                }
                // 拼接本行关联的外部评价者姓名及电话
                for (DynamicObject dynamicObject : subOutRealEntryCol) {
                    if (outerList.contains(dynamicObject.getLong("id"))) {
                        evaluator.append(dynamicObject.getString("evaloroutname")).append("(").append(dynamicObject.getString("evalorouttel")).append(")").append("；");
                    }
                }
            }
            // The StringBuilder itself is passed as the value.
            this.getModel().setValue("evaluator_tag", evaluator, i);
        }
    }

    /**
     * Builds the text the same way as setEvaluator, but reads employeeorg and
     * evaluatorrealidorg_tag and writes evaluatororg_tag.
     */
    private void setEvaluatorOrg(DynamicObjectCollection subOutRealEntryCol, DynamicObjectCollection entryentity) {
        for (int i = 0; i < entryentity.size(); i++) {
            DynamicObjectCollection innerEvaluatorCol = ((DynamicObject) entryentity.get(i)).getDynamicObjectCollection("employeeorg");
            StringBuilder evaluator = new StringBuilder();
            for (DynamicObject dynamicObject : innerEvaluatorCol) {
                DynamicObject employee = (DynamicObject) dynamicObject.get("fbasedataid");
                DynamicObject employeObj = BusinessDataServiceHelper.loadSingle(employee.get("id"), "hrpi_employee");
                String name = employeObj.getString("person.name");
                String empnumber = employee.getString("empnumber");
                evaluator.append(name).append("(").append(empnumber).append(")").append("；");
            }
            String evaluatorRealString = ((DynamicObject) entryentity.get(i)).getString("evaluatorrealidorg_tag");
            if (HRStringUtils.isNotEmpty(evaluatorRealString)) {
                String[] outerIds = evaluatorRealString.split(",");
                List<Long> outerList = Lists.newArrayListWithExpectedSize(10);
                for (String outerId : outerIds) {
                    outerList.add(Long.parseLong(outerId));
                }
                // 拼接本行关联的外部评价者姓名及电话
                for (DynamicObject dynamicObject : subOutRealEntryCol) {
                    if (outerList.contains(dynamicObject.getLong("id"))) {
                        evaluator.append(dynamicObject.getString("evaloroutname")).append("(").append(dynamicObject.getString("evalorouttel")).append(")").append("；");
                    }
                }
            }
            this.getModel().setValue("evaluatororg_tag", evaluator, i);
        }
    }

    /**
     * Runs the cap check first. A rejected map adds nothing to outIdString, and an accepted one is
     * reused or created by validExistOuterId.
     */
    private void handleNonExistingEvalInfo(DynamicObject evaluatorRealDy, Map<String, String> returnDatum, DynamicObjectCollection subOutRealEntryCol, StringBuilder outIdString, int selectRow, DynamicObjectCollection subEvaluatorRealCol) {
        // 上限判断
        Boolean validEvaluatorNum = validEvaluatorOuterNum(subEvaluatorRealCol, subOutRealEntryCol, returnDatum);
        if (validEvaluatorNum) {
            return;
        }
        // 判断subOutRealEntryCol是否存在此外部参与人,如果存在就把id记录下来，不存在就生成id把数据存到分录中，并将id记录下来
        validExistOuterId(subOutRealEntryCol, returnDatum, outIdString);
    }

    /**
     * Splits on commas and skips empty pieces; for example, "12,,34," gives [12, 34]. Each piece
     * is trimmed before parsing.
     */
    private List<Long> getOuterEvalInfoIdList(String evaluatorOuter) {
        String[] evaluatorOuters = evaluatorOuter.split(",");
        List<Long> evaluatorOuterList = Lists.newArrayListWithExpectedSize(10);
        for (String evaluatorOuterId : evaluatorOuters) {
            if (!evaluatorOuterId.isEmpty()) {
                evaluatorOuterList.add(Long.parseLong(evaluatorOuterId.trim()));
            }
        }
        return evaluatorOuterList;
    }
    /**
     * External counterpart of appendEvalName: appends the map's evaloroutname, with no record
     * load.
     */
    private void appendOuterEvalName(Map<String, String> evalBodyRepeatNameMap, Map<String, String> returnDatum,DynamicObject otherEvalObj ) {
        String outerName = returnDatum.get("evaloroutname");
        DynamicObject evalBody = otherEvalObj.getDynamicObject("evalbody");
        for (Map.Entry<String, String> entry : evalBodyRepeatNameMap.entrySet()) {
            if (entry.getKey().contains(evalBody.getString("name"))) {
                String existingValue = entry.getValue();
                String newValue = existingValue.isEmpty() ? outerName : existingValue + "，" + outerName;
                evalBodyRepeatNameMap.put(entry.getKey(), newValue);
            }
        }

    }

    /**
     * Returns true when the employee id is already in this sub-entry row's inevaluator.
     */
    private Boolean validInnerIsEqual(DynamicObject evaluatorRealDy, Long employeId) {
        DynamicObjectCollection inevaluatorCol = evaluatorRealDy.getDynamicObjectCollection("inevaluator");
        for (DynamicObject dynamicObject : inevaluatorCol) {
            Long innerEvaluatorId = dynamicObject.getLong("fbasedataid.id");
            if (innerEvaluatorId.equals(employeId)) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate) args.getSource();
        // evalmainbody comes from this form's model, where beforeBindData copied it from the
        // content row.
        String evalMainBody = this.getModel().getDataEntity().getString("evalmainbody");
        //选择内部参评人和选择外部参评人校验每个人所选择的评价主体是否相同
        DynamicObject contentDy = getContentDy();
        // Runs for selectinner or selectouter when evalmainbody is "10". Among the selected rows,
        // one display name must not appear with two different evaluation bodies. For example, rows
        // (P, body A) and (P, body B) add one message for P, and the operation is cancelled.
        if ((HRStringUtils.equals("selectinner", formOperate.getOperateKey()) || HRStringUtils.equals("selectouter", formOperate.getOperateKey())) && (HRStringUtils.equals(evalMainBody, "10"))) {
            EntryGrid entryGrid = this.getControl(getEntryName(contentDy));
            int[] selectRows = entryGrid.getSelectRows();
            DynamicObjectCollection entryEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection(this.getEntryName(contentDy));
            Set<String> perNameSet = Sets.newHashSetWithExpectedSize(entryEntity.size());
            StringJoiner stringJoiner = new StringJoiner("\r\n");
            for (int selectRow : selectRows) {
                String perName = entryEntity.get(selectRow).getString(this.getEvaluatorName());
                DynamicObject evalBodyNameDy;
                if (HRStringUtils.equals(contentDy.getString("evaledobjtype"), "10")) {
                    evalBodyNameDy = entryEntity.get(selectRow).getDynamicObject("evalbody");
                }
                else {
                    evalBodyNameDy = entryEntity.get(selectRow).getDynamicObject("evalbodyorg");
                }
                // A row without a body is ignored and does not enter perNameSet.
                if (evalBodyNameDy == null) {
                    continue;
                }
                String evalBodyNameReal = evalBodyNameDy.getString("name");
                if (perNameSet.contains(perName)) {
                    if (!evalBodyNameReal.equals(seenEvalBodyName.get(perName))) {
                        String message = ResManager.loadKDString("“%s”:不允许同时对相同被测评对象的不同评价主体设置评价者。",
                                "EvaluatorRealPlugin_1", "sihc-soeem-formplugin", perName);
                        // The joiner's current lines are checked first, so each name is reported
                        // once even when it appears with more than two bodies.
                        String[] tipMessageSet = stringJoiner.toString().split("\r\n");
                        List<String> tipMessageList = Arrays.asList(tipMessageSet);
                        if (!tipMessageList.contains(message)){
                            stringJoiner.add(message);
                        }
                    }
                }
                else {
                    perNameSet.add(perName);
                    seenEvalBodyName.put(perName, evalBodyNameReal);
                }
            }
            // Cancels the operation only when at least one message was collected.
            this.showMessage(stringJoiner, args);
        }
        // 清空评价者
        if (HRStringUtils.equals("empty", formOperate.getOperateKey())) {
            // empty only asks for confirmation here. The clearing itself happens in
            // confirmCallBack, once the user answers.
            handleEmptyEvaluator(contentDy);
        }
        // 删除评价者
        if (HRStringUtils.equals("delevaluator",formOperate.getOperateKey())){
            Object evaledobjtype = contentDy.get("evaledobjtype");
            EntryGrid entryGrid = this.getControl(getEntryName(contentDy));
            int[] selectRows = entryGrid.getSelectRows();
            // Cancels delevaluator only when every selected row has an empty evaluator text; three
            // selected rows with one filled let it proceed. With no selection it returns without
            // cancelling.
            if (selectRows.length == 0){
                return;
            }
            int index =0;
            if (evaledobjtype.equals("10")){
                DynamicObjectCollection entryentity = this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
                for (int selectRow : selectRows) {
                    Object evaluator = entryentity.get(selectRow).get("evaluator_tag");
                    if (HRObjectUtils.isEmpty(evaluator)){
                        index++;
                    }
                }
            }else {
                DynamicObjectCollection entryentityorg = this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("entryentityorg");
                for (int selectRow : selectRows) {
                    Object evaluator = entryentityorg.get(selectRow).get("evaluatororg_tag");
                    if (HRObjectUtils.isEmpty(evaluator)){
                        index++;
                    }
                }
            }
            if (index == selectRows.length){
                this.getView().showTipNotification(ResManager.loadKDString("请设置评价者。", "AdjustEvaluatorRelationPlugin_0", "sihc-soeem-formplugin"));
                args.setCancel(true);
            }
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        // Copies three fields from the parent content row before binding, so afterBindData and
        // beforeDoOperation can read them from this form's own model.
        super.beforeBindData(e);
        DynamicObject contentEntry = getCurEvalContDynObj(this.getView());
        this.getModel().setValue("specificevaluator",contentEntry.get("specificevaluator"));
        this.getModel().setValue("evaluatornummax", contentEntry.get("evaluatornummax"));
        this.getModel().setValue("evalmainbody", contentEntry.get("evalmainbody"));
    }

    /**
     * One line shows as a tip and several lines as a message box. Either way the operation is
     * cancelled.
     */
    private void showMessage(StringJoiner stringJoiner, BeforeDoOperationEventArgs args) {
        if (!stringJoiner.toString().isEmpty()) {
            if (stringJoiner.toString().split("\r\n").length == 1) {
                this.getView().showTipNotification(stringJoiner.toString());
            } else {
                this.getView().showMessage(ResManager.loadKDString("操作失败", "EvalOuterObjectPlugin_4", "sihc-soeem-formplugin"), stringJoiner.toString(), MessageTypes.Default);
            }
            args.setCancel(true);
        }
    }

    /**
     * 将选择框中评价者的评价者参评信息清空
     */
    private void handleEmptyEvaluator(DynamicObject contentDy) {
        EntryGrid entryGrid = this.getControl(getEntryName(contentDy));
        int[] selectRows = entryGrid.getSelectRows();
        DynamicObjectCollection entity = this.getModel().getEntryEntity(this.getEntryName(contentDy));
        if (isSelectData()) {
            return;
        }
        // Only the first selected row is checked here, and only that row is cleared later.
        DynamicObject evaluatorDy = (DynamicObject) entity.get(selectRows[0]);
        String evaluator;
        if (HRStringUtils.equals(contentDy.getString("evaledobjtype"), "10")) {
            evaluator = evaluatorDy.getString("evaluator_tag");
        } else {
            evaluator = evaluatorDy.getString("evaluatororg_tag");
        }
        // 提示是否真的要清空
        if (!evaluator.isEmpty()) {
            ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("evaluator_empty", this);
            this.getView().showConfirm(ResManager.loadKDString("清空后将无法恢复，确定清空该行评价者数据？", "EvaluatorRealPlugin_5", "sihc-soeem-formplugin"),
                    MessageBoxOptions.OKCancel, confirmCallBackListener);
        }

    }

    /**
     * Finds the content row by comparing the custom parameter's string form with each row's id
     * string. Returns null when no row matches.
     */
    private DynamicObject getCurEvalContDynObj(IFormView view) {
            IDataModel model = view.getParentView().getModel();
            String contentEntryEntityId = view.getFormShowParameter().getCustomParam("contententryentityid").toString();
            Optional<DynamicObject> curEvalContDynObj = getCurEvalContDynObj(model, contentEntryEntityId);
            return curEvalContDynObj.orElse(null);
    }

    /**
     * Returns the first content row whose id string equals contentEntryEntityId, or an empty
     * Optional.
     */
    private Optional<DynamicObject> getCurEvalContDynObj(IDataModel taskModel, String contentEntryEntityId) {
        DynamicObjectCollection contentEntryEntity = taskModel.getEntryEntity("contententryentity");
        return contentEntryEntity.stream()
                .filter(contentEntry -> HRStringUtils.equals(contentEntryEntityId, contentEntry.getString("id")))
                .findFirst();
    }

}
