/*
 * Drives an embedded page that edits one evaluation-content row held by the parent task view.
 * beforeBindData copies the row's fields and area sub-entries into this page, and
 * renderAreaCardEntry turns the areas into a card list. Card clicks and step-tab selections load
 * further forms into containers, each given the area code and the content entry id. Edits to the
 * name, the evaluated-object type or the template are written back to the row and pushed to the
 * parent with sendFormAction. Preview validates the parent task, saves it, and may finish the save
 * only after the user confirms.
 */
package kd.sihc.soeem.formplugin.web.task.cont;

import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.StringJoiner;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hrmp.bes.business.domain.checkservice.EvalTaskContCheckHelper;
import kd.hrmp.bes.business.domain.common.entityservice.EvalCatQFilterService;
import kd.hrmp.bes.common.dto.CheckValidateMsg;
import kd.hrmp.bes.common.fun.KdBiFunction;
import kd.sihc.soeem.business.domain.evalindicator.TaskAddevalIndicatorHelper;
import kd.sihc.soeem.common.constants.tpl.EvaluationTplAreaEnum;
import kd.sihc.soeem.common.constants.tpl.EvaluationTplConstants;
import kd.sihc.soeem.common.constants.tpl.EvaluationTplDesignStepEnum;

public class EvalContentPlugin extends HRDynamicFormBasePlugin
        implements TabSelectListener, EvaluationTplConstants, RowClickEventListener, EvalContentCommonPlugin,
                BeforeF7SelectListener {
    /**
     * Callback id for the confirm box raised by saveValidateCertAssessment; confirmCallBack
     * matches on it to finish the save.
     */
    private static final String SCOREINDICATORSETSAVECHECKCONFRIM = "scoreindicatorsetsavecheckconfrim";
    /**
     * Page-cache keys for the Base64-serialized callback function and its parameter map. They are
     * stored when the confirm box opens and read back in confirmCallBack on a later request.
     */
    private static final String CALLBACKFUN = "callbackfun";
    private static final String CALLBACKFUNPARAM = "callbackfunparam";

    /**
     * Saves the whole parent task entity after preview validation passes or after the confirm
     * callback has run.
     */
    private static final HRBaseServiceHelper evalTaskService = new HRBaseServiceHelper("soeem_evaltask");

    // 测评对象类别：1-个人，0-组织
    private static final String EVALEDOBJTYPE_PER = "10";
    private static final String EVALEDOBJTYPE_ORG = "20";
    /**
     * matchTemp and beforeF7Select translate evaledobjtype to the template's evalobjcat this way:
     * "10" gives "1" and "20" gives "0". Any other value gives an empty category.
     */
    private static final String EVALOBJCAT_PER = "1";
    private static final String EVALOBJCAT_ORG = "0";

    /**
     * Read-only map from step-tab code to the form id loaded into that tab. tabSelected ignores
     * tabs that are missing from it.
     */
    private static final Map<String, String> TAB2FORM;

    static {
        // Sized to the number of step enum values, though only three entries are put.
        Map<String, String> map = Maps.newHashMapWithExpectedSize(EvaluationTplDesignStepEnum.values().length);
        map.put(EvaluationTplDesignStepEnum.ADD.getCode(), "soeem_taskindicatorlist");
        map.put(EvaluationTplDesignStepEnum.QUICK_SET.getCode(), "soeem_tasksetindicator");
        map.put(EvaluationTplDesignStepEnum.SET_GROUP.getCode(), "soeem_tasksetgroup");
        TAB2FORM = Collections.unmodifiableMap(map);
    }

    /**
     * Hooks up the step tabs, the area card list and the evaltemp F7 lookup so that tabSelected,
     * entryRowClick and beforeF7Select receive their events.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Tab stepTabAp = getView().getControl("steptabap");
        stepTabAp.addTabSelectListener(this);
        CardEntry areaEntry = getControl("entryentity");
        areaEntry.addRowClickListener(this);
        BasedataEdit evalTemp = getView().getControl("evaltemp");
        evalTemp.addBeforeF7SelectListener(this);
    }

    /**
     * Only clicks on the area card entry are handled. The clicked row's guidecode picks between
     * the total-evaluation panel and the step tabs.
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        EntryGrid source = (EntryGrid)evt.getSource();
        String key = source.getKey();
        if (key.equals("entryentity")) {
            int rowIndex = getModel().getEntryCurrentRowIndex("entryentity");
            String areaCode = (String)getModel().getValue("guidecode", rowIndex);
            String targetKey = "";
            String formId = "";
            // The total-evaluation area skips the step tabs. The indicator list form is shown
            // directly in its own flex panel, which is made visible while the tab control is
            // hidden.
            if (HRStringUtils.equals(areaCode, EvaluationTplAreaEnum.TOTAL_EVAL.getCode())) {
                getView().setVisible(true, new String[]{"totalevalflexpanelap"});
                getView().setVisible(false, new String[]{"steptabap"});
                targetKey = "totalevalflexpanelap";
                formId = "soeem_taskindicatorlist";
                FormShowParameter pageFormShowParameter = new FormShowParameter();
                pageFormShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
                pageFormShowParameter.getOpenStyle().setTargetKey(targetKey);
                pageFormShowParameter.setFormId(formId);
                pageFormShowParameter.setCustomParam("areacode", areaCode);
                // The content entry id is passed on unchanged from this page's own show
                // parameters, so the child form edits the same content row.
                pageFormShowParameter.setCustomParam("contententryentityid",
                    getView().getFormShowParameter().getCustomParam("contententryentityid"));
                pageFormShowParameter.setStatus(getView().getFormShowParameter().getStatus());
                getView().showForm(pageFormShowParameter);
            } else {
                // For any other area both branches below leave addindtabpageap as the active tab,
                // so the steps restart at adding indicators for the clicked area.
                getView().setVisible(true, new String[] {"steptabap"});
                getView().setVisible(false, new String[] {"totalevalflexpanelap"});
                //setVisible在tab页签投影字段上没有立刻生效，需要激活一次使其生效 ，不能直接使用updateView（）刷新页面
                Tab tab = getView().getControl("steptabap");
                String currentTab = tab.getCurrentTab();
                if (HRStringUtils.equals(currentTab, "addindtabpageap")) {
                    tab.selectTab("addindtabpageap");
                } else {
                    tab.activeTab("addindtabpageap");
                }
            }
        }
    }
    
    /**
     * Sets visibility and lock state once the data from beforeBindData is bound.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObject curCont = getCurEvalContDynObj(getView());
        CardEntry cardEntry = this.getView().getControl("entryentity");
        DynamicObjectCollection areaEntry = this.getModel().getEntryEntity("entryentity");
        // Selects the first area card so that a current row exists for the later guidecode
        // lookups.
        if (!areaEntry.isEmpty()) {
            cardEntry.selectCard(0);
        }
        // In view status vectorap and vectorap1 are hidden; in every other status they are shown.
        getView().setVisible(getView().getFormShowParameter().getStatus() != OperationStatus.VIEW,
            new String[] {"vectorap", "vectorap1"});
        setSlidePreviewForm(getView());
        getView().setVisible(!java.util.Objects.isNull(this.getModel().getValue("evaltemp")), new String[]{"btnflex","detailcontflex"});
        getView().setVisible(Objects.isNull(this.getModel().getValue("evaltemp")), new String[]{"noevaltempflex"});
        // The object type is locked once it is set and the content row already has discontent
        // rows, so existing detail stays consistent with the type.
        if (HRStringUtils.isNotEmpty(getModel().getDataEntity().getString("evaledobjtype")) && CollectionUtils.isNotEmpty(curCont.getDynamicObjectCollection("discontent"))) {
            getView().setEnable(false, new String[] {"evaledobjtype"});
        }
        DynamicObject evalTemp = (DynamicObject)getModel().getValue("evaltemp");
        // Score settings are hidden when no template is chosen or the template's indicatorevaltype
        // is "10". propertyChanged applies the same rule after a template change.
        if (Objects.isNull(evalTemp) || HRStringUtils.equals(evalTemp.getString("indicatorevaltype"),"10")) {
            getView().setVisible(false,new String[]{"score","calcmethod","scoreaccuracy","carrytype"});
        }
        // A template cannot be picked before an evaluated-object type exists, because the template
        // filters in matchTemp and beforeF7Select depend on that type.
        if (Objects.isNull(getModel().getValue("evaledobjtype"))) {
            getView().setEnable(false,new String[] {"evaltemp"});
        }
    }

    /**
     * 渲染左侧区域卡片组件
     **/
    private void renderAreaCardEntry() {
        // Rebuilds the local card entry from the content row's areasubentry. If the row has no
        // areas, the existing cards are left as they are.
        DynamicObject contentEntry = getCurEvalContDynObj(getView());
        DynamicObjectCollection areaEntry = contentEntry.getDynamicObjectCollection("areasubentry");
        if (CollectionUtils.isNotEmpty(areaEntry)) {
            AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
            // Existing rows are deleted first; without this the batch insert below would append
            // duplicates.
            model.deleteEntryData("entryentity");
            // 创建一个单据数据包加载器对象
            TableValueSetter tableValueSetter = new TableValueSetter();
            // Each pass adds one row's four values, so n areas produce n cards in collection order
            // with their ids and seq kept.
            for (DynamicObject area : areaEntry) {
                tableValueSetter.addField("id", area.getLong("id"));
                tableValueSetter.addField("cardguide", area.getString("areaname"));
                tableValueSetter.addField("guidecode", area.getString("acode"));
                tableValueSetter.addField("seq", area.get("seq"));
            }
            // 一次性批量填充全部分录数据
            model.batchCreateNewEntryRow("entryentity", tableValueSetter);
        }
    }

    /**
     * Two phases: move operations write the new card order back to the parent, then a successful
     * preview triggers validation and saving.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        DynamicObject contentEntry = getCurEvalContDynObj(getView());
        switch (operateKey) {
            case "moveentryup":
            case "moveentrydown":
                // After a card moves up or down, areasubentry is rebuilt from the card entry in
                // its new order. Ids and seq are copied rather than regenerated, so the parent
                // rows keep their identities.
                DynamicObjectCollection subEntryColl = contentEntry.getDynamicObjectCollection("areasubentry");
                subEntryColl.clear();
                DynamicObjectType subEntryType = subEntryColl.getDynamicObjectType();
                DynamicObjectCollection areaEntryEntity = this.getModel().getEntryEntity("entryentity");
                for (DynamicObject areaEntry : areaEntryEntity) {
                    DynamicObject areaSubEntryObj = new DynamicObject(subEntryType);
                    areaSubEntryObj.set("id", areaEntry.get("id"));
                    areaSubEntryObj.set("areaname", areaEntry.get("cardguide"));
                    areaSubEntryObj.set("acode", areaEntry.get("guidecode"));
                    areaSubEntryObj.set("seq", areaEntry.get("seq"));
                    subEntryColl.add(areaSubEntryObj);
                }
                // Refreshes the parent's content and area grids and pushes the changes to the
                // parent client; without this the parent would still show the old order.
                getView().getParentView().updateView("contententryentity");
                getView().getParentView().updateView("areasubentry");
                getView().sendFormAction(getView().getParentView());
            default:
                break;
        }

        // The preview branch runs only when the operation returns a successful result.
        if (!ObjectUtils.isEmpty(args.getOperationResult()) && args.getOperationResult().isSuccess()) {
            FormShowParameter showParameter = getView().getFormShowParameter();
            switch (operateKey) {
                case "preview":
                    OperationStatus status = showParameter.getStatus();
                    // In view status nothing can change, so the preview opens without validation
                    // or saving.
                    if (status == OperationStatus.VIEW) {
                        showSlidePreviewForm(getView());
                    } else {
                        //保存校验
                        if (saveValidateCertAssessment()) {
                            //查一次数据库，重新构建对象
                            Object evalTaskId = getView().getFormShowParameter().getCustomParam("evalTaskId");
                            // The task is read from the database by the evalTaskId custom
                            // parameter and replaces the parent model's data before that data is
                            // saved.
                            DynamicObject evalTask =
                                HRBaseServiceHelper.create(getView().getParentView().getEntityId()).loadSingle(evalTaskId);
                            getView().getParentView().getModel().createNewData(evalTask);
                            evalTaskService.saveOne(getView().getParentView().getModel().getDataEntity(true));
                            getView().showSuccessNotification(ResManager.loadKDString("保存成功。",
                                    "EvaluationTplEdit_6", "sihc-soeem-formplugin", new Object[0]));
                            showSlidePreviewForm(getView());
                        }
                    }
                    break;
            default:
                    break;
            }
        }
    }

    /**
     * Runs the score-indicator save check on the parent task and returns its pass flag. On failure
     * it shows the messages in the form chosen by the note type.
     */
    private boolean saveValidateCertAssessment() {
        // 评分指标设置保存校验
        CheckValidateMsg checkValidateMsg =
            EvalTaskContCheckHelper.scoreIndicatorSetSaveCheck(getView().getParentView().getModel().getDataEntity(true));
        if (!checkValidateMsg.getPass()) {
            // Messages are joined with CRLF for the message and confirm boxes; the notification
            // below shows only the first message.
            StringJoiner msgJoiner = new StringJoiner("\r\n");
            List<String> msgList = checkValidateMsg.getMsgList();
            for (String msg : msgList) {
                msgJoiner.add(msg);
            }
            switch (checkValidateMsg.getNoteType()) {
                // Note type 0 shows a notification with the first message, or the literal "error"
                // when the list is empty.
                case 0:
                    // 通知栏
                    getView().showTipNotification(kd.bos.orm.util.CollectionUtils.isEmpty(msgList) ? "error" : msgList.get(0));
                    break;
                case 1:
                    // 提示框
                    String msgTitle = ResManager.loadKDString("保存失败", "EvaluationTplEdit_1",
                        "sihc-soeem-formplugin", new Object[0]);
                    getView().showMessage(msgTitle, msgJoiner.toString(), MessageTypes.Default);
                    break;
                case 2:
                    // 确认框
                    if (Objects.nonNull(checkValidateMsg.getCallBackFun())) {
                        // The callback function and its parameters are serialized into the page
                        // cache because confirmCallBack runs on a later request. The parameters
                        // are stored only when a function exists.
                        this.getPageCache().put(CALLBACKFUN,
                            SerializationUtils.serializeToBase64(checkValidateMsg.getCallBackFun()));
                        if (Objects.nonNull(checkValidateMsg.getCallBackFunParam())) {
                            this.getPageCache().put(CALLBACKFUNPARAM,
                                SerializationUtils.serializeToBase64(checkValidateMsg.getCallBackFunParam()));
                        }
                    }
                    // For note type 2 this method still returns false. The save then continues in
                    // confirmCallBack only if the user presses OK.
                    ConfirmCallBackListener confirmCallBackListener =
                            new ConfirmCallBackListener(SCOREINDICATORSETSAVECHECKCONFRIM, this);
                    getView().showConfirm(msgJoiner.toString(), MessageBoxOptions.OKCancel, confirmCallBackListener);
                    break;
                default:
                    break;
            }
        }
        // A false result stops the caller's save and preview. Note types 0 and 1 end the flow
        // here.
        return checkValidateMsg.getPass();
    }
    
    private void showSlidePreviewForm(IFormView iFormView) {
    }

    private void setSlidePreviewForm(IFormView iFormView){
    }

    /**
     * Loads the form mapped to the selected step tab into that tab's own container, passing the
     * current card's area code, the content entry id and this page's status.
     */
    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tabKey = tabSelectEvent.getTabKey();
        if (TAB2FORM.containsKey(tabKey)) {
            FormShowParameter pageFormShowParameter = new FormShowParameter();
            pageFormShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
            pageFormShowParameter.getOpenStyle().setTargetKey(tabKey);
            pageFormShowParameter.setFormId(TAB2FORM.get(tabKey));
            // The area code comes from the current card row, so the card must be selected before
            // the tab; afterBindData selects card 0 for this.
            int rowIndex = getModel().getEntryCurrentRowIndex("entryentity");
            String areaCode = (String)getModel().getValue("guidecode", rowIndex);
            pageFormShowParameter.setCustomParam("areacode", areaCode);
            pageFormShowParameter.setCustomParam("contententryentityid",
                    getView().getFormShowParameter().getCustomParam("contententryentityid"));
            pageFormShowParameter.setStatus(getView().getFormShowParameter().getStatus());
            getView().showForm(pageFormShowParameter);
        }
    }
    
    /**
     * Copies the current content row's header fields into this page's model, then builds the area
     * cards. This must happen before binding so that afterBindData sees the values.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        DynamicObject contentEntry = getCurEvalContDynObj(getView());
        getModel().setValue("contentcode", contentEntry.get("contentcode"));
        getModel().setValue("contentname", contentEntry.get("contentname"));
        getModel().setValue("evaledobjtype", contentEntry.get("evaledobjtype"));
        // The template field is set by the id taken from the row's evaltemp reference.
        getModel().setValue("evaltemp", contentEntry.get("evaltemp.id"));
        getModel().setValue("indicatorevaltype", contentEntry.get("indicatorevaltype"));
        getModel().setValue("score", contentEntry.get("score"));
        getModel().setValue("calcmethod", contentEntry.get("calcmethod"));
        getModel().setValue("scoreaccuracy", contentEntry.get("scoreaccuracy"));
        getModel().setValue("carrytype", contentEntry.get("carrytype"));
        // The content code is always read-only here; only the name and the other fields can be
        // edited.
        renderAreaCardEntry();
        getView().setEnable(false,new String[]{"contentcode"});
    }

    /**
     * Reacts to the name, object-type and template fields and writes each change back to the
     * content row held by the parent.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String changeProperty = e.getProperty().toString();
        DynamicObject contentEntry = getCurEvalContDynObj(getView());
        // Matched with contains rather than equals, so any property whose name includes
        // "contentname" runs this branch.
        if (changeProperty.contains("contentname")) {
            updateContentModel("contentname" , getView());
            DynamicObject dataEntity = getModel().getDataEntity();
            String contentName = dataEntity.getString("contentname");
            Long contentEntityId = (Long)getView().getFormShowParameter().getCustomParam("contententryentityid");
            // Renames the parent's card for this content; the id comes from the
            // contententryentityid custom parameter.
            updateCardEntry(contentName, contentEntityId);
        }
        // The ischange page-cache flag marks a change made by confirmCallBack to restore the old
        // type. That change is not processed again, and the flag is removed so the next real edit
        // is handled normally.
        if (changeProperty.contains("evaledobjtype")) {
            if (HRStringUtils.isEmpty(getView().getPageCache().get("ischange"))) {
                updateContentModel("evaledobjtype" , getView());
                if (!HRStringUtils.isEmpty((String)getModel().getValue("evaledobjtype"))) {
                    getView().setEnable(true,new String[]{"evaltemp"});
                    // Changing the type while a template is chosen asks for confirmation first,
                    // since the template and detail would be cleared. Without a template a
                    // matching one is chosen straight away.
                    if (Objects.nonNull(getModel().getValue("evaltemp"))) {
                        ConfirmCallBackListener confirmCallBackListener =
                                new ConfirmCallBackListener("evaledobjtype_change", this);
                        getView().showConfirm(ResManager.loadKDString("切换后将清空已有的测评模板与测评内容详细信息，是否确定？", "EvalContentPlugin_0", "sihc-soeem-formplugin", new Object[0]),
                                MessageBoxOptions.OKCancel, confirmCallBackListener);
                    } else {
                        matchTemp();
                    }
                }
            }else{
                // Clears the one-shot flag that confirmCallBack set before restoring the previous
                // type.
                getView().getPageCache().remove("ischange");
            }
        }
        //模板选择联动
        if (HRStringUtils.equals(changeProperty, "evaltemp")) {
            // The template detail panels are shown exactly when a template is set, and the
            // empty-state panel otherwise.
            this.getView().setVisible(Objects.nonNull(this.getModel().getValue("evaltemp")), new String[] {"btnflex","detailcontflex"});
            this.getView().setVisible(Objects.isNull(this.getModel().getValue("evaltemp")), new String[] {"noevaltempflex"});

            DynamicObject evalTemp = (DynamicObject)getModel().getValue("evaltemp");
            // Clearing the template empties the areas and nulls the score fields on both this page
            // and the content row, then refreshes the parent grids.
            if (java.util.Objects.isNull(evalTemp)) {
                DynamicObjectCollection areaSubEntry = contentEntry.getDynamicObjectCollection("areasubentry");
                areaSubEntry.clear();
                contentEntry.set("areasubentry",areaSubEntry);
                getView().getParentView().updateView("areasubentry");
                getModel().setValue("indicatorevaltype", null);
                getModel().setValue("score", null);
                getModel().setValue("calcmethod", null);
                getModel().setValue("scoreaccuracy", null);
                getModel().setValue("carrytype", null);
                contentEntry.set("evaltemp", null);
                contentEntry.set("indicatorevaltype", null);
                contentEntry.set("score", null);
                contentEntry.set("calcmethod", null);
                contentEntry.set("scoreaccuracy", null);
                contentEntry.set("carrytype", null);
                getView().getParentView().updateView("contententryentity");
                getView().sendFormAction(getView().getParentView());
            }else{
                // A chosen template's score settings are copied into both this model and the
                // content row, so the two stay in step.
                getModel().setValue("indicatorevaltype", evalTemp.get("indicatorevaltype"));
                getModel().setValue("score", evalTemp.get("score"));
                getModel().setValue("calcmethod", evalTemp.get("calcmethod"));
                getModel().setValue("scoreaccuracy", evalTemp.get("scoreaccuracy"));
                getModel().setValue("carrytype", evalTemp.get("carrytype"));
                contentEntry.set("evaltemp", evalTemp);
                contentEntry.set("indicatorevaltype", evalTemp.get("indicatorevaltype"));
                contentEntry.set("score", evalTemp.get("score"));
                contentEntry.set("calcmethod", evalTemp.get("calcmethod"));
                contentEntry.set("scoreaccuracy", evalTemp.get("scoreaccuracy"));
                contentEntry.set("carrytype", evalTemp.get("carrytype"));
                // 设置侧边栏区域实体
                DynamicObjectCollection subEntryColl = contentEntry
                    .getDynamicObjectCollection("areasubentry");
                subEntryColl.clear();
                DynamicObjectType subEntryType = subEntryColl.getDynamicObjectType();
                DynamicObjectCollection areaEntryEntity = evalTemp.getDynamicObjectCollection("areaentryentity");
                // Areas are copied from the template's areaentryentity with fresh ids and seq
                // numbered from 1. For example, a template with areas A, B and C becomes rows with
                // seq 1, 2 and 3.
                for (int i = 0; i < areaEntryEntity.size(); i++) {
                    DynamicObject areaEntry = (DynamicObject)areaEntryEntity.get(i);
                    DynamicObject areaSubEntryObj = new DynamicObject(subEntryType);
                    // A new id is generated for each row, so the content's areas are separate from
                    // the template's area rows.
                    areaSubEntryObj.set("id", ORM.create().genLongId(subEntryType));
                    areaSubEntryObj.set("areaname", areaEntry.get("areaname"));
                    areaSubEntryObj.set("acode", areaEntry.get("acode"));
                    areaSubEntryObj.set("seq", i+1);
                    subEntryColl.add(areaSubEntryObj);
                }
                // 设置任务组描述子实体
                setEvalTaskGroup(contentEntry,evalTemp);
                // The parent grids are refreshed and sent before the local cards are rebuilt from
                // the same areasubentry.
                getView().getParentView().updateView("contententryentity");
                getView().getParentView().updateView("areasubentry");
                getView().getParentView().updateView("groupsubentry");
                getView().sendFormAction(getView().getParentView());
                //刷新左侧评价内容(侧边栏)卡片列表
                renderAreaCardEntry();
                // The cards are rebuilt from the new areas and the first one is selected so that
                // the tab forms receive a current area code.
                getView().updateView("entryentity");
                CardEntry cardEntry = (CardEntry)getView().getControl("entryentity");
                cardEntry.selectCard(0);
                // 设置模板相关字段至评价内容下
                TaskAddevalIndicatorHelper.setEvalDataToTask(evalTemp, getView());
            }
            // Score settings are visible only for a chosen template whose indicatorevaltype is not
            // "10", the same rule afterBindData uses.
            if (!java.util.Objects.isNull(evalTemp) && !HRStringUtils.equals(evalTemp.getString("indicatorevaltype"),"10")) {
                getView().setVisible(true, new String[] {"score","calcmethod","scoreaccuracy","carrytype"});
            } else {
                getView().setVisible(false, new String[] {"score","calcmethod","scoreaccuracy","carrytype"});
            }
        }
    }

    /**
     * Replaces the content row's groupsubentry with copies of the template's groupentryentity.
     * Each copy gets a fresh id and seq from 1; groupareaseq is read as a long.
     */
    private void setEvalTaskGroup(DynamicObject contentEntry, DynamicObject evalTemp) {
        DynamicObjectCollection groupsubentry = contentEntry.getDynamicObjectCollection("groupsubentry");
        groupsubentry.clear();
        DynamicObjectType groupEntryType = groupsubentry.getDynamicObjectType();
        DynamicObjectCollection groupentryentity = evalTemp.getDynamicObjectCollection("groupentryentity");
        for (int i = 0; i < groupentryentity.size(); i++) {
            DynamicObject groupDot = (DynamicObject) groupentryentity.get(i);
            DynamicObject dynamicObject = new DynamicObject(groupEntryType);
            dynamicObject.set("id", ORM.create().genLongId(groupEntryType));
            dynamicObject.set("groupname", groupDot.get("groupname"));
            dynamicObject.set("groupdescription", groupDot.get("groupdescription"));
            dynamicObject.set("groupareacode", groupDot.get("groupareacode"));
            dynamicObject.set("groupareaseq", groupDot.getLong("groupareaseq"));
            dynamicObject.set("seq", i+1);
            groupsubentry.add(dynamicObject);
        }
    }

    /**
     * Finds the parent's cardentry_certass row whose id equals entryId and writes the new name
     * into both its selected and unselected name fields. With no match nothing is changed or sent.
     */
    private void updateCardEntry(String value, Long entryId) {
        DynamicObjectCollection cardEntry =
            getView().getParentView().getModel().getEntryEntity("cardentry_certass");
        int row = -1;
        // The search is linear and stops at the first match; for example, an id found at index 2
        // updates row 2.
        for (int index = 0; index < cardEntry.size(); index++) {
            if (entryId.equals(cardEntry.get(index).getLong("id"))) {
                row = index;
                break;
            }
        }
        if (row >= 0) {
            getView().getParentView().getModel().setValue("select_certass_name", value, row);
            getView().getParentView().getModel().setValue("notselect_certass_name", value, row);
            getView().sendFormAction(getView().getParentView());
        }
    }

    /**
     * Saves the type value from before the change in the page cache, where confirmCallBack reads
     * it if the user cancels the type switch. Nothing is stored when the old value is null.
     */
    @Override
    public void beforePropertyChanged(PropertyChangedArgs e) {
        super.beforePropertyChanged(e);
        if (HRStringUtils.equals(e.getProperty().getName(), "evaledobjtype")
            && Objects.nonNull(getModel().getValue("evaledobjtype"))) {
            getView().getPageCache().put("evaledobjtype", getModel().getValue("evaledobjtype").toString());
        }
    }

    /**
     * Handles two confirm boxes: finishing the save after the score-indicator check, and accepting
     * or reverting a change of evaluated-object type.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        // On OK the cached callback, if any, runs against the parent task and the task is saved.
        // Then the same reload, save and notice as the preview path follows. Cancel does nothing.
        if (HRStringUtils.equals(callBackId, SCOREINDICATORSETSAVECHECKCONFRIM)) {
            if (MessageBoxResult.Yes == result) {
                if (HRStringUtils.isNotEmpty(this.getPageCache().get(CALLBACKFUN))) {
                    KdBiFunction<DynamicObject, Map<String, Object>, Object> biFunction =
                        SerializationUtils.deSerializeFromBase64(this.getPageCache().get(CALLBACKFUN));
                    // When no parameters were cached, the callback receives an empty map.
                    Map<String, Object> callBackFunParam = Maps.newHashMapWithExpectedSize(16);
                    if (HRStringUtils.isNotEmpty(this.getPageCache().get(CALLBACKFUNPARAM))) {
                        callBackFunParam = SerializationUtils.deSerializeFromBase64(this.getPageCache().get(CALLBACKFUNPARAM));
                    }
                    // getDataEntity(true) is passed to the callback, which changes it in place
                    // before it is saved.
                    DynamicObject parentTask = getView().getParentView().getModel().getDataEntity(true);
                    biFunction.apply(parentTask, callBackFunParam);
                    // The parent data changed by the callback is saved at this point, before the
                    // reload below.
                    evalTaskService.saveOne(parentTask);
                }
                //查一次数据库，重新构建对象
                Object evalTaskId = getView().getFormShowParameter().getCustomParam("evalTaskId");
                // The task is read from the database by evalTaskId and replaces the parent model's
                // data; that data is then saved and the success notice is shown.
                DynamicObject evalTask =
                    HRBaseServiceHelper.create(getView().getParentView().getEntityId()).loadSingle(evalTaskId);
                getView().getParentView().getModel().createNewData(evalTask);
                evalTaskService.saveOne(getView().getParentView().getModel().getDataEntity(true));
                getView().showSuccessNotification(ResManager.loadKDString("保存成功。",
                        "EvaluationTplEdit_6", "sihc-soeem-formplugin", new Object[0]));
                showSlidePreviewForm(getView());

            }
        }
        // On confirm the type change stands and a template is matched again; the resulting
        // evaltemp change clears or rebuilds the detail.
        if ("evaledobjtype_change".equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                matchTemp();
            }else{
                // The flag must be set before setValue so that the propertyChanged run it triggers
                // skips the type branch instead of asking for confirmation again.
                getView().getPageCache().put("ischange", "change");
                getModel().setValue("evaledobjtype", getView().getPageCache().get("evaledobjtype"));
                // Writes the restored type back to the content row, since the skipped
                // propertyChanged run did not.
                updateContentModel("evaledobjtype", getView());
            }
        }
    }

    /**
     * Picks a template automatically for the current evaluated-object type and stores it in
     * evaltemp. That change then runs the template branch of propertyChanged.
     */
    private void matchTemp() {
        HRBaseServiceHelper evalTempService = new HRBaseServiceHelper("soeem_evaltemp");
        QFilter enableQF = new QFilter("enable", "=", "1");
        QFilter statusQFilter = new QFilter("status", "=", "C");
        // Conditions: enabled, status C, the category filter from EvalCatQFilterService, one of
        // the parent task's scenarios, the mapped object category, and templates visible to the
        // current org.
        QFilter evalCatQF = EvalCatQFilterService.getSIHCEvalCatQFilter();
        // Scenario ids come from the parent task's evalscen multi-select field; a template matches
        // if any of its scenarios is among them.
        QFilter evalScenQF = new QFilter("evalscen.fbasedataid", "in", getView().getParentView().getModel().getDataEntity().get("evalscen.id"));
        String evaledObjType = (String)getModel().getValue("evaledobjtype");
        // For example, type "20" gives evalObjCat "0"; a type other than "10" or "20" leaves it
        // empty.
        String evalObjCat = "";
        if (HRStringUtils.equals(evaledObjType, EVALEDOBJTYPE_PER)) {
            evalObjCat = EVALOBJCAT_PER;
        } else if (HRStringUtils.equals(evaledObjType, EVALEDOBJTYPE_ORG)) {
            evalObjCat = EVALOBJCAT_ORG;
        }
        QFilter evaledObjTypeQF = new QFilter("evalobjcat", "=", evalObjCat);
        long createOrg = RequestContext.get().getOrgId();
        QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("soeem_evaltemp", createOrg);
        // Newest modification first, so index 0 is the most recently changed template.
        DynamicObject[] evalTemps = evalTempService.query("createorg,default", new QFilter[] {enableQF, statusQFilter,evalCatQF,evalScenQF,evaledObjTypeQF,orgFilter},"modifytime desc");
        if (evalTemps.length >0) {
            Long evalTempId = null;
            // Prefers the first template that was created by the parent task's org and is flagged
            // default "1"; with several such templates the newest one wins.
            for (DynamicObject evalTemp : evalTemps) {
                if (HRStringUtils.equals(evalTemp.getString("createorg.id"), getView().getParentView().getModel().getDataEntity().getString("org.id")) && HRStringUtils.equals(evalTemp.getString("default"), "1")) {
                    evalTempId = evalTemp.getLong("id");
                    break;
                }
            }
            // If no template fits, the newest one is used. For example, with results A (other
            // org), B and C (task org, default) B is chosen; without B and C, A is chosen.
            if(Objects.isNull(evalTempId)) {
                evalTempId = evalTemps[0].getLong("id");
            }
            getModel().setValue("evaltemp", evalTempId);
        } else {
            // With no matching template the field is cleared, which also clears the content's
            // areas and score settings.
            getModel().setValue("evaltemp", null);
        }
    }

    /**
     * Restricts the evaltemp lookup list with the enable, status, scenario, object-category and
     * org conditions that matchTemp also uses.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        BasedataEdit basedataEdit = (BasedataEdit) beforeF7SelectEvent.getSource();
        String key = basedataEdit.getKey();
        if (HRStringUtils.equals("evaltemp", key)) {
            List<QFilter> customQFilters = beforeF7SelectEvent.getCustomQFilters();
            QFilter enableQF = new QFilter("enable", "=", "1");
            QFilter statusQFilter = new QFilter("status", "=", "C");
            QFilter evalScenQF = new QFilter("evalscen.fbasedataid", "in", getView().getParentView().getModel().getDataEntity().get("evalscen.id"));
            String evaledObjType = (String)getModel().getValue("evaledobjtype");
            String evalObjCat = "";
            if (HRStringUtils.equals(evaledObjType, EVALEDOBJTYPE_PER)) {
                evalObjCat = EVALOBJCAT_PER;
            } else if (HRStringUtils.equals(evaledObjType, EVALEDOBJTYPE_ORG)) {
                evalObjCat = EVALOBJCAT_ORG;
            }
            QFilter evaledObjTypeQF = new QFilter("evalobjcat", "=", evalObjCat);
            long createOrg = RequestContext.get().getOrgId();
            QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("soeem_evaltemp", createOrg);
            // The conditions are joined with AND into one filter appended to the event's custom
            // filters, so any filters already in that list stay in place.
            customQFilters.add(enableQF.and(statusQFilter).and(evalScenQF).and(evaledObjTypeQF).and(orgFilter));
        }
    }
}
