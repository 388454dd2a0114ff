/*
 * Drives a popup form for editing one single-choice evaluation indicator, with its option rows and
 * the options that require a reason. beforeBindData fills the header fields from the caller's
 * custom parameters. In edit status, afterBindData then reads the indicator and its options from
 * the content entry of the view three levels up and rebuilds the option rows and the need-reason
 * combo. The radio field switches the options between a referenced option group ("10") and manual
 * entry ("20"). Both switches clear the rows after a confirm dialog, and the quote button fills
 * them from a chosen group. On a successful save the form checks the options, marks the
 * need-reason rows and returns its data entity to the parent before closing.
 */
package kd.sihc.soeem.formplugin.web.task.cont;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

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
import kd.sihc.soeem.common.constants.SetIndicatorConstants;
import kd.sihc.soeem.common.constants.indicators.AddIndicatorConstants;
import kd.sihc.soeem.formplugin.web.indicators.RadioIndicatorPlugin;

/**
 * 单选指标
 */
public class TaskSingleSelectPopPlugin extends AbstractFormPlugin implements SetIndicatorConstants, AddIndicatorConstants {

    private static final Log LOGGER = LogFactory.getLog(RadioIndicatorPlugin.class);
    //指标与指标选项映射的map
    private Map<Long, List<DynamicObject>> INDICATOR_TO_OPTION = new HashMap<>(16);


    /**
     * Copies values into the header before binding. When a "parametermap" custom parameter is
     * present, each non-null entry is mapped to its model field, for example numindicatorname to
     * indicatorname and indicatoroa to dyid. Otherwise only istemporary is taken from its own
     * parameter, and the classify code is derived from it. The indicator type is set in both
     * cases.
     */
    @Override
    public void beforeBindData(EventObject e) {
        //得到指标类型
        IFormView view = getView();
        String indicatortype = (String) view.getFormShowParameter().getCustomParam("indicatype");
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // Null entries in the map are skipped, so a missing key leaves the field at its default
        // instead of clearing it.
        if (formShowParameter.getCustomParam("parametermap") != null) {
            Map<String, Object> parametermap = (Map<String, Object>) formShowParameter.getCustomParam("parametermap");
            if (!Objects.isNull(parametermap.get("numindicatorname"))) {
                this.getModel().setValue("indicatorname", parametermap.get("numindicatorname"));
            }
            if (!Objects.isNull(parametermap.get("scoreweight"))) {
                this.getModel().setValue("weight", parametermap.get("scoreweight"));
            }
            if (!Objects.isNull(parametermap.get("istemporaryrecord"))) {
                this.getModel().setValue("istemporary", parametermap.get("istemporaryrecord"));
            }
            if (!Objects.isNull(parametermap.get("scindicatorclassify"))) {
                this.getModel().setValue("indicatorclassify", parametermap.get("scindicatorclassify"));
            }
            if (!Objects.isNull(parametermap.get("numindicatordesc"))) {
                this.getModel().setValue("indicatordiscription", parametermap.get("numindicatordesc"));
            }
            if (!Objects.isNull(parametermap.get("isrequiredrecord"))) {
                this.getModel().setValue("isrequired", parametermap.get("isrequiredrecord"));
            }
            if (!Objects.isNull(parametermap.get("indicatoroa"))) {
                this.getModel().setValue("dyid", parametermap.get("indicatoroa"));
            }
            if (!Objects.isNull(parametermap.get("group"))) {
                this.getModel().setValue("group", parametermap.get("group"));
            }
        } else {
            this.getModel().setValue("istemporary", view.getFormShowParameter().getCustomParam("istemporary"));
            // The classify code follows the temporary flag: a value whose text is "true" gives
            // "1", and anything else gives "0".
            String indicatorClassify = this.getModel().getValue("istemporary").toString().equals("true") ? "1" : "0";
            this.getModel().setValue("indicatorclassify", indicatorClassify);
        }
        this.getModel().setValue("indicatortype", indicatortype);
    }

    /**
     * Adjusts visibility and loads saved data after binding. Calculation method "2" hides the
     * weight field. In edit status, the indicator and option rows are read from the ancestor
     * views' models and the controls are locked or shown according to the temporary flag and the
     * option source. In other statuses the row move, add and delete buttons are hidden.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        if (HRStringUtils.equals((String) formShowParameter.getCustomParam("calcmethod"), "2")) {
            this.getView().setVisible(false, new String[]{"weight"});
        }
        // Only edit status loads existing data; a new indicator skips this block.
        if (formShowParameter.getStatus().equals(OperationStatus.EDIT)) {
            //获取指标ID 和分录ID
            Long indicator = 0L;
            Long contentId = 0L;
            if (formShowParameter.getCustomParam("parametermap") != null) {
                Map<String, Object> parametermap = (Map<String, Object>) formShowParameter.getCustomParam("parametermap");
                // When the parameter map is absent, indicator and contentId both stay 0. Without
                // the map, neither id comes from the caller.
                indicator = Long.valueOf(parametermap.get("indicatoroa").toString());
                contentId = Long.valueOf(parametermap.get("contentId").toString());
            }
            //获取 父界面分录
            IDataModel dataModel = this.getView().getParentView().getParentView().getParentView().getModel();
            DynamicObjectCollection contentCol = dataModel.getEntryEntity("contententryentity");

            //分录 找到 分录对象
            DynamicObject contentDy = TaskAddevalIndicatorHelper.getContentDy(contentCol, contentId);
            //指标分录获取当前指标对象
            DynamicObject evalIndicator = getIndicatorById(indicator, contentDy);
            //选项分录获取指标关联选项集合
            List<DynamicObject> optionList = getIndicatorOptionById(contentDy, indicator);
            //获取父界面参数
            String area = (String) formShowParameter.getCustomParam("areacode");
            DynamicObjectCollection opEntity = this.getView().getParentView().getParentView().getModel().getEntryEntity("optentryentity");
            if (opEntity != null && opEntity.size() > 0) {
                // Groups the option rows by their indicator id; for example, rows for indicators
                // 5, 5 and 7 give {5=[r1,r2], 7=[r3]}. An empty or missing entry leaves the
                // existing map in place.
                INDICATOR_TO_OPTION = opEntity.stream().collect(Collectors.groupingBy((dy) -> {
                    return dy.getLong("indicator");
                }));
            }
            //计算需要说明的选项
            showNeedReasonOption(indicator, INDICATOR_TO_OPTION);

            //给页面赋值
            IDataModel model = this.getModel();
            if (evalIndicator != null) {
                model.setValue("indicatortype", evalIndicator.get("indicatortype"));
                model.setValue("weight", evalIndicator.get("weight"));
                model.setValue("pclayout", evalIndicator.get("pclayout"));
                model.setValue("isrequired", evalIndicator.getBoolean("isrequired"));
                model.setValue("isresrequiregroup", evalIndicator.getBoolean("isresrequired"));
                model.setValue("dyid", evalIndicator.get("id"));
                // Rows must be filled before setIsNeedReson runs, because that method builds the
                // combo items and the selected value from the same entry.
                setOptionName(optionList);
                DynamicObjectCollection optEntry = model.getEntryEntity("entryentity");
                setIsNeedReson(optEntry);
                Boolean istemporary = (Boolean) evalIndicator.getBoolean("istemporary");

                // For an indicator that is not temporary, the option names, indicator name and
                // description are read-only. The option source is still shown as "10" or "20"
                // depending on whether a quote group id is set, but it cannot be changed.
                if (!istemporary) {
                    this.getView().setEnable(Boolean.FALSE, -1, new String[]{"optname"});
                    this.getView().setEnable(Boolean.FALSE, new String[]{"indicatorname"});
                    this.getView().setEnable(Boolean.FALSE, new String[]{"indicatordiscription"});
                    this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap21"});
                    if (Objects.nonNull(this.getModel().getValue("quotegroupid"))) {
                        this.getView().getModel().setValue("radiogroupfield", "10");
                    } else {
                        this.getView().getModel().setValue("radiogroupfield", "20");
                    }
                    this.getView().updateView("radiogroupfield");
                    this.getView().setEnable(Boolean.FALSE, new String[]{"radiogroupfield"});
                } else {
                    // For a temporary indicator, a set quote group id means the options come from
                    // a group. Manual row editing is hidden and only the quote button is shown.
                    // Without a group id, the reverse applies.
                    if (Objects.nonNull(this.getModel().getValue("quotegroupid"))) {
                        this.getView().setEnable(Boolean.FALSE, -1, new String[]{"optname"});
                        this.getView().getModel().setValue("radiogroupfield", "10");
                        this.getView().updateView("radiogroupfield");
                        this.getView().setVisible(Boolean.FALSE, new String[]{"moveentryup"});
                        this.getView().setVisible(Boolean.FALSE, new String[]{"moveentrydown"});
                        this.getView().setVisible(Boolean.FALSE, new String[]{"newentry"});
                        this.getView().setVisible(Boolean.FALSE, new String[]{"deleteentry"});
                        this.getView().setVisible(Boolean.TRUE, new String[]{"quote"});
                    } else {
                        this.getView().getModel().setValue("radiogroupfield", "20");
                        this.getView().updateView("radiogroupfield");
                        this.getView().setVisible(Boolean.TRUE, new String[]{"moveentryup"});
                        this.getView().setVisible(Boolean.TRUE, new String[]{"moveentrydown"});
                        this.getView().setVisible(Boolean.TRUE, new String[]{"newentry"});
                        this.getView().setVisible(Boolean.TRUE, new String[]{"deleteentry"});
                        this.getView().setVisible(Boolean.FALSE, new String[]{"quote"});
                    }
                }
            }
            // The status is set back to EDIT after the fields are filled, and the three fields set
            // above are redrawn.
            formShowParameter.setStatus(OperationStatus.EDIT);
            this.getView().updateView("pclayout");
            this.getView().updateView("isrequired");
            this.getView().updateView("isresrequiregroup");
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"moveentryup"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"moveentrydown"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"newentry"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"deleteentry"});
        }
        //是否需要输入原因 字段不为空，启用此字段
        Object resonOptionReq = this.getModel().getDataEntity().get("needreasonoption");
        // A null value, or the text ",,", counts as no reason option being chosen. The "reason
        // required" switch is then disabled; otherwise it is enabled.
        if (Objects.isNull(resonOptionReq) || HRStringUtils.equals(",,", resonOptionReq.toString())) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"isresrequiregroup"});
        } else {
            this.getView().setEnable(Boolean.TRUE, new String[]{"isresrequiregroup"});
        }
        //还原需要原因下拉框中的字段
        DynamicObjectCollection optEntry = this.getModel().getEntryEntity("entryentity");
        // Clears the per-row need-reason flags after they have been copied into the combo value.
        // Save sets the flags again from the combo selection.
        for (DynamicObject opt : optEntry) {
            opt.set("isneedresopt", Boolean.FALSE);
        }

    }

    /**
     * Click listeners are registered for add-row, delete-row, OK, save and quote. Only add-row (in
     * beforeClick) and quote (in click) get handling in this plugin.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(new String[]{"newentry"});
        addClickListeners(new String[]{"deleteentry"});
        addClickListeners(new String[]{"btnok"});
        addClickListeners(new String[]{"save"});
        addClickListeners(new String[]{"quote"});
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control control = (Control) evt.getSource();
        String itemKey = control.getKey();
        // Blocks adding a row once the option entry holds 20 or more rows. It shows a tip and
        // cancels the click, so the entry never grows past 20 through this button.
        if (HRObjectUtils.equals(itemKey, "newentry")) {
            //获取当前实体
            DynamicObjectCollection optiongroup = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
            int size = optiongroup.size();
            if (size >= 20) {
                this.getView().showTipNotification(ResManager.loadKDString("最多支持20个选项。", "SingleSelectPopPlugin_2", "sihc-soeem-formplugin", new Object[0]));
                evt.setCancel(true);
            }
        }
    }

    /**
     * Reacts to three fields. A change to the need-reason combo enables or disables the
     * reason-required switch, and a null value also resets the switch to false. An option name
     * change rebuilds the combo items. A change to the source radio starts the switch between
     * group and manual options.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs arg) {
        String property = arg.getProperty().getName();
        //是否有效化
        if (property.equals("needreasonoption")) {
            Object value = this.getModel().getDataEntity().get("needreasonoption");
            if (Objects.isNull(value)) {
                this.getView().setEnable(Boolean.FALSE, new String[]{"isresrequiregroup"});
                this.getModel().setValue("isresrequiregroup", "false");
            } else {
                this.getView().setEnable(Boolean.TRUE, new String[]{"isresrequiregroup"});
            }

        }
        //分录名称发生变化时
        if (property.equals("optname")) {
            //分录发生变化时，删除组合框中的对应选项
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            // The combo lists option names, so it is rebuilt from all rows whenever any name
            // changes.
            deleteComboEdit(entryEntity);
        }
        if (property.equals("radiogroupfield")) {
            DynamicObjectCollection entryContent = this.getModel().getEntryEntity("entryentity");
            // "20" means manual options. If rows already exist, the user must confirm before they
            // are cleared. With no rows, two blank rows are created straight away and the manual
            // editing buttons are shown.
            if (arg.getChangeSet()[0].getNewValue().equals("20")) {
                ConfirmCallBackListener confirmCallBackListenerQuote = new ConfirmCallBackListener("close_emptyquoteoptions", this);
                if (entryContent.size() != 0) {
                    //确认
                    this.getView().showConfirm(ResManager.loadKDString("切换选项来源后，已维护的选项数据将被清空，是否确认？", "TaskSingleSelectPopPlugin_3", "sihc-soeem-formplugin", new Object[0]),
                            MessageBoxOptions.OKCancel, confirmCallBackListenerQuote);
                } else {
                    this.getModel().batchCreateNewEntryRow("entryentity", 2);
                    this.getView().setVisible(Boolean.FALSE, new String[]{"quote"});
                    this.getView().setVisible(Boolean.TRUE, new String[]{"moveentryup"});
                    this.getView().setVisible(Boolean.TRUE, new String[]{"moveentrydown"});
                    this.getView().setVisible(Boolean.TRUE, new String[]{"newentry"});
                    this.getView().setVisible(Boolean.TRUE, new String[]{"deleteentry"});
                }
            } else {
                // "10" means group options. The confirm dialog appears only if at least one row
                // has a non-null name; otherwise the rows are cleared and only the quote button is
                // shown.
                ConfirmCallBackListener confirmCallBackListenerManually = new ConfirmCallBackListener("close_emptyaddmanually", this);
                HashSet<String> contentSet = new HashSet<>();
                for (DynamicObject opt : entryContent) {
                    if (Objects.nonNull(opt.getString("optname"))) {
                        contentSet.add(opt.getString("optname"));
                    }
                }
                if (!contentSet.isEmpty()) {
                    this.getView().showConfirm(ResManager.loadKDString("切换选项来源后，已维护的选项数据将被清空，是否确认？", "TaskSingleSelectPopPlugin_3", "sihc-soeem-formplugin", new Object[0]),
                            MessageBoxOptions.OKCancel, confirmCallBackListenerManually);
                } else {
                    DynamicObjectCollection entryEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
                    entryEntity.clear();
                    this.getView().updateView("entryentity");
                    this.getView().setVisible(Boolean.TRUE, new String[]{"quote"});
                    this.getView().setVisible(Boolean.FALSE, new String[]{"moveentryup"});
                    this.getView().setVisible(Boolean.FALSE, new String[]{"moveentrydown"});
                    this.getView().setVisible(Boolean.FALSE, new String[]{"newentry"});
                    this.getView().setVisible(Boolean.FALSE, new String[]{"deleteentry"});
                }
            }
        }
    }

    /**
     * Handles the two source-switch confirm dialogs. On Yes it clears the option rows, the quote
     * group id (manual switch only), the combo items and value, and the reason-required switch,
     * then shows the buttons for the new source. On any other result it puts the radio back to its
     * old value. Both paths end by redrawing the combo and the radio.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        if ("close_emptyquoteoptions".equals(messageBoxClosedEvent.getCallBackId())) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                this.getView().getModel().setValue("quotegroupid", (Object) null);
                DynamicObjectCollection entryEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
                entryEntity.clear();
                // After switching to manual entry, the entry starts with two blank rows and
                // editable names, matching the two-option minimum checked on save.
                this.getModel().batchCreateNewEntryRow("entryentity", 2);
                this.getView().setEnable(Boolean.TRUE, -1, new String[]{"optname"});
                this.getView().updateView("entryentity");
                this.getView().setVisible(Boolean.FALSE, new String[]{"quote"});
                this.getView().setVisible(Boolean.TRUE, new String[]{"moveentryup"});
                this.getView().setVisible(Boolean.TRUE, new String[]{"moveentrydown"});
                this.getView().setVisible(Boolean.TRUE, new String[]{"newentry"});
                this.getView().setVisible(Boolean.TRUE, new String[]{"deleteentry"});
                ComboEdit comboEdit = (ComboEdit) this.getControl("needreasonoption");
                comboEdit.setComboItems(new ArrayList<>());
                this.getModel().setValue("needreasonoption", "");
                this.getView().setEnable(Boolean.FALSE, new String[]{"isresrequiregroup"});
                this.getModel().setValue("isresrequiregroup", "false");
            } else {
                // The previous value is written onto the data entity instead of through the
                // model's setValue, then the control is redrawn. This puts the old source back in
                // the form.
                this.getModel().getDataEntity().set("radiogroupfield", "10");
                this.getView().updateView("radiogroupfield");
            }
        }
        if ("close_emptyaddmanually".equals(messageBoxClosedEvent.getCallBackId())) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                DynamicObjectCollection entryEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
                entryEntity.clear();
                this.getView().updateView("entryentity");
                this.getView().setVisible(Boolean.TRUE, new String[]{"quote"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"moveentryup"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"moveentrydown"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"newentry"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"deleteentry"});
                ComboEdit comboEdit = (ComboEdit) this.getControl("needreasonoption");
                comboEdit.setComboItems(new ArrayList<>());
                this.getModel().setValue("needreasonoption", "");
                this.getView().setEnable(Boolean.FALSE, new String[]{"isresrequiregroup"});
                this.getModel().setValue("isresrequiregroup", "false");
            } else {
                // Cancelling the switch to group options keeps manual entry, "20".
                this.getModel().getDataEntity().set("radiogroupfield", "20");
                this.getView().updateView("radiogroupfield");
            }
        }
        this.getView().updateView("needreasonoption");
        this.getView().updateView("radiogroupfield");
    }

    /**
     * Only the quote button is handled here; it opens the option group list.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        // 选择已维护的选项
        if (HRStringUtils.equals("quote", source.getKey())) {
            //生成弹窗
            showOptGroupList();
        }
    }

    /**
     * Runs when the option group list closes with a selection. Only the first selected row is
     * used: its primary key becomes the quote group id. The group object read back from the model
     * is then used to refill the option rows.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if (closedCallBackEvent.getActionId().equals("close_addoptgroup")
                && closedCallBackEvent.getReturnData() != null) {
            ListSelectedRowCollection selectedRow = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            Long quoteGroupId = Long.valueOf(selectedRow.get(0).getPrimaryKeyValue().toString());
            LOGGER.info("closedCallBack quoteGroupId:{}", quoteGroupId);
            this.getModel().setValue("quotegroupid", quoteGroupId);

            // getValue returns the referenced group as a DynamicObject, which carries the group's
            // option collection.
            DynamicObject quoteGroupDy = (DynamicObject) this.getModel().getValue("quotegroupid");
            //刷新引用选项后排序信息
            refreshQuoteEntry(quoteGroupDy);
        }
    }

    /**
     * 刷新引用选项后排序信息
     */
    private void refreshQuoteEntry(DynamicObject quoteGroup) {
        // 清空分录数据
        this.getModel().deleteEntryData("entryentity");
        // The entry is emptied first, so the new rows start at index 0. Each new row index
        // therefore also points to the same position in the group's options; for example, a group
        // of three options gives rows 0, 1 and 2, named from options 0, 1 and 2.
        DynamicObjectCollection optionGroup = quoteGroup.getDynamicObjectCollection("optiongroup");
        int[] newOptionEntryRow = this.getModel().batchCreateNewEntryRow("entryentity", optionGroup.size());
        for (int index : newOptionEntryRow) {
            this.getModel().setValue("optname", ((DynamicObject) optionGroup.get(index)).getString("evaname"), index);
        }
        this.getView().updateView("entryentity");
        // Names copied from a group cannot be edited in the rows.
        this.getView().setEnable(Boolean.FALSE, -1, new String[]{"optname"});
    }

    /**
     * 生成弹窗
     */
    private void showOptGroupList() {
        // Opens the option group list as an 800 by 600 modal, sorted by number ascending. Its
        // close callback id "close_addoptgroup" is what closedCallBack checks for.
        ListShowParameter optGroupList = ShowFormHelper.createShowListForm("soeem_evaloptgroup", false, 2, true);
        optGroupList.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss inlineStyleCss = new StyleCss();
        inlineStyleCss.setHeight("600");
        inlineStyleCss.setWidth("800");
        optGroupList.getOpenStyle().setInlineStyleCss(inlineStyleCss);
        optGroupList.setCloseCallBack(new CloseCallBack(this, "close_addoptgroup"));
        optGroupList.getListFilterParameter().setOrderBy("number asc");
        this.getView().showForm(optGroupList);
    }

    /**
     * After the delete-row operation, the combo is rebuilt from the remaining rows. After save,
     * nothing happens unless the operation result is present and successful; then the options are
     * checked and sent to the parent.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String key = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        DynamicObjectCollection optEntry = this.getModel().getEntryEntity("entryentity");
        switch (key) {
            case "deleteentry":
                deleteComboEdit(optEntry);
                break;
            case "save":
                if (!Objects.nonNull(operationResult) || !operationResult.isSuccess()) {
                    break;
                }
                saveDataToParent(operationResult, optEntry);
                break;
            default:
                break;
        }
    }

    /**
     * 校验最小选项数量
     */
    private Boolean validatorOptionNum(DynamicObjectCollection optEntry) {
        // Returns TRUE when there are fewer than two option rows, meaning the check failed and a
        // tip was shown. Callers stop on TRUE.
        if (optEntry.size() < 2) {
            this.getView().showTipNotification(ResManager.loadKDString("最少需要包含2个选项。", "TaskSingleSelectPopPlugin_0", "sihc-soeem-formplugin", new Object[0]));
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * 保存选项数据到主界面
     */
    private void saveDataToParent(OperationResult operationResult, DynamicObjectCollection optEntry) {
        // Each check shows its own message and returns early, leaving the popup open for
        // correction.
        Boolean validatorOptionNum = validatorOptionNum(optEntry);
        if (validatorOptionNum) {
            return;
        }
        DynamicObject indicatorDy = this.getModel().getDataEntity();
        Boolean optionNameRepeat = isRepeatOptionName(indicatorDy);
        if (optionNameRepeat) {
            return;
        }
        if (operationResult.isSuccess()) {
            // The combo value is a comma-separated list of row seq numbers with a leading comma,
            // such as ",1,3,". Java's split drops the trailing empty piece and leaves an empty
            // first element, which is why the loop starts at 1. Each seq minus one gives the
            // zero-based row, so seq 1 and 3 flag rows 0 and 2.
            String selectKeys = (String) indicatorDy.get("needreasonoption");
            if (HRStringUtils.isNotEmpty(selectKeys)) {
                String[] selectOptions = selectKeys.split(",");
                for (int outIndex = 1; outIndex < selectOptions.length; ++outIndex) {
                    int index = Integer.parseInt(selectOptions[outIndex]);
                    this.getModel().setValue("isneedresopt", Boolean.TRUE, index - 1);
                }
            }
            // The whole data entity is returned to the parent, and the popup closes only after the
            // need-reason flags have been set on the rows.
            this.getView().returnDataToParent(this.getModel().getDataEntity());
            this.getView().close();
        }
    }

    private Boolean isRepeatOptionName(DynamicObject indicatorDy) {
        DynamicObjectCollection optionGroup = indicatorDy.getDynamicObjectCollection("entryentity");
        // Counts how often each option name appears. For the names A, B, A the counts are {A=2,
        // B=1}, so the check reports "A". Null or empty names are counted but never reported, and
        // only the first duplicate found triggers the error.
        HashMap<String, Integer> nameNumMap = new HashMap<>(optionGroup.size());
        for (DynamicObject manuallyRow : optionGroup) {
            String entityName = manuallyRow.getString("optname");
            if (!nameNumMap.containsKey(entityName)) {
                nameNumMap.put(entityName, 1);
            } else {
                int temp = nameNumMap.get(entityName);
                nameNumMap.put(entityName, ++temp);
            }
        }
        for (Map.Entry<String, Integer> entry : nameNumMap.entrySet()) {
            if (entry.getKey() != null && !entry.getKey().isEmpty() && entry.getValue() > 1) {
                this.getView().showErrorNotification(ResManager.loadKDString("选项名称”%s“重复。", "SingleSelectPopPlugin_1", "sihc-soeem-formplugin", entry.getKey()));
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    /**
     * 删除组合框选项
     */
    private void deleteComboEdit(DynamicObjectCollection optEntry) {
        // Rebuilds the combo from the current rows, keyed by each row's value at property index 1
        // and captioned with its option name. Rows with a null name are left out. The linked map
        // keeps the rows' order, and a repeated key keeps its latest name.
        Map<String, String> optionMap = Maps.newLinkedHashMapWithExpectedSize(16);
        // 选项分录删除后，组合框同步
        for (DynamicObject opt : optEntry) {
            String id = opt.get(1).toString();
            String optionname = opt.getString("optname");
            if (Objects.nonNull(optionname)) {
                optionMap.put(id, optionname);
            }
        }
        // 处理选中的项目
        dydeleteComboEdit(optionMap);
        this.getView().updateView("needreasonoption");

    }

    /**
     * 处理选中的项目
     */
    private void dydeleteComboEdit(Map<String, String> optionMap) {
        // Turns the map into combo items and also stores them as JSON under "optionnamecache" in
        // the page cache before applying them to the control.
        List<ComboItem> comboItems = Lists.newArrayListWithExpectedSize(optionMap.size());
        for (Map.Entry<String, String> entry : optionMap.entrySet()) {
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(new LocaleString(entry.getValue()));
            comboItem.setValue(entry.getKey());
            comboItems.add(comboItem);
        }
        getPageCache().put("optionnamecache", SerializationUtils.toJsonString(comboItems));
        ComboEdit comboEdit = (ComboEdit) this.getControl("needreasonoption");
        comboEdit.setComboItems(comboItems);
    }

    /**
     * 选项名称赋值
     */
    private void setOptionName(List<DynamicObject> optionList) {
        // Replaces all option rows with the given option records, copying name, group reference,
        // score and need-reason flag. An empty list leaves the entry empty and does not redraw it.
        DynamicObjectCollection optEntry = this.getView().getModel().getEntryEntity("entryentity");
        optEntry.clear();
        IDataModel model = this.getModel();
        if (optionList.size() != 0) {
            model.batchCreateNewEntryRow("entryentity", optionList.size());
            for (int index = 0; index < optionList.size(); index++) {
                model.setValue("optname", optionList.get(index).get("optname").toString(), index);
                // A group option entry id of "0" means no group reference, so quotegroupid is set
                // only for other values.
                if (!HRStringUtils.equals("0", optionList.get(index).getString("groupoptentryentityid"))) {
                    model.setValue("quotegroupid", optionList.get(index).getLong("groupoptentryentityid"), index);
                }
                if (Objects.nonNull(optionList.get(index).getBigDecimal("optscore"))) {
                    model.setValue("optscore", optionList.get(index).getBigDecimal("optscore").toString(), index);
                }
                model.setValue("isneedresopt", optionList.get(index).getBoolean("isneedresopt"), index);
            }
            this.getView().updateView("entryentity");
        }
    }

    //需要原因选项下拉框赋值
    private void setIsNeedReson(DynamicObjectCollection optionList) {
        // Builds one combo item per row, valued by the row's seq, and collects the seq of each
        // flagged row into the selected value. Flagged seq 1 and 3 give ",1,3,"; with no flagged
        // rows the value is a single ",".
        List<ComboItem> comboItems = Lists.newArrayListWithExpectedSize(10);
        StringBuilder value = new StringBuilder();
        for (DynamicObject opt : optionList) {
            Boolean isNeedResOpt = opt.getBoolean("isneedresopt");
            String optName = opt.getString("optname");
            if (isNeedResOpt) {
                value.append(",").append(opt.get("seq"));
                this.getView().setEnable(Boolean.TRUE, new String[]{"isresrequiredopt"});
            }
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(new LocaleString(optName));
            comboItem.setValue(opt.get("seq").toString());
            comboItems.add(comboItem);
        }
        ComboEdit comboEdit = (ComboEdit) this.getControl("needreasonoption");
        comboEdit.setComboItems(comboItems);
        this.getModel().setValue("needreasonoption", value.append(",").toString());
        this.getView().updateView("needreasonoption");
    }

    /**
     * 返回 指标 关联选项 说明选项名称集合
     *
     * @param optionMap 指标与选项实体映射关系
     * @return String
     */
    private static String showNeedReasonOption(long indicatorId, Map<Long, List<DynamicObject>> optionMap) {
        // Returns the names of the indicator's need-reason options joined by ";". For example,
        // options A (flagged), B and C (flagged) give "A;C". It returns null when the id is 0, the
        // map is null or empty, or the indicator has no option list.
        if (indicatorId != 0L && optionMap != null && optionMap.size() != 0) {
            List<DynamicObject> optionList = optionMap.get(indicatorId);
            if (optionList != null && optionList.size() != 0) {
                return optionList.stream().filter((option) -> {
                    return option.getBoolean("isneedresopt");
                }).map((option) -> {
                    return option.getString("optname");
                }).collect(Collectors.joining(";"));
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * 选项分录获取指标关联选项
     */
    private List<DynamicObject> getIndicatorOptionById(DynamicObject contentDy, Long indicator) {
        //获取选项分录
        DynamicObjectCollection optentryEntity = contentDy.getDynamicObjectCollection("optsubentry");
        //创建选项集合
        List<DynamicObject> optionDyList = Lists.newArrayListWithExpectedSize(10);
        //筛选当前指标的选项
        for (DynamicObject IndicatorDy : optentryEntity) {
            // Keeps the option rows whose indicator value equals the given id. A match needs the
            // stored value to be equal by Long.equals; no match yields an empty list.
            if (IndicatorDy.get("indicator").equals(indicator)) {
                optionDyList.add(IndicatorDy);
            }
        }
        return optionDyList;
    }

    /**
     * 指标分录获取当前指标对象
     */
    private DynamicObject getIndicatorById(Long indicator, DynamicObject contentDy) {
        //获取指标分录
        DynamicObjectCollection indicatorEntity = contentDy.getDynamicObjectCollection("indicatorsubentry");
        //创建指标对象
        DynamicObject evalIndicator = new DynamicObject();
        //通过主体对象 找到指标分录
        for (DynamicObject IndicatorDy : indicatorEntity) {
            // Returns the first indicator row whose id equals the requested one. When no row
            // matches, a new empty DynamicObject is returned instead of null.
            Long indicatorId = (Long) IndicatorDy.get("id");
            if (indicatorId != null && indicatorId.equals(indicator)) {
                evalIndicator = IndicatorDy;
                break;
            }
        }
        return evalIndicator;
    }

}
