/*
 * Shows a dialog for editing external evaluators and returns the edited rows to the parent form.
 * On open it finds one evaluation content row in the grandparent view by the
 * "contententryentityid" parameter. It copies that row's external evaluators whose ids are listed
 * in "outerIds" into this form's grid, and it loads the internal evaluators of the matching
 * real-object row. On "btnok", beforeDoOperation checks each phone number against internal
 * personnel, against the other rows in this grid and against the other external evaluators of the
 * content row, and cancels the operation if any check fails. afterDoOperation then returns the
 * rows to the parent and closes the dialog. The instance field TELEPHONE_LIST holds state across
 * the phone checks of one validation pass and is cleared at the end of each pass.
 */
package kd.sihc.soeem.formplugin.web.track.button;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hrmp.bes.business.domain.checkservice.EvaluatorValHelper;
import kd.sihc.soeem.business.domain.evalindicator.TaskAddevalIndicatorHelper;
import kd.sihc.soeem.formplugin.web.task.evolor.EvaluatorSetOutPlugin;

public class EvalTrackSetOutPlugin extends HRDynamicFormBasePlugin {
    private static Log LOG = LogFactory.getLog(EvalTrackSetOutPlugin.class);
    private static final HRBaseServiceHelper HRPI_PERCONTACT = HRBaseServiceHelper.create("hrpi_percontact");
    private static final HRBaseServiceHelper HBSS_LABRELSTATUSCLS = HRBaseServiceHelper.create("hbss_labrelstatuscls");
    private static final Log log = LogFactory.getLog(EvaluatorSetOutPlugin.class);
    /**
     * Holds the phone numbers already reported by validatorTeleEqual during one "btnok"
     * validation, so a number is reported only once per click; beforeDoOperation clears it after
     * every pass.
     */
    private final List<String> TELEPHONE_LIST=new ArrayList<>();
    private static final HRBaseServiceHelper HRPI_EMPENTREL = HRBaseServiceHelper.create("hrpi_empentrel");
    /**
     * Lists the columns copied from the grandparent's external evaluator rows into this grid;
     * "outerid" is not listed because it is set separately from the source row's id.
     */
    private static final List<String> OUTER_FIELDS = Arrays.asList("evaloroutname", "evalorouttel", "evaloroutemail",
            "evaloroutcompany", "evaloroutadminorg", "evaloroutpos", "evaloroutstdpos", "evaloroutjob");
    private static final String INEVALUATOR = "inevaluator";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        IFormView parentView = getView().getParentView();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Long contentId = (Long) formShowParameter.getCustomParam("contententryentityid");
        // The content entries live in the model of the grandparent view, two levels up, so this
        // form must be opened through that chain of views.
        IDataModel dataModel = parentView.getParentView().getModel();
        DynamicObjectCollection contentCol = dataModel.getEntryEntity("contententryentity");
        DynamicObject contentDy = TaskAddevalIndicatorHelper.getContentDy(contentCol, contentId);
        DynamicObjectCollection realOutSiderSubentry = contentDy.getDynamicObjectCollection("realoutsidersubentry");
        // The "tip" control is hidden only when the dialog opens in add-new status; in other
        // statuses it keeps its designed visibility.
        if (formShowParameter.getStatus().equals(OperationStatus.ADDNEW)) {
            this.getView().setVisible(false, "tip");
        }
        String outerIds = formShowParameter.getCustomParam("outerIds");
        // Ids are matched as strings: "101,102" becomes ["101","102"], and each row's id is
        // compared by its string form; a missing parameter becomes the single entry "null" instead
        // of throwing.
        List<String> outerIdList = Arrays.asList(String.valueOf(outerIds).split(","));
        for (DynamicObject outer : realOutSiderSubentry) {
            if (outerIdList.contains(outer.getString("id"))) {
                int row = this.getModel().createNewEntryRow("entryentity");
                this.getModel().setValue("outerid", outer.get("id"), row);
                // Null source values are skipped, so those cells keep the grid's default instead
                // of being set to null.
                OUTER_FIELDS.stream().filter(field -> outer.get(field) != null)
                        .forEach(field -> this.getModel().setValue(field, outer.get(field), row));
            }
        }
        Object realObjId = formShowParameter.getCustomParam("realobjid");
        for (DynamicObject real : contentDy.getDynamicObjectCollection("evaluatorrealsubentry")) {
            // This uses Object.equals, so the parameter must have the same boxed type as the
            // primary key (for example both Long) for the row to match.
            if (real.getPkValue().equals(realObjId)) {
                // The multi-select internal evaluator field is filled with an array of the
                // referenced ids taken from each inner row's "fbasedataid_id".
                this.getModel().setValue(INEVALUATOR, real.getDynamicObjectCollection(INEVALUATOR).stream()
                        .map(inner -> inner.get("fbasedataid_id")).toArray());
            }
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        DynamicObjectCollection outerObject = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        List<Map<String,String>> returnList = new ArrayList<>(10);

        if (operateKey.equals("btnok")) {
            for (DynamicObject outer : outerObject) {
                Map<String,String> returnMap=new HashMap<>(16);
                // Only rows with a phone number are returned; a row with an empty phone is dropped
                // without any message.
                if(HRStringUtils.isNotEmpty(outer.getString("evalorouttel"))){
                    returnMap.put("outerid",outer.getString("outerid"));
                    returnMap.put("evaloroutname",outer.getString("evaloroutname"));
                    returnMap.put("evalorouttel",outer.getString("evalorouttel"));
                    returnMap.put("evaloroutemail",outer.getString("evaloroutemail"));
                    returnMap.put("evaloroutcompany",outer.getString("evaloroutcompany"));
                    returnMap.put("evaloroutadminorg",outer.getString("evaloroutadminorg"));
                    returnMap.put("evaloroutpos",outer.getString("evaloroutpos"));
                    returnMap.put("evaloroutstdpos",outer.getString("evaloroutstdpos"));
                    returnMap.put("evaloroutjob",outer.getString("evaloroutjob"));
                    returnList.add(returnMap);

                }
            }
            FormShowParameter parameter = this.getView().getFormShowParameter();
            // When a real object is given, or the form is "soeem_setevaluator", one extra map is
            // appended after the rows, for example [row1, row2, {inevaluatorids: "5,7"}], so the
            // parent must tell the entries apart by their keys.
            if (parameter.getCustomParam("realobjid") != null || HRStringUtils.equals(parameter.getFormId(), "soeem_setevaluator")) {
                StringJoiner inEvaluatorIds = new StringJoiner(",");
                this.getModel().getDataEntity().getDynamicObjectCollection(INEVALUATOR)
                        .forEach(inner -> inEvaluatorIds.add(inner.getString("fbasedataid_id")));
                returnList.add(Collections.singletonMap("inevaluatorids", inEvaluatorIds.toString()));
            }
            OperationResult operationResult = args.getOperationResult();
            // If beforeDoOperation cancelled the operation or the operation failed, nothing is
            // returned and the dialog stays open.
            if (operationResult.isSuccess()) {
                this.getView().returnDataToParent(returnList);
                this.getView().close();
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Long contentId = (Long) formShowParameter.getCustomParam("contententryentityid");
        // This repeats the content-row lookup of beforeBindData so that the phone checks compare
        // against the grandparent's current external evaluators.
        DynamicObjectCollection contentCol = this.getView().getParentView().getParentView().getModel().getEntryEntity("contententryentity");
        DynamicObject contentDy = TaskAddevalIndicatorHelper.getContentDy(contentCol, contentId);
        DynamicObjectCollection realOutSiderSubentry = contentDy.getDynamicObjectCollection("realoutsidersubentry");

        if (operateKey.equals("btnok")) {
            DynamicObjectCollection outPersonDoc = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
            HashSet<Object> outPer=new HashSet<>(10);
            StringJoiner stringJoiner = new StringJoiner("\r\n");
            for (DynamicObject outPerson : outPersonDoc) {
                // Zero means "no internal person found" and is passed to the helper as the value
                // to keep when nothing matches.
                Long initEmpentrelId=0L;
                String telephone = outPerson.getString("evalorouttel");
                // An empty phone skips the internal-person check and, through the short-circuit
                // below, the duplicate check as well.
                if(!telephone.isEmpty()){
                    initEmpentrelId = EvaluatorValHelper.existInnerPerson(telephone,initEmpentrelId);
                    if(initEmpentrelId!=0){
                        String message = ResManager.loadKDString("手机号%s在内部人员系统中已存在。",
                                        "EvalOuterObjectPlugin_0",
                        "sihc-soeem-formplugin", telephone);
                        handleTip(stringJoiner, message);
                    }
                }
                // HashSet.add returns false for the second occurrence: with two rows both holding
                // the same number, the first row adds it and the second row produces the "already
                // exists among external evaluators" message.
                boolean add = telephone.isEmpty() || outPer.add(telephone);
                if(!add){
                    String message = ResManager.loadKDString("手机号%s在外部评价者中已存在。",
                            "EvaluatorSetOutPlugin_0",
                            "sihc-soeem-formplugin", telephone);
                    handleTip(stringJoiner, message);

                }
                // This check runs even for an empty phone, in which case it matches only existing
                // evaluators whose phone is also empty.
                this.validatorTeleEqual(telephone,outPerson,stringJoiner,realOutSiderSubentry);

                String email = outPerson.getString("evaloroutemail");
            }
            // A single message is shown as a tip notification, while several messages are shown
            // together in a dialog titled "operation failed"; either way the operation is
            // cancelled.
            if (!stringJoiner.toString().isEmpty()) {
                if(stringJoiner.toString().split("\r\n").length==1){
                    this.getView().showTipNotification(stringJoiner.toString());
                    args.setCancel(true);
                }else {
                    this.getView().showMessage(ResManager.loadKDString("操作失败", "EvalOuterObjectPlugin_4", "sihc-soeem-formplugin", new Object[0]), stringJoiner.toString(), MessageTypes.Default);
                    args.setCancel(true);
                }
            }
            // The set is cleared here so that the next click starts a fresh pass, whether or not
            // this one was cancelled.
            TELEPHONE_LIST.clear();
        }
    }

    /**
     * Adds the message only if it is not already one of the lines joined so far. An empty joiner
     * splits to [""], so the first message is always added.
     */
    private void handleTip(StringJoiner stringJoiner, String message) {
        String[] tipMessageSet = stringJoiner.toString().split("\r\n");
        List<String> tipMessageList = Arrays.asList(tipMessageSet);
        if (!tipMessageList.contains(message)) {
            stringJoiner.add(message);
        }
    }

    /**
     * Works like the phone check but is keyed by e-mail: it skips the evaluator's own source row
     * and reports a matching e-mail only when some other field differs; an empty e-mail returns at
     * once.
     */
    private void validatorEmailEqual(String email,DynamicObject outPerson,StringJoiner stringJoiner,
                                     DynamicObjectCollection realOutSiderSubentry){
        if(email.isEmpty()){
            return;
        }
        Iterator iterator = realOutSiderSubentry.iterator();
        while (iterator.hasNext()) {
            DynamicObject dynamicObject = (DynamicObject)iterator.next();
            if(!dynamicObject.get("id").equals(outPerson.get("outerid"))){
                if(dynamicObject.getString("evaloroutemail").equals(email)){
                    if(!outPerson.getString("evaloroutname").equals(dynamicObject.getString("evaloroutname"))||
                            !outPerson.getString("evaloroutcompany").equals(dynamicObject.getString("evaloroutcompany"))||
                            !outPerson.getString("evalorouttel").equals(dynamicObject.getString("evalorouttel"))||
                            !outPerson.getString("evaloroutadminorg").equals(dynamicObject.getString("evaloroutadminorg"))||
                            !outPerson.getString("evaloroutpos").equals(dynamicObject.getString("evaloroutpos"))||
                            !outPerson.getString("evaloroutstdpos").equals(dynamicObject.getString("evaloroutstdpos"))||
                            !outPerson.getString("evaloroutjob").equals(dynamicObject.getString("evaloroutjob"))) {
                        String message = ResManager.loadKDString("邮箱%s在外部评价者中已存在。",
                                   "EvaluatorSetOutPlugin_1",
                                     "sihc-soeem-formplugin",
                                       email);
                        handleTip(stringJoiner, message);
                    }
                }
            }

        }
    }

    /**
     * Another external evaluator with the same phone and identical details is not treated as a
     * conflict; a message is reported only when some other field differs.
     */
    private void validatorTeleEqual(String telephone, DynamicObject outPerson, StringJoiner stringJoiner,
                                    DynamicObjectCollection realOutSiderSubentry) {

        Iterator iterator = realOutSiderSubentry.iterator();
        while (iterator.hasNext()) {
            DynamicObject dynamicObject = (DynamicObject) iterator.next();
            // A row added in this dialog has no "outerid" matching any existing evaluator, so it
            // is compared against every existing evaluator.
            if(!dynamicObject.get("id").equals(outPerson.get("outerid"))){
                if(dynamicObject.getString("evalorouttel").equals(telephone)){
                    if(!outPerson.getString("evaloroutname").equals(dynamicObject.getString("evaloroutname"))||
                            !outPerson.getString("evaloroutcompany").equals(dynamicObject.getString("evaloroutcompany"))||
                            !outPerson.getString("evaloroutemail").equals(dynamicObject.getString("evaloroutemail"))||
                            !outPerson.getString("evaloroutadminorg").equals(dynamicObject.getString("evaloroutadminorg"))||
                            !outPerson.getString("evaloroutpos").equals(dynamicObject.getString("evaloroutpos"))||
                            !outPerson.getString("evaloroutstdpos").equals(dynamicObject.getString("evaloroutstdpos"))||
                            !outPerson.getString("evaloroutjob").equals(dynamicObject.getString("evaloroutjob"))) {
                        // Using return rather than continue ends the scan for this row once its
                        // number has been reported.
                        if(TELEPHONE_LIST.contains(telephone)){
                            return;
                        }
                        TELEPHONE_LIST.add(telephone);
                        String message = ResManager.loadKDString("手机号%s在外部评价者中已存在。",
                                "EvaluatorSetOutPlugin_0",
                                "sihc-soeem-formplugin",
                                telephone);
                        handleTip(stringJoiner, message);
                    }
                }
            }

        }
    }
}
