/*
 * Edits one single-choice evaluation indicator and the option rows under it. In edit status,
 * afterBindData loads the indicator and its options from the content row of the model three views
 * up. It fills the "entryentity" grid and builds the "resonoptionreq" combo from the rows, keyed
 * by each row's seq. Options are either typed in by hand or copied from an option group that the
 * user picks in a modal list. The "radiogroupfield" value ("10" or "20") switches the visible
 * panels, and a confirm dialog protects rows that already have names. After a successful save, the
 * code checks the option count, writes each row's "isneedresopt" flag from the combo selection,
 * and checks for repeated indicator and option names. It then returns a two-map list to the parent
 * view and closes.
 */
package kd.sihc.soeem.formplugin.web.task.cont;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sihc.soeem.business.domain.evalindicator.TaskAddevalIndicatorHelper;

/**
 * @Description 单选指标配置页面
 */
public class TaskRadioIndicatorPlugin extends AbstractFormPlugin {

    /**
     * Logs the picked quote group id in closedCallBack and the area code used for the name check.
     */
    private static final Log LOGGER = LogFactory.getLog(TaskRadioIndicatorPlugin.class);
    /**
     * Operation key matched in afterDoOperation, so the combo is rebuilt after rows are deleted.
     */
    private static final String OP_DELETEENTRY = "deleteentry";

    /**
     * Runs before data is shown. It turns "isresrequiredopt" on only if "resonoptionreq" already
     * has a value. It sets the default layout (addbutton shown, flexpanelap2 hidden), which
     * setQuotegroupId may reverse later in afterBindData. It also copies three custom show
     * parameters into the model.
     */
    @Override
    public void beforeBindData(EventObject e) {
        IFormView view = this.getView();
        // 赋值基本信息
        DynamicObject dataEntity = this.getModel().getDataEntity();
        Object resonOptionReq = dataEntity.get("resonoptionreq");
        // The parameter is read under the key "indicatype" and stored into the "indicatortype"
        // field below.
        String indicatortype = (String)view.getFormShowParameter().getCustomParam("indicatype");

        //失能某项
        if(Objects.isNull(resonOptionReq)){
            view.setEnable(Boolean.FALSE, new String[]{"isresrequiredopt"});
        }else {
            view.setEnable(Boolean.TRUE, new String[]{"isresrequiredopt"});
        }
        this.getView().setVisible(true, new String[]{"addbutton"});
        this.getView().setVisible(false, new String[]{"flexpanelap2"});
        this.getModel().setValue("indicatortype", indicatortype);
        this.getModel().setValue("istemporary", view.getFormShowParameter().getCustomParam("istemporary"));
        this.getModel().setValue("indicatorclassify", view.getFormShowParameter().getCustomParam("indicatorclassify"));
    }

    /**
     * Only EDIT status loads existing data. The two custom params are cast to Long, so the caller
     * must pass them as Long values or the cast throws. The data source is the model three parent
     * views up, so that chain of views must exist.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 获取编辑代办任务带来的数据
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        if (formShowParameter.getStatus().equals(OperationStatus.EDIT)) {
            Long indicator = (Long)formShowParameter.getCustomParam("indicatorid");
            Long contentId = (Long)formShowParameter.getCustomParam("contententryentityid");
            //获取父界面dbmodel数据
            IDataModel dataModel=this.getView().getParentView().getParentView().getParentView().getModel();
            //获取内容dy数据集合
            DynamicObjectCollection contentCol = dataModel.getEntryEntity("contententryentity");
            // The helper finds the content row whose id is contentId. Both lookups below search
            // only that row's sub-entries.
            DynamicObject contentDy = TaskAddevalIndicatorHelper.getContentDy(contentCol, contentId);
            //获取指标dy
            DynamicObject evalIndicator = getIndicatorById(indicator, contentDy);
            //获取选项dy集合
            List<DynamicObject> optionList = getIndicatorOptionById(contentDy, indicator);
            // 设置单据数据
            IDataModel model = this.getModel();
            if (evalIndicator != null) {
                model.setValue("indicatortype", evalIndicator.get("indicatortype"));
                model.setValue("indicatorname", evalIndicator.get("indicatorname").toString());
                model.setValue("indicatordesp", evalIndicator.getString("indicatordescription"));
                model.setValue("istemporary", evalIndicator.get("istemporary"));
                model.setValue("pclayout", evalIndicator.get("pclayout"));
                model.setValue("isrequired", evalIndicator.getBoolean("isrequired"));
                model.setValue("indicatorclassify", evalIndicator.get("indicatorclassify"));
                // The stored field "isresrequired" feeds this form's "isresrequiregroup" field.
                model.setValue("isresrequiregroup", evalIndicator.getBoolean("isresrequired"));
                model.setValue("group", evalIndicator.getLong("group"));
                model.setValue("dyid", evalIndicator.get("id"));
                //增加选项的名称，是否开启原因
                setOptionName(optionList);//设置选项名称
                setQuotegroupId(optionList);//设置选项组id和按钮隐藏显示
                DynamicObjectCollection entryentity = model.getEntryEntity("entryentity");

                // 设置'设为主管必填'默认值
                setIsNeedReson(entryentity);

                //设置临时指标与业务化指标的不同
                boolean istemporary = evalIndicator.getBoolean("istemporary");
                // Non-temporary indicators lock flexpanelap and flexpanelap1 and hide
                // flexpanelap10.
                if (!istemporary) {
                    this.getView().setEnable(Boolean.FALSE, new String[]{"flexpanelap"});
                    this.getView().setEnable(Boolean.FALSE, new String[]{"flexpanelap1"});
                    this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap10"});
                }
                //总体评价单选框信息不能编辑
                String indicatorName = evalIndicator.getString("indicatorname");
                // The name is compared with the localized text of the resource key, so the lock
                // applies only when the names match in the current locale.
                if (HRStringUtils.equals(indicatorName, ResManager.loadKDString("总体评价", "EvaluationTplEdit_10", "sihc-soeem-formplugin", new Object[0]))) {
                    this.getView().setEnable(Boolean.FALSE, new String[]{"indicatorname"});
                }
            }
            //把状态置为编辑
            formShowParameter.setStatus(OperationStatus.EDIT);
            // Pushes the fields set during binding to the client.
            this.getView().updateView("pclayout");
            this.getView().updateView("isrequired");
            this.getView().updateView("isresrequiregroup");
            this.getView().updateView("radiogroupfield");
        }

    }


    /**
     * Uses only the first option's "groupoptentryentityid" to choose the source for all options.
     * With a nonzero id such as 123, "quotegroupid" becomes 123, addbutton shows and the grid is
     * disabled. With null or 0, "radiogroupfield" becomes "20", addbutton hides and flexpanelap2
     * shows.
     */
    private void setQuotegroupId(List<DynamicObject> optionList){
        // isEmpty already covers null. The size check keeps get(0) from running on an empty list.
        if(HRObjectUtils.isEmpty(optionList) || optionList.size() == 0){
            return;
        }

        Long groupoptentryentityid = optionList.get(0).getLong("groupoptentryentityid");
        if(Objects.nonNull(groupoptentryentityid) && groupoptentryentityid != 0){
            this.getModel().setValue("quotegroupid", groupoptentryentityid);
            this.getView().setVisible(true,new String[]{"addbutton"});
            this.getView().setVisible(false,new String[]{"flexpanelap2"});
            this.getView().setEnable(Boolean.valueOf(false), new String[]{"entryentity"});

        }else {
            this.getModel().setValue("radiogroupfield","20");
            this.getView().setVisible(false,new String[]{"addbutton"});
            this.getView().setVisible(true,new String[]{"flexpanelap2"});
        }
    }

    /**
     * 设置'设为主管必填'默认值
     * @param optionList
     */
    private void setIsNeedReson(DynamicObjectCollection optionList) {
        // Builds one combo item per row (value seq, caption optname) and a selected-keys string
        // from the rows flagged "isneedresopt". For example, rows with seq 1, 2 and 3, where 1 and
        // 3 are flagged, give ",1,3,". With no flagged rows the value is just ",". Any flagged row
        // also enables "isresrequiredopt".
        List<ComboItem> comboItems = Lists.newArrayListWithExpectedSize(10);
        StringBuilder value = new StringBuilder();

        for (DynamicObject dynamicObject : optionList) {
            boolean isNeedResOpt = dynamicObject.getBoolean("isneedresopt");
            String optName = dynamicObject.getString("optname");
            if(isNeedResOpt){
                value.append(",")
                        .append(dynamicObject.get("seq"));
                this.getView().setEnable(Boolean.TRUE, new String[]{"isresrequiredopt"});
            }

            //动态设置下拉框
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(new LocaleString(optName));
            comboItem.setValue(dynamicObject.get("seq").toString());
            comboItems.add(comboItem);
        }
        ComboEdit comboEdit = (ComboEdit) this.getControl("resonoptionreq");
        comboEdit.setComboItems(comboItems);
        // The final comma closes the list, so the keys are wrapped in commas on both ends.
        // saveDataToParent splits this format back apart.
        this.getModel().setValue("resonoptionreq",value.append(",").toString());
        this.getView().updateView("resonoptionreq");
    }

    // 设置选项名称
    private void setOptionName(List<DynamicObject> optionList) {
        // Clears the grid before creating rows, so the new rows start at index 0 and index lines
        // up with optionList. Only optname and isneedresopt are copied. An empty list leaves the
        // grid empty and skips the refresh.
        DynamicObjectCollection entryentity = this.getView().getModel().getEntryEntity("entryentity");
        entryentity.clear();
        IDataModel model = this.getModel();
        if (optionList.size() > 0) {
            model.batchCreateNewEntryRow("entryentity", optionList.size());
            for (int index = 0; index < optionList.size(); index++) {
                model.setValue("optname", optionList.get(index).get("optname").toString(), index);
                model.setValue("isneedresopt", optionList.get(index).get("isneedresopt"), index);
            }
            this.getView().updateView("entryentity");
        }
    }

    // 获取选项
    private List<DynamicObject> getIndicatorOptionById(DynamicObject contentDy, Long indicator) {
        // Collects, in stored order, the "optsubentry" rows whose "indicator" value equals the
        // given id. Returns an empty list when none match.
        DynamicObjectCollection optentryEntity = contentDy.getDynamicObjectCollection("optsubentry");
        List<DynamicObject> optionDyList = Lists.newArrayListWithExpectedSize(10);
        //遍历获取指标选项
        for (DynamicObject dynamicObject : optentryEntity) {
            if (dynamicObject.get("indicator").equals(indicator)) {
                optionDyList.add(dynamicObject);
            }
        }
        return optionDyList;
    }

    // 获取指标
    private DynamicObject getIndicatorById(Long indicator, DynamicObject contentDy) {
        // Linear search of "indicatorsubentry" for the first row whose id equals the given id.
        // When nothing matches, it returns a new empty DynamicObject instead of null.
        DynamicObjectCollection indicatorEntity = contentDy.getDynamicObjectCollection("indicatorsubentry");
        DynamicObject evalIndicator = new DynamicObject();
        //遍历获取指标
        for (DynamicObject dynamicObject : indicatorEntity) {
            Long indicatorId = (Long) dynamicObject.get("id");
            if (indicatorId != null && indicatorId.equals(indicator)) {
                evalIndicator = dynamicObject;
                break;
            }
        }
        return evalIndicator;
    }

    /**
     * Of these five keys, click acts only on "quote", and beforeClick checks "newentry" and
     * "btnok".
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"deleteentry"});
        this.addClickListeners(new String[]{"btnok"});
        this.addClickListeners(new String[]{"save"});
        this.addClickListeners(new String[]{"newentry"});
        this.addClickListeners(new String[]{"quote"});
    }

    /**
     * Opens the option group picker when the "quote" control is clicked.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control key = (Control) evt.getSource();
        if ("quote".equals(key.getKey())) {
            showOptGroupList();
        }
    }

    /**
     * 选择选项组窗口
     */
    private void showOptGroupList() {
        // Opens the "soeem_evaloptgroup" list as an 800 by 600 modal, sorted by number ascending.
        ListShowParameter optGroupList = ShowFormHelper.createShowListForm("soeem_evaloptgroup", false, 2, true);
        optGroupList.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss inlineStyleCss = new StyleCss();
        inlineStyleCss.setHeight("600");
        inlineStyleCss.setWidth("800");
        optGroupList.getOpenStyle().setInlineStyleCss(inlineStyleCss);
        // The action id "close_addoptgroup" must match the one checked in closedCallBack.
        optGroupList.setCloseCallBack(new CloseCallBack(this, "close_addoptgroup"));
        optGroupList.getListFilterParameter().setOrderBy("number asc");
        this.getView().showForm(optGroupList);
    }


    /**
     * Acts only when the picker closes with return data. Only the first selected row is used, and
     * its primary key is parsed as a Long.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if (closedCallBackEvent.getActionId().equals("close_addoptgroup") && closedCallBackEvent.getReturnData() != null) {
            ListSelectedRowCollection selectedRow = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            Long quoteGroupId = Long.valueOf(selectedRow.get(0).getPrimaryKeyValue().toString());
            LOGGER.info("closedCallBack quoteGroupId:{}", quoteGroupId);
            this.getModel().setValue("quotegroupid", quoteGroupId);
            // Reading the field back is cast to DynamicObject, so the referenced group, including
            // its "optiongroup" entries, is passed on.
            DynamicObject quoteGroupDO = (DynamicObject) this.getModel().getValue("quotegroupid");
            refreshQuoteEntry(quoteGroupDO);
        }
    }

    /**
     * Replaces all grid rows with one row per group entry, using "evaname" as the option name. The
     * grid is emptied first, so the returned indexes are 0 to n-1 and index both the group entries
     * and the grid rows. For example, a group with 3 entries fills rows 0, 1 and 2. The grid is
     * then locked so quoted names cannot be edited.
     */
    private void refreshQuoteEntry(DynamicObject indicatorsBill) {
        getModel().deleteEntryData("entryentity");
        DynamicObjectCollection optionGroup = indicatorsBill.getDynamicObjectCollection("optiongroup");
        int[] newOptionEntryRow = getModel().batchCreateNewEntryRow("entryentity", optionGroup.size());
        for (int index : newOptionEntryRow) {
            getModel().setValue("optname", ((DynamicObject) optionGroup.get(index)).getString("evaname"), index);
        }
        getView().updateView("entryentity");
        // 禁用选项分录
        getView().setEnable(Boolean.valueOf(false), new String[]{"entryentity"});

    }

    /**
     * 改变值事件
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Handles three cases. Clearing "resonoptionreq" turns the reason switch off. Editing an
        // option name rebuilds the combo. Changing "radiogroupfield" switches the option source.
        String property = e.getProperty().getName();
        if(property.equals("resonoptionreq")){
            Object value = this.getModel().getDataEntity().get("resonoptionreq");
            if(Objects.nonNull(value)){
                this.getView().setEnable(Boolean.TRUE, new String[]{"isresrequiredopt"});
            }else {
                // The value is set as the string "false". The field is also disabled, so it stays
                // off until a reason option is chosen again.
                this.getModel().setValue("isresrequiregroup","false");
                this.getView().setEnable(Boolean.FALSE, new String[]{"isresrequiredopt"});
                this.getView().updateView("isresrequiredopt");
            }
        }
        // Any name edit rebuilds the combo items from the current rows, which keeps the choices in
        // step with the grid.
        if(property.equals("optname")){
            DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
            // 动态设置下拉框
            deleteComboEdit(entryentity);
        }
        switch (property) {
            case "radiogroupfield":
                // The flag is read before the switch: it is true when any row already has a
                // non-empty name. Only then does the user have to confirm before the rows are
                // wiped.
                Boolean flag = getaManullyEntityFlag();
                // Switching to "10" with no named rows clears the grid at once, shows addbutton
                // and hides the manual panel.
                if (e.getChangeSet()[0].getNewValue().equals("10")) {
                    if(flag){
                        ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("close_emptyconfirm",this);
                        showTipAndPutData(confirmCallBackListener);
                    }else {
                        this.getModel().deleteEntryData("entryentity");
                        this.getView().setVisible(Boolean.TRUE,new String[]{"addbutton"});
                        this.getView().setVisible(Boolean.FALSE,new String[]{"flexpanelap2"});
                    }

                }
                // Switching to "20" clears the grid and creates two blank rows, the minimum that
                // validatorOptionNum later requires.
                if (e.getChangeSet()[0].getNewValue().equals("20")) {
                    if(flag){
                        ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("close_emptyquotemanally",this);
                        showTipAndPutData(confirmCallBackListener);
                    }else {
                        this.getModel().deleteEntryData("entryentity");
                        this.getModel().batchCreateNewEntryRow("entryentity",2);
                        this.getView().setVisible(Boolean.FALSE,new String[]{"addbutton"});
                        this.getView().setVisible(Boolean.TRUE,new String[]{"flexpanelap2"});
                    }
                }
                break;
            default:
                break;
        }

    }


    /**
     * Shows an OK/Cancel confirm. The callback id inside the listener decides which branch of
     * confirmCallBack runs.
     */
    private void showTipAndPutData(ConfirmCallBackListener confirmCallBackListener){
        this.getView().showConfirm(ResManager.loadKDString("切换选项来源后，已维护的选项数据将被清空，是否确认？",
                        "IndicatorsConfigPlugin_0", "sihc-soeem-formplugin", new Object[0]),
                MessageBoxOptions.OKCancel, confirmCallBackListener);
    }

    /**
     * 选项来源改变 清空选项数据
     * @param messageBoxClosedEvent
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Applies or undoes a source switch asked about in propertyChanged. Confirming clears the
        // rows, the combo items and the selected keys. Cancelling writes the previous source value
        // straight onto the data entity instead of calling setValue.
        super.confirmCallBack(messageBoxClosedEvent);
        if ("close_emptyconfirm".equals(messageBoxClosedEvent.getCallBackId())) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                this.getModel().deleteEntryData("entryentity");
                this.getView().setVisible(Boolean.TRUE,new String[]{"addbutton"});
                this.getView().setVisible(Boolean.FALSE,new String[]{"flexpanelap2"});
                ComboEdit comboEdit = (ComboEdit) this.getControl("resonoptionreq");
                comboEdit.setComboItems(new ArrayList<>());
                this.getModel().setValue("resonoptionreq","");
            }else {
                // Cancelling the switch to "10" puts the value back to "20".
                this.getModel().getDataEntity().set("radiogroupfield","20");
            }
        }
        if ("close_emptyquotemanally".equals(messageBoxClosedEvent.getCallBackId())) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                this.getModel().deleteEntryData("entryentity");
                this.getModel().batchCreateNewEntryRow("entryentity",2);
                // The grid is enabled again here because picking a quote group had disabled it.
                this.getView().setEnable(Boolean.TRUE, new String[]{"entryentity"});

                this.getView().setVisible(Boolean.TRUE,new String[]{"flexpanelap2"});
                this.getView().setVisible(Boolean.FALSE,new String[]{"addbutton"});
                // Clears the quoted group so the manual rows no longer refer to it.
                this.getModel().setValue("quotegroupid",null);
                ComboEdit comboEdit = (ComboEdit) this.getControl("resonoptionreq");
                comboEdit.setComboItems(new ArrayList<>());
                this.getModel().setValue("resonoptionreq","");
            }else {
                // Cancelling the switch to "20" puts the value back to "10".
                this.getModel().getDataEntity().set("radiogroupfield","10");
            }
        }
        // Both fields are refreshed whichever callback id arrived, so the reverted value shows on
        // the client.
        getView().updateView("radiogroupfield");
        getView().updateView("resonoptionreq");
    }


    /**
     * 获取自定义实体选项值
     */
    private Boolean getaManullyEntityFlag() {
        // 自定义实体
        DynamicObjectCollection manuallyEntity = getModel().getEntryEntity("entryentity");
        // Returns TRUE as soon as one row has a non-empty "optname". Rows that are all blank, such
        // as the two made for manual entry, count as no data.
        Boolean flag = Boolean.FALSE;
        // 判断自定义实体中有没有已维护的数据
        for(DynamicObject entry : manuallyEntity){
            if(HRStringUtils.isNotEmpty(entry.getString("optname"))){
                flag = Boolean.TRUE;
                break;
            }
        }
        return flag;
    }

    /**
     * The save step runs only when the operation result exists and succeeded. The delete-entry
     * rebuild runs whatever the result was.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String key = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        // 获取自定义实体的值
        DynamicObjectCollection entryentity = getModel().getEntryEntity("entryentity");
        if (operationResult != null && operationResult.isSuccess()) {
            switch (key) {
                case "save":
                    saveDataToParent(operationResult, entryentity);
                    break;
                default:
                    break;
            }
        }
        switch (key) {
            case OP_DELETEENTRY:
                // 动态设置下拉框
                deleteComboEdit(entryentity);
                break;
            default:
                break;
        }
    }

    // 校验下选项数量
    private Boolean validatorOptionNum(DynamicObjectCollection entryentity) {
        // Returns TRUE to mean the count is invalid: fewer than 2 rows, blank rows included. It
        // shows a tip first, and the caller then stops.
        if (entryentity.size() < 2) {
            this.getView().showTipNotification(ResManager.loadKDString("最少需要包含2个选项。", "RadioIndicatorPlugin_2", "sihc-soeem-opplugin",  new Object[0]));
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    // 设置下一个菜单的数据
    private void deleteComboEdit(DynamicObjectCollection entryentity) {
        // Maps each row's positional property 1 to its name, skipping empty names. This is the
        // same value saveDataToParent compares with the selected keys. LinkedHashMap keeps grid
        // order. For example, rows (1,"Good"), (2,"") and (3,"Bad") give combo items 1 and 3.
        Map<String, String> optionMap = Maps.newLinkedHashMapWithExpectedSize(16);
        for (DynamicObject dynamicObject : entryentity) {
            String id = dynamicObject.get(1).toString();
            String optname = (String) dynamicObject.get("optname");
            // 判断选项不为空才添加(减少脏数据)
            if(!optname.isEmpty()){
                optionMap.put(id,optname);
            }
        }
        dydeleteComboEdit(optionMap);
        this.getView().updateView("resonoptionreq");
    }

    /**
     * Runs only after a successful save. The steps are: check the option count, then mark the rows
     * whose key is selected in "resonoptionreq", then check the indicator name and the option
     * names, and return the data to the parent only if every check passes.
     */
    private void saveDataToParent(OperationResult operationResult, DynamicObjectCollection entryentity) {
        // 1. 校验下选项数量
        Boolean validatorOptionNum = validatorOptionNum(entryentity);
        if (validatorOptionNum) {
            return;
        }
        // 2. 设置选项选中的的'是否开启退回'的 '设为主管必填'与'是否开启原因'一致
        DynamicObject indicatorDy = getModel().getDataEntity();

        String selectKeys = (String) indicatorDy.get("resonoptionreq");

        Set<String> selOptionNameSet = new HashSet<String>(16);

        List<Map<DynamicObject, String>> returnDataList =
                Lists.newArrayListWithExpectedSize(16);

        Map<DynamicObject, String> isresrequireMap =
                Maps.newHashMapWithExpectedSize(16);

        Map<DynamicObject, String> dyMap =
                        Maps.newHashMapWithExpectedSize(16);

        // 选中的选项以逗号分隔,需要重新分割然后设置到表单上
        if(HRStringUtils.isNotEmpty(selectKeys)){
            // The format ",1,3," splits into "", "1" and "3", so the set holds the selected keys
            // and one empty string.
            String[] selectOptions = selectKeys.split(",");
            selOptionNameSet.addAll(Arrays.asList(selectOptions));
        }

        for (DynamicObject optionName : entryentity) {
            String seq = optionName.get(1).toString();
            if (selOptionNameSet.contains(seq)) {
                String isresrequiregroup = (String)indicatorDy.get("isresrequiregroup");
                // Each selected row is mapped to the form's "isresrequiregroup" value. This map
                // becomes the first element of the returned list.
                isresrequireMap.put(optionName,isresrequiregroup);
                getModel().setValue("isneedresopt",Boolean.TRUE);
            }
        }
        // Writes "isneedresopt" on every row from the selected rows, overwriting the value set in
        // the loop above.
        setIsNeedresOpt(isresrequireMap,entryentity);

        indicatorDy = getModel().getDataEntity();
        // The indicator entity is read again after the row updates and becomes the second map,
        // with the marker value "1".
        dyMap.put(indicatorDy,"1");

        returnDataList.add(isresrequireMap);
        returnDataList.add(dyMap);

        // 3. 校验单选指标名称重复
        Boolean repeatIndicatorName = isRepeatIndicatorName(indicatorDy);
        if (repeatIndicatorName) {
            return;
        }

        // 4. 选项名称重复
        Boolean optionNameRepeat = isRepeatOptionName(indicatorDy);
        if(optionNameRepeat){
            return;
        }

        // 5. 成功后返回
        if (operationResult.isSuccess()) {
            // The parent receives a two-element list: the selected rows map first, then the
            // indicator map.
            getView().returnDataToParent(returnDataList);
            getView().close();
        }
    }

    /**
     * 选项名称重复
     * @param indicatorDy
     */
    private Boolean isRepeatOptionName(DynamicObject indicatorDy) {
        // Counts how often each option name appears and reports the first non-empty name seen more
        // than once. For example, "A", "A" and "" gives "A" a count of 2, so an error is shown.
        // Repeated blank names are ignored. HashMap order decides which duplicate is reported.
        DynamicObjectCollection optionGroup = indicatorDy.getDynamicObjectCollection("entryentity");
        HashMap<String, Integer> nameNumMap = new HashMap<>(optionGroup.size());
        //记录自定义实体每一行的数据
        for (DynamicObject maunallyRow:optionGroup) {
            String entityName = maunallyRow.getString("optname");
            if (!nameNumMap.containsKey(entityName)) {
                nameNumMap.put(entityName, 1);
            } else {
                int temp = nameNumMap.get(entityName);
                temp++;
                nameNumMap.put(entityName, temp);
            }
        }
        for (Map.Entry<String,Integer> entry: nameNumMap.entrySet()) {
            if (entry.getKey()!=null && !entry.getKey().isEmpty()) {
                if (entry.getValue()>1) {
                    this.getView().showErrorNotification(ResManager.loadKDString("选项名称”%s“重复。",
                            "RadioIndicatorPlugin_1", "sihc-soeem-formplugin", new Object[]{entry.getKey()}));
                    return Boolean.TRUE;
                }
            }
        }
        return Boolean.FALSE;
    }

    // 校验单选指标名称重复
    private Boolean isRepeatIndicatorName(DynamicObject indicatorDy) {
        // Wraps the single indicator entity in an array for the helper. The area code is read from
        // the parent view's custom parameters, one level up, not three as in afterBindData.
        List<DynamicObject> dynamicObjects = Lists.newArrayListWithExpectedSize(10);

        dynamicObjects.add(indicatorDy);

        DynamicObject[] dys = dynamicObjects.toArray(new DynamicObject[0]);
        
        String area = (String) this.getView().getParentView().getFormShowParameter().getCustomParam("areacode");
        LOGGER.info("isRepeatIndicatorName area:{}", area);
        return TaskAddevalIndicatorHelper.RadioIndNameRepeatValidate(this.getView(), dys, area);
    }

    /**
     * Enforces a limit of 20 options. "newentry" is cancelled once 20 rows exist, so a 21st row
     * cannot be added. "btnok" is cancelled only when there are more than 20. For example, with 20
     * rows "newentry" is blocked and "btnok" goes through.
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control ctrl = (Control) evt.getSource();
        String itemKey = ctrl.getKey();
        // Reads the grid rows from the data entity to get the current row count.
        DynamicObjectCollection optiongroup = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        int size = optiongroup.size();
        if (HRObjectUtils.equals(itemKey, "newentry")) {
            if (size >= 20) {
                // 最多支持20个选项
                this.getView().showTipNotification(ResManager.loadKDString("最多支持20个选项。", "IndicatorsConfigPlugin_2", "sihc-soeem-formplugin", new Object[0]));
                evt.setCancel(true);
            }
        } else if (HRStringUtils.equals(itemKey, "btnok") && size > 20) {
            // 最多支持20个选项
            this.getView().showTipNotification(ResManager.loadKDString("最多支持20个选项。", "IndicatorsConfigPlugin_2", "sihc-soeem-formplugin", new Object[0]));
            evt.setCancel(true);
        }
    }


    /**
     * 动态设置下拉框
     * @param optionMap
     */
    private void dydeleteComboEdit(Map<String, String> optionMap){
        // Turns each map entry into a combo item, with the key as the value and the name as the
        // caption. An empty map clears the choices. A JSON copy of the items is kept in the page
        // cache under "optionnamecache".
        List<ComboItem> comboItems = Lists.newArrayListWithExpectedSize(optionMap.size());
        for (Map.Entry<String, String> entry: optionMap.entrySet()) {
            //动态设置下拉框
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(new LocaleString( entry.getValue()));
            comboItem.setValue(entry.getKey());
            comboItems.add(comboItem);
        }
        this.getPageCache().put("optionnamecache", SerializationUtils.toJsonString(comboItems));
        ComboEdit comboEdit = (ComboEdit) this.getControl("resonoptionreq");
        comboEdit.setComboItems(comboItems);
    }

    /**
     * 通过界面下设置'是否开启原因'设置'设为主管必填'
     * @param isresrequireMap
     * @param entryentity
     */
    private void setIsNeedresOpt(Map<DynamicObject, String> isresrequireMap, DynamicObjectCollection entryentity) {
        // Collects positional property 2 of each selected row as a String and compares it with
        // every row's "optname". Matching is by name, not by key, so rows that share a name get
        // the same flag. For example, if "Good" is selected, every row named "Good" is set TRUE
        // and all other rows FALSE.
        Set<DynamicObject> dynamicObjects = isresrequireMap.keySet();
        Set<String> selectSets = Sets.newHashSetWithExpectedSize(16);
        for (DynamicObject dynamicObject: dynamicObjects){
            String name = (String)dynamicObject.get(2);
            selectSets.add(name);
        }
        for ( int i = 0;i < entryentity.size(); i++) {
            DynamicObject dynamicObject1 = (DynamicObject)entryentity.get(i);
            if (!selectSets.contains(dynamicObject1.get("optname").toString())){
                getModel().setValue("isneedresopt",Boolean.FALSE,i);
            }else {
                getModel().setValue("isneedresopt",Boolean.TRUE,i);
            }
        }
    }
}
