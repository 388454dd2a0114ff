/*
 * Drives a popup form that edits one single-choice indicator and its option rows, then returns the
 * edited record to the form that opened it. During binding it fills the header from a parameter
 * map or from custom parameters. In edit mode it also loads the indicator, its options and their
 * reason flags from entries of the grandparent view. Option rows are either typed in by hand
 * (source "20") or copied from an option group chosen in a modal list (source "10"). Switching
 * source asks for confirmation and clears the rows. The reason combo is rebuilt whenever rows
 * change, and its comma-separated selection becomes per-row flags at save, once the option count
 * and name checks pass.
 */
package kd.sihc.soeem.formplugin.web.score;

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
import kd.sihc.soeem.business.domain.evalindicator.AddevalIndicatorHelper;
import kd.sihc.soeem.common.constants.SetIndicatorConstants;
import kd.sihc.soeem.common.constants.indicators.AddIndicatorConstants;
import kd.sihc.soeem.formplugin.web.indicators.RadioIndicatorPlugin;

/**
 * 类说明: 单行单选
 */

public class SingleSelectPopPlugin extends AbstractFormPlugin implements SetIndicatorConstants, AddIndicatorConstants {
    private static final Log LOGGER = LogFactory.getLog(RadioIndicatorPlugin.class);
    /**
     * Option rows of the grandparent's optentryentity, grouped by their indicator id. The map
     * starts empty and is replaced in afterBindData only when that entry has at least one row.
     */
    private Map<Long, List<DynamicObject>> INDICATOR_TO_OPTION = new HashMap<>(16);
    /**
     * Fills header fields before binding. With a parametermap (re-editing an existing indicator),
     * each header field is copied only when its mapped value is non-null, so absent keys keep the
     * form defaults. Without one, istemporary comes from the custom parameter and
     * indicatorclassify is derived from it. In both cases indicatortype is set last from the
     * indicatype parameter.
     */
    @Override
    public void beforeBindData(EventObject e) {
        IFormView view = this.getView();
        String indicatortype = (String) view.getFormShowParameter().getCustomParam("indicatype");
        // 获取默认值  等号另一边的名称是字段名称 card关联cardentry的属性名称
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        // 二次修改
        if (formShowParameter.getCustomParam("parametermap") != null) {
            // Source keys differ from target fields, e.g. numindicatorname to indicatorname and
            // indicatoroa to dyid.
            Map<String, Object> parametermap = (Map<String, Object>) formShowParameter.getCustomParam("parametermap");
            if (!Objects.isNull(parametermap.get("numindicatorname"))) {
                getModel().setValue("indicatorname", parametermap.get("numindicatorname"));
            }
            if (!Objects.isNull(parametermap.get("scoreweight"))) {
                getModel().setValue("weight", parametermap.get("scoreweight"));
            }
            if (!Objects.isNull(parametermap.get("istemporaryrecord"))) {
                getModel().setValue("istemporary", parametermap.get("istemporaryrecord"));
            }
            if (!Objects.isNull(parametermap.get("scindicatorclassify"))) {
                getModel().setValue("indicatorclassify", parametermap.get("scindicatorclassify"));
            }
            if (!Objects.isNull(parametermap.get("numindicatordesc"))) {
                getModel().setValue("indicatordiscription", parametermap.get("numindicatordesc"));
            }
            if (!Objects.isNull(parametermap.get("isrequiredrecord"))) {
                getModel().setValue("isrequired", parametermap.get("isrequiredrecord"));
            }
            if (!Objects.isNull(parametermap.get("indicatoroa"))) {
                getModel().setValue("dyid", parametermap.get("indicatoroa"));
            }
            if (!Objects.isNull((parametermap.get("group")))) {
                getModel().setValue("group", parametermap.get("group"));
            }
        } else {
            getModel().setValue("istemporary", view.getFormShowParameter().getCustomParam("istemporary"));
            // Reads the value just stored back as text: "true" gives classify "1" and anything
            // else gives "0", so a Boolean.TRUE parameter yields "1".
            String indicatorClassify = getModel().getValue("istemporary").toString().equals("true") ? "1" : "0";
            getModel().setValue("indicatorclassify", indicatorClassify);
        }
        getModel().setValue("indicatortype", indicatortype);
    }

    /**
     * Adjusts visibility and enablement after binding and, in edit mode, reloads the indicator and
     * its options from the grandparent view. It finishes by clearing every row's isneedresopt
     * flag. saveDataToParent later rebuilds those flags from the needreasonoption selection, so
     * the selection is the only source of truth at save.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        // A calcmethod of "2" hides the weight field; any other value, or none, leaves it visible.
        if (HRStringUtils.equals((String) formShowParameter.getCustomParam("calcmethod"),
                "2")) {
            this.getView().setVisible(false, new String[]{"weight"});
        }
        if (formShowParameter.getStatus().equals(OperationStatus.EDIT)) {
            // Stays 0 when no parametermap is passed, so getIndicatorById then matches no row and
            // the indicator block below is skipped.
            Long indicator = 0L;
            if (formShowParameter.getCustomParam("parametermap") != null) {
                Map<String, Object> parametermap = (Map<String, Object>) formShowParameter.getCustomParam("parametermap");
                // Throws if parametermap exists but has no indicatoroa entry, because toString is
                // called on the value.
                indicator = Long.valueOf(parametermap.get("indicatoroa").toString());
            }
            DynamicObject evalIndicator = getIndicatorById(indicator);
            // 获取指标选项数据
            List<DynamicObject> optionList = getIndicatorOptionById(indicator);
            String area = (String) formShowParameter.getCustomParam("areacode");
            // 上上级页面的选项分录，按指标分组
            DynamicObjectCollection optEntry = this.getView().getParentView().getParentView().getModel().getEntryEntity("optentryentity");
            if (optEntry != null && optEntry.size() > 0) {
                INDICATOR_TO_OPTION = optEntry.stream().collect(Collectors.groupingBy(dy -> dy.getLong("indicator")));
            }
            showNeedReasonOption(indicator, INDICATOR_TO_OPTION);
            IDataModel model = this.getModel();
            if (evalIndicator != null) {
                model.setValue("indicatortype", evalIndicator.get("indicatortype"));
                model.setValue("weight", evalIndicator.get("weight"));
                model.setValue("pclayout", evalIndicator.get("pclayout"));
                // The booleans are wrapped before setValue; isresrequired on the source indicator
                // feeds the isresrequiregroup field here.
                model.setValue("isrequired", Boolean.valueOf(evalIndicator.getBoolean("isrequired")));
                model.setValue("isresrequiregroup", Boolean.valueOf(evalIndicator.getBoolean("isresrequired")));
                model.setValue("dyid", evalIndicator.get("id"));
                // Rebuilds the local rows from the grandparent's options, and setIsNeedReson then
                // uses those rows to build the reason combo and its current selection.
                setOptionName(optionList);
                // 设置需要原因下拉选项
                DynamicObjectCollection optEntry1 = model.getEntryEntity("entryentity");
                setIsNeedReson(optEntry1);
                Boolean isTemporary = evalIndicator.getBoolean("istemporary");
                // A non-temporary indicator has locked names and options, and its source radio is
                // set from quotegroupid and then disabled. A temporary indicator keeps editing
                // open. If it quotes a group, the row buttons are hidden and only "quote" is
                // shown; otherwise the reverse applies.
                if (!isTemporary) {
                    // 不允许改变指标名称,选项
                    this.getView().setEnable(Boolean.FALSE, -1, new String[]{"optname"});
                    this.getView().setEnable(Boolean.FALSE, new String[]{"indicatorname"});
                    this.getView().setEnable(Boolean.FALSE, new String[]{"indicatordiscription"});
                    this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap21"});
                    // quotegroupid being non-null marks the options as quoted, giving "10"; null
                    // means manual entry, giving "20".
                    if (Objects.nonNull(this.getModel().getValue("quotegroupid"))) {
                        this.getView().getModel().setValue("radiogroupfield", "10");
                    } else {
                        this.getView().getModel().setValue("radiogroupfield", "20");
                    }
                    this.getView().updateView("radiogroupfield");
                    this.getView().setEnable(Boolean.FALSE, new String[]{"radiogroupfield"});
                } else {
                    if (Objects.nonNull(this.getModel().getValue("quotegroupid"))) {
                        //引用选项组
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
            formShowParameter.setStatus(OperationStatus.EDIT);
            this.getView().updateView("pclayout");
            this.getView().updateView("isrequired");
            this.getView().updateView("isresrequiregroup");
        } else {
            // Outside edit mode no source is chosen yet, so the row editing buttons stay hidden
            // until the radio changes.
            this.getView().setVisible(Boolean.FALSE, new String[]{"moveentryup"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"moveentrydown"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"newentry"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"deleteentry"});
        }
        // 原因下拉框有值时才允许编辑是否必填原因
        Object resonOptionReq = this.getModel().getDataEntity().get("needreasonoption");
        // The reason-required switch is usable only when some reason option is chosen. A null
        // value or the exact text ",," counts as no choice.
        if (Objects.isNull(resonOptionReq) || HRStringUtils.equals(",,", resonOptionReq.toString())) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"isresrequiregroup"});
        } else {
            this.getView().setEnable(Boolean.TRUE, new String[]{"isresrequiregroup"});
        }
        // 重置各选项的需要原因标记
        DynamicObjectCollection optEntry = this.getModel().getEntryEntity("entryentity");
        // Flags are cleared in memory only, without updateView, and are set again from
        // needreasonoption at save.
        for (DynamicObject oneOptLine : optEntry) {
            oneOptLine.set("isneedresopt", Boolean.FALSE);
        }
    }

    /**
     * Registers click handling for the row buttons, confirm, save and quote. Of these, beforeClick
     * checks only newentry and click handles only quote.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"newentry"});
        this.addClickListeners(new String[]{"deleteentry"});
        this.addClickListeners(new String[]{"btnok"});
        this.addClickListeners(new String[]{"save"});
        this.addClickListeners(new String[]{"quote"});

    }

    /**
     * Caps the option rows at 20. When the entry already has 20 or more rows, a tip is shown and
     * the add-row click is cancelled, so 19 rows can still grow to 20 but not to 21.
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control control = (Control) evt.getSource();
        String itemKey = control.getKey();
        if (HRObjectUtils.equals(itemKey, "newentry")) {
            DynamicObjectCollection optionGroup = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
            int size = optionGroup.size();
            if (size >= 20) {
                this.getView().showTipNotification(ResManager.loadKDString("最多支持20个选项。", "SingleSelectPopPlugin_2", "sihc-soeem-formplugin", new Object[0]));
                evt.setCancel(true);
            }
        }
    }

    /**
     * Opens the option-group list for the quote button. The choice arrives later in closedCallBack
     * under the action id "close_addoptgroup".
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        if (HRStringUtils.equals("quote", source.getKey())) {

            // 弹出窗口,关闭回调获取选择分组值
            this.showOptGroupList();
        }
    }

    /**
     * Handles the option-group list closing. When data is returned, only the first selected row is
     * used. Its primary key is stored in quotegroupid and then read back as a DynamicObject, so
     * the group's optiongroup entry is available to refreshQuoteEntry. A cancelled list returns
     * null and changes nothing.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if (closedCallBackEvent.getActionId().equals("close_addoptgroup") && closedCallBackEvent.getReturnData() != null) {
            ListSelectedRowCollection selectedRow = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            // Uses only the first row; selecting several groups still quotes just one.
            Long quoteGroupId = Long.valueOf(selectedRow.get(0).getPrimaryKeyValue().toString());
            LOGGER.info("closedCallBack quoteGroupId:{}", quoteGroupId);
            this.getModel().setValue("quotegroupid", quoteGroupId);
            DynamicObject quoteGroupDy = (DynamicObject) this.getModel().getValue("quotegroupid");
            this.refreshQuoteEntry(quoteGroupDy);
        }
    }

    /**
     * Reacts to three fields. A change to needreasonoption toggles the reason-required switch. A
     * change to optname rebuilds the reason combo from the rows. A change to radiogroupfield
     * switches the option source, asking before discarding rows that hold data; the answer is
     * handled in confirmCallBack by callback id.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs arg) {
        String property = arg.getProperty().getName();
        // 判断是指标里否必填是否可编辑
        if (property.equals("needreasonoption")) {
            Object value = this.getModel().getDataEntity().get("needreasonoption");
            // A null value disables the switch and resets it to false. Any non-null value, even an
            // empty string, enables it.
            if (Objects.isNull(value)) {
                this.getView().setEnable(Boolean.FALSE, new String[]{"isresrequiregroup"});
                this.getModel().setValue("isresrequiregroup", "false");
            } else {
                this.getView().setEnable(Boolean.TRUE, new String[]{"isresrequiregroup"});
            }
        }

        // 选项修改,选项下拉值更新
        if (property.equals("optname")) {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            this.deleteComboEdit(entryEntity);
        }

        // 选择下拉值更新属性
        if (property.equals("radiogroupfield")) {
            DynamicObjectCollection entryContent = this.getModel().getEntryEntity("entryentity");
            // New value "20" means manual entry. Any existing row, even a blank one, triggers the
            // confirm. With no rows, two blank rows are created at once, matching the two-option
            // minimum checked at save.
            if (arg.getChangeSet()[0].getNewValue().equals("20")) {
                ConfirmCallBackListener confirmCallBackListenerQuote = new ConfirmCallBackListener("close_emptyquoteoptions", this);
                if (entryContent.size() != 0) {
                    this.getView().showConfirm(ResManager.loadKDString("切换选项来源后，已维护的选项数据将被清空，是否确认？", "SingleSelectPopPlugin_3", "sihc-soeem-formplugin",
                            new Object[0]), MessageBoxOptions.OKCancel, confirmCallBackListenerQuote);
                } else {
                    this.getModel().batchCreateNewEntryRow("entryentity", 2);
                    this.getView().setVisible(Boolean.FALSE, new String[]{"quote"});
                    this.getView().setVisible(Boolean.TRUE, new String[]{"moveentryup"});
                    this.getView().setVisible(Boolean.TRUE, new String[]{"moveentrydown"});
                    this.getView().setVisible(Boolean.TRUE, new String[]{"newentry"});
                    this.getView().setVisible(Boolean.TRUE, new String[]{"deleteentry"});
                }
            } else {
                ConfirmCallBackListener confirmCallBackListenerManually = new ConfirmCallBackListener("close_emptyaddmanually", this);
                // For a switch to quoted options ("10"), only rows with a non-null name count as
                // data. For example, two blank rows give an empty set, so they are cleared without
                // asking.
                HashSet<String> contentSet = new HashSet<>();
                for (DynamicObject opt : entryContent) {
                    if (Objects.nonNull(opt.getString("optname"))) {
                        contentSet.add(opt.getString("optname"));
                    }
                }
                if (!contentSet.isEmpty()) {
                    this.getView().showConfirm(ResManager.loadKDString("切换选项来源后，已维护的选项数据将被清空，是否确认？", "SingleSelectPopPlugin_3", "sihc-soeem-formplugin",
                            new Object[0]), MessageBoxOptions.OKCancel, confirmCallBackListenerManually);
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
     * Completes the source switch after the confirm dialog. Yes on "close_emptyquoteoptions" drops
     * the quoted group, starts two editable blank rows and empties the reason combo. Yes on
     * "close_emptyaddmanually" clears the rows and shows only quote. Any other answer restores the
     * previous radio value. The radio and reason fields are refreshed whatever the result.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        if ("close_emptyquoteoptions".equals(messageBoxClosedEvent.getCallBackId())) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                // The quoted group is cleared before the rows, so later binds see no quotegroupid
                // and pick source "20".
                this.getView().getModel().setValue("quotegroupid", null);
                DynamicObjectCollection optEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
                optEntry.clear();
                this.getModel().batchCreateNewEntryRow("entryentity", 2);
                // Row index -1 applies the enable to optname on every row, undoing the lock set by
                // refreshQuoteEntry.
                this.getView().setEnable(Boolean.TRUE, -1, new String[]{"optname"});
                this.getView().updateView("entryentity");
                this.getView().setVisible(Boolean.FALSE, new String[]{"quote"});
                this.getView().setVisible(Boolean.TRUE, new String[]{"moveentryup"});
                this.getView().setVisible(Boolean.TRUE, new String[]{"moveentrydown"});
                this.getView().setVisible(Boolean.TRUE, new String[]{"newentry"});
                this.getView().setVisible(Boolean.TRUE, new String[]{"deleteentry"});
                // The reason combo is emptied and its value set to "", which leaves the
                // reason-required switch disabled and false until new names are entered.
                ComboEdit comboEdit = (ComboEdit) this.getControl("needreasonoption");
                comboEdit.setComboItems(new ArrayList<>());
                this.getModel().setValue("needreasonoption", "");
                this.getView().setEnable(Boolean.FALSE, new String[]{"isresrequiregroup"});
                this.getModel().setValue("isresrequiregroup", "false");
            } else {
                // A cancel puts back "10" by writing to the data entity directly instead of
                // through setValue, and then refreshes the radio display.
                this.getModel().getDataEntity().set("radiogroupfield", "10");
                this.getView().updateView("radiogroupfield");
            }
        }

        if ("close_emptyaddmanually".equals(messageBoxClosedEvent.getCallBackId())) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                DynamicObjectCollection optEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
                optEntry.clear();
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
                // Cancelling this switch puts back "20", the manual source, in the same direct
                // way.
                this.getModel().getDataEntity().set("radiogroupfield", "20");
                this.getView().updateView("radiogroupfield");
            }
        }
        this.getView().updateView("radiogroupfield");
        this.getView().updateView("needreasonoption");
    }

    /**
     * Replaces every row with the options of the quoted group. Because the entry is emptied first,
     * the new row indices start at 0 and line up with positions in optiongroup. For example, a
     * group of three options yields indices 0, 1 and 2, each taking that option's evaname. The
     * names are then locked on all rows.
     */
    private void refreshQuoteEntry(DynamicObject quoteGroup) {
        // 刷新选项数据
        this.getModel().deleteEntryData("entryentity");
        DynamicObjectCollection optionGroup = quoteGroup.getDynamicObjectCollection("optiongroup");
        int[] newOptionEntryRow = this.getModel().batchCreateNewEntryRow("entryentity", optionGroup.size());
        for (int index : newOptionEntryRow) {
            this.getModel().setValue("optname", optionGroup.get(index).getString("evaname"), index);
        }
        this.getView().updateView("entryentity");
        this.getView().setEnable(Boolean.FALSE, -1, new String[]{"optname"});
    }

    /**
     * After an operation, deleteentry rebuilds the reason combo from the remaining rows. A
     * successful save runs the extra checks and the hand-back to the parent; a failed or missing
     * result leaves the form open.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String key = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        DynamicObjectCollection optEntry = this.getModel().getEntryEntity("entryentity");
        switch (key) {
            case "deleteentry":
                this.deleteComboEdit(optEntry);
                break;
            case "save":
                // 此处做保存并退出
                if (Objects.nonNull(operationResult)) {
                    if (operationResult.isSuccess()) {

                        this.saveDataToParent(operationResult, optEntry);
                    }
                }
                break;
            default:
        }

    }

    /**
     * @return void
     * @Description 弹出选项组
     * @Param []
     **/
    private void showOptGroupList() {
        // Lists soeem_evaloptgroup records in an 800 by 600 modal window, sorted by number
        // ascending. The close callback id must match the one tested in closedCallBack.
        ListShowParameter optGroupList = ShowFormHelper.createShowListForm("soeem_evaloptgroup", false, 2, true);
        optGroupList.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss inlineStyleCss = new StyleCss();
        inlineStyleCss.setHeight("600");
        inlineStyleCss.setWidth("800");
        optGroupList.getOpenStyle().setInlineStyleCss(inlineStyleCss);
        optGroupList.setCloseCallBack(new CloseCallBack(this, "close_addoptgroup"));
        // 按编码排序
        optGroupList.getListFilterParameter().setOrderBy("number asc");
        this.getView().showForm(optGroupList);
    }

    /**
     * Returns TRUE when the check fails, that is when fewer than 2 rows exist, after showing a
     * tip. Callers stop on TRUE.
     */
    private Boolean validatorOptionNum(DynamicObjectCollection optEntry) {
        if (optEntry.size() < 2) {
            this.getView().showTipNotification(ResManager.loadKDString("最少需要包含2个选项。", "SingleSelectPopPlugin_0", "sihc-soeem-formplugin", new Object[0]));
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * @return void
     * @Description 校验通过后将数据返回父页面并关闭
     * @Param [operationResult, optEntry]
     **/
    private void saveDataToParent(OperationResult operationResult, DynamicObjectCollection optEntry) {
        // 校验选项数量
        Boolean validatorOptionNum = validatorOptionNum(optEntry);
        // Each check shows its own message and returns TRUE on failure. The order is option count,
        // then indicator name, then option names, and the first failure stops the save without
        // returning data.
        if (validatorOptionNum) {
            return;
        }
        DynamicObject indicatorDy = this.getModel().getDataEntity();
        Boolean repeatIndicatorName = isRepeatIndicatorName(indicatorDy);
        if (repeatIndicatorName) {
            return;
        }
        Boolean optionNameRepeat = isRepeatOptionName(indicatorDy);
        if (optionNameRepeat) {
            return;
        }
        if (operationResult.isSuccess()) {
            // 按选中的序号标记需要原因的选项
            String selectKeys = (String) indicatorDy.get("needreasonoption");
            if (HRStringUtils.isNotEmpty(selectKeys)) {
                // The selection has the form ",1,3,". Split drops the trailing empty piece and
                // leaves a leading empty one, so the loop starts at 1. The values are 1-based seq
                // numbers, so "1" and "3" flag rows 0 and 2. An empty string skips flagging
                // entirely.
                String[] selectOptions = selectKeys.split(",");
                for (int outIndex = 1; outIndex < selectOptions.length; outIndex++) {
                    int index = Integer.parseInt(selectOptions[outIndex]);
                    this.getModel().setValue("isneedresopt", Boolean.TRUE, index - 1);
                }
            }
            // The whole data entity, including the rebuilt flags, goes back to the parent before
            // the popup closes.
            this.getView().returnDataToParent(this.getModel().getDataEntity());
            this.getView().close();

        }
    }

    /**
     * @return java.lang.Boolean
     * @Description 校驗选项名是否重复
     * @Param [indicatorDy]
     **/
    private Boolean isRepeatOptionName(DynamicObject indicatorDy) {
        // Counts how often each option name occurs and reports the first repeated one found. For
        // example, rows "A", "B" and "A" give A with a count of 2, which raises an error. Null and
        // empty names are never reported even when repeated, and HashMap order decides which name
        // is shown when several repeat.
        DynamicObjectCollection optionGroup = indicatorDy.getDynamicObjectCollection("entryentity");
        HashMap<String, Integer> nameNumMap = new HashMap<>(optionGroup.size());
        for (DynamicObject manuallyRow : optionGroup) {
            String entityName = manuallyRow.getString("optname");
            if (!nameNumMap.containsKey(entityName)) {
                nameNumMap.put(entityName, 1);
            } else {
                int temp = nameNumMap.get(entityName);
                temp++;
                nameNumMap.put(entityName, temp);
            }
        }
        for (Map.Entry<String, Integer> entry : nameNumMap.entrySet()) {
            if (!(entry.getKey() == null || entry.getKey().isEmpty())) {
                if (entry.getValue() > 1) {
                    this.getView().showErrorNotification(ResManager.loadKDString("选项名称”%s“重复。", "SingleSelectPopPlugin_1", "sihc-soeem-formplugin",
                            new Object[]{entry.getKey()}));
                    return Boolean.TRUE;
                }
            }

        }
        return Boolean.FALSE;
    }

    /**
     * @return java.lang.Boolean
     * @Description 校验指标名称重复
     * @Param [indicatorDy]
     **/
    private Boolean isRepeatIndicatorName(DynamicObject indicatorDy) {
        // Wraps the single indicator in an array for the shared helper, which checks its name
        // against the area code taken from the parent view's custom parameters.
        List<DynamicObject> indicatorDys = Lists.newArrayListWithExpectedSize(10);
        indicatorDys.add(indicatorDy);
        DynamicObject[] dys = indicatorDys.stream().map(item -> item ).toArray(DynamicObject[]::new);
        String area = (String) this.getView().getParentView().getFormShowParameter().getCustomParam("areacode");
        return AddevalIndicatorHelper.RadioIndNameRepeatValidate(this.getView(), dys, area);
    }

    /**
     * @Description 按当前选项分录重建原因下拉项
     * @Param optEntry
     **/
    private void deleteComboEdit(DynamicObjectCollection optEntry) {
        // Maps a row key to the option name for rows with a non-null name. The linked map keeps
        // row order, so combo items follow the order of the rows.
        Map<String, String> optionMap = Maps.newLinkedHashMapWithExpectedSize(16);
        for (DynamicObject opt : optEntry) {
            // The key is the value at property index 1 of the row, as text. It throws if that
            // value is null.
            String id = opt.get(1).toString();
            String optname = opt.getString("optname");
            if (Objects.nonNull(optname)) {
                optionMap.put(id, optname);
            }
        }
        this.dydeleteComboEdit(optionMap);
        this.getView().updateView("needreasonoption");
    }

    /**
     * Turns the map into combo items with the key as value and the name as caption. The items are
     * also kept as JSON in the page cache under "optionnamecache" before being set on the
     * needreasonoption control.
     */
    private void dydeleteComboEdit(Map<String, String> optionMap) {
        List<ComboItem> comboItems = Lists.newArrayListWithExpectedSize(optionMap.size());
        for (Map.Entry<String, String> entry : optionMap.entrySet()) {
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(new LocaleString(entry.getValue()));
            comboItem.setValue(entry.getKey());
            comboItems.add(comboItem);
        }
        this.getPageCache().put("optionnamecache", SerializationUtils.toJsonString(comboItems));
        ComboEdit comboEdit = (ComboEdit) this.getControl("needreasonoption");
        comboEdit.setComboItems(comboItems);
    }

    /**
     * @return void
     * @Description 设置选项
     * @Param [optionList]
     **/
    private void setOptionName(List<DynamicObject> optionList) {
        // Clears the local rows and, when options exist, creates one row per option in list order.
        // Each row gets the name, the score as text when present, the reason flag, and
        // quotegroupid from groupoptentryentityid when that is non-null. An empty list leaves the
        // entry empty and skips the view refresh.
        DynamicObjectCollection optEntry = this.getView().getModel().getEntryEntity("entryentity");
        optEntry.clear();
        IDataModel model = this.getModel();
        if (optionList.size() != 0) {
            model.batchCreateNewEntryRow("entryentity", optionList.size());
            for (int index = 0; index < optionList.size(); index++) {
                model.setValue("optname", optionList.get(index).get("optname").toString(), index);
                if (Objects.nonNull(optionList.get(index).getString("groupoptentryentityid"))) {
                    model.setValue("quotegroupid", Long.valueOf(optionList.get(index).getLong("groupoptentryentityid")), index);
                }
                if (Objects.nonNull(optionList.get(index).getBigDecimal("optscore"))) {
                    model.setValue("optscore", optionList.get(index).getBigDecimal("optscore").toString(), index);
                }
                model.setValue("isneedresopt", Boolean.valueOf(optionList.get(index).getBoolean("isneedresopt")), index);
            }
            this.getView().updateView("entryentity");
        }
    }

    /**
     * @return void
     * @Description 指标里否必须备注原因选项赋值
     * @Param [optionList]
     **/
    private void setIsNeedReson(DynamicObjectCollection optionList) {
        // Builds one combo item per row, valued by seq and captioned by name. The selection text
        // wraps the seq of each flagged row in commas, e.g. rows with seq 2 and 4 flagged give
        // ",2,4,", and no flagged row gives ",". This is the format that saveDataToParent splits.
        List<ComboItem> comboItems = Lists.newArrayListWithExpectedSize(10);
        StringBuilder value = new StringBuilder();
        for (DynamicObject opt : optionList) {
            Boolean isNeedResOpt = opt.getBoolean("isneedresopt");
            String optName = opt.getString("optname");
            if (isNeedResOpt) {
                value.append(",").append(opt.get("seq"));
                // Enables isresrequiredopt once for each flagged row, so one flagged row is enough
                // to enable it.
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
     * @return java.lang.String 需要备注原因的选项名称，以分号连接
     * @Description 获取指标下需要备注原因的选项
     * @Param [indicatorId, optionMap]
     */
    private static String showNeedReasonOption(long indicatorId,
                                               Map<Long, List<DynamicObject>> optionMap){
        // Returns null for indicator id 0, a null or empty map, or an indicator without options.
        // Otherwise it joins the names of options flagged isneedresopt with ";". For example,
        // flagged "A" and "C" give "A;C", and no flagged option gives an empty string.
        if(indicatorId == 0 || optionMap == null || optionMap.size() == 0) return null;
        List<DynamicObject> optionList = optionMap.get(indicatorId);
        if(optionList == null || optionList.size() == 0) return null;
        return optionList.stream().filter(option -> option.getBoolean("isneedresopt"))
                .map(option -> option.getString("optname"))
                .collect(Collectors.joining(";"));
    }
    /**
     * @param indicator
     * @return java.util.List<kd.bos.dataentity.entity.DynamicObject> 选项分录
     * @Description 通过指标ID获取指标对应选项
     **/
    private List<DynamicObject> getIndicatorOptionById(Long indicator) {
        // Keeps the grandparent's option rows whose indicator equals the given id, in entry order.
        // Because equals is used, the stored value must be a Long for a match; no match returns an
        // empty list.
        DynamicObjectCollection optentryEntity = this.getView().getParentView().getParentView().getModel().getEntryEntity("optentryentity");
        List<DynamicObject> optionDyList = Lists.newArrayListWithExpectedSize(10);
        for (DynamicObject oneOptLine : optentryEntity) {
            if (oneOptLine.get("indicator").equals(indicator)) {
                optionDyList.add(oneOptLine);
            }
        }
        return optionDyList;
    }


    /**
     * @param indicatorId
     * @return kd.bos.dataentity.entity.DynamicObject 待获取的指标
     * @Description 通过ID获取对应指标
     **/
    private DynamicObject getIndicatorById(Long indicatorId) {
        // Scans the grandparent's indicator rows for the first one whose id equals the argument
        // and returns it, or null when none matches, for example for id 0.
        DynamicObjectCollection indicatorEntity = this.getView().getParentView().getParentView().getModel().getEntryEntity("indicatorentryentity");
        DynamicObject evalIndicator = null;
        for (DynamicObject indicatorDy : indicatorEntity) {
            // 比较指标信息
            Long indicatorDyId = (Long) indicatorDy.get("id");
            if (indicatorDyId != null && indicatorDyId.equals(indicatorId)) {
                evalIndicator = indicatorDy;
                break;
            }
        }
        return evalIndicator;
    }
}
