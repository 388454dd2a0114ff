/*
 * Drives the form for editing a single-choice evaluation item: its options in the entryentity
 * grid, where they come from (quoted from an option group when radiogroupfield is "10", typed by
 * hand when "20"), and which options require a reason, chosen in the resonoptionreq combo. On open
 * it copies custom parameters into the model, and in edit mode it reads the item and its options
 * from the grandparent view's indicatorentryentity and optentryentity. Name edits, row deletes and
 * quote picks rebuild the reason combo, whose items are also cached as JSON in the page cache. A
 * successful save checks option count and name uniqueness, marks reason-required rows and hands a
 * two-map list back to the parent view before closing.
 */
package kd.sihc.soeem.formplugin.web.indicators;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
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
import kd.sihc.soeem.business.domain.evalindicator.AddevalIndicatorHelper;

/**
 * 单选指标插件
 */
public class RadioIndicatorPlugin extends AbstractFormPlugin {
    /**
     * Used only to log the option group id picked in the quote dialog.
     */
    private static final Log LOGGER = LogFactory.getLog(RadioIndicatorPlugin.class);
    // 删除选项
    private static final String OP_DELETEENTRY = "deleteentry";

    /**
     * Prepares every opening of the form, new or edit, from the custom parameters passed by the
     * caller.
     */
    @Override
    public void beforeBindData(EventObject e) {
        IFormView view = getView();
        DynamicObject dataEntity = getModel().getDataEntity();
        Object resonOptionReq = dataEntity.get("resonoptionreq");
        String indicatortype = (String) view.getFormShowParameter().getCustomParam("indicatype");
        // The reason-required switch is usable only once reason options are stored; afterBindData
        // and propertyChanged re-evaluate this later.
        if (Objects.isNull(resonOptionReq)) {
            view.setEnable(Boolean.FALSE, "isresrequiredopt");
        } else {
            view.setEnable(Boolean.TRUE, "isresrequiredopt");
        }
        // Defaults to the quote layout, with the add button shown and the manual-entry panel
        // hidden; setQuotegroupId switches to the manual layout when an edited item has custom
        // options.
        getView().setVisible(true, "addbutton");
        getView().setVisible(false, "flexpanelap2");
        // 评估项类型
        getModel().setValue("indicatortype", indicatortype);
        // 是否临时评估项
        getModel().setValue("istemporary", view.getFormShowParameter().getCustomParam("istemporary"));
        // 指标分类
        getModel().setValue("indicatorclassify", view.getFormShowParameter().getCustomParam("indicatorclassify"));
    }

    /**
     * Runs only when the form was opened for editing; new items keep the values set in
     * beforeBindData.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        if (formShowParameter.getStatus().equals(OperationStatus.EDIT)) {
            // 编辑时传入的评估项目id
            Long indicator = (Long) formShowParameter.getCustomParam("indicatorid");
            // 通过父界面获取到DynamicObjectCollection再通过indicatorId获取评估项目
            DynamicObject evalIndicator = getIndicatorById(indicator);
            // 通过父界面获取到DynamicObjectCollection再通过indicatorId获取评估项目选项集合
            List<DynamicObject> optionList = getIndicatorOptionById(indicator);
            IDataModel model = getModel();
            // getIndicatorById returns an empty object rather than null when no row matches, so
            // this branch is entered on every edit.
            if (evalIndicator != null) {
                model.setValue("indicatortype", evalIndicator.get("indicatortype"));
                model.setValue("indicatorname", evalIndicator.get("indicatorname").toString());
                model.setValue("indicatordesp", evalIndicator.getString("indicatordescription"));
                model.setValue("istemporary", evalIndicator.get("istemporary"));
                model.setValue("pclayout", evalIndicator.get("pclayout"));
                model.setValue("isrequired", Boolean.valueOf(evalIndicator.getBoolean("isrequired")));
                model.setValue("indicatorclassify", evalIndicator.get("indicatorclassify"));
                model.setValue("isresrequiregroup", Boolean.valueOf(evalIndicator.getBoolean("isresrequired")));
                model.setValue("group", Long.valueOf(evalIndicator.getLong("group")));
                model.setValue("dyid", evalIndicator.get("id"));
                // Order matters: setOptionName fills the grid first, so setIsNeedReson can read
                // the freshly created rows to build the reason combo and its selected value.
                setOptionName(optionList);
                setQuotegroupId(optionList);
                DynamicObjectCollection entryentity = model.getEntryEntity("entryentity");
                setIsNeedReson(entryentity);
                // 如果不是临时评估项时，都不可编辑
                Boolean istemporary = evalIndicator.getBoolean("istemporary");
                // Non-temporary items lock both option-editing panels and hide flexpanelap10,
                // leaving them read-only.
                if (!istemporary) {
                    getView().setEnable(Boolean.FALSE, "flexpanelap");
                    getView().setEnable(Boolean.FALSE, "flexpanelap1");
                    getView().setVisible(Boolean.FALSE, "flexpanelap10");
                }
                // 总体评价评估项目-名称-不可编辑
                String indicatorName = evalIndicator.getString("indicatorname");
                // The name is compared with the localized text for the overall evaluation item, so
                // only that item's name is locked.
                if (HRStringUtils.equals(indicatorName, ResManager.loadKDString("总体评价", "EvaluationTplEdit_10",
                        "sihc-soeem-formplugin", new Object[0]))) {
                    getView().setEnable(Boolean.FALSE, "indicatorname");
                }
            }
            // Refreshes fields written above so the client shows their new values.
            formShowParameter.setStatus(OperationStatus.EDIT);
            getView().updateView("pclayout");
            getView().updateView("isrequired");
            getView().updateView("isresrequiregroup");
            getView().updateView("radiogroupfield");
        }
    }


    /**
     * 设置来源
     *
     * @param optionList
     */
    private void setQuotegroupId(List<DynamicObject> optionList) {
        // Returns without changing the layout when there are no options, leaving the defaults from
        // beforeBindData.
        if (HRObjectUtils.isEmpty(optionList) || optionList.size() == 0) {
            return;
        }
        // Only the first option is checked: a non-zero source entry id marks the whole option set
        // as quoted from a group.
        Long groupoptentryentityid = optionList.get(0).getLong("groupoptentryentityid");
        if (Objects.nonNull(groupoptentryentityid) && (groupoptentryentityid != 0)) {
            getModel().setValue("quotegroupid", groupoptentryentityid);
            // 引用
            getView().setVisible(true, "addbutton");
            getView().setVisible(false, "flexpanelap2");
            // Quoted options are read-only in the grid.
            getView().setEnable(Boolean.valueOf(false), "entryentity");
        } else {
            // 自定义
            getModel().setValue("radiogroupfield", "20");
            getView().setVisible(false, "addbutton");
            getView().setVisible(true, "flexpanelap2");
        }
    }

    /**
     * 设置原因必填的选项
     *
     * @param optionList
     */
    private void setIsNeedReson(DynamicObjectCollection optionList) {
        List<ComboItem> comboItems = Lists.newArrayListWithExpectedSize(10);
        StringBuilder value = new StringBuilder();
        // Each row becomes a combo item captioned with its name and valued by its seq, and rows
        // flagged as needing a reason also add their seq to the selection string.
        for (DynamicObject dynamicObject : optionList) {
            // 是否需要原因
            Boolean isNeedResOpt = dynamicObject.getBoolean("isneedresopt");
            String optName = dynamicObject.getString("optname");
            if (isNeedResOpt) {
                // Builds a comma-wrapped list: for rows with seq 1, 2, 3 where 1 and 3 need a
                // reason, value ends as ",1,3,"; with none flagged it is just ",".
                value.append(",").append(dynamicObject.get("seq"));
                getView().setEnable(Boolean.TRUE, "isresrequiredopt");
            }
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(new LocaleString(optName));
            comboItem.setValue(dynamicObject.get("seq").toString());
            comboItems.add(comboItem);
        }
        ComboEdit comboEdit = (ComboEdit) this.getControl("resonoptionreq");
        comboEdit.setComboItems(comboItems);
        getModel().setValue("resonoptionreq", value.append(",").toString());
        getView().updateView("resonoptionreq");
    }

    // 将选项名称放入表格
    private void setOptionName(List<DynamicObject> optionList) {
        // Clears the grid first so the rows created below start at index 0 and line up with
        // positions in optionList.
        DynamicObjectCollection entryentity = getView().getModel().getEntryEntity("entryentity");
        entryentity.clear();
        IDataModel model = getModel();
        // With no options the grid stays empty and is not refreshed.
        if (optionList.size() > 0) {
            model.batchCreateNewEntryRow("entryentity", optionList.size());
            for (int index = 0; index < optionList.size(); index++) {
                model.setValue("optname", optionList.get(index).get("optname").toString(), index);
                model.setValue("isneedresopt", optionList.get(index).get("isneedresopt"), index);
            }
            getView().updateView("entryentity");
        }
    }

    /**
     * Collects, in stored order, every option row of the grandparent view whose indicator field
     * equals the given id; an empty list means the item has no options.
     */
    private List<DynamicObject> getIndicatorOptionById(Long indicator) {
        DynamicObjectCollection optentryEntity = getView().getParentView().getParentView().getModel()
                .getEntryEntity("optentryentity");
        List<DynamicObject> optionDyList = Lists.newArrayListWithExpectedSize(10);
        for (DynamicObject dynamicObject : optentryEntity) {
            if (dynamicObject.get("indicator").equals(indicator)) {
                optionDyList.add(dynamicObject);
            }
        }
        return optionDyList;
    }

    /**
     * Scans the grandparent view's item rows for the matching id and returns the first match, or a
     * new empty DynamicObject when none matches, so callers never receive null.
     */
    private DynamicObject getIndicatorById(Long indicator) {
        DynamicObjectCollection indicatorEntity = getView().getParentView().getParentView().getModel()
                .getEntryEntity("indicatorentryentity");
        DynamicObject evalIndicator = new DynamicObject();
        for (DynamicObject dynamicObject : indicatorEntity) {
            Long indicatorId = (Long) dynamicObject.get("id");
            if (indicatorId != null && indicatorId.equals(indicator)) {
                evalIndicator = dynamicObject;
                break;
            }
        }
        return evalIndicator;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // All five keys are registered here; quote is handled in click, newentry and btnok in
        // beforeClick.
        this.addClickListeners(OP_DELETEENTRY);
        this.addClickListeners("btnok");
        this.addClickListeners("save");
        this.addClickListeners("newentry");
        this.addClickListeners("quote");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control key = (Control) evt.getSource();
        if ("quote".equals(key.getKey())) {
            showOptGroupList();
        }
    }

    /**
     * Opens the option group list as an 800 by 600 modal, sorted by number; the chosen group comes
     * back through closedCallBack under the action id close_addoptgroup.
     */
    private void showOptGroupList() {
        ListShowParameter optGroupList = ShowFormHelper.createShowListForm("soeem_evaloptgroup", false, 2, true);
        // 设置弹窗显示方式
        optGroupList.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss inlineStyleCss = new StyleCss();
        inlineStyleCss.setHeight("600");
        inlineStyleCss.setWidth("800");
        optGroupList.getOpenStyle().setInlineStyleCss(inlineStyleCss);
        // 设置返回事件
        optGroupList.setCloseCallBack(new CloseCallBack(this, "close_addoptgroup"));
        // 按编号升序排列
        optGroupList.getListFilterParameter().setOrderBy("number asc");
        getView().showForm(optGroupList);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Other action ids and a null return are ignored.
        if (closedCallBackEvent.getActionId().equals("close_addoptgroup")
                && closedCallBackEvent.getReturnData() != null) {
            ListSelectedRowCollection selectedRow = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            // Only the first selected row is used, and its primary key is parsed as a Long.
            Long quoteGroupId = Long.valueOf(selectedRow.get(0).getPrimaryKeyValue().toString());
            LOGGER.info("closedCallBack quoteGroupId:{}", quoteGroupId);
            getModel().setValue("quotegroupid", quoteGroupId);
            // Reading the field back after setting the id yields the group's DynamicObject, which
            // carries the optiongroup collection used below.
            DynamicObject quoteGroupDO = (DynamicObject) getModel().getValue("quotegroupid");
            refreshQuoteEntry(quoteGroupDO);
        }
    }

    /**
     * 重新加载评估项目打包到选项集合
     *
     * @param indicatorsBill 选项集合的动态对象
     */
    private void refreshQuoteEntry(DynamicObject indicatorsBill) {
        // Emptying the grid first makes the indices returned below run from 0, so each index also
        // addresses the same position in optionGroup.
        getModel().deleteEntryData("entryentity");
        DynamicObjectCollection optionGroup = indicatorsBill.getDynamicObjectCollection("optiongroup");
        int[] newOptionEntryRow = getModel().batchCreateNewEntryRow("entryentity", optionGroup.size());
        for (int index : newOptionEntryRow) {
            getModel().setValue("optname", ((DynamicObject) optionGroup.get(index)).getString("evaname"), index);
        }
        getView().updateView("entryentity");
        // Quoted options stay read-only until the source is switched back to manual.
        getView().setEnable(Boolean.valueOf(false), "entryentity");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String property = e.getProperty().getName();
        // 原因必填选项
        if (property.equals("resonoptionreq")) {
            // A null value means no reason options are selected; then isresrequiregroup is reset
            // and isresrequiredopt is disabled.
            Object value = getModel().getDataEntity().get("resonoptionreq");
            if (Objects.nonNull(value)) {
                getView().setEnable(Boolean.TRUE, "isresrequiredopt");
            } else {
                getModel().setValue("isresrequiregroup", "false");
                getView().setEnable(Boolean.FALSE, "isresrequiredopt");
                getView().updateView("isresrequiredopt");
            }
        }
        // 选项名称
        if (property.equals("optname")) {
            // Any name edit rebuilds the reason combo from all current rows, so renamed or blanked
            // options appear or disappear at once.
            DynamicObjectCollection entryentity = getModel().getEntryEntity("entryentity");
            deleteComboEdit(entryentity);
        }
        switch (property) {
            case "radiogroupfield":
                // flag is true when any row has a non-empty name; grids holding only blank rows
                // are cleared without asking.
                Boolean flag = getaManullyEntityFlag();
                // "10" switches to quoting: with named rows the user is asked first, otherwise the
                // grid is cleared and the quote button shown.
                if (e.getChangeSet()[0].getNewValue().equals("10")) {
                    if (flag) {
                        ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("close_emptyconfirm", this);
                        showTipAndPutData(confirmCallBackListener);
                    } else {
                        getModel().deleteEntryData("entryentity");
                        getView().setVisible(Boolean.TRUE, "addbutton");
                        getView().setVisible(Boolean.FALSE, "flexpanelap2");
                    }
                }
                // "20" switches to manual entry and starts with two blank rows, the minimum
                // saveDataToParent accepts.
                if (e.getChangeSet()[0].getNewValue().equals("20")) {
                    if (flag) {
                        ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("close_emptyquotemanally", this);
                        showTipAndPutData(confirmCallBackListener);
                    } else {
                        getModel().deleteEntryData("entryentity");
                        getModel().batchCreateNewEntryRow("entryentity", 2);
                        getView().setVisible(Boolean.FALSE, "addbutton");
                        getView().setVisible(Boolean.TRUE, "flexpanelap2");
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Warns that switching the source clears the options; the listener's id tells confirmCallBack
     * which switch to apply or undo.
     */
    private void showTipAndPutData(ConfirmCallBackListener confirmCallBackListener) {
        getView().showConfirm(ResManager.loadKDString("切换选项来源后，已维护的选项数据将被清空，是否确认？",
                "IndicatorsConfigPlugin_0", "sihc-soeem-formplugin", new Object[0]), MessageBoxOptions.OKCancel, confirmCallBackListener);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        if ("close_emptyconfirm".equals(messageBoxClosedEvent.getCallBackId())) {
            // Confirmed switch to quoting: drops the rows and empties the reason combo and its
            // value, since they listed the discarded options.
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                getModel().deleteEntryData("entryentity");
                getView().setVisible(Boolean.TRUE, "addbutton");
                getView().setVisible(Boolean.FALSE, "flexpanelap2");
                // 清空下拉框
                ComboEdit comboEdit = (ComboEdit) this.getControl("resonoptionreq");
                comboEdit.setComboItems(new ArrayList<>());
                getModel().setValue("resonoptionreq", "");
            } else {
                // On any other answer the source is set back on the data entity instead of through
                // setValue, which avoids raising propertyChanged and a second confirm; updateView
                // below shows the old value.
                getModel().getDataEntity().set("radiogroupfield", "20");
            }
        }
        if ("close_emptyquotemanally".equals(messageBoxClosedEvent.getCallBackId())) {
            // Confirmed switch to manual: besides adding two blank rows, the grid is re-enabled
            // after being locked for quoted options, and quotegroupid is cleared.
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                getModel().deleteEntryData("entryentity");
                getModel().batchCreateNewEntryRow("entryentity", 2);
                getView().setEnable(Boolean.TRUE, "entryentity");
                getView().setVisible(Boolean.TRUE, "flexpanelap2");
                getView().setVisible(Boolean.FALSE, "addbutton");
                getModel().setValue("quotegroupid", null);
                // 清空下拉框
                ComboEdit comboEdit = (ComboEdit) this.getControl("resonoptionreq");
                comboEdit.setComboItems(new ArrayList<>());
                getModel().setValue("resonoptionreq", "");
            } else {
                getModel().getDataEntity().set("radiogroupfield", "10");
            }
        }
        // Runs for every confirm callback, so both fields are refreshed even when the answer was
        // not Yes.
        getView().updateView("radiogroupfield");
        getView().updateView("resonoptionreq");
    }

    /**
     * Stops at the first row with a non-empty name; an empty grid or all-blank rows give false.
     */
    private Boolean getaManullyEntityFlag() {
        DynamicObjectCollection manuallyEntity = getModel().getEntryEntity("entryentity");
        Boolean flag = Boolean.FALSE;
        for (DynamicObject entry : manuallyEntity) {
            if (HRStringUtils.isNotEmpty(entry.getString("optname"))) {
                flag = Boolean.TRUE;
                break;
            }
        }
        return flag;
    }

    /**
     * Merges the changed row's new name, keyed by the value at property index 1 of that row, with
     * the items read back from the JSON that dydeleteComboEdit cached, then rebuilds the combo
     * from the union.
     */
    private void addDyComboItem(String property, PropertyChangedArgs e) {
        if (property.equals("optname")) {
            Map<String, String> optionMap = Maps.newHashMapWithExpectedSize(1);
            String optname = (String) e.getChangeSet()[0].getNewValue();
            if (optname != null) {
                String id = e.getChangeSet()[0].getDataEntity().get(1).toString();
                optionMap.put(id, optname);
            }
            String optionNameCache = getPageCache().get("optionnamecache");
            if (optionNameCache != null) {
                Map<String, String> cachedMap = Maps.newHashMapWithExpectedSize(1);
                try {
                    ObjectMapper objectMapper = new ObjectMapper();
                    // Each cached item is read by its value and its zh_CN caption; on a parse
                    // error the stack trace is printed and the entries read so far are still
                    // merged.
                    JsonNode jsonArray = objectMapper.readTree(optionNameCache);
                    if (jsonArray.isArray()) {
                        for (JsonNode item : jsonArray) {
                            String id = item.get("value").asText();
                            String caption = item.get("caption").get("zh_CN").asText();
                            cachedMap.put(id, caption);
                        }
                    }
                } catch (JsonProcessingException ex) {
                    ex.printStackTrace();
                }
                optionMap.putAll(cachedMap);
            }
            dydeleteComboEdit(optionMap);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String key = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        DynamicObjectCollection entryentity = getModel().getEntryEntity("entryentity");
        // The save path runs only for a successful result, while the delete path below runs
        // whatever the result.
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
                // After rows are deleted the reason combo is rebuilt from the remaining rows, so
                // deleted options can no longer be picked.
                deleteComboEdit(entryentity);
                break;
            default:
        }
    }

    /**
     * Returns TRUE when the check fails: fewer than two rows, blank ones included, shows a tip and
     * stops the save.
     */
    private Boolean validatorOptionNum(DynamicObjectCollection entryentity) {
        if (entryentity.size() < 2) {
            getView().showTipNotification(ResManager.loadKDString("最少需要包含2个选项。",
                    "RadioIndicatorPlugin_2", "sihc-soeem-opplugin", new Object[0]));
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    private void deleteComboEdit(DynamicObjectCollection entryentity) {
        // 前端展示动态下拉列表，选项的值为id，后台按值去找对应的名字
        Map<String, String> optionMap = Maps.newLinkedHashMapWithExpectedSize(16);
        // A linked map keeps grid order for the combo items; keys are the value at property index
        // 1 of each row, and rows with an empty name are left out.
        for (DynamicObject dynamicObject : entryentity) {
            String id = dynamicObject.get(1).toString();
            String optname = (String) dynamicObject.get("optname");
            if (!optname.isEmpty()) {
                optionMap.put(id, optname);
            }
        }
        dydeleteComboEdit(optionMap);
        getView().updateView("resonoptionreq");
    }

    private void saveDataToParent(OperationResult operationResult, DynamicObjectCollection entryentity) {
        // 校验选项数量，不能小于2个
        Boolean validatorOptionNum = validatorOptionNum(entryentity);
        if (validatorOptionNum) {
            return;
        }
        DynamicObject indicatorDy = getModel().getDataEntity();
        // 原因必填选项，这里的key是选项的id字符拼接，用逗号隔开
        String selectKeys = (String) indicatorDy.get("resonoptionreq");
        Set<String> selOptionNameSet = new HashSet<>(16);
        // 首个返回数据为多个动态实体，第二个返回数据为评估项
        List<Map<DynamicObject, String>> returnDataList = Lists.newArrayListWithExpectedSize(16);
        Map<DynamicObject, String> isresrequireMap = Maps.newHashMapWithExpectedSize(16);
        Map<DynamicObject, String> dyMap = Maps.newHashMapWithExpectedSize(16);
        // 原因必填的选项先存入set
        if (HRStringUtils.isNotEmpty(selectKeys)) {
            String[] selectOptions = selectKeys.split(",");
            for (String selectOption : selectOptions) {
                selOptionNameSet.add(selectOption);
            }
        }
        for (DynamicObject optionName : entryentity) {
            // 选项的id，表中value字段，默认的下拉列表的值
            String seq = optionName.get(1).toString();
            // 如果set中存在id，则说明需要设置为原因必填
            if (selOptionNameSet.contains(seq)) {
                // Each matched row is mapped to the item's isresrequiregroup value; that map
                // becomes the first element returned to the parent.
                String isresrequiregroup = (String) indicatorDy.get("isresrequiregroup");
                isresrequireMap.put(optionName, isresrequiregroup);
                // This call has no row index; setIsNeedresOpt below then writes the flag
                // explicitly on every row.
                this.getModel().setValue("isneedresopt", Boolean.TRUE);
            }
        }
        setIsNeedresOpt(isresrequireMap, entryentity);
        indicatorDy = this.getModel().getDataEntity();
        // The second map carries the item's data entity with the marker "1".
        dyMap.put(indicatorDy, "1");
        returnDataList.add(isresrequireMap);
        returnDataList.add(dyMap);
        // 指标名称查看重复
        Boolean repeatIndicatorName = isRepeatIndicatorName(indicatorDy);
        if (repeatIndicatorName) {
            return;
        }
        // 选项名称查重
        Boolean optionNameRepeat = isRepeatOptionName(indicatorDy);
        if (optionNameRepeat) {
            return;
        }
        if (operationResult.isSuccess()) {
            getView().returnDataToParent(returnDataList);
            getView().close();
        }
    }

    /**
     * Counts each name, then reports the first name, in HashMap order, seen more than once; null
     * and empty names are never reported. For names A, B, A the count of A reaches 2 and the save
     * stops.
     */
    private Boolean isRepeatOptionName(DynamicObject indicatorDy) {
        DynamicObjectCollection optionGroup = indicatorDy.getDynamicObjectCollection("entryentity");
        HashMap<String, Integer> nameNumMap = new HashMap<>(optionGroup.size());
        for (DynamicObject manuallyRow : optionGroup) {
            String entityName = manuallyRow.getString("optname");
            if (!nameNumMap.containsKey(entityName)) {
                nameNumMap.put(entityName, 1);
                continue;
            }
            int temp = nameNumMap.get(entityName);
            nameNumMap.put(entityName, ++temp);
        }
        for (Map.Entry<String, Integer> entry : nameNumMap.entrySet()) {
            if (entry.getKey() != null && !entry.getKey().isEmpty() && (entry.getValue() > 1)) {
                getView().showErrorNotification(ResManager.loadKDString("选项名称”%s“重复。", "RadioIndicatorPlugin_1",
                        "sihc-soeem-formplugin", new Object[]{entry.getKey()}));
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    /**
     * Wraps the item in a one-element array and lets AddevalIndicatorHelper decide, passing the
     * areacode custom parameter from the parent view; TRUE stops the save.
     */
    private Boolean isRepeatIndicatorName(DynamicObject indicatorDy) {
        List<DynamicObject> dynamicObjects = Lists.newArrayListWithExpectedSize(10);
        dynamicObjects.add(indicatorDy);
        DynamicObject[] dys = dynamicObjects.stream().map(item -> item).toArray(DynamicObject[]::new);
        String area = (String) getView().getParentView().getFormShowParameter().getCustomParam("areacode");
        return AddevalIndicatorHelper.RadioIndNameRepeatValidate(this.getView(), dys, area);
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control ctrl = (Control) evt.getSource();
        String itemKey = ctrl.getKey();
        // size is the number of option rows currently in the grid.
        DynamicObjectCollection optiongroup = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        int size = optiongroup.size();
        if (HRObjectUtils.equals(itemKey, "newentry")) {
            // New rows are blocked at 20, so the grid tops out at 20 options; btnok is cancelled
            // only above 20.
            if (size >= 20) {
                getView().showTipNotification(
                        ResManager.loadKDString("最多支持20个选项。", "IndicatorsConfigPlugin_2",
                                "sihc-soeem-formplugin", new Object[0]));
                evt.setCancel(true);
            }
        } else if (HRStringUtils.equals(itemKey, "btnok")) {
            if (size > 20) {
                getView().showTipNotification(ResManager.loadKDString("最多支持20个选项。",
                        "IndicatorsConfigPlugin_2", "sihc-soeem-formplugin", new Object[0]));
                evt.setCancel(true);
            }
        }
    }

    /**
     * Turns the id-to-name map into combo items in the map's iteration order, caches them as JSON
     * under optionnamecache for addDyComboItem, and sets them on the reason combo; an empty map
     * empties the combo.
     */
    private void dydeleteComboEdit(Map<String, String> optionMap) {
        List<ComboItem> comboItems = Lists.newArrayListWithExpectedSize(optionMap.size());
        for (Map.Entry<String, String> entry : optionMap.entrySet()) {
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(new LocaleString(entry.getValue()));
            comboItem.setValue(entry.getKey());
            comboItems.add(comboItem);
        }
        getPageCache().put("optionnamecache", SerializationUtils.toJsonString(comboItems));
        ComboEdit comboEdit = (ComboEdit) this.getControl("resonoptionreq");
        comboEdit.setComboItems(comboItems);
    }

    /**
     * 将界面中评估项的isNeedsOpt必填的字段值回填到选项中去
     *
     * @param isresrequireMap
     * @param entryentity
     */
    private void setIsNeedresOpt(Map<DynamicObject, String> isresrequireMap, DynamicObjectCollection entryentity) {
        Set<DynamicObject> dynamicObjects = isresrequireMap.keySet();
        Set<String> selectSets = Sets.newHashSetWithExpectedSize(16);
        for (DynamicObject dynamicObject : dynamicObjects) {
            // Collects the value at property index 2 of each flagged row and compares it with
            // every row's optname, so flags follow names rather than row positions.
            String name = (String) dynamicObject.get(2);
            selectSets.add(name);
        }
        // Every row is written, clearing the flag on unselected rows as well as setting it on
        // selected ones.
        for (int i = 0; i < entryentity.size(); i++) {
            DynamicObject entryRow = (DynamicObject) entryentity.get(i);
            if (!selectSets.contains(entryRow.get("optname").toString())) {
                getModel().setValue("isneedresopt", Boolean.FALSE, i);
            } else {
                getModel().setValue("isneedresopt", Boolean.TRUE, i);
            }
        }
    }
}
