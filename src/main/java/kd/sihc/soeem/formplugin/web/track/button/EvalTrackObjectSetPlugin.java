/*
 * Backs a child form that edits who is evaluated for one content row of the parent form's
 * contententryentity, chosen by the custom parameter contententryentityid. beforeBindData copies
 * that row's person or org sub-entry into the local personentryentity or orgentryentity grid and
 * computes a completed/total progress for each grid row. afterDoOperation opens pickers, and
 * closedCallBack merges their results into both the grid and the parent sub-entry. Deletion takes
 * two steps: beforeDoOperation vets the selection and either refuses or cancels and asks for
 * confirmation, then confirmCallBack removes the rows and prunes evaluatorrealsubentry and
 * realoutsidersubentry. The two list fields are per-callback buffers.
 */
package kd.sihc.soeem.formplugin.web.track.button;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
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
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hrmp.bes.business.domain.evalsubtask.EvalTaskSetObHelper;
import kd.hrmp.bes.business.domain.evalsubtask.TrackDomainServiceImpl;
import kd.sihc.soeem.business.domain.evalindicator.TaskAddevalIndicatorHelper;
import kd.sihc.soeem.business.domain.setindicator.EvalTaskSetIndicatorHelper;
import kd.sihc.soeem.common.constants.task.EvalObjectSetConstants;
import kd.sihc.soeem.formplugin.web.task.cont.EvalContentCommonPlugin;

/**
 * 测评任务跟踪--被测评对象设置
 */
public class EvalTrackObjectSetPlugin extends HRDynamicFormBasePlugin implements EvalContentCommonPlugin, EvalObjectSetConstants {

    /**
     * 测评任务跟踪domain服务类
     */
    private static final TrackDomainServiceImpl TRACK_DOMAIN_SERVICE = new TrackDomainServiceImpl();

    /**
     * 人员任免关系实体
     */
    private static final HRBaseServiceHelper APPOINTREMOVERL_HELPER = new HRBaseServiceHelper("hrpi_appointremoverel");

    /**
     * 内宾子任务实体
     */
    private static final HRBaseServiceHelper HR_BASE_SERVICE_HELPER = new HRBaseServiceHelper("bes_evalsubtask");

    /**
     * 内宾评价单实体
     */
    private static final HRBaseServiceHelper HR_BASE_TRACKEVALUATORREA = new HRBaseServiceHelper("bes_trackevaluatorreal");

    /**
     * 被测评对象信息--人员
     */
    private List<DynamicObject> EVALOBJ_INFOS = new ArrayList<>(10);

    /**
     * 被测评对象信息--组织
     */
    private List<DynamicObject> ADMINORG_INFOS = new ArrayList<>(10);

    /**
     * 组织评价进度
     */
    private static final String EVALORGPROGRESS = "evalorgprogress";

    /**
     * 评价进度
     */
    private static final String EVALPROGRESS = "evalprogress";

    /**
     * 是否添加了人
     */
    private static final String FLEXPANELAP = "flexpanelap";

    /**
     * 指定评价者 20-不需要指定评价者
     */
    private static final String SPECIFICEVALUATOR = "specificevaluator";

    /**
     * 被测评对象--组织
     */
    private static final String ADVCONAP_2 = "advconap2";

    /**
     * 被测评对象--人员
     */
    private static final String ADVCONAP_1 = "advconap1";

    /**
     * 不需要选择被测评对象人员
     */
    private static final String NOSPECIFICEVALUATORFLEX = "nospecificevaluatorflex";

    /**
     * Writes intermediate values at info level: the content row's discontent, picker filters and
     * returned org data. This lets a maintainer trace how loading and the pickers behaved for a
     * given content row.
     */
    private static final Log LOG = LogFactory.getLog(EvalTrackObjectSetPlugin.class);

    /**
     * Fills the grids from the parent before binding. The parent content row is found twice by the
     * same id: once in contententryentity for its own fields (specificevaluator, evaledobjtype,
     * discontent), and once through EvalTaskSetIndicatorHelper for its sub-entries. Nothing is
     * loaded when contententryentityid is absent. An empty sub-entry leaves the grid untouched
     * rather than cleared.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        //获取参数
        Object customParam = this.getView().getFormShowParameter().getCustomParam("contententryentityid");

        // Without the content row id there is no parent row to mirror, so panel visibility and
        // grid data stay as the form design defines them.
        if (!HRObjectUtils.isEmpty(customParam)){

            OperationStatus status = this.getView().getFormShowParameter().getStatus();

            // In VIEW status both grid toolbars are hidden. In any other status they are made
            // visible.
            if (status == OperationStatus.VIEW) {
                this.getView().setVisible(Boolean.FALSE,"advcontoolbarap1","advcontoolbarap2");
            }else {
                this.getView().setVisible(Boolean.TRUE,"advcontoolbarap1","advcontoolbarap2");
            }

            // The custom parameter must be a decimal number string. Anything else makes
            // Long.parseLong throw NumberFormatException, and binding fails.
            long contentId = Long.parseLong(customParam.toString());
            IFormView parentView = this.getView().getParentView();
            DynamicObjectCollection content = parentView.getModel().getEntryEntity("contententryentity");
            // This helper's result supplies the person, org and evaluator sub-entries read below.
            // The assert only runs when the JVM has assertions enabled, so otherwise a null result
            // surfaces later as a NullPointerException.
            DynamicObject entryRowEntity = EvalTaskSetIndicatorHelper.getContentEntryRowEntity(parentView, contentId);
            assert entryRowEntity != null;
            // Only the content row whose id equals contentId is processed. If none matches, the
            // toolbars are still set, but no grid or panel visibility changes.
            for (DynamicObject conDot : content){
                if (conDot.getLong("id") == contentId){
                    DynamicObjectCollection discontent = conDot.getDynamicObjectCollection("discontent");
                    LOG.info("EvalTrackObjectSetPlugin.beforeBindData discontent:{}",discontent);
                    //被测评对象分录
                    DynamicObjectCollection objinfoperpanel = entryRowEntity.getDynamicObjectCollection("objinfopersubentry");
                    //被测评对象信息--组织
                    DynamicObjectCollection objinfoorgpanel = entryRowEntity.getDynamicObjectCollection("objinfoorgsubentry");
                    //评价内容设置中的指定评价者
                    String specificevaluator = conDot.getString(SPECIFICEVALUATOR);
                    // Value "20" switches to the panel shown when no evaluator is specified and
                    // returns at once. Neither grid is filled and no progress is queried.
                    if (HRObjectUtils.equals(specificevaluator,"20")){
                        this.getView().setVisible(false,"flexpanelap");
                        this.getView().setVisible(false,"advconap2");
                        this.getView().setVisible(false,"advconap1");
                        this.getView().setVisible(true,"nospecificevaluatorflex");
                        return;
                    }

                    // Type "10" fills the person grid and type "20" fills the org grid. Any other
                    // type leaves both object panels at their design visibility.
                    if (conDot.getString("evaledobjtype").equals("10")){
                        this.getView().setVisible(false,"nospecificevaluatorflex");
                        this.getView().setVisible(false,"advconap2");
                        this.getView().setVisible(true,"advconap1");
                        if (!objinfoperpanel.isEmpty()){

                            // Grid rows are written in seq order. The id list for the progress
                            // query comes from the unsorted sub-entry, which is harmless because
                            // progress is looked up by id, not by position.
                            List<DynamicObject> objinfoperList = objinfoperpanel.stream().sorted(Comparator.comparing(item->item.getLong("seq")))
                                                                                    .collect(Collectors.toList());

                            int index = 0;
                            // Clearing the grid and then creating exactly one row per sub-entry
                            // row makes indexes 0..n-1 line up with the sorted list. For three
                            // sub-entry rows the loop writes rows 0, 1 and 2.
                            this.getModel().deleteEntryData("personentryentity");
                            this.getModel().batchCreateNewEntryRow("personentryentity",objinfoperpanel.size());
                            //查询进度
                            //被测评对象id
                            List<Long> foperIdsList = objinfoperpanel.stream()
                                    .map(dynamicObject -> dynamicObject.getLong("id"))
                                    .collect(Collectors.toList());
                            // The returned map is keyed by person sub-entry row id. Below, only
                            // the part of a value before its first "/" is reused, as the completed
                            // count.
                            Map<Long, String> evalProgressMap = TRACK_DOMAIN_SERVICE.queryEvalProgressPer(foperIdsList);

                            for (DynamicObject foperDot : objinfoperList){
                                this.getModel().setValue("headsculpture",foperDot.getString("headsculpture"), index);
                                this.getModel().setValue("number",foperDot.getString("pernumber"), index);
                                this.getModel().setValue("name", foperDot.getString("pername"), index);
                                this.getModel().setValue("telephone", foperDot.getString("telephone"), index);
                                this.getModel().setValue("email",foperDot.getString("email"), index);
                                this.getModel().setValue("gender",foperDot.getString("gender"), index);
                                this.getModel().setValue("birthday",foperDot.getDate("birthday"), index);
                                this.getModel().setValue("age",foperDot.getString("age"), index);
                                this.getModel().setValue("company",foperDot.getString("percompany"), index);
                                this.getModel().setValue("adminorg",foperDot.getString("peradminorg"), index);
                                this.getModel().setValue("position",foperDot.getString("perposition"), index);
                                this.getModel().setValue("stdposition",foperDot.getString("perstdpos"), index);
                                this.getModel().setValue("job",foperDot.getString("perjob"), index);
                                this.getModel().setValue("datasources",foperDot.getString("perdatasource"), index);
                                this.getModel().setValue("cadrecategory",foperDot.getString("cadrecategory"), index);
                                this.getModel().setValue("depempid",foperDot.get("depempid"), index);
                                this.getModel().setValue("depempfid",foperDot.get("depempfid"), index);
                                // The grid id keeps the sub-entry row id. Deletion later relies on
                                // it to find subtasks and evaluator rows, and to tell which
                                // sub-entry rows disappeared.
                                this.getModel().setValue("id",foperDot.get("id"), index);

                                //完成评价的数量
                                String evalprogress = evalProgressMap.get(foperDot.getLong("id"));
                                //评价单分录
                                DynamicObjectCollection evaluatorrealsubentry = entryRowEntity.getDynamicObjectCollection("evaluatorrealsubentry");
                                //所有评价者数量
                                int result = 0;
                                //默认为0
                                String completed0 = "0";
                                //进度不为0 并且不为空
                                if (!HRObjectUtils.equals("0",evalprogress) && HRStringUtils.isNotEmpty(evalprogress)) {
                                    // For a stored progress of "3/5", split gives ["3","5"] and
                                    // completed0 becomes "3". A null, empty or "0" value keeps the
                                    // default "0".
                                    String[] split = evalprogress.split("/");
                                    completed0 = split[0];
                                }

                                //获取所有内外宾评价者
                                for (DynamicObject  evaluatorReal : evaluatorrealsubentry){
                                    // The total is recounted from the parent's evaluator rows
                                    // whose evaledobj equals this sub-entry id. Each inner
                                    // evaluator counts once, plus one for each comma-separated
                                    // entry of outevaluator_tag. The stored denominator is
                                    // therefore replaced by the current evaluator setup.
                                    if (foperDot.getLong("id") == evaluatorReal.getLong("evaledobj")){
                                        DynamicObjectCollection innerEvaluatorCol = evaluatorReal.getDynamicObjectCollection("inevaluator");
                                        String evaluatorRealString = evaluatorReal.getString("outevaluator_tag");
                                        //内宾评价者数量
                                        result += innerEvaluatorCol.size();
                                        //外宾评价者数量
                                        if (!evaluatorRealString.isEmpty()){
                                            // For an outevaluator_tag of "101,102", split yields
                                            // two entries and adds 2. An empty tag adds nothing.
                                            String[] outerIds = evaluatorRealString.split(",");
                                            result += outerIds.length;
                                        }
                                    }
                                }
                                // Worked case: stored "3/5", two inner evaluators and tag
                                // "101,102" give a result of 4, so the cell shows "3/4". With no
                                // matching evaluator rows, the stored string is shown as it is, or
                                // "0" when it is null, empty or "0".
                                if (result != 0){
                                    String evalSchedule = completed0 + "/" + result;
                                    this.getModel().setValue(EVALPROGRESS,evalSchedule, index);
                                }else {
                                    if (!HRObjectUtils.equals(evalprogress,"0") && (!HRStringUtils.isEmpty(evalprogress))) {
                                        this.getModel().setValue(EVALPROGRESS,evalprogress, index);
                                    }else {
                                        this.getModel().setValue(EVALPROGRESS,"0", index);
                                    }
                                }
                                // index advances once per sorted sub-entry row, so each created
                                // grid row receives exactly one object.
                                index++;
                            }
                            // Redraws only the person grid, once, after all setValue calls for
                            // every row are done.
                            this.getView().updateView("personentryentity");
                        }
                    }else if (conDot.getString("evaledobjtype").equals("20")){
                        this.getView().setVisible(false,"nospecificevaluatorflex");
                        this.getView().setVisible(true,"advconap2");
                        this.getView().setVisible(false,"advconap1");
                        // Follows the same flow as the person branch, with two differences: rows
                        // are written in sub-entry order without a seq sort, and the progress
                        // column is evalorgprogress.
                        if (!objinfoorgpanel.isEmpty()){
                            this.getModel().deleteEntryData("orgentryentity");
                            this.getModel().batchCreateNewEntryRow("orgentryentity", objinfoorgpanel.size());
                            int index = 0;
                            //查询进度
                            //被测评对象id
                            List<Long> foorgIdsList = objinfoorgpanel.stream()
                                    .map(dynamicObject -> dynamicObject.getLong("id"))
                                    .collect(Collectors.toList());
                            // Org progress is queried by org sub-entry row id. The values are
                            // consumed exactly like the person values: the part before "/" becomes
                            // the completed count.
                            Map<Long, String> evalOrgProgressMap = TRACK_DOMAIN_SERVICE.queryEvalProgressOrg(foorgIdsList);

                            for (DynamicObject foorgDot : objinfoorgpanel){
                                this.getModel().setValue("orgnumber",foorgDot.getString("orgnumber"), index);
                                this.getModel().setValue("orgname",foorgDot.getString("orgname"), index);
                                this.getModel().setValue("institutionaltype",foorgDot.getString("institutionaltype"), index);
                                this.getModel().setValue("parmanageorg",foorgDot.getString("parmanageorg"), index);
                                this.getModel().setValue("registerdate",foorgDot.getDate("registerdate"), index);
                                this.getModel().setValue("subcompany",foorgDot.getString("subcompany"), index);
                                // admorg receives the referenced org's id, while orgid keeps the
                                // sub-entry row id. Deletion matches subtasks and evaluator rows
                                // through orgid, and showOrgGroupF7 excludes already added orgs
                                // through admorg.
                                this.getModel().setValue("admorg",foorgDot.get("admorg.id"), index);
                                this.getModel().setValue("admorgfid",foorgDot.get("admorgfid"), index);
                                this.getModel().setValue("orgid",foorgDot.get("id"), index);

                                String evalprogress = evalOrgProgressMap.get(foorgDot.getLong("id"));
                                //评价单分录
                                DynamicObjectCollection evaluatorrealsubentry = entryRowEntity.getDynamicObjectCollection("evaluatorrealsubentry");
                                //所有评价者数量
                                int result = 0;
                                //默认为0
                                String completed0 = "0";
                                //进度不为0 并且不为空
                                if (!HRObjectUtils.equals("0",evalprogress) && HRStringUtils.isNotEmpty(evalprogress)) {
                                    String[] split = evalprogress.split("/");
                                    completed0 = split[0];
                                }

                                //获取所有内外宾评价者
                                for (DynamicObject  evaluatorReal : evaluatorrealsubentry){
                                    // Evaluator rows point to an org object through the same
                                    // evaledobj field. The org's total is its inner evaluator
                                    // count plus the number of comma-separated outer tag entries.
                                    if (foorgDot.getLong("id") == evaluatorReal.getLong("evaledobj")){
                                        DynamicObjectCollection innerEvaluatorCol = evaluatorReal.getDynamicObjectCollection("inevaluator");
                                        String evaluatorRealString = evaluatorReal.getString("outevaluator_tag");
                                        //内宾评价者数量
                                        result += innerEvaluatorCol.size();
                                        //外宾评价者数量
                                        if (!evaluatorRealString.isEmpty()){
                                            String[] outerIds = evaluatorRealString.split(",");
                                            result += outerIds.length;
                                        }
                                    }
                                }
                                // For stored "1/4" with one inner evaluator and an empty tag, the
                                // result is 1 and the cell shows "1/1". With zero evaluators the
                                // cell falls back to the stored string, or "0".
                                if (result != 0){
                                    String evalSchedule = completed0 + "/" + result;
                                    this.getModel().setValue(EVALORGPROGRESS,evalSchedule, index);
                                }else {
                                    if (!HRObjectUtils.equals(evalprogress,"0") && (!HRStringUtils.isEmpty(evalprogress))) {
                                        this.getModel().setValue(EVALORGPROGRESS,evalprogress, index);
                                    }else {
                                        this.getModel().setValue(EVALORGPROGRESS,"0", index);
                                    }
                                }
                                index++;
                            }
                            this.getView().updateView("orgentryentity");
                        }
                    }

                }
            }
        }
    }

    /**
     * Vets the two delete operations before they run. For the first selected row with non-empty
     * progress, the operation is always cancelled: either a tip refuses it, or a confirm box is
     * shown and the real removal happens in confirmCallBack. If every selected row has empty
     * progress, the loop ends without cancelling and the operation goes ahead.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();

        // 删除人员 添加二次提醒
        String operateKey = formOperate.getOperateKey();
        // deleteentry is the person grid's delete. Its selection is checked against evalprogress.
        if (operateKey.equals("deleteentry")){
            DynamicObjectCollection personentryentity = this.getModel().getDataEntity(true).getDynamicObjectCollection("personentryentity");
            //被测评对象-人员
            EntryGrid entryGrid = this.getControl("personentryentity");
            // Grid selection indexes are used directly as positions in the entry collection, so
            // they assume the grid shows rows in collection order.
            int[] selectRows = entryGrid.getSelectRows();
            // Every branch for a non-empty progress returns, so only the first such selected row
            // decides. Later selected rows are not inspected here.
            for (int selectRow : selectRows){
                DynamicObject person = personentryentity.get(selectRow);
                String evalprogress = person.getString(EVALPROGRESS);
                if (HRStringUtils.isNotEmpty(evalprogress)){
                    // A value of two or more characters is read as completed/total: "0/3" goes on
                    // to the confirm, while "2/3" is refused. A single character must be exactly
                    // "0"; for example "5" is refused.
                    if (evalprogress.length() >= 2) {
                        String[] split = evalprogress.split("/");
                        if (!split[0].equals("0")){
                            this.getView().showTipNotification(ResManager.loadKDString("只有评价进度为0的被测评对象允许删除。", "EvalTrackObjectSetPlugin_0", "sihc-soeem-formplugin", new Object[0]));
                            args.setCancel(true);
                            return;
                        }

                        // The callback id routes the user's answer to the person-removal branch of
                        // confirmCallBack. Cancelling the original operation keeps rows from being
                        // deleted before the user confirms.
                        ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("close_deleteentryShowForm", this);
                        this.getView().showConfirm(ResManager.loadKDString("删除后该被测评对象将不再参与测评，删除后不可恢复，是否确定？", "EvalTrackObjectSetPlugin_1", "sihc-soeem-formplugin", new Object[0]), MessageBoxOptions.OKCancel, confirmCallBackListener);
                        args.setCancel(true);
                        return;
                    }else {
                        if (!evalprogress.equals("0")){
                            this.getView().showTipNotification(ResManager.loadKDString("只有评价进度为0的被测评对象允许删除。", "EvalTrackObjectSetPlugin_0", "sihc-soeem-formplugin", new Object[0]));
                            args.setCancel(true);
                            return;
                        }
                        ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("close_deleteentryShowForm", this);
                        this.getView().showConfirm(ResManager.loadKDString("删除后该被测评对象将不再参与测评，删除后不可恢复，是否确定？", "EvalTrackObjectSetPlugin_1", "sihc-soeem-formplugin", new Object[0]), MessageBoxOptions.OKCancel, confirmCallBackListener);
                        args.setCancel(true);
                        return;
                    }
                }
            }
        }

        //删除组织
        if (operateKey.equals("delete")){
            // The org grid is vetted under operate key "delete", with the same progress rule
            // applied to evalorgprogress. The variable named personentryentity holds org rows
            // here.
            DynamicObjectCollection personentryentity = this.getModel().getDataEntity(true).getDynamicObjectCollection("orgentryentity");
            //被测评对象--组织
            EntryGrid entryGrid = this.getControl("orgentryentity");
            int[] selectRows = entryGrid.getSelectRows();
            for (int selectRow : selectRows){
                DynamicObject person = personentryentity.get(selectRow);
                String evalorgprogress = person.getString(EVALORGPROGRESS);
                if (HRStringUtils.isNotEmpty(evalorgprogress)){
                    if (evalorgprogress.length() >= 2) {
                        String[] split = evalorgprogress.split("/");
                        if (!split[0].equals("0")){
                            this.getView().showTipNotification(ResManager.loadKDString("只有评价进度为0的被测评对象允许删除。", "EvalTrackObjectSetPlugin_0", "sihc-soeem-formplugin", new Object[0]));
                            args.setCancel(true);
                            return;
                        }

                        // The org confirm uses its own callback id so confirmCallBack runs the
                        // org-removal branch.
                        ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("close_deleteShowForm", this);
                        this.getView().showConfirm(ResManager.loadKDString("删除后该被测评对象将不再参与测评，删除后不可恢复，是否确定？", "EvalTrackObjectSetPlugin_1", "sihc-soeem-formplugin", new Object[0]), MessageBoxOptions.OKCancel, confirmCallBackListener);
                        args.setCancel(true);
                        return;
                    }else {
                        if (!evalorgprogress.equals("0")){
                            this.getView().showTipNotification(ResManager.loadKDString("只有评价进度为0的被测评对象允许删除。", "EvalTrackObjectSetPlugin_0", "sihc-soeem-formplugin", new Object[0]));
                            args.setCancel(true);
                            return;
                        }
                        ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("close_deleteShowForm", this);
                        this.getView().showConfirm(ResManager.loadKDString("删除后该被测评对象将不再参与测评，删除后不可恢复，是否确定？", "EvalTrackObjectSetPlugin_1", "sihc-soeem-formplugin", new Object[0]), MessageBoxOptions.OKCancel, confirmCallBackListener);
                        args.setCancel(true);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Performs a confirmed removal. First it refuses if any linked subtask has a taskstatus other
     * than "B", then it refuses if any evaluator of the removed objects has a non-zero
     * completeevalnum for this content. Otherwise it removes the grid rows, rebuilds the parent
     * sub-entry from what remains, and prunes evaluator and outsider rows no longer referenced.
     * Each refusal shows a message and returns before any data changes.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();

        //获取参数
        Object customParam = this.getView().getFormShowParameter().getCustomParam("contententryentityid");

        // Both branches need the parent content row. Without contententryentityid the answer is
        // ignored, even if the user pressed Yes.
        if (!HRObjectUtils.isEmpty(customParam)){
            long contentId = Long.parseLong(customParam.toString());
            IFormView parentView = this.getView().getParentView();
            DynamicObject entryRowEntity = EvalTaskSetIndicatorHelper.getContentEntryRowEntity(parentView, contentId);
            assert entryRowEntity != null;
            // These are the parent row's own sub-entry collections. Clearing and re-adding rows in
            // them below edits the parent row directly.
            DynamicObjectCollection objinfoperpanel = entryRowEntity.getDynamicObjectCollection("objinfopersubentry");
            DynamicObjectCollection objinfoorgpanel = entryRowEntity.getDynamicObjectCollection("objinfoorgsubentry");
            //删除人员
            if ("close_deleteentryShowForm".equals(callBackId) && MessageBoxResult.Yes.equals(result)) {
                // Only a Yes on the person confirm reaches this point. The selection is read again
                // here, so it must still be the one vetted in beforeDoOperation.
                DynamicObjectCollection personentryentity = this.getModel().getDataEntity(true).getDynamicObjectCollection("personentryentity");
                //被测评对象-人员
                EntryGrid entryGrid = this.getControl("personentryentity");
                int[] selectRows = entryGrid.getSelectRows();
                // removeObj holds the actual grid row objects, so removeAll can drop them later
                // and evaledObjMap can name them in messages.
                List<DynamicObject> removeObj = new ArrayList<>(selectRows.length);

                for (int selectRow : selectRows){
                    DynamicObject selectDo = personentryentity.get(selectRow);
                    removeObj.add(selectDo);
                }

                //被测评对象分录id
                List<Long> depempfids = removeObj.stream().map(dot -> dot.getLong("id")).collect(Collectors.toList());
                // Grid ids equal person sub-entry row ids, so this finds the bes_evalsubtask
                // records created for the selected objects through objinfoperentryid.
                QFilter qFilter = new QFilter("objinfoperentryid", "in", depempfids);
                //查找是否有子任务存在
                DynamicObject[] evalsubtask = HR_BASE_SERVICE_HELPER.loadDynamicObjectArray(qFilter.toArray());
                // When there are no subtasks at all, the removal continues to the evaluation
                // check.
                if (evalsubtask.length != 0){
                    List<DynamicObject> tasks = new ArrayList<>(10);
                    //有子任务  判断任务状态,只有已发送的允许被删除
                    for(DynamicObject object : evalsubtask){
                        //任务状态
                        Object taskstatus = object.get("taskstatus");
                        //不为已发送的
                        if (!HRObjectUtils.equals(taskstatus,"B")){
                            // A subtask whose taskstatus is not "B" blocks its object. Subtasks in
                            // status "B" do not block.
                            tasks.add(object);
                        }
                    }
                    //有不为已发送的子任务  对应的被测评对象不能删除
                    if (!tasks.isEmpty()) {
                        //不为已发送的 获取对应人员分录id
                        HashSet<Long> erentryidSet = new HashSet<>(10);
                        for (DynamicObject task : tasks) {
                            //被测评对象分录Id
                            long objinfoperentryid = task.getLong("objinfoperentryid");
                            erentryidSet.add(objinfoperentryid);
                        }
                        // Makes two passes over the parent sub-entry. The first finds person names
                        // that occur more than once among blocked rows. The second builds the
                        // message, adding the telephone for repeated names so the people can be
                        // told apart. With blocked rows A, A and B, both A entries carry a
                        // telephone and B does not.
                        Set<String> fopers = new HashSet<>(10);
                        Set<String> samefopers = new HashSet<>(10);
                        for(DynamicObject object : objinfoperpanel){
                            if (erentryidSet.contains(object.getLong("id"))) {
                                String pername = object.getString("pername");
                                boolean b = fopers.add(pername);
                                if (!b){
                                    samefopers.add(pername);
                                }
                            }
                        }
                        StringJoiner evalObjString = new StringJoiner("，");
                        for (DynamicObject object : objinfoperpanel){
                            if (erentryidSet.contains(object.getLong("id"))) {
                                String pername = object.getString("pername");
                                String telephone = object.getString("telephone");
                                if (samefopers.contains(pername)){
                                    evalObjString.add("“"+pername).add("(" + telephone + ")”");
                                }else {
                                    evalObjString.add("“"+pername + "”");
                                }
                            }
                        }

                        // The grid is redrawn and the method returns. Nothing is removed, and the
                        // parent is left unchanged.
                        this.getView().showTipNotification(ResManager.loadKDString("被测评对象%s已被评价，不允许删除。","EvalTrackObjectSetPlugin_3","sihc-soeem-formplugin", evalObjString.toString()));
                        this.getView().updateView();
                        return;
                    }
                }

                //评价单删除
                DynamicObjectCollection evaluatorreal = entryRowEntity.getDynamicObjectCollection("evaluatorrealsubentry");

                // Collects the parent evaluator rows whose evaledobj is one of the removed ids.
                // Their evaluators are the ones whose finished work is checked next.
                List<DynamicObject> evaluators = new ArrayList<>(10);

                for (DynamicObject evaluator : evaluatorreal){
                    long evaledobj = evaluator.getLong("evaledobj");
                    if (depempfids.contains(evaledobj)){
                        evaluators.add(evaluator);
                    }
                }

                //被评价人
                //内宾
                HashSet<Long> innerEvalIds = new HashSet<>(10);
                //外宾 entryid
                HashSet<Long> outerList = new HashSet<>(10);

                // Gathers the ids used to look up evaluation rows. Inner evaluators contribute the
                // id of their fbasedataid base data. Outer evaluators contribute each trimmed
                // comma-separated tag entry parsed as a long; a non-numeric entry makes
                // Long.parseLong throw NumberFormatException.
                for (DynamicObject evaluator : evaluators){
                    DynamicObjectCollection innerEvaluatorCol = evaluator.getDynamicObjectCollection("inevaluator");
                    String evaluatorRealString = evaluator.getString("outevaluator_tag");
                    if (!innerEvaluatorCol.isEmpty()){
                        innerEvaluatorCol.forEach(innerEvaluator -> innerEvalIds.add(innerEvaluator.getDynamicObject("fbasedataid").getLong("id")));
                    }
                    //有外宾评价对象的
                    if (!evaluatorRealString.isEmpty()){
                        String[] outerIds = evaluatorRealString.split(",");
                        if (!HRStringUtils.equals(outerIds[0].trim()," ")) {
                            for (String outerId : outerIds) {
                                outerList.add(Long.parseLong(outerId.trim()));
                            }
                        }
                    }
                }

                // Both lookups are limited to this content through a taskcontentid filter on the
                // raw custom parameter, so evaluation rows of other content rows never block this
                // removal.
                QFilter innerQFilter = new QFilter("evalinternalper", "in", innerEvalIds);
                QFilter contentQFilter = new QFilter("taskcontentid","=",customParam);

                // Loads bes_trackevaluatorreal rows for the collected inner persons. Only rows
                // with a non-zero completeevalnum are kept as finished evaluations.
                DynamicObject[] innerEvalDots = HR_BASE_TRACKEVALUATORREA.loadDynamicObjectArray(innerQFilter.and(contentQFilter).toArray());
                //内宾 评价过的评价单
                List<DynamicObject> finishEvaluator = new ArrayList<>(10);
                //外宾 评价过的评价单
                List<DynamicObject> finishOutor = new ArrayList<>(10);

                if (innerEvalDots.length != 0){
                    //信息不为空 有评价者评价
                    for (DynamicObject innerEvalDot : innerEvalDots){
                        //被评价数
                        long completeevalnum = innerEvalDot.getLong("completeevalnum");
                        if (completeevalnum != 0){
                            finishEvaluator.add(innerEvalDot);
                        }
                    }
                }

                QFilter outorQFilter = new QFilter("evaloutsiderentryid", "in", outerList);
                // Outer evaluators are matched through evaloutsiderentryid, which compares against
                // the same numbers parsed from outevaluator_tag. Finished ones are again those
                // with a non-zero completeevalnum.
                DynamicObject[] outorDots = HR_BASE_TRACKEVALUATORREA.loadDynamicObjectArray(outorQFilter.and(contentQFilter).toArray());
                if (outorDots.length != 0){
                    for (DynamicObject outorDot : outorDots){
                        //被评价数
                        long completeevalnum = outorDot.getLong("completeevalnum");
                        if (completeevalnum != 0){
                            finishOutor.add(outorDot);
                        }
                    }
                }

                // Maps each removed grid row by its id, so an evaluator row's evaledobj yields the
                // display name. Collectors.toMap throws IllegalStateException if two selected rows
                // share an id.
                Map<Long, DynamicObject> evaledObjMap = removeObj.stream()
                        .collect(Collectors.toMap(obj -> obj.getLong("id"), Function.identity()));

                // nameMap collects, for each evaluated object's name, the labels of evaluators who
                // already evaluated it. Objects without such evaluators never get an entry, so an
                // empty map means removal may proceed.
                Map<String,String> nameMap = new HashMap<>(10);

                // For each evaluator row, inner and outer evaluators are each scanned twice
                // against the finished lists. The first pass records names seen more than once;
                // the second adds a label, appending evaloroutnumber for repeated inner names and
                // evalorouttel for repeated outer names. Two finished inners both named C appear
                // with their numbers, while a single D appears by name only.
                for (DynamicObject evaluator : evaluators){
                    DynamicObjectCollection innerEvaluatorCol = evaluator.getDynamicObjectCollection("inevaluator");
                    String evaluatorRealString = evaluator.getString("outevaluator_tag");
                    //已评价的评价者名称
                    StringJoiner nameAndNumList = new StringJoiner("、");
                    //有内宾评价者的 那么就遍历评价者
                    if (!innerEvaluatorCol.isEmpty()){
                        //相同的评价者集合
                        HashSet<String> evalorSet = new HashSet<>(10);
                        HashSet<String> evalorSameSet = new HashSet<>(10);

                        // Inner matching is by base data id: the evaluator's fbasedataid id must
                        // equal the id of evalinternalper on the finished row.
                        for (DynamicObject innerEvaluator : innerEvaluatorCol){
                            long fbasedataid = innerEvaluator.getDynamicObject("fbasedataid").getLong("id");

                            for (DynamicObject finishEvaluatorDot: finishEvaluator){
                                long use = finishEvaluatorDot.getDynamicObject("evalinternalper").getLong("id");
                                if (use == fbasedataid){
                                    String evaloroutname = finishEvaluatorDot.getString("evaloroutname");
                                    boolean b = evalorSet.add(evaloroutname);
                                    if (!b){
                                        evalorSameSet.add(evaloroutname);
                                    }
                                }
                            }
                        }

                        for (DynamicObject innerEvaluator : innerEvaluatorCol) {
                            long fbasedataid = innerEvaluator.getDynamicObject("fbasedataid").getLong("id");
                            for (DynamicObject finishEvaluatorDot : finishEvaluator) {
                                long use = finishEvaluatorDot.getDynamicObject("evalinternalper").getLong("id");
                                if (use == fbasedataid) {
                                    String evaloroutname = finishEvaluatorDot.getString("evaloroutname");
                                    if (evalorSameSet.contains(evaloroutname)){
                                        nameAndNumList.add("“" + evaloroutname + "(" + finishEvaluatorDot.getString("evaloroutnumber") + ")”");
                                    }else {
                                        nameAndNumList.add("“" + evaloroutname + "”");
                                    }
                                }
                            }
                        }
                    }

                    if (!evaluatorRealString.isEmpty()) {
                        //对应的信息
                        String[] outerIds = evaluatorRealString.split(",");
                        //相同的评价者集合
                        HashSet<String> evalorSet = new HashSet<>(10);
                        HashSet<String> evalorSameSet = new HashSet<>(10);
                        // Outer labels are built only when the first tag entry is non-blank after
                        // trimming. Each entry is then parsed and compared with
                        // evaloutsiderentryid on the finished rows.
                        if (!HRStringUtils.equals(outerIds[0].trim(), "")) {
                            for (String outerId : outerIds) {
                                for (DynamicObject finishEvaluatorDot : finishOutor) {
                                    long evaloutsider = finishEvaluatorDot.getLong("evaloutsiderentryid");
                                    if (evaloutsider == Long.parseLong(outerId.trim())) {
                                        String evaloroutname = finishEvaluatorDot.getString("evaloroutname");
                                        boolean b = evalorSet.add(evaloroutname);
                                        if (!b){
                                            evalorSameSet.add(evaloroutname);
                                        }
                                    }
                                }
                            }

                            for (String outerId : outerIds) {
                                for (DynamicObject finishEvaluatorDot : finishOutor) {
                                    long evaloutsider = finishEvaluatorDot.getLong("evaloutsiderentryid");
                                    if (evaloutsider == Long.parseLong(outerId.trim())) {
                                        String evaloroutname = finishEvaluatorDot.getString("evaloroutname");
                                        if (evalorSameSet.contains(evaloroutname)){
                                            nameAndNumList.add("“" + evaloroutname + "(" + finishEvaluatorDot.getString("evalorouttel") + ")”");
                                        }else {
                                            nameAndNumList.add("“" + evaloroutname + "”");
                                        }
                                    }
                                }
                            }
                        }
                    }

                    //将已评价的评价者存入Map中  如果被测评对象已经存在 那么该被测评对象对应的评价者累加
                    if (HRStringUtils.isNotEmpty(nameAndNumList.toString())){
                        // The object's display name comes from the grid row that evaledobj maps
                        // to. When the same name already has labels from an earlier evaluator row,
                        // the new labels are joined in front of the earlier ones.
                        String perName = evaledObjMap.get(evaluator.getLong("evaledobj")).getString("name");
                        if (nameMap.containsKey(perName)){
                            String evaledObj = nameMap.get(perName);
                            nameMap.put(perName,nameAndNumList.add("、").add(evaledObj).toString());
                        }else {
                            nameMap.put(perName,nameAndNumList.toString());
                        }
                    }
                }

                // Any entry blocks the whole removal. A single object gives one tip naming it and
                // its evaluators. Several objects give one formatted line each, joined with CRLF,
                // in a message box.
                if (!nameMap.isEmpty()){
                    if (nameMap.size() == 1){
                        //只有一个被测评对象时直接提示
                        String evaledObj = "";
                        String evaluatorNames = "";
                        Set<Map.Entry<String, String>> entries = nameMap.entrySet();
                        for(Map.Entry<String, String> entry : entries){
                            evaledObj = entry.getKey();
                            evaluatorNames = entry.getValue();
                        }

                        this.getView().showTipNotification(ResManager.loadKDString("%1$s：评价者%2$s已有评价信息，不允许删除。","EvalTrackObjectSetPlugin_4","sihc-soeem-formplugin",evaledObj,evaluatorNames));
                        return;
                    }
                    StringJoiner tips = new StringJoiner("\r\n");
                    Set<Map.Entry<String, String>> entries = nameMap.entrySet();
                    for(Map.Entry<String, String> entry : entries){
                        String evalTip = ResManager.loadKDString("%1$s：评价者%2$s已有评价信息，不允许删除。","EvalTrackObjectSetPlugin_4","sihc-soeem-formplugin",entry.getKey(),entry.getValue());
                        tips.add(evalTip);
                    }
                    this.getView().showMessage(tips.toString());
                    return;
                }

                //没有评价信息  删除选中的被测评对象
                personentryentity.removeAll(removeObj);
                // Only after both checks pass are the selected rows removed from the grid's
                // collection and the grid redrawn.
                this.getView().updateView("personentryentity");
                DynamicObjectCollection personDon = this.getModel().getDataEntity(true).getDynamicObjectCollection("personentryentity");
                // When no person remains, the parent row's object, evaluator and outsider
                // sub-entries are all set to null. The parent view is then refreshed, and
                // sendFormAction sends the parent's updates because they are issued from this
                // child form.
                if (personDon.isEmpty()){
                    entryRowEntity.set("objinfopersubentry",null);
                    entryRowEntity.set("evaluatorrealsubentry",null);
                    entryRowEntity.set("realoutsidersubentry",null);
                    this.getView().getParentView().updateView("evaluatorrealsubentry");
                    this.getView().getParentView().updateView("realoutsidersubentry");
                    this.getView().sendFormAction(this.getView().getParentView());
                }else {
                    //被测评对象clone 克隆前的分录
                    DynamicObjectCollection foPerClone = new DynamicObjectCollection();

                    // Snapshots every current sub-entry row, copying its fields and id, before the
                    // sub-entry is cleared. The snapshot is the only place the old ids survive,
                    // both for restoring them and for working out which ids disappeared.
                    for (DynamicObject foper : objinfoperpanel){
                        DynamicObject foperObj = new DynamicObject(objinfoperpanel.getDynamicObjectType());
                        HRDynamicObjectUtils.copy(foper,foperObj);
                        foperObj.set("id",foper.get("id"));
                        foPerClone.add(foperObj);
                    }

                    // The sub-entry is rebuilt from the remaining grid rows, with seq renumbered
                    // from 0. For remaining rows P1 and P3, the new rows get seq 0 and 1.
                    objinfoperpanel.clear();
                    int seq = 0;
                    for (DynamicObject info : personDon){
                        DynamicObjectType foperType = objinfoperpanel.getDynamicObjectType();
                        DynamicObject foperDot = new DynamicObject(foperType);
                        foperDot.set("headsculpture",info.get("headsculpture"));
                        foperDot.set("pernumber",info.get("number"));
                        foperDot.set("pername",info.get("name"));
                        foperDot.set("telephone",info.get("telephone"));
                        foperDot.set("email",info.get("email"));
                        foperDot.set("gender",info.get("gender"));
                        foperDot.set("birthday",info.getDate("birthday"));
                        foperDot.set("age",info.get("age"));
                        foperDot.set("percompany",info.get("company"));
                        foperDot.set("peradminorg",info.get("adminorg"));
                        foperDot.set("perposition",info.get("position"));
                        foperDot.set("perstdpos",info.get("stdposition"));
                        foperDot.set("perjob",info.get("job"));
                        foperDot.set("perdatasource",info.get("datasources"));
                        foperDot.set("cadrecategory",info.get("cadrecategory"));

                        //为了保存原来的ID
                        for (DynamicObject cloneDot : foPerClone){
                            // The old id is restored from a matching snapshot row: datasources "1"
                            // rows match on depempid, and "2" rows match on telephone. If several
                            // snapshot rows match, the last match wins. A row with no match keeps
                            // whatever id the new object starts with.
                            if (HRObjectUtils.equals(info.get("datasources"),"1") && HRObjectUtils.equals(info.get("depempid"),cloneDot.get("depempid"))){
                                foperDot.set("id",cloneDot.get("id"));
                            }
                            if (HRObjectUtils.equals(info.get("datasources"),"2") && HRObjectUtils.equals(info.get("telephone"),cloneDot.get("telephone"))){
                                foperDot.set("id",cloneDot.get("id"));
                            }
                        }
                        foperDot.set("depempid",info.get("depempid"));
                        foperDot.set("depempfid",info.get("depempfid"));
                        foperDot.set("seq",seq);
                        objinfoperpanel.add(foperDot);
                        seq++;
                    }
                    // Refreshes the parent's person sub-entry and sends the parent's pending
                    // updates from this child view.
                    this.getView().getParentView().updateView("objinfopersubentry");
                    this.getView().sendFormAction(this.getView().getParentView());

                    DynamicObjectCollection objinfoperpanelnow = entryRowEntity.getDynamicObjectCollection("objinfopersubentry");

                    List<Long> cloneIds = foPerClone.stream().map(dynamicObject -> dynamicObject.getLong("id")).collect(Collectors.toList());
                    List<Long> foperIds = objinfoperpanelnow.stream().map(dynamicObject -> dynamicObject.getLong("id")).collect(Collectors.toList());

                    // Ids present in the snapshot but absent from the rebuilt sub-entry are the
                    // removed objects. For example, snapshot 11, 12, 13 and rebuilt 11, 13 give
                    // deleteIds [12].
                    List<Long> deleteIds = cloneIds.stream()
                            .filter(id -> !foperIds.contains(id))
                            .collect(Collectors.toList());

                    //评价单分录
                    DynamicObjectCollection evaluatorrealsubentry = entryRowEntity.getDynamicObjectCollection("evaluatorrealsubentry");
                    //清除已删除被测评对象对应的评价单分录行
                    if (!evaluatorrealsubentry.isEmpty()){
                        List<Integer> indexs = Lists.newArrayListWithExpectedSize(10);

                        for (int index = 0 ; index < evaluatorrealsubentry.size() ; index++){
                            DynamicObject row = evaluatorrealsubentry.get(index);
                            long evaledobjid = row.getLong("evaledobj");
                            // Collects the positions of evaluator rows pointing at a removed
                            // object. They are all gathered first and deleted in one call, so
                            // earlier deletions cannot shift later indexes.
                            if (deleteIds.contains(evaledobjid)){
                                indexs.add(index);
                            }
                        }

                        if (!indexs.isEmpty()){
                            // The parent's current content row is set to this content before
                            // deleting. This makes the deletion apply to the evaluator sub-entry
                            // whose indexes were just collected from entryRowEntity.
                            int[] indexArray = indexs.stream().mapToInt(i->i).toArray();
                            //先选中当前行 后再删除某一行数据
                            this.getView().getParentView().getModel().
                                    setEntryCurrentRowIndex("contententryentity", TaskAddevalIndicatorHelper.getContentIndex(entryRowEntity,this.getView()));
                            this.getView().getParentView().getModel().deleteEntryRows("evaluatorrealsubentry",indexArray);
                        }

                        this.getView().getParentView().updateView("evaluatorrealsubentry");
                        this.getView().sendFormAction(this.getView().getParentView());
                        //评价单分录
                        DynamicObjectCollection evaluatorRealSubEntry = entryRowEntity.getDynamicObjectCollection("evaluatorrealsubentry");
                        //外宾列表
                        Set<String> evaluatorOuterSet = Sets.newHashSetWithExpectedSize(16);
                        //获取外宾评价者列表中的ID
                        for (DynamicObject evaluatorReal : evaluatorRealSubEntry) {
                            // After pruning, the surviving evaluator rows' outevaluator_tag
                            // entries are collected, trimmed, as the set of outsiders still in
                            // use.
                            String evaluatorOuter = evaluatorReal.getString("outevaluator_tag");
                            if (HRStringUtils.isNotEmpty(evaluatorOuter)) {
                                String[] evaluatorOuters = evaluatorOuter.split(",");
                                for (String evaluatorOuterId : evaluatorOuters) {
                                    if (HRStringUtils.isNotEmpty(evaluatorOuterId)) {
                                        evaluatorOuterSet.add(evaluatorOuterId.trim());
                                    }
                                }
                            }
                        }
                        //清除外宾名单中不在外宾评价者列表中的分录行
                        List<Integer> indexOutObj = Lists.newArrayListWithExpectedSize(10);
                        //外宾名单分录
                        DynamicObjectCollection realOutsiderSubEntry = entryRowEntity.getDynamicObjectCollection("realoutsidersubentry");
                        // An outsider row is dropped when its id, read as a string, is not in that
                        // set. For example, remaining tags "101,102" keep outsider rows 101 and
                        // 102 and drop 103. Indexes are collected first and removed in one call
                        // under the same current content row.
                        if (!realOutsiderSubEntry.isEmpty()) {
                            for (int index = 0; index < realOutsiderSubEntry.size(); index++) {
                                DynamicObject row = realOutsiderSubEntry.get(index);
                                String entryId = row.getString("id");
                                if (!evaluatorOuterSet.contains(entryId)) {
                                    indexOutObj.add(index);
                                }
                            }
                            if (!indexOutObj.isEmpty()) {
                                int[] indexOutObjArray = indexOutObj.stream().mapToInt(i -> i).toArray();
                                this.getView().getParentView().getModel().
                                        setEntryCurrentRowIndex("contententryentity", TaskAddevalIndicatorHelper.getContentIndex(entryRowEntity, this.getView()));
                                this.getView().getParentView().getModel().deleteEntryRows("realoutsidersubentry", indexOutObjArray);
                            }
                        }
                        this.getView().getParentView().updateView("realoutsidersubentry");
                        this.getView().sendFormAction(this.getView().getParentView());
                    }
                }
                // The success tip is shown on every path that passes both checks, including when
                // all objects were removed.
                this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。","EvalTrackObjectSetPlugin_2","sihc-soeem-formplugin",new Object[0]));
            }

            //删除组织
            if ("close_deleteShowForm".equals(callBackId) && MessageBoxResult.Yes.equals(result)) {
                // Org removal mirrors the person branch with org keys. orgid holds the sub-entry
                // id, subtasks are found through objinfoorgentryid, repeated org names get their
                // orgnumber, and rebuilt rows recover old ids by orgnumber.
                DynamicObjectCollection personentryentity = this.getModel().getDataEntity(true).getDynamicObjectCollection("orgentryentity");
                //被测评对象--组织
                EntryGrid entryGrid = this.getControl("orgentryentity");
                int[] selectRows = entryGrid.getSelectRows();
                List<DynamicObject> removeObj = new ArrayList<>(selectRows.length);

                //循环选中行
                for (int selectRow : selectRows){
                    //获取选中对象
                    DynamicObject selectDo = personentryentity.get(selectRow);
                    removeObj.add(selectDo);
                }

                //被测评对象分录id
                List<Long> orgEntryIds = removeObj.stream().map(dot -> dot.getLong("orgid")).collect(Collectors.toList());
                // orgid values equal org sub-entry row ids, set in beforeBindData and orgSetMode,
                // so this finds the subtasks of the selected orgs.
                QFilter orgQFilter = new QFilter("objinfoorgentryid", "in", orgEntryIds);
                //查找是否有子任务存在
                DynamicObject[] evalsubtask = HR_BASE_SERVICE_HELPER.loadDynamicObjectArray(orgQFilter.toArray());
                if (evalsubtask.length != 0){
                    List<DynamicObject> taskSus = new ArrayList<>(10);
                    //有子任务  判断任务状态,只有已发送的允许被删除
                    for(DynamicObject object : evalsubtask){
                        //任务状态
                        Object taskstatus = object.get("taskstatus");
                        //不为已发送的
                        if (!HRObjectUtils.equals(taskstatus,"B")){
                            // As for persons, any subtask with a taskstatus other than "B" blocks
                            // its org.
                            taskSus.add(object);
                        }
                    }
                    //有不为已发送的子任务  对应的被测评对象不能删除
                    if (!taskSus.isEmpty()) {
                        //不为已发送的 获取对应组织分录id
                        HashSet<Long> erentryidSet = new HashSet<>(10);
                        for (DynamicObject task : taskSus) {
                            //被测评对象分录Id
                            long objinfoperentryid = task.getLong("objinfoorgentryid");
                            erentryidSet.add(objinfoperentryid);
                        }
                        Set<String> foorgs = new HashSet<>(10);
                        Set<String> samefoorgs = new HashSet<>(10);
                        for(DynamicObject object : objinfoorgpanel){
                            if (erentryidSet.contains(object.getLong("id"))) {
                                String orgName = object.getString("orgname");
                                boolean b = foorgs.add(orgName);
                                if (!b){
                                    samefoorgs.add(orgName);
                                }
                            }
                        }
                        // Org names seen more than once among blocked rows get their orgnumber
                        // added, so orgs with equal names can be told apart.
                        StringJoiner evalObjString = new StringJoiner("，");
                        for (DynamicObject objinfoorg : objinfoorgpanel){
                            if (erentryidSet.contains(objinfoorg.getLong("id"))) {
                                if (samefoorgs.contains(objinfoorg.getString("orgname"))){
                                    evalObjString.add("“"+objinfoorg.getString("orgname")).add("(" + objinfoorg.getString("orgnumber") + ")”");
                                }else {
                                    evalObjString.add("“"+objinfoorg.getString("orgname") + "”");
                                }
                            }
                        }
                        this.getView().showTipNotification(ResManager.loadKDString("被测评对象%s已被评价，不允许删除。","EvalTrackObjectSetPlugin_3","sihc-soeem-formplugin", evalObjString.toString()));
                        this.getView().updateView();
                        return;
                    }
                }

                //评价单删除
                DynamicObjectCollection evaluatorreal = entryRowEntity.getDynamicObjectCollection("evaluatorrealsubentry");

                List<DynamicObject> evaluators = new ArrayList<>(10);

                for (DynamicObject evaluator : evaluatorreal){
                    long evaledobj = evaluator.getLong("evaledobj");
                    // Evaluator rows are matched to the removed orgs by comparing evaledobj with
                    // the orgid values.
                    if (orgEntryIds.contains(evaledobj)){
                        evaluators.add(evaluator);
                    }
                }

                //被评价人
                //内宾id
                HashSet<Long> innerEvalIds = new HashSet<>(10);
                //外宾 entryid
                HashSet<Long> outerList = new HashSet<>(10);

                // Gathers inner base data ids and parsed outer tag ids exactly as the person
                // branch does. A non-numeric tag entry throws NumberFormatException.
                for (DynamicObject evaluator : evaluators){
                    DynamicObjectCollection innerEvaluatorCol = evaluator.getDynamicObjectCollection("inevaluator");
                    String evaluatorRealString = evaluator.getString("outevaluator_tag");
                    //内宾评价者list
                    if (!innerEvaluatorCol.isEmpty()){
                        innerEvaluatorCol.forEach(innerEvaluator -> innerEvalIds.add(innerEvaluator.getDynamicObject("fbasedataid").getLong("id")));
                    }
                    //有外宾评价对象的
                    if (!evaluatorRealString.isEmpty()){
                        String[] outerIds = evaluatorRealString.split(",");
                        if (!HRStringUtils.equals(outerIds[0].trim()," ")) {
                            for (String outerId : outerIds) {
                                outerList.add(Long.parseLong(outerId.trim()));
                            }
                        }
                    }
                }

                QFilter innerQFilter = new QFilter("evalinternalper", "in", innerEvalIds);
                // The same taskcontentid filter keeps both evaluation lookups to this content row.
                QFilter contentQFilter = new QFilter("taskcontentid","=",customParam);
                //获取所有辖内评价者
                DynamicObject[] innerEvalDots = HR_BASE_TRACKEVALUATORREA.loadDynamicObjectArray(innerQFilter.and(contentQFilter).toArray());
                //评价过的辖内
                List<DynamicObject> finishEvaluator = new ArrayList<>(10);
                //评价过的辖外
                List<DynamicObject> finishOutor = new ArrayList<>(10);

                if (innerEvalDots.length != 0){
                    //信息不为空 有评价者评价
                    for (DynamicObject innerEvalDot : innerEvalDots){
                        //被评价数
                        long completeevalnum = innerEvalDot.getLong("completeevalnum");
                        if (completeevalnum != 0){
                            finishEvaluator.add(innerEvalDot);
                        }
                    }
                }

                QFilter outorQFilter = new QFilter("evaloutsiderentryid", "in", outerList);
                DynamicObject[] outorDots = HR_BASE_TRACKEVALUATORREA.loadDynamicObjectArray(outorQFilter.and(contentQFilter).toArray());
                if (outorDots.length != 0){
                    for (DynamicObject outorDot : outorDots){
                        //被评价数
                        long completeevalnum = outorDot.getLong("completeevalnum");
                        if (completeevalnum != 0){
                            finishOutor.add(outorDot);
                        }
                    }
                }

                // Keyed by orgid. Duplicate orgid values among the selected rows would make
                // Collectors.toMap throw IllegalStateException.
                Map<Long, DynamicObject> evaledObjMap = removeObj.stream()
                        .collect(Collectors.toMap(obj -> obj.getLong("orgid"), Function.identity()));

                Map<String,String> nameMap = new HashMap<>(10);

                for (DynamicObject evaluator : evaluators){
                    DynamicObjectCollection innerEvaluatorCol = evaluator.getDynamicObjectCollection("inevaluator");
                    String evaluatorRealString = evaluator.getString("outevaluator_tag");
                    //已评价的评价者名称
                    StringJoiner nameAndNumList = new StringJoiner("、");
                    //有内宾评价者的 那么就遍历评价者
                    if (!innerEvaluatorCol.isEmpty()){
                        //相同的评价者集合
                        HashSet<String> evalorSet = new HashSet<>(10);
                        HashSet<String> evalorSameSet = new HashSet<>(10);
                        //for循环评价过的辖内 之前已过滤掉未评价过的
                        for (DynamicObject innerEvaluator : innerEvaluatorCol){
                            long fbasedataid = innerEvaluator.getDynamicObject("fbasedataid").getLong("id");

                            for (DynamicObject finishEvaluatorDot: finishEvaluator){
                                long use = finishEvaluatorDot.getDynamicObject("evalinternalper").getLong("id");
                                if (use == fbasedataid){
                                    String evaloroutname = finishEvaluatorDot.getString("evaloroutname");
                                    boolean b = evalorSet.add(evaloroutname);
                                    if (!b){
                                        evalorSameSet.add(evaloroutname);
                                    }
                                }
                            }
                        }

                        for (DynamicObject innerEvaluator : innerEvaluatorCol) {
                            long fbasedataid = innerEvaluator.getDynamicObject("fbasedataid").getLong("id");
                            for (DynamicObject finishEvaluatorDot : finishEvaluator) {
                                long use = finishEvaluatorDot.getDynamicObject("evalinternalper").getLong("id");
                                if (use == fbasedataid) {
                                    String evaloroutname = finishEvaluatorDot.getString("evaloroutname");
                                    if (evalorSameSet.contains(evaloroutname)){
                                        nameAndNumList.add("“" + evaloroutname + "(" + finishEvaluatorDot.getString("evaloroutnumber") + ")”");
                                    }else {
                                        nameAndNumList.add("“" + evaloroutname + "”");
                                    }
                                }
                            }
                        }
                    }

                    if (!evaluatorRealString.isEmpty()) {
                        //对应的信息
                        String[] outerIds = evaluatorRealString.split(",");
                        //相同的评价者集合
                        HashSet<String> evalorSet = new HashSet<>(10);
                        HashSet<String> evalorSameSet = new HashSet<>(10);
                        if (!HRStringUtils.equals(outerIds[0].trim(), "")) {
                            for (String outerId : outerIds) {
                                for (DynamicObject finishEvaluatorDot : finishOutor) {
                                    long evaloutsider = finishEvaluatorDot.getLong("evaloutsiderentryid");
                                    if (evaloutsider == Long.parseLong(outerId.trim())) {
                                        String evaloroutname = finishEvaluatorDot.getString("evaloroutname");
                                        boolean b = evalorSet.add(evaloroutname);
                                        if (!b){
                                            evalorSameSet.add(evaloroutname);
                                        }
                                    }
                                }
                            }

                            for (String outerId : outerIds) {
                                for (DynamicObject finishEvaluatorDot : finishOutor) {
                                    long evaloutsider = finishEvaluatorDot.getLong("evaloutsiderentryid");
                                    if (evaloutsider == Long.parseLong(outerId.trim())) {
                                        String evaloroutname = finishEvaluatorDot.getString("evaloroutname");
                                        if (evalorSameSet.contains(evaloroutname)){
                                            nameAndNumList.add("“" + evaloroutname + "(" + finishEvaluatorDot.getString("evalorouttel") + ")”");
                                        }else {
                                            nameAndNumList.add("“" + evaloroutname + "”");
                                        }
                                    }
                                }
                            }
                        }
                    }

                    //将已评价的评价者存入Map中  如果被测评对象已经存在 那么该被测评对象对应的评价者累加
                    if (HRStringUtils.isNotEmpty(nameAndNumList.toString())){
                        // The blocking message names the org by its orgname. Labels for the same
                        // name are joined in front of earlier ones, as for persons.
                        String perName = evaledObjMap.get(evaluator.getLong("evaledobj")).getString("orgname");
                        if (nameMap.containsKey(perName)){
                            String evaledObj = nameMap.get(perName);
                            nameMap.put(perName,nameAndNumList.add("、").add(evaledObj).toString());
                        }else {
                            nameMap.put(perName,nameAndNumList.toString());
                        }
                    }
                }

                // Any finished evaluator blocks the removal: one org gives a tip, and several orgs
                // give a CRLF-joined message box.
                if (!nameMap.isEmpty()){
                    if (nameMap.size() == 1){
                        //只有一个被测评对象时直接提示
                        String evaledObj = "";
                        String evaluatorNames = "";
                        Set<Map.Entry<String, String>> entries = nameMap.entrySet();
                        for(Map.Entry<String, String> entry : entries){
                            evaledObj = entry.getKey();
                            evaluatorNames = entry.getValue();
                        }

                        this.getView().showTipNotification(ResManager.loadKDString("%1$s：评价者%2$s已有评价信息，不允许删除。","EvalTrackObjectSetPlugin_4","sihc-soeem-formplugin",evaledObj,evaluatorNames));
                        return;
                    }
                    StringJoiner tips = new StringJoiner("\r\n");
                    Set<Map.Entry<String, String>> entries = nameMap.entrySet();
                    for(Map.Entry<String, String> entry : entries){
                        String evalTip = ResManager.loadKDString("%1$s：评价者%2$s已有评价信息，不允许删除。","EvalTrackObjectSetPlugin_4","sihc-soeem-formplugin",entry.getKey(),entry.getValue());
                        tips.add(evalTip);
                    }
                    this.getView().showMessage(tips.toString());
                    return;
                }

                //没有评价信息  删除选中的被测评对象
                personentryentity.removeAll(removeObj);
                // Removes the vetted org rows from the grid collection and redraws the org grid.
                this.getView().updateView("orgentryentity");

                DynamicObjectCollection orgDon = this.getModel().getDataEntity(true).getDynamicObjectCollection("orgentryentity");
                // An empty org grid empties the parent's org, evaluator and outsider sub-entries
                // and sends the parent's refreshes.
                if (orgDon.isEmpty()){
                    entryRowEntity.set("objinfoorgsubentry",null);
                    entryRowEntity.set("evaluatorrealsubentry",null);
                    entryRowEntity.set("realoutsidersubentry",null);
                    this.getView().getParentView().updateView("evaluatorrealsubentry");
                    this.getView().getParentView().updateView("realoutsidersubentry");
                    this.getView().sendFormAction(this.getView().getParentView());
                }else {
                    //被测评对象clone 克隆前的分录
                    DynamicObjectCollection foorgClone = new DynamicObjectCollection();

                    // Snapshots the org sub-entry rows with their ids before clearing, as the
                    // person branch does.
                    for (DynamicObject foorg : objinfoorgpanel){
                        DynamicObject foorgObj = new DynamicObject(objinfoorgpanel.getDynamicObjectType());
                        HRDynamicObjectUtils.copy(foorg,foorgObj);
                        foorgObj.set("id",foorg.get("id"));
                        foorgClone.add(foorgObj);
                    }

                    // Rebuilds the org sub-entry from the remaining grid rows, with seq renumbered
                    // from 0.
                    objinfoorgpanel.clear();
                    int seq = 0;
                    for (DynamicObject adminorgInfo : orgDon){
                        DynamicObjectType foorType = objinfoorgpanel.getDynamicObjectType();
                        DynamicObject foorDot = new DynamicObject(foorType);
                        foorDot.set("orgnumber",adminorgInfo.get("orgnumber"));
                        foorDot.set("orgname",adminorgInfo.get("orgname"));
                        foorDot.set("institutionaltype",adminorgInfo.get("institutionaltype"));
                        foorDot.set("parmanageorg",adminorgInfo.get("parmanageorg"));
                        foorDot.set("registerdate",adminorgInfo.getDate("registerdate"));
                        foorDot.set("subcompany",adminorgInfo.get("subcompany"));
                        foorDot.set("admorg",adminorgInfo.get("admorg"));
                        foorDot.set("admorgfid",adminorgInfo.get("admorgfid"));
                        foorDot.set("seq",seq);
                        for (DynamicObject foorg : foorgClone){
                            // An old id is restored from the snapshot row with the same orgnumber.
                            // With several matches, the last one wins.
                            if (HRObjectUtils.equals(adminorgInfo.get("orgnumber"),foorg.get("orgnumber"))){
                                foorDot.set("id",foorg.get("id"));
                            }
                        }
                        objinfoorgpanel.add(foorDot);
                        seq++;
                    }
                    this.getView().getParentView().updateView("objinfoorgsubentry");
                    this.getView().sendFormAction(this.getView().getParentView());

                    DynamicObjectCollection objinfoorgpanelnow = entryRowEntity.getDynamicObjectCollection("objinfoorgsubentry");

                    List<Long> cloneIds = foorgClone.stream().map(dynamicObject -> dynamicObject.getLong("id")).collect(Collectors.toList());
                    List<Long> foorgIds = objinfoorgpanelnow.stream().map(dynamicObject -> dynamicObject.getLong("id")).collect(Collectors.toList());

                    // deleteIds are snapshot ids missing from the rebuilt sub-entry. They select
                    // the evaluator rows to delete.
                    List<Long> deleteIds = cloneIds.stream()
                            .filter(id -> !foorgIds.contains(id))
                            .collect(Collectors.toList());

                    //评价单分录
                    DynamicObjectCollection evaluatorrealsubentry = entryRowEntity.getDynamicObjectCollection("evaluatorrealsubentry");
                    //清除已删除被测评对象对应的评价单分录行
                    if (!evaluatorrealsubentry.isEmpty()){
                        List<Integer> indexs = Lists.newArrayListWithExpectedSize(10);

                        for (int index = 0 ; index < evaluatorrealsubentry.size() ; index++){
                            DynamicObject row = evaluatorrealsubentry.get(index);
                            long evaledobjid = row.getLong("evaledobj");
                            if (deleteIds.contains(evaledobjid)){
                                indexs.add(index);
                            }
                        }

                        // Evaluator rows of removed orgs are deleted in one call, after focusing
                        // this content row in the parent.
                        if (!indexs.isEmpty()){
                            int[] indexArray = indexs.stream().mapToInt(i->i).toArray();
                            //先选中当前行 后再删除某一行数据
                            this.getView().getParentView().getModel().
                                    setEntryCurrentRowIndex("contententryentity", TaskAddevalIndicatorHelper.getContentIndex(entryRowEntity,this.getView()));
                            this.getView().getParentView().getModel().deleteEntryRows("evaluatorrealsubentry",indexArray);
                        }

                        this.getView().getParentView().updateView("evaluatorrealsubentry");
                        this.getView().sendFormAction(this.getView().getParentView());
                        //评价单分录
                        DynamicObjectCollection evaluatorRealSubEntry = entryRowEntity.getDynamicObjectCollection("evaluatorrealsubentry");
                        //外宾列表
                        Set<String> evaluatorOuterSet = Sets.newHashSetWithExpectedSize(16);
                        //获取外宾评价者列表中的ID
                        for (DynamicObject evaluatorReal : evaluatorRealSubEntry) {
                            // Outsiders still referenced are collected from the remaining
                            // evaluator rows' tags, each entry trimmed.
                            String evaluatorOuter = evaluatorReal.getString("outevaluator_tag");
                            if (HRStringUtils.isNotEmpty(evaluatorOuter)) {
                                String[] evaluatorOuters = evaluatorOuter.split(",");
                                for (String evaluatorOuterId : evaluatorOuters) {
                                    if (HRStringUtils.isNotEmpty(evaluatorOuterId)) {
                                        evaluatorOuterSet.add(evaluatorOuterId.trim());
                                    }
                                }
                            }
                        }
                        //清除外宾名单中不在外宾评价者列表中的分录行
                        List<Integer> indexOutObj = Lists.newArrayListWithExpectedSize(10);
                        //外宾名单分录
                        DynamicObjectCollection realOutsiderSubEntry = entryRowEntity.getDynamicObjectCollection("realoutsidersubentry");
                        if (!realOutsiderSubEntry.isEmpty()) {
                            for (int index = 0; index < realOutsiderSubEntry.size(); index++) {
                                DynamicObject row = realOutsiderSubEntry.get(index);
                                String entryId = row.getString("id");
                                // Outsider rows whose id is no longer referenced are gathered and
                                // deleted in one call.
                                if (!evaluatorOuterSet.contains(entryId)) {
                                    indexOutObj.add(index);
                                }
                            }
                            if (!indexOutObj.isEmpty()) {
                                int[] indexOutObjArray = indexOutObj.stream().mapToInt(i -> i).toArray();
                                this.getView().getParentView().getModel().
                                        setEntryCurrentRowIndex("contententryentity", TaskAddevalIndicatorHelper.getContentIndex(entryRowEntity, this.getView()));
                                this.getView().getParentView().getModel().deleteEntryRows("realoutsidersubentry", indexOutObjArray);
                            }
                        }
                        this.getView().getParentView().updateView("realoutsidersubentry");
                        this.getView().sendFormAction(this.getView().getParentView());
                    }
                }
                // Shown once both checks have passed and the parent data has been updated.
                this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。","EvalTrackObjectSetPlugin_2","sihc-soeem-formplugin",new Object[0]));
            }
        }
    }

    /**
     * Runs after an operation completes and opens the matching picker. Each picker's close
     * callback id is the value closedCallBack switches on, so the ids here and there must stay in
     * step.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);

        IFormView view = this.getView();
        String operateKey = afterDoOperationEventArgs.getOperateKey();

        //设置外宾
        if (operateKey.equals("setouterperson")){
            // The outside-person form opens modally with callback id soeem_tracksetouterperson.
            // outerSetMode reads its return data as a list of string maps.
            FormShowParameter setOuterPerson = new FormShowParameter();
            setOuterPerson.setFormId("soeem_tracksetouterperson");
            setOuterPerson.setCloseCallBack(new CloseCallBack(this,"soeem_tracksetouterperson"));
            setOuterPerson.getOpenStyle().setShowType(ShowType.Modal);
            view.showForm(setOuterPerson);
        }

        //添加内聘
        if (operateKey.equals("addinnerperson")){
            // Internal persons are picked from a depemp list whose callback id is addinnerperson.
            showDepempF7();
        }

        //添加组织
        if (operateKey.equals("add")){
            // Orgs are picked from an admin org list whose callback id is orgentryentity.
            showOrgGroupF7();
        }

    }

    /**
     * Dispatches a closed picker to its handler by action id. Other action ids are ignored, and
     * each handler ignores an empty return.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        String actionId = closedCallBackEvent.getActionId();

        if (actionId.equals("addinnerperson")){
            depempSetMode(closedCallBackEvent);
        }

        if (actionId.equals("soeem_tracksetouterperson")){
            outerSetMode(closedCallBackEvent);
        }

        if (actionId.equals("orgentryentity")){
            orgSetMode(closedCallBackEvent);
        }
    }

    /**
     * 设置外宾模型填充
     * @param closedCallBackEvent 关闭回调事件
     */
    private void outerSetMode(ClosedCallBackEvent closedCallBackEvent){
        //获取参数
        List<Map<String,String>> returnData =(List<Map<String,String>>)  closedCallBackEvent.getReturnData();

        // An empty return changes nothing. Otherwise the grid is rebuilt from the buffered rows.
        // Rows not marked "2" are copied through. An outside row (datasources "2") whose id is
        // among the returned ids is rewritten from the returned map. An outside row whose id was
        // not returned is written to neither the grid nor the sub-entry.
        if (!HRObjectUtils.isEmpty(returnData)){
            List<Object> outIds = new ArrayList<>(returnData.size());
            List<Object> newOutIds = new ArrayList<>(10);
            List<String> oldOutIds = new ArrayList<>(10);

            // outIds holds the ids chosen in the outside-person form. Rows are matched against it
            // with equals, so a grid id only matches a returned id of equal type and value.
            for (Map<String, String> returnDatum : returnData) {
                outIds.add(returnDatum.get("id"));
            }

            //添加
            DynamicObjectCollection personentryentity = this.getModel().getDataEntity(true).getDynamicObjectCollection("personentryentity");
            for (DynamicObject personentry : personentryentity){
                // EVALOBJ_INFOS buffers the current grid rows because deleteEntryData below clears
                // them. The buffer is emptied at the end, but only when the content row id is
                // present.
                EVALOBJ_INFOS.add(personentry);
            }
            this.getModel().deleteEntryData("personentryentity");
            // Row count equals the existing rows not marked "2" plus all returned outsiders. With
            // 2 inner rows and 3 returned outsiders, 5 rows are created.
            this.getModel().batchCreateNewEntryRow("personentryentity", (int) EVALOBJ_INFOS.stream().filter(info -> !HRObjectUtils.equals(info.get("datasources"), "2")).count() + returnData.size());

            Object customParam = this.getView().getFormShowParameter().getCustomParam("contententryentityid");

            if (!HRObjectUtils.isEmpty(customParam)){
                long contentId = Long.parseLong(customParam.toString());
                IFormView parentView = this.getView().getParentView();
                DynamicObject entryRowEntity = EvalTaskSetIndicatorHelper.getContentEntryRowEntity(parentView, contentId);
                assert entryRowEntity != null;
                DynamicObjectCollection fopersubentry = entryRowEntity.getDynamicObjectCollection("objinfopersubentry");

                for (DynamicObject foper : fopersubentry) {
                    // oldOutIds lists the ids of outside rows already in the parent sub-entry.
                    // After the main loop, returned outsiders not yet there are appended.
                    if (foper.get("perdatasource").equals("2")){
                        oldOutIds.add(foper.getString("id"));
                    }
                }
                // The parent sub-entry is cleared and rebuilt in grid order, with each row's seq
                // equal to its grid line.
                fopersubentry.clear();
                int line = 0;
                if (!EVALOBJ_INFOS.isEmpty()) {
                    for (DynamicObject info : EVALOBJ_INFOS) {
                        if (HRObjectUtils.equals(info.get("datasources"),"2")) {
                            // newOutIds receives the ids of buffered outside rows that were not
                            // returned.
                            if (!outIds.contains(info.get("id"))) {
                                newOutIds.add(info.get("id"));
                            } else {
                                // A kept outsider takes the returned name, contact and job fields.
                                // Its progress is reset to "0" and datasources is fixed to "2".
                                for (Map<String, String> returnDatum : returnData) {
                                    if (returnDatum.get("id").equals(info.get("id"))) {
                                        this.getModel().setValue("name", returnDatum.get("name"), line);
                                        this.getModel().setValue("telephone", returnDatum.get("telephone"), line);
                                        this.getModel().setValue("email", returnDatum.get("email"), line);
                                        this.getModel().setValue("company", returnDatum.get("company"), line);
                                        this.getModel().setValue("adminorg", returnDatum.get("adminorg"), line);
                                        this.getModel().setValue("position", returnDatum.get("position"), line);
                                        this.getModel().setValue("stdposition", returnDatum.get("stdposition"), line);
                                        this.getModel().setValue("job", returnDatum.get("job"), line);
                                        this.getModel().setValue("datasources", "2", line);
                                        this.getModel().setValue(EVALPROGRESS, "0", line);
                                        this.getModel().setValue("id", returnDatum.get("id"), line);

                                        //被测评对象分录
                                        DynamicObjectType foperType = fopersubentry.getDynamicObjectType();
                                        DynamicObject foperDot = new DynamicObject(foperType);
                                        foperDot.set("pername", returnDatum.get("name"));
                                        foperDot.set("telephone", returnDatum.get("telephone"));
                                        foperDot.set("email", returnDatum.get("email"));
                                        foperDot.set("percompany", returnDatum.get("company"));
                                        foperDot.set("peradminorg", returnDatum.get("adminorg"));
                                        foperDot.set("perposition", returnDatum.get("position"));
                                        foperDot.set("perstdpos", returnDatum.get("stdposition"));
                                        foperDot.set("perjob", returnDatum.get("job"));
                                        foperDot.set("perdatasource", "2");
                                        foperDot.set("id", returnDatum.get("id"));
                                        foperDot.set("seq",line);
                                        fopersubentry.add(foperDot);
                                        line++;
                                    }
                                }
                            }
                        }else {
                            // Rows not marked "2" are copied unchanged to the grid, including
                            // their progress and id, and mirrored into a new sub-entry row.
                            this.getModel().setValue("headsculpture",info.get("headsculpture"), line);
                            this.getModel().setValue("name",info.get("name"), line);
                            this.getModel().setValue("number",info.get("number"), line);
                            this.getModel().setValue("telephone",info.get("telephone"), line);
                            this.getModel().setValue("email",info.get("email"), line);
                            this.getModel().setValue("gender",info.get("gender"), line);
                            this.getModel().setValue("birthday",info.get("birthday"), line);
                            this.getModel().setValue("age",info.get("age"), line);
                            this.getModel().setValue("company",info.get("company"), line);
                            this.getModel().setValue("adminorg",info.get("adminorg"), line);
                            this.getModel().setValue("position",info.get("position"), line);
                            this.getModel().setValue("stdposition",info.get("stdposition"), line);
                            this.getModel().setValue("job",info.get("job"), line);
                            this.getModel().setValue("datasources",info.get("datasources"), line);
                            this.getModel().setValue("cadrecategory",info.get("cadrecategory"), line);

                            this.getModel().setValue("depempid",info.get("depempid"), line);
                            this.getModel().setValue("depempfid",info.get("depempfid"), line);
                            this.getModel().setValue(EVALPROGRESS,info.get(EVALPROGRESS), line);
                            this.getModel().setValue("id",info.get("id"), line);

                            DynamicObjectType foperType = fopersubentry.getDynamicObjectType();
                            DynamicObject foperDot = new DynamicObject(foperType);
                            foperDot.set("headsculpture",info.get("headsculpture"));
                            foperDot.set("pernumber",info.get("number"));
                            foperDot.set("pername",info.get("name"));
                            foperDot.set("telephone",info.get("telephone"));
                            foperDot.set("email",info.get("email"));
                            foperDot.set("gender",info.get("gender"));
                            foperDot.set("birthday",info.get("birthday"));
                            foperDot.set("age",info.get("age"));
                            foperDot.set("percompany",info.get("company"));
                            foperDot.set("peradminorg",info.get("adminorg"));
                            foperDot.set("perposition",info.get("position"));
                            foperDot.set("perstdpos",info.get("stdposition"));
                            foperDot.set("perjob",info.get("job"));
                            foperDot.set("perdatasource",info.get("datasources"));
                            foperDot.set("cadrecategory",info.get("cadrecategory"));
                            foperDot.set("depempid",info.get("depempid"));
                            foperDot.set("depempfid",info.get("depempfid"));
                            foperDot.set("id",info.get("id"));
                            foperDot.set("seq",line);
                            fopersubentry.add(foperDot);
                            line++;
                        }
                    }
                }
                for (Map<String, String> returnDatum : returnData) {
                    if (newOutIds.contains(returnDatum.get("id")) || !oldOutIds.contains(returnDatum.get("id"))){
                        this.getModel().setValue("name", returnDatum.get("name"), line);
                        this.getModel().setValue("telephone", returnDatum.get("telephone"), line);
                        this.getModel().setValue("email", returnDatum.get("email"), line);
                        this.getModel().setValue("company", returnDatum.get("company"), line);
                        this.getModel().setValue("adminorg", returnDatum.get("adminorg"), line);
                        this.getModel().setValue("position", returnDatum.get("position"), line);
                        this.getModel().setValue("stdposition", returnDatum.get("stdposition"), line);
                        this.getModel().setValue("job", returnDatum.get("job"), line);
                        this.getModel().setValue("datasources", "2", line);
                        this.getModel().setValue(EVALPROGRESS, "0", line);
                        this.getModel().setValue("id", returnDatum.get("id"), line);

                        //被测评对象分录
                        DynamicObjectType foperType = fopersubentry.getDynamicObjectType();
                        DynamicObject foperDot = new DynamicObject(foperType);
                        foperDot.set("pername", returnDatum.get("name"));
                        foperDot.set("telephone", returnDatum.get("telephone"));
                        foperDot.set("email", returnDatum.get("email"));
                        foperDot.set("percompany", returnDatum.get("company"));
                        foperDot.set("peradminorg", returnDatum.get("adminorg"));
                        foperDot.set("perposition", returnDatum.get("position"));
                        foperDot.set("perstdpos", returnDatum.get("stdposition"));
                        foperDot.set("perjob", returnDatum.get("job"));
                        foperDot.set("perdatasource", "2");
                        foperDot.set("id", returnDatum.get("id"));
                        foperDot.set("seq",line);
                        fopersubentry.add(foperDot);
                        line++;
                    }
                }

                //按seq排序分录行
                List<DynamicObject> objinfoperList = fopersubentry.stream()
                        .sorted(Comparator.comparing(item->item.getLong("seq")))
                        .collect(Collectors.toList());
                // The rebuilt sub-entry is re-added in seq order. Because seq follows the grid
                // line here, the order already matches the grid.
                fopersubentry.clear();
                for (DynamicObject objinfoper : objinfoperList){
                    fopersubentry.add(objinfoper);
                }

                // Refreshes the parent's sub-entry and sends its updates so the parent form shows
                // the merged objects.
                this.getView().getParentView().updateView("objinfopersubentry");
                this.getView().sendFormAction(this.getView().getParentView());
                // Emptying the buffer keeps the next picker return from duplicating these rows,
                // since the field lives as long as the plugin instance.
                EVALOBJ_INFOS.clear();
            }
            // The whole child view is redrawn, even when the content row id is missing.
            this.getView().updateView();
        }
    }

    /**
     * 内聘人员选择项模型填充
     * @param closedCallBackEvent 关闭回调事件
     */
    private void depempSetMode(ClosedCallBackEvent closedCallBackEvent){
        //获取参数
        ListSelectedRowCollection returnData =(ListSelectedRowCollection) closedCallBackEvent.getReturnData();
        // Merges internal persons picked from the depemp list. Current grid rows are kept first,
        // then one row per empposorgrel record returned for the picked depemp ids is appended to
        // both the grid and the parent sub-entry. Existing sub-entry rows are not cleared, only
        // extended.
        if (!HRObjectUtils.isEmpty(returnData)){
            List<Long> depempIds = new ArrayList<>(returnData.size());
            for (ListSelectedRow returnDatum : returnData){
                // Primary keys are cast to Long. A picker returning another key type would throw
                // ClassCastException.
                Long depempId =(Long) returnDatum.getPrimaryKeyValue();
                depempIds.add(depempId);
            }

            // sourcevids maps a depemp id to the value stored as depempfid.
            // getEmpposorgrelsByDepId returns the records whose company, org, position and job
            // names fill each new row.
            Map<Long, Object> sourcevids = EvalTaskSetObHelper.getSourcevids(depempIds);
            List<DynamicObject> depempInfos = EvalTaskSetObHelper.getEmpposorgrelsByDepId(depempIds);

            List<Long> personIdList = new ArrayList<>(depempInfos.size());
            List<Long> empposorgrelsIdList = new ArrayList<>(depempInfos.size());
            depempInfos.forEach((dynamicObject -> personIdList.add(dynamicObject.getLong("person.id"))));
            depempInfos.forEach((dynamicObject -> empposorgrelsIdList.add(dynamicObject.getLong("id"))));

            // Person details, contact records and cadre categories are each fetched once in bulk,
            // keyed by person id or empposorgrel id, instead of once per row.
            Map<Long,Map<String,Object>> personInfos = EvalTaskSetObHelper.getPersonInfos(personIdList);

            Map<Long,DynamicObject> contactMap = EvalTaskSetObHelper.getPerContact(personIdList);
            //任免id && 干部类别
            Map<Long, Object> relDyn = EvalTaskSetObHelper.getAppointRemoveRelDyn(empposorgrelsIdList);

            //添加
            DynamicObjectCollection personentryentity = this.getModel().getDataEntity(true).getDynamicObjectCollection("personentryentity");
            for (DynamicObject personentry : personentryentity){
                EVALOBJ_INFOS.add(personentry);
            }
            this.getModel().deleteEntryData("personentryentity");
            this.getModel().batchCreateNewEntryRow("personentryentity",depempInfos.size() + EVALOBJ_INFOS.size());

            Object customParam = this.getView().getFormShowParameter().getCustomParam("contententryentityid");

            if (!HRObjectUtils.isEmpty(customParam)){
                long contentId = Long.parseLong(customParam.toString());
                IFormView parentView = this.getView().getParentView();
                DynamicObject entryRowEntity = EvalTaskSetIndicatorHelper.getContentEntryRowEntity(parentView, contentId);
                assert entryRowEntity != null;
                DynamicObjectCollection fopersubentry = entryRowEntity.getDynamicObjectCollection("objinfopersubentry");

                int line = 0;

                if (!EVALOBJ_INFOS.isEmpty()){
                    for (DynamicObject info : EVALOBJ_INFOS){

                        // Existing rows are written back only to the grid. Their sub-entry rows
                        // already exist in the parent and stay as they were.
                        this.getModel().setValue("headsculpture",info.get("headsculpture"),line);
                        this.getModel().setValue("name",info.get("name"),line);
                        this.getModel().setValue("number",info.get("number"),line);
                        this.getModel().setValue("telephone",info.get("telephone"),line);
                        this.getModel().setValue("email",info.get("email"),line);
                        this.getModel().setValue("gender",info.get("gender"),line);
                        this.getModel().setValue("birthday",info.getDate("birthday"),line);
                        this.getModel().setValue("age",info.get("age"),line);
                        this.getModel().setValue("company",info.get("company"),line);
                        this.getModel().setValue("adminorg",info.get("adminorg"),line);
                        this.getModel().setValue("position",info.get("position"),line);
                        this.getModel().setValue("stdposition",info.get("stdposition"),line);
                        this.getModel().setValue("job",info.get("job"),line);
                        this.getModel().setValue("datasources",info.get("datasources"),line);
                        this.getModel().setValue("cadrecategory",info.get("cadrecategory"),line);
                        this.getModel().setValue("depempid",info.get("depempid"),line);
                        this.getModel().setValue("depempfid",info.get("depempfid"),line);
                        this.getModel().setValue(EVALPROGRESS,info.get(EVALPROGRESS),line);
                        this.getModel().setValue("id",info.get("id"),line);
                        line++;
                    }
                }

                for (DynamicObject depempInfo : depempInfos) {
                    this.getModel().setValue("company",depempInfo.get("company.name"),line);
                    this.getModel().setValue("adminorg",depempInfo.get("adminorg.name"),line);
                    this.getModel().setValue("position",depempInfo.get("position.name"),line);
                    this.getModel().setValue("stdposition",depempInfo.get("stdposition.name"),line);
                    this.getModel().setValue("job",depempInfo.get("job.name"),line);
                    this.getModel().setValue("depempid",depempInfo.get("depemp.id"),line);
                    this.getModel().setValue("depempfid",sourcevids.get(depempInfo.get("depemp.id")),line);

                    long personId = depempInfo.getLong("person.id");
                    Map<String, Object> personInfo = personInfos.get(personId);
                    this.getModel().setValue("headsculpture",personInfo.get("headsculpture"),line);
                    this.getModel().setValue("name",personInfo.get("name"),line);
                    this.getModel().setValue("number",personInfo.get("number"),line);
                    this.getModel().setValue("gender",personInfo.get("gender"),line);
                    this.getModel().setValue("birthday",personInfo.get("birthday"),line);
                    this.getModel().setValue("age",personInfo.get("age"),line);
                    // New internal rows are marked datasources "1" with progress "0". showDepempF7
                    // excludes the depemp ids of "1" rows the next time it opens.
                    this.getModel().setValue("datasources","1",line);
                    this.getModel().setValue(EVALPROGRESS,"0",line);

                    //被测评对象追加分录的插入的字段
                    DynamicObjectType foperType = fopersubentry.getDynamicObjectType();
                    DynamicObject foperDot = new DynamicObject(foperType);
                    DynamicObject perContact = contactMap.get(personId);
                    // Telephone and email are filled only when a contact record exists for the
                    // person. Otherwise they stay empty in both the grid and the sub-entry.
                    if (!HRObjectUtils.isEmpty(perContact)){
                        this.getModel().setValue("telephone",perContact.get("phone"),line);
                        this.getModel().setValue("email",perContact.get("busemail"),line);
                        foperDot.set("telephone",perContact.get("phone"));
                        foperDot.set("email",perContact.get("busemail"));
                    }
                    foperDot.set("headsculpture",personInfo.get("headsculpture"));
                    foperDot.set("pername",personInfo.get("name"));
                    foperDot.set("pernumber",personInfo.get("number"));
                    foperDot.set("gender",personInfo.get("gender"));
                    foperDot.set("birthday",personInfo.get("birthday"));
                    foperDot.set("age",personInfo.get("age"));
                    foperDot.set("percompany",depempInfo.get("company.name"));
                    foperDot.set("peradminorg",depempInfo.get("adminorg.name"));
                    foperDot.set("perposition",depempInfo.get("position.name"));
                    foperDot.set("perstdpos",depempInfo.get("stdposition.name"));
                    foperDot.set("perjob",depempInfo.get("job.name"));
                    foperDot.set("perdatasource","1");
                    foperDot.set("depempid",depempInfo.get("depemp.id"));
                    foperDot.set("depempfid",sourcevids.get(depempInfo.get("depemp.id")));
                    //empposorgrel_id
                    long id = depempInfo.getLong("id");
                    //干部类别
                    Object cadrecategory = relDyn.get(id);
                    // Cadre category is looked up by the empposorgrel id. It is null when relDyn
                    // has no entry for that id.
                    this.getModel().setValue("cadrecategory",cadrecategory, line);
                    foperDot.set("cadrecategory",cadrecategory);
                    // One freshly generated id is written to both the sub-entry row and the grid
                    // row. Later deletion can then match the grid row to its sub-entry row,
                    // subtasks and evaluator rows.
                    long foperDotId = kd.bos.id.ID.genLongId();
                    foperDot.set("id",foperDotId);
                    this.getModel().setValue("id",foperDotId,line);
                    // seq continues from the grid line. With 3 existing grid rows, the first new
                    // person gets seq 3, so sorting by seq places it after sub-entry rows numbered
                    // 0..2.
                    foperDot.set("seq",line);

                    fopersubentry.add(foperDot);
                    line++;
                }

                //按seq排序分录行
                List<DynamicObject> objinfoperList = fopersubentry.stream()
                        .sorted(Comparator.comparing(item->item.getLong("seq")))
                        .collect(Collectors.toList());
                fopersubentry.clear();
                for (DynamicObject objinfoper : objinfoperList){
                    fopersubentry.add(objinfoper);
                }

                // The parent refresh, the send of its updates and the buffer reset follow the same
                // order as in outerSetMode.
                this.getView().getParentView().updateView("objinfopersubentry");
                this.getView().sendFormAction(this.getView().getParentView());
                EVALOBJ_INFOS.clear();
            }
            this.getView().updateView();
        }
    }

    /**
     * Builds a multi-select depemp picker. Already added internal persons are excluded,
     * businessstatus "1" always applies, and the data rule on adminorg applies when one is
     * returned. For two evaluation scenario categories, the list is further narrowed to employees
     * with a current appoint-remove relation.
     */
    private void showDepempF7(){
        ListShowParameter showListForm = ShowFormHelper.createShowListForm("hrpi_depempf7querylist", true);
        showListForm.setFormId("hrpi_depemptreelistf7");
        showListForm.setShowApproved(false);
        showListForm.setCustomParam("showeffect", "0");
        showListForm.setShowUsed(true);
        showListForm.setCustomParam("nameKey", "person.name");
        showListForm.setCustomParam("numberKey", "person.number");
        showListForm.setCloseCallBack(new CloseCallBack(this,"addinnerperson"));
        DynamicObjectCollection personEntryEntity = this.getModel().getEntryEntity("personentryentity");

        if (!personEntryEntity.isEmpty()){
            // Only rows with datasources "1" carry a depempid, so outside rows are ignored when
            // building the exclusion.
            List<DynamicObject> insiders = personEntryEntity.stream().filter(dynamicObject -> dynamicObject.get("datasources").equals("1")).collect(Collectors.toList());
            List<Long> depempIds = new ArrayList<>(personEntryEntity.size());
            insiders.forEach(entity -> depempIds.add(entity.getLong("depempid")));
            LOG.info("EvalTrackObjectSetPlugin.afterDoOperation.showDepempF7 depempIds:{}",depempIds);
            // The not-in filter is added only when at least one depemp id was found.
            if (depempIds.size() != 0){
                QFilter existDepempId = new QFilter("id", "not in", depempIds);
                showListForm.getListFilterParameter().getQFilters().add(existDepempId);
            }
        }

        QFilter matchDataRule = EvalTaskSetObHelper.matchDataRule("adminorg");
        LOG.info("EvalTrackObjectSetPlugin.afterDoOperation.showDepempF7 matchDataRule:{}",matchDataRule);
        if (matchDataRule != null){
            showListForm.getListFilterParameter().getQFilters().add(matchDataRule);
        }
        QFilter businessstatusFilter = new QFilter("businessstatus", "=", "1");
        showListForm.getListFilterParameter().getQFilters().add(businessstatusFilter);

        // The scenario comes from the parent form's evalscen field. Its category name is compared
        // with localized resource texts, so the comparison uses the current language.
        DynamicObject evalscen = (DynamicObject) this.getView().getParentView().getModel().getValue("evalscen");
        String catName = evalscen.getString("evalscencat.name");
        LOG.info("EvalTrackObjectSetPlugin.afterDoOperation.showDepempF7 catName:{}",catName);
        if (HRStringUtils.isNotEmpty(catName)){
            if (catName.equals(ResManager.loadKDString("干部监督", "EvalObjectSetPlugin_9","sihc-soeem-formplugin", new Object[0]))
                    || (catName.equals(ResManager.loadKDString("干部考核", "EvalObjectSetPlugin_10","sihc-soeem-formplugin", new Object[0])))){
                QFilter currentFilter = new QFilter("iscurrentversion", "=", "1");
                QFilter datastatusFilter = new QFilter("datastatus", "in", new String[]{"0", "1"});
                QFilter[] filters = {currentFilter, businessstatusFilter, datastatusFilter};
                // Takes current-version appoint-remove records with businessstatus "1" and
                // datastatus "0" or "1", and keeps their non-empty employee ids.
                DynamicObject[] people = APPOINTREMOVERL_HELPER.query("person.id,employee.id", filters);
                List<Long> personList = new ArrayList<>(people.length);
                for (DynamicObject personDot : people){
                    if (!HRObjectUtils.isEmpty(personDot.get("employee.id"))) {
                        personList.add(personDot.getLong("employee.id"));
                    }
                }
                // The filter is on the employee field, so the list shows only the employees
                // collected above.
                QFilter appoinPersonFilter = new QFilter("employee", "in", personList);
                LOG.info("EvalTrackObjectSetPlugin.afterDoOperation.showDepempF7 appoinPersonFilter:{}",appoinPersonFilter);
                showListForm.getListFilterParameter().getQFilters().add(appoinPersonFilter);
            }
        }

        this.getView().showForm(showListForm);
    }

    /**
     * 添加组织F7
     */
    private void showOrgGroupF7(){
        // Opens a modal multi-select list of haos_adminorghr restricted to status "C". Orgs
        // already in the grid are excluded by their admorg value, and the data rule on id is added
        // when one is returned.
        ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("haos_adminorghr", true);
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        listShowParameter.setCloseCallBack(new CloseCallBack(this,"orgentryentity"));
        listShowParameter.setShowUsed(true);
        listShowParameter.getListFilterParameter().getQFilters().add(
                new QFilter("status", "=","C")
        );
        DynamicObjectCollection admorgEntity = this.getModel().getEntryEntity("orgentryentity");
        List<Long> excludeParam = new ArrayList<>(admorgEntity.size());
        // The admorg grid column holds the org id, set from admorg.id in beforeBindData and from
        // the service id in orgSetMode. The not-in filter on id compares against that value.
        admorgEntity.forEach(entity -> excludeParam.add(entity.getLong("admorg")));
        LOG.info("EvalTrackObjectSetPlugin.afterDoOperation.showOrgGroupF7 excludeParam:{}", excludeParam);
        QFilter qFilter = new QFilter("id", "not in",excludeParam);
        listShowParameter.getListFilterParameter().getQFilters().add(qFilter);

        QFilter matchDataRule = EvalTaskSetObHelper.matchDataRule("id");
        LOG.info("EvalTrackObjectSetPlugin.afterDoOperation.showDepempF7 matchDataRule:{}",matchDataRule);
        if (matchDataRule != null){
            listShowParameter.getListFilterParameter().getQFilters().add(matchDataRule);
        }

        this.getView().showForm(listShowParameter);
    }

    /**
     * 设置被测评对象--组织
     * @param closedCallBackEvent 关闭回调事件
     */
    private void orgSetMode(ClosedCallBackEvent closedCallBackEvent){
        //获取参数
        ListSelectedRowCollection returnData =(ListSelectedRowCollection) closedCallBackEvent.getReturnData();

        LOG.info("EvalTrackObjectSetPlugin.closedCallBack.orgSetMode returnData:{}",returnData);

        // Merges picked orgs the same way depempSetMode merges persons. Current grid rows are kept
        // first, then each picked org found by the adminOrgInfoQuery service is appended to the
        // grid and the parent sub-entry. A picked id missing from the result is skipped and takes
        // no line.
        if (!HRObjectUtils.isEmpty(returnData)){
            List<Long> adminorgIds = new ArrayList<>(returnData.size());

            for (ListSelectedRow returnDatum : returnData) {
                Long adminorgId =(Long) returnDatum.getPrimaryKeyValue();
                adminorgIds.add(adminorgId);
            }

            Date date = new Date();

            // One batch call returns info keyed by org id as a string, queried as of the current
            // date. The same date is reused for the parent lookups below.
            Map<String, Map<String, Object>> adminorgInfos = (Map<String, Map<String, Object>>) HRMServiceHelper.invokeHRMPService("haos",
                    "IHAOSBatchAdminOrgInfoQueryService", "adminOrgInfoQuery", new Object[]{adminorgIds,date});

            //添加
            DynamicObjectCollection orgentryentity = this.getModel().getDataEntity(true).getDynamicObjectCollection("orgentryentity");
            for (DynamicObject adminorg : orgentryentity){
                ADMINORG_INFOS.add(adminorg);
            }
            this.getModel().deleteEntryData("orgentryentity");
            // Row count uses the number of returned infos rather than the number of picked ids, so
            // skipped ids do not reserve grid rows.
            this.getModel().batchCreateNewEntryRow("orgentryentity", adminorgInfos.size() + ADMINORG_INFOS.size());

            //选中行id
            Object customParam = this.getView().getFormShowParameter().getCustomParam("contententryentityid");

            if (!HRObjectUtils.isEmpty(customParam)){
                long contentId = Long.parseLong(customParam.toString());
                IFormView parentView = this.getView().getParentView();
                DynamicObject entryRowEntity = EvalTaskSetIndicatorHelper.getContentEntryRowEntity(parentView, contentId);
                assert entryRowEntity != null;
                //获取选中行的被测评对象--组织分录
                DynamicObjectCollection foorgsubentry = entryRowEntity.getDynamicObjectCollection("objinfoorgsubentry");

                int line = 0;

                if (!ADMINORG_INFOS.isEmpty()){

                    for (DynamicObject adminorgInfo : ADMINORG_INFOS){
                        this.getModel().setValue("orgnumber",adminorgInfo.get("orgnumber"),line);
                        this.getModel().setValue("orgname",adminorgInfo.get("orgname"),line);
                        this.getModel().setValue("institutionaltype",adminorgInfo.get("institutionaltype"),line);
                        this.getModel().setValue("parmanageorg",adminorgInfo.get("parmanageorg"),line);
                        this.getModel().setValue("registerdate",adminorgInfo.getDate("registerdate"),line);
                        this.getModel().setValue("subcompany",adminorgInfo.get("subcompany"),line);
                        // Existing rows are rewritten to the grid only. Their sub-entry rows
                        // already exist in the parent and are not touched.
                        this.getModel().setValue("admorg",adminorgInfo.get("admorg"),line);
                        this.getModel().setValue(EVALORGPROGRESS,adminorgInfo.get(EVALORGPROGRESS),line);
                        this.getModel().setValue("admorgfid",adminorgInfo.get("admorgfid"),line);
                        this.getModel().setValue("orgid",adminorgInfo.get("orgid"),line);
                        line++;
                    }
                }

                for (Long adminorgId : adminorgIds) {
                    DynamicObjectType foorType = foorgsubentry.getDynamicObjectType();
                    Map<String, Object> adminorgInfo = adminorgInfos.get(adminorgId.toString());
                    LOG.info("EvalTrackObjectSetPlugin.closedCallBack.orgSetMode adminorgInfo:{}",adminorgInfo);
                    // Skipping before writing anything keeps line aligned with the rows actually
                    // created.
                    if (HRObjectUtils.isEmpty(adminorgInfos.get(adminorgId.toString()))){
                        continue;
                    }
                    DynamicObject foorDot = new DynamicObject(foorType);
                    this.getModel().setValue("orgnumber",adminorgInfo.get("number"),line);
                    this.getModel().setValue("orgname",adminorgInfo.get("name"),line);
                    this.getModel().setValue("institutionaltype",adminorgInfo.get("adminorgtypename"),line);

                    foorDot.set("orgnumber",adminorgInfo.get("number"));
                    foorDot.set("orgname",adminorgInfo.get("name"));
                    foorDot.set("institutionaltype",adminorgInfo.get("adminorgtypename"));
                    // For an org with a parent, a separate service call fetches the parent's name
                    // into parmanageorg. With no parent, or an empty result, the field stays
                    // empty.
                    Object parentorg = adminorgInfo.get("parentorg");
                    if (!HRObjectUtils.isEmpty(parentorg)){
                        List<Long> parentorgList = new ArrayList<>();
                        parentorgList.add((Long) parentorg);
                        Map<String, Map<String, Object>> parentorgMap = (Map<String, Map<String, Object>>) HRMServiceHelper.invokeHRMPService("haos",
                                "IHAOSBatchAdminOrgInfoQueryService", "adminOrgInfoQuery", new Object[]{parentorgList,date});
                        if (parentorgMap.size() != 0){
                            Object name = parentorgMap.get(parentorg.toString()).get("name");
                            this.getModel().setValue("parmanageorg",name,line);
                            foorDot.set("parmanageorg",name);
                        }
                    }
                    this.getModel().setValue("registerdate",adminorgInfo.get("establishmentdate"),line);
                    this.getModel().setValue("subcompany",adminorgInfo.get("companyname"),line);
                    this.getModel().setValue("admorg",adminorgInfo.get("id"),line);
                    this.getModel().setValue(EVALORGPROGRESS,"0",line);

                    foorDot.set("registerdate",adminorgInfo.get("establishmentdate"));
                    foorDot.set("subcompany",adminorgInfo.get("companyname"));
                    // The sub-entry admorg field gets an object of haos_adminorghr carrying only
                    // the id, while the grid stores the plain id.
                    foorDot.set("admorg",getDObyTypeAndId("haos_adminorghr",(Long) adminorgInfo.get("id")));

                    this.getModel().setValue("admorgfid",adminorgInfo.get("vid"),line);

                    foorDot.set("admorgfid",adminorgInfo.get("vid"));
                    // A new id links the grid's orgid to the sub-entry row id, for later progress
                    // and deletion lookups.
                    long id = kd.bos.id.ID.genLongId();
                    foorDot.set("id",id);
                    this.getModel().setValue("orgid",id,line);
                    // seq continues from the grid line after the existing rows. Unlike the person
                    // handlers, this handler does not re-sort the sub-entry.
                    foorDot.set("seq",line);

                    foorgsubentry.add(foorDot);
                    line++;
                }

                // Here the parent's updates are sent before its sub-entry refresh. The buffer is
                // then cleared so the next return starts empty.
                this.getView().sendFormAction(this.getView().getParentView());
                this.getView().getParentView().updateView("objinfoorgsubentry");
                ADMINORG_INFOS.clear();
            }
            this.getView().updateView();
        }
    }

    /**
     * Builds an empty object of the given entity type and sets only its id. A base data field can
     * then be assigned by id without loading the full record; the object's other fields keep their
     * defaults.
     */
    private static DynamicObject getDObyTypeAndId(String type, Long id) {
        DynamicObject typeDO = HRBaseServiceHelper.create(type).generateEmptyDynamicObject();
        typeDO.set("id", id);
        return typeDO;
    }
}
