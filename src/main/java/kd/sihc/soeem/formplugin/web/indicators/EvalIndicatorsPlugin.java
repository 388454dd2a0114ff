/*
 * Drives the edit form of an evaluation indicator whose evaluation options come either from a
 * referenced option group, copied read-only into quoteentry, or from manually typed rows in
 * manuallyentity, with radiogroupfield choosing the source. Load and bind hooks lock preset or
 * status-C records, switch which option panel is visible and lock fields that are fixed after
 * creation. Property-change handlers swap panels, clear or seed entry rows and open confirmation
 * dialogs whose callbacks either commit the clearing or restore the previous values. They restore
 * from page-cache keys written before each dialog opens. Before save or submit on an existing
 * record, the stored indicator and its referencing templates are reloaded, and the operation is
 * cancelled when a referenced indicator's option source or manual rows differ. The quote button
 * opens a modal option-group list, and its close callback links the chosen group and rebuilds
 * quoteentry.
 */
package kd.sihc.soeem.formplugin.web.indicators;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.util.HRBaseDataConfigUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hrmp.bes.business.domain.evaltpl.EvalTplDomainServiceImpl;
import kd.hrmp.bes.business.domain.indicators.IndicatorsDomainServiceImpl;
import kd.sihc.soeem.common.constants.EvaluationConstants;
import kd.sihc.soeem.common.constants.indicators.IndicatorsConstants;

/**
 * 测评指标单据插件
 */
public class EvalIndicatorsPlugin extends HRDataBaseEdit implements IndicatorsConstants, EvaluationConstants {
    /**
     * Logger used only in closedCallBack, to record the id of the option group the user picked.
     */
    private static final Log Log = LogFactory.getLog(EvalIndicatorsPlugin.class);
    /**
     * Snapshot of the manual option rows, mapping entityname to entitydiscript. LinkedHashMap
     * keeps row order, and rows that share a name collapse into one entry holding the later
     * description. It is filled before the source-switch dialog and re-read from the page cache in
     * confirmCallBack.
     */
    private Map<String,String> manuallyCacheMap=null;
    /**
     * Shared stateless-looking service instance used to find the evaluation templates that
     * reference a given indicator id.
     */
    private static final EvalTplDomainServiceImpl TPLDOMAINSERVICE = new EvalTplDomainServiceImpl();
    /**
     * Shared service used to reload the stored indicator, so its saved option source and manual
     * rows can be compared with the edited form.
     */
    private static final IndicatorsDomainServiceImpl INDICATORSDOMAINSERVICE=new IndicatorsDomainServiceImpl();
    private static final String ISSYSPRESET = "issyspreset";

    /**
     * A system-preset indicator is forced into view status and its save button is hidden, so the
     * record cannot be saved from this form.
     */
    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        DynamicObject dynamicObject = this.getModel().getDataEntity();
        boolean issyspreset = dynamicObject.getBoolean(ISSYSPRESET);
        if (issyspreset) {
            this.getView().setStatus(OperationStatus.VIEW);
            this.getView().setVisible(false, new String[]{"bar_save"});
        }
    }

    /**
     * For an existing record this picks the visible option panel. A linked group rebuilds
     * quoteentry from that group and shows the quote panel, otherwise source "2" shows the manual
     * panel. Types C and D hide the whole evaluoptions area. A new record starts with evaluoptions
     * hidden until propertyChanged reveals it for type A or B.
     */
    @Override
    public void beforeBindData(final EventObject e) {
        super.beforeBindData(e);
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        DynamicObject indicatorsBill = (DynamicObject) this.getModel().getDataEntity().getDynamicObject("quotegroupid");
        String option = (String)this.getModel().getDataEntity().getString("radiogroupfield");
        String indicatorType = (String) this.getModel().getDataEntity().getString("indicatortype");
        // The audit-status lock in btnControl is applied only when the form opens in edit status,
        // not in view status.
        if(!status.equals(OperationStatus.ADDNEW)){
            if(status.equals(OperationStatus.EDIT)){
                btnControl();
            }
            if(indicatorsBill != null){
                // quoteentry is rebuilt from the group's current option rows on every bind, so it
                // shows the group as it is now, not as it was when the indicator was saved.
                refreshQuoteEntry(indicatorsBill);
                this.getView().setVisible(Boolean.TRUE, "quoteflex");
                this.getView().setVisible(Boolean.FALSE,"manuallyentityfather");
            }else{
                // With no linked group and a source other than "2", neither visibility call runs
                // and both panels keep their form defaults.
                if(option.equals("2")){
                    this.getView().setVisible(Boolean.FALSE, "quoteflex");
                    this.getView().setVisible(Boolean.TRUE,"manuallyentityfather");
                }
            }
            if (indicatorType.equals("C") || indicatorType.equals("D")){
                this.getView().setVisible(Boolean.FALSE, "evaluoptions");
            }
            // Creation org and indicator type stay fixed once the record exists, whatever its
            // status.
            this.getView().setEnable(Boolean.FALSE,"createorg");
            this.getView().setEnable(Boolean.FALSE,"indicatortype");
        } else if(status.equals(OperationStatus.ADDNEW)){
            this.getView().setVisible(Boolean.FALSE, "evaluoptions");
        }
    }

    /**
     * The quote button and the manual toolbar items must be registered here, or click and
     * beforeItemClick would never receive their events.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("quote");
        Toolbar manuallyToolBar = (Toolbar)this.getView().getControl("manuallytoolbar");
        manuallyToolBar.addItemClickListener(this);
    }


    /**
     * Caps manual options at 20. With 19 rows the addbank click goes through and makes the 20th
     * row; with 20 rows it is cancelled and a tip is shown.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();

        if (HRObjectUtils.equals(itemKey, "addbank")) {
            DynamicObjectCollection optiongroup = this.getModel().getDataEntity(true).getDynamicObjectCollection("manuallyentity");
            int size = optiongroup.size();
            if (size >= 20) {
                this.getView().showTipNotification(ResManager.loadKDString("最多支持20个选项。","EvalIndicatorsPlugin_2",
                        "sihc-soeem-formplugin",new Object[0]));
                evt.setCancel(true);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control key = (Control)evt.getSource();
        if ("quote".equals(key.getKey())) {
            this.showOptGroupList();
        }
    }

    /**
     * Runs before every property change, not only indicatortype, and caches the type held before
     * the change. The close_emptyquotemanally cancel branch writes this value back to undo a type
     * switch.
     */
    @Override
    public void beforePropertyChanged(PropertyChangedArgs arg) {
        super.beforePropertyChanged(arg);
        if(getModel().getValue("indicatortype")!=null){
            this.getView().getPageCache().put("indicatortypecache",getModel().getValue("indicatortype").toString());
        }
    }

    /**
     * On save or submit the quote rows are refreshed from the linked group first. For an existing
     * record, edits to the option setup are then rejected if any evaluation template references
     * this indicator.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate)args.getSource();
        String operateKey = operate.getOperateKey();
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        DynamicObject indicatorsBill = this.getModel().getDataEntity().getDynamicObject("quotegroupid");
        switch (operateKey) {
            case "submit":
            case "save":
                // Re-copies the group's options so the saved quoteentry matches the group at save
                // time.
                if (indicatorsBill != null){
                    refreshQuoteEntry(indicatorsBill);
                }
                break;
            default: break;
        }
        // New records have no templates referencing them yet, so the reference checks run only for
        // records that already exist.
        if ((operateKey.equals("submit") || operateKey.equals("save")) && !status.equals(OperationStatus.ADDNEW)) {
                // The primary key is cast straight to Long, so the record must already have a Long
                // key at this point.
                Long pkValue = (Long)this.getModel().getDataEntity().getPkValue();
                List<Long> pkValueList = new ArrayList<>(1);
                pkValueList.add(pkValue);
                DynamicObject[] referencedTplList = TPLDOMAINSERVICE.queryByIndicatorIds(pkValueList); // 被测评模板引用
                Boolean checkReference = indicatorIsReferenced(referencedTplList); //参照引用不能修改

                if(checkReference){
                    // Queries the templates a second time just to build the comma-style list of
                    // names for the error message.
                    String tplNameList = referencedTplNameList(pkValue); // 获取参照测评模板的名字
                    //引用校验
                    Boolean checkRadioGroupField = changeRadioGroupField(pkValue); //评价选项来源变更时提示
                        if(checkRadioGroupField){
                            this.getView().showErrorNotification(String.format(ResManager.loadKDString("当前测评指标已被测评模板:%s引用，不允许修改指标的评价选项。","EvalIndicatorsPlugin_3",
                                    "sihc-soeem-formplugin",new Object[0]), tplNameList));
                            args.setCancel(Boolean.TRUE);
                        }

                    //手动评价选项维护情况 1.变更个数 2.更改选项文本 3.更改显示顺序
                    if (HRStringUtils.equals(this.getModel().getValue("radiogroupfield").toString(), "2")) {
                    Boolean checkManuallyEntity = changeManuallyEntity(pkValue) ;
                        if(checkManuallyEntity){
                            this.getView().showErrorNotification(String.format(ResManager.loadKDString("当前测评指标已被测评模板:%s引用，不允许修改指标的评价选项。",
                                    "EvalIndicatorsPlugin_3", "sihc-soeem-formplugin",new Object[0]), tplNameList));
                            args.setCancel(Boolean.TRUE);
                                    }
                        }
                    }
            }
        }

    /**
     * 场景描述： 指标页面，选择参照或手工输入方式录入评价选项时，用于判断当前指标是否被某个或多个测评模板引用，<br></>
     *           一旦引用，不允许指标被选中的评价选项。
     *
     * @param referencedTplList  获取当前指标引用的测评模板
     * @return  Boolean
     ****/
    private Boolean indicatorIsReferenced(DynamicObject[] referencedTplList){
        // An empty result array means no template uses the indicator, so the result is false.
        return referencedTplList.length != 0 ? Boolean.TRUE : Boolean.FALSE;
    }

    /**
     * 场景描述： 指标页面，修改手工录入的评价选项时，需要校验<br></>
     *              1.增加或修改评价选项<br></>
     *              2.修改当前评价选项的排列顺序
     * @param pkValue  当前指标id
     * @return 手工评价选项是否发生变化
     **/
    private Boolean changeManuallyEntity(Long pkValue) {
        DynamicObject indicator = INDICATORSDOMAINSERVICE.queryById(pkValue);
        DynamicObjectCollection oldManuallyEntity = indicator.getDynamicObjectCollection("manuallyentity");
        DynamicObjectCollection newManuallyEntity = this.getModel().getEntryEntity("manuallyentity");
        // Any added or removed row is a change, so the loop below can index both collections
        // safely.
        if (oldManuallyEntity.size() != newManuallyEntity.size()) { //长度改变
            return Boolean.TRUE;
        }
        String oldName;
        String newName;
        Integer oldSeq;
        Integer newSeq;
        for (int index = 0; index < oldManuallyEntity.size(); ++index) {
            oldName = ((DynamicObject)oldManuallyEntity.get(index)).getString("entityname");
            newName = ((DynamicObject)newManuallyEntity.get(index)).getString("entityname");
            oldSeq = ((DynamicObject)oldManuallyEntity.get(index)).getInt("seq");
            newSeq = ((DynamicObject)newManuallyEntity.get(index)).getInt("seq");
            // Example: stored [Good seq 1, Poor seq 2] against edited [Poor seq 1, Good seq 2]
            // differs in name at index 0, so the method returns true.
            if (HRStringUtils.equals(oldName, newName) && oldSeq.compareTo(newSeq) == 0) continue;
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * 场景描述： 判断评价选项来源是否与已保存的指标不同
     * @param pkValue  当前指标id
     * @return 评价选项来源是否发生变化
     */
    private Boolean changeRadioGroupField(Long pkValue) {
        DynamicObject indicator = INDICATORSDOMAINSERVICE.queryById(pkValue);
        return (Boolean) ((this.getModel().getValue("radiogroupfield").toString()).equals(indicator.getString("radiogroupfield"))
                ? Boolean.FALSE:Boolean.TRUE); //选中评价选项发生变化
    }

    /**
     * 场景描述： 测评指标引用了哪些测评模板
     * @param pkValue  当前指标id
     * @return 被测评模板引用名字
     */
    private String referencedTplNameList(Long pkValue){
        List<Long> pkValueList = new ArrayList<>(1);
        pkValueList.add(pkValue);
        DynamicObject[] referencedTplList = TPLDOMAINSERVICE.queryByIndicatorIds(pkValueList); // 被测评模板引用
        StringJoiner referencedNameList = new StringJoiner("、");
        for (DynamicObject nameObject : referencedTplList) {
            referencedNameList.add( nameObject.getString("name"));
        }
        return  referencedNameList.toString();
    }

    /**
     * Handles the option-source and indicator-type switches. Destructive switches ask the user
     * first and leave the final panel and data changes to confirmCallBack.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs arg) {
        super.propertyChanged(arg);
        String propName = arg.getProperty().getName();
        switch (propName) {
            case "radiogroupfield":
                // True when any manual row already has a name, which decides whether switching
                // away needs a confirmation.
                Boolean flag = getaManullyEntityFlag();//验证手输指标评价项是否为空 true为有数据
                // Switching to source "1" with no named manual rows just shows the quote panel.
                // Otherwise the rows are snapshotted into manuallyCacheMap and the page cache, and
                // a confirm dialog opens with panels unchanged.
                if (arg.getChangeSet()[0].getNewValue().equals("1")) {
                    if (!flag) {
                        this.getView().setVisible(Boolean.TRUE, "quoteflex");
                        this.getView().setVisible(Boolean.FALSE,"manuallyentityfather");
                    }else{
                        ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener(
                                "close_emptyconfirm", this);
                        DynamicObjectCollection manuallyCache = (DynamicObjectCollection)this.getModel().getValue("manuallyentity");
                        manuallyCacheMap =new LinkedHashMap<>(manuallyCache.size()); //保存改变前的手动选择缓存到 manuallyCacheMap
                        for(DynamicObject dynamicObject:manuallyCache){
                            manuallyCacheMap.put(dynamicObject.getString("entityname"),dynamicObject.getString("entitydiscript"));
                        }
                        // The snapshot goes into the page cache as JSON, and the cancel branch of
                        // confirmCallBack reads it back from there.
                        this.getView().getPageCache().put("manuallycachemap", SerializationUtils.toJsonString(manuallyCacheMap));
                        this.getView().showConfirm(ResManager.loadKDString("切换选项来源后，已维护的选项数据将被清空，是否确认？",
                                "EvalIndicatorsPlugin_0", "sihc-soeem-formplugin",
                                new Object[0]), MessageBoxOptions.OKCancel, confirmCallBackListener);
                    }
                } else {
                    // Any source other than "1" clears both entries and the group link, shows the
                    // manual panel and seeds two blank manual rows for input.
                    this.getView().setVisible(Boolean.FALSE, "quoteflex");
                    this.getView().setVisible(Boolean.TRUE,"manuallyentityfather");
                    this.getModel().deleteEntryData("manuallyentity");
                    this.getModel().deleteEntryData("quoteentry");
                    this.getModel().setValue("quotegroupid",null);
                    this.getModel().batchCreateNewEntryRow("manuallyentity", 2);
                }
                break;
            case "indicatortype":
                Boolean manuallyEntityFlag = getaManullyEntityFlag();
                // First choice of a type, with an empty old value: A or B shows evaluoptions with
                // the quote panel, C or D does nothing. The break skips the change checks below,
                // which would otherwise read the null old value.
                if(arg.getChangeSet()[0].getOldValue() == null){
                    if(arg.getChangeSet()[0].getNewValue().equals("A") || arg.getChangeSet()[0].getNewValue().equals("B")){
                        this.getView().setVisible(Boolean.TRUE, "evaluoptions");
                        this.getView().setVisible(Boolean.TRUE, "quoteflex");
                        this.getView().setVisible(Boolean.FALSE,"manuallyentityfather");
                    }
                    break;
                } else if ((arg.getChangeSet()[0].getOldValue().equals("C")||arg.getChangeSet()[0].getOldValue().equals("D"))&&(arg.getChangeSet()[0].getNewValue().equals("A")||arg.getChangeSet()[0].getNewValue().equals("B"))) {
                    this.getView().setVisible(Boolean.TRUE, "evaluoptions");
                    if (HRStringUtils.equals(this.getView().getModel().getValue("radiogroupfield").toString(), "1")){
                        this.getView().setVisible(Boolean.TRUE, "quoteflex");
                        this.getView().setVisible(Boolean.FALSE,"manuallyentityfather");
                    } else {
                        this.getView().setVisible(Boolean.TRUE, "manuallyentityfather");
                        this.getView().setVisible(Boolean.FALSE,"quoteflex");
                        if(this.getView().getModel().getDataEntity().getDynamicObjectCollection("manuallyentity").size() == 0){
                            this.getModel().batchCreateNewEntryRow("manuallyentity", 2);
                        }
                    }
                }
                // Moving from A or B to C or D asks before discarding existing manual or quote
                // data, and hides the options directly when there is none. Moves within a pair,
                // such as A to B, match no branch and change nothing.
                if ((arg.getChangeSet()[0].getOldValue().equals("A") || arg.getChangeSet()[0].getOldValue().equals("B")) && (arg.getChangeSet()[0].getNewValue().equals("C") || arg.getChangeSet()[0].getNewValue().equals("D"))){
                    if(manuallyEntityFlag || this.getModel().getEntryEntity("quoteentry").size()>0){
                        ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener(
                                "close_emptyquotemanally", this);
                        this.getView().showConfirm(ResManager.loadKDString("切换指标类型将清空已有的评价选项数据,是否确定?",
                                "EvalIndicatorsPlugin_1", "sihc-soeem-formplugin",
                                new Object[0]), MessageBoxOptions.OKCancel, confirmCallBackListener);
                    }else{
                        this.getView().setVisible(Boolean.FALSE, "evaluoptions");
                    }
                }
                break;
        }
    }

    /**
     * Completes the two confirm dialogs opened in propertyChanged, told apart by callback id.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        if ("close_emptyconfirm".equals(messageBoxClosedEvent.getCallBackId())) {
            // Confirmed switch to source "1": the manual rows are replaced by two blank rows and
            // the quote panel is shown, while radiogroupfield stays "1".
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                this.getModel().deleteEntryData("manuallyentity");
                this.getModel().batchCreateNewEntryRow("manuallyentity", 2);
                this.getView().setVisible(Boolean.TRUE, "quoteflex");
                this.getView().setVisible(Boolean.FALSE,"manuallyentityfather");
            } else{
                // Cancelled switch: the source is set back to "2" and the manual rows are rebuilt
                // from the cached snapshot in its saved order. For example, a map {Good, Poor}
                // yields new rows 0 and 1 filled with those names and their descriptions.
                manuallyCacheMap = SerializationUtils.fromJsonString(this.getView().getPageCache().get("manuallycachemap"), LinkedHashMap.class);
                this.getModel().setValue("radiogroupfield","2");
               this.getModel().deleteEntryData("manuallyentity");
               this.getModel().batchCreateNewEntryRow("manuallyentity", manuallyCacheMap.size());

                Set<Map.Entry<String, String>> manuallyEntrySet = manuallyCacheMap.entrySet(); //重新写回删除前的选项
                int index = 0;
                for (Map.Entry<String, String> manuallyEntry : manuallyEntrySet) {
                    this.getModel().setValue("entityname",manuallyEntry.getKey(),index);//选项名称
                    this.getModel().setValue("entitydiscript",manuallyEntry.getValue(),index);//选项描述
                    index++;
                }
                this.getView().setVisible(Boolean.FALSE, "quoteflex");
                this.getView().setVisible(Boolean.TRUE,"manuallyentityfather");
            }
        } else if ("close_emptyquotemanally".equals(messageBoxClosedEvent.getCallBackId())) {
            // Confirmed switch to type C or D: both option entries and the group link are cleared,
            // two blank manual rows are seeded and evaluoptions is hidden.
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                this.getModel().deleteEntryData("manuallyentity");
                this.getModel().deleteEntryData("quoteentry");
                this.getModel().setValue("quotegroupid",null);
                this.getModel().batchCreateNewEntryRow("manuallyentity", 2);
                this.getView().setVisible(Boolean.FALSE, "evaluoptions");
            }else{
                // Cancelled type switch: the type cached in beforePropertyChanged is written back,
                // undoing the change.
                String indicatorTypeCache = (String)this.getView().getPageCache().get("indicatortypecache");
                this.getModel().setValue("indicatortype",indicatorTypeCache);
            }
        }
    }

    /**
     * Handles the option-group list closing. A null return, meaning nothing was chosen, leaves the
     * form untouched, and only the first selected row is used.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if (closedCallBackEvent.getActionId().equals("close_addoptgroup")) {
            if (closedCallBackEvent.getReturnData() == null) {
                return;
            }
            ListSelectedRowCollection selectedRow = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
            Long quoteGroupId = Long.valueOf(selectedRow.get(0).getPrimaryKeyValue().toString());
            Log.info("closedCallBack quoteGroupId:{}", quoteGroupId);
            // The group is set by id and then read back from the model as a DynamicObject, which
            // is the form refreshQuoteEntry needs to reach its optiongroup rows.
            this.getModel().setValue("quotegroupid",quoteGroupId);
            DynamicObject quoteGroupDO = (DynamicObject)this.getModel().getValue("quotegroupid");
            refreshQuoteEntry(quoteGroupDO);
        }
    }

    /**
     * Returns true as soon as one manual row has a non-null entityname. An empty entry returns
     * false.
     */
    private Boolean getaManullyEntityFlag(){
        DynamicObjectCollection manuallyEntity = this.getModel().getEntryEntity("manuallyentity");
        Boolean flag=Boolean.FALSE;
        for(DynamicObject entry:manuallyEntity){
            if(entry.getString("entityname") != null){
                flag=Boolean.TRUE;
                break;
            }
        }
        return flag;
    }

    /**
     * Opens the soeem_evaloptgroup list as an 800 by 600 modal sorted by number ascending. The
     * choice comes back through close_addoptgroup in closedCallBack.
     */
    private void showOptGroupList() {
        ListShowParameter optGroupList = ShowFormHelper.createShowListForm("soeem_evaloptgroup", false,
                2, true);
        optGroupList.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss inlineStyleCss = new StyleCss();
        inlineStyleCss.setHeight("600");
        inlineStyleCss.setWidth("800");
        optGroupList.getOpenStyle().setInlineStyleCss(inlineStyleCss);
        optGroupList.setCloseCallBack(new CloseCallBack(this, "close_addoptgroup"));
        optGroupList.getListFilterParameter().setOrderBy("number asc");//number为编码，默认排序字段；
        this.getView().showForm(optGroupList);
    }

    /**
     * Replaces quoteentry with one row per option of the given group, copying evaname and
     * evadescription. The returned row indices double as indices into optionGroup, which works
     * because the entry was just emptied. For example, 3 options give rows 0, 1 and 2.
     */
    private void refreshQuoteEntry(DynamicObject indicatorsBill) {
        this.getModel().deleteEntryData("quoteentry");
        DynamicObjectCollection optionGroup = indicatorsBill.getDynamicObjectCollection("optiongroup");
        int[] newOptionEntryRow = this.getModel().batchCreateNewEntryRow("quoteentry", optionGroup.size());
        for (int index : newOptionEntryRow) {
            this.getModel().setValue("quotename", ((DynamicObject)optionGroup.get(index)).getString("evaname"), index);
            this.getModel().setValue("quotediscription", ((DynamicObject)optionGroup.get(index)).getString("evadescription"), index);
        }
        // Refreshes the grid so the rebuilt quote rows are displayed.
        this.getView().updateView("quoteentry");
    }

    /**
     * Re-applies the editing lock after audit and lifts it after unaudit, so the toolbar and
     * option controls match the record's new status.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        switch (operateKey) {
            case "unaudit":
                unAuditBtnControl();
                break;
            case "audit":
                auditBtnControl();
                break;
            default: break;
        }
    }

    /**
     * Applies only when audit is enabled for this form's entity type. A record in status C loses
     * its save button, option controls, manual toolbar and quote button.
     */
    private void auditBtnControl(){
        String formId = this.getModel().getDataEntityType().getName();
        boolean audit = HRBaseDataConfigUtil.getAudit(formId);
        if(audit){
            String status = (String)this.getModel().getDataEntity().getString("status");
            if(HRStringUtils.equals(status,"C")){
                this.getView().setVisible(Boolean.FALSE, "bar_save");
                this.getView().setEnable(Boolean.FALSE,"quoteoptions");
                this.getView().setEnable(Boolean.FALSE,"addmanually");
                this.getView().setVisible(Boolean.FALSE, "manuallytoolbar");
                this.getView().setVisible(Boolean.FALSE,"quote");
            }
        }
    }

    /**
     * Applies the same status-C lock as auditBtnControl, for records opened in edit status from
     * beforeBindData.
     */
    private void btnControl(){
        String formId = this.getModel().getDataEntityType().getName();
        boolean audit = HRBaseDataConfigUtil.getAudit(formId);
        if(audit){
            String status = (String)this.getModel().getDataEntity().getString("status");
            if(HRStringUtils.equals(status,"C")){
                this.getView().setEnable(Boolean.FALSE,"quoteoptions");
                this.getView().setEnable(Boolean.FALSE,"addmanually");
                this.getView().setVisible(Boolean.FALSE,"quote");
                this.getView().setVisible(Boolean.FALSE, "bar_save");
                this.getView().setVisible(Boolean.FALSE, "manuallytoolbar");
            }
        }
    }

    /**
     * The reverse of the lock: once audit config is on and the status is A, the save button,
     * option controls, manual toolbar and quote button return.
     */
    private void unAuditBtnControl(){
        String formId = this.getModel().getDataEntityType().getName();
        boolean audit = HRBaseDataConfigUtil.getAudit(formId);
        if(audit){
            String status = (String)this.getModel().getDataEntity().getString("status");
            if(HRStringUtils.equals(status,"A")){
                this.getView().setEnable(Boolean.TRUE,"quoteoptions");
                this.getView().setEnable(Boolean.TRUE,"addmanually");
                this.getView().setVisible(Boolean.TRUE,"quote");
                this.getView().setVisible(Boolean.TRUE, "bar_save");
                this.getView().setVisible(Boolean.TRUE, "manuallytoolbar");
            }
        }
    }
}
