/*
 * Shows and edits the indicator settings of one content row of an evaluation task, which lives in
 * the view two levels above this form. beforeBindData reads that row's indicator and option
 * sub-entries. It sorts the indicators of the requested area into per-type lists and an
 * indicator-to-options map held in fields, then hands them to the helper to fill the grids.
 * afterBindData uses the same fields to hide empty panels and unused option columns and to set
 * score precision. Edits go back to the parent row through the helper in propertyChanged, while
 * batch dialogs, option pickers and the equal-weight prompt return through closedCallBack and
 * confirmCallBack, keyed by grid or field names; the page cache carries the calculation method and
 * the proposed equal weight between these events.
 */
package kd.sihc.soeem.formplugin.web.task.cont.setindicators;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Vector;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.ClientViewProxy;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.sihc.soeem.business.domain.setindicator.EvalTaskSetIndicatorHelper;
import kd.sihc.soeem.common.constants.tpl.EvaluationTplAreaEnum;

/**
 * 指标配置插件——内容配置面板
 */
public class TaskSetIndicatorPlugin extends HRDynamicFormBasePlugin implements HyperLinkClickListener {
    private static final Log LOG = LogFactory.getLog(TaskSetIndicatorPlugin.class);

    /**
     * 自主设计——单选
     */
    private List<DynamicObject> OPEN_DESIGN_SELECT = new ArrayList<>(10);
    /**
     * 自主设计——多选
     */
    private List<DynamicObject> OPEN_DESIGN_MULTIPLE_SELECT = new ArrayList<>(10);
    /**
     * 自主设计——回答
     */
    private List<DynamicObject> OPEN_DESIGN_ANSWER = new ArrayList<>(10);
    /**
     * 评分项——单选
     */
    private List<DynamicObject> SCORE_SELECT = new ArrayList<>(10);
    /**
     * 评分项——数值
     */
    private List<DynamicObject> SCORE_NUMBER = new ArrayList<>(10);
    /**
     * 指标选项对应map
     */
    private Map<Long, List<DynamicObject>> INDICATOR_TO_OPTION = new HashMap<>(16);

    /**
     * 数值型指标字段
     */
    private List<String> NUMBER_INDICATOR_LIST =
            Arrays.asList("maximum", "minimum", "defaultmum", "needresscorehigh", "needresscorebelow");

    /**
     * Loads the data the grids are built from; the per-type lists and the option map it fills must
     * be in place before afterBindData, which reads them. Each early return (no parent view, no
     * content id, no task view, no matching row) leaves every list and the map empty, so the grids
     * of the requested area stay empty and afterBindData hides their panels.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        String area = (String) getView().getFormShowParameter().getCustomParam("areacode");
        LOG.info("beforeBindData area: {}", area);
        // The content id is cast straight to Long, so the caller has to pass it as a Long; the row
        // it names is looked up in the task view, the grandparent of this form, not in the direct
        // parent.
        Long contentId = (Long) getView().getFormShowParameter().getCustomParam("contententryentityid");
        LOG.info("beforeBindData contentId: {}", contentId);
        IFormView parentView = getView().getParentView();
        if (parentView == null || contentId == null) {
            return;
        }
        IFormView evalTaskView = parentView.getParentView();
        if (evalTaskView == null) {
            return;
        }
        DynamicObject entryRowEntity = EvalTaskSetIndicatorHelper.getContentEntryRowEntity(evalTaskView, contentId);
        if (entryRowEntity == null) {
            return;
        }
        DynamicObjectCollection opEntity = entryRowEntity.getDynamicObjectCollection("optsubentry");
        if (opEntity != null && opEntity.size() > 0) {
            // Groups option rows by their indicator id, so each key maps to that indicator's
            // options in collection order; the map is replaced rather than merged, and it stays
            // the empty map from the field initializer when there are no option rows.
            INDICATOR_TO_OPTION = opEntity.stream().collect(Collectors.groupingBy(dy -> dy.getLong("indicator")));
            LOG.info("beforeBindData indicator_to_option: {}", INDICATOR_TO_OPTION);
        }
        DynamicObjectCollection entryEntity = entryRowEntity.getDynamicObjectCollection("indicatorsubentry");
        if (entryEntity != null && entryEntity.size() > 0) {
            LOG.info("beforeBindData entryEntity :{}", entryEntity);
            // The lists are filled before showIndicator because each grid is built from them; when
            // the indicator collection is empty neither step runs, yet the calculation method
            // below is still cached.
            selectIndicator(entryEntity, area);
            showIndicator(area);
        }

        String method = entryRowEntity.getString("calcmethod");
        // Cached so that afterBindData and showBatchSetForm, which run in later events, can read
        // the method without walking the view chain again; the value "2" hides the weight columns.
        getPageCache().put("calcmethod", method);

    }

    /**
     * 给分录赋值指标
     * 
     * @param area
     */
    private void showIndicator(String area) {
        // Builds the grids of one area from the lists filled by selectIndicator, passing the
        // view-status flag and the option map to the grids that carry options; an area that is
        // neither open design nor score builds nothing. Only the score branch refreshes the weight
        // total label.
        boolean isViewStatus = OperationStatus.VIEW == getView().getFormShowParameter().getStatus();
        if (HRStringUtils.equals(EvaluationTplAreaEnum.OPEN_DESIGN.getCode(), area)) {
            // 自由设计
            // 单选分录赋值
            EvalTaskSetIndicatorHelper.createOpenDesignSelectEntryEntity(getView(), OPEN_DESIGN_SELECT,
                    INDICATOR_TO_OPTION, isViewStatus);
            // 多选分录赋值
            EvalTaskSetIndicatorHelper.createOpenDesignMultipleSelectEntryEntity(getView(),
                    OPEN_DESIGN_MULTIPLE_SELECT, INDICATOR_TO_OPTION, isViewStatus);
            // 回答分录赋值
            EvalTaskSetIndicatorHelper.createOpenDesignAnswerEntryEntity(getView(), OPEN_DESIGN_ANSWER);
        } else if (HRStringUtils.equals(EvaluationTplAreaEnum.SCORE.getCode(), area)) {
            // 评分
            // 数值型分录赋值
            EvalTaskSetIndicatorHelper.createScoreNumberEntryEntity(getView(), SCORE_NUMBER);
            // 单选分录赋值
            EvalTaskSetIndicatorHelper.createScoreSelectEntryEntity(getView(), SCORE_SELECT, INDICATOR_TO_OPTION,
                    isViewStatus);
            // Runs after both score grids are filled, so the total label reflects the stored
            // weights from the start.
            setWeightNumber();
        }
    }

    /**
     * Sums the stored "weight" of the score indicators straight from the source rows in the two
     * score lists, not from the grid model. For example numeric weights 30 and 20 plus a
     * single-choice weight of 50 give "100%"; a total of 0 leaves the label text untouched,
     * whereas setShowWeight writes "0%".
     */
    private void setWeightNumber() {
        int weight = 0;
        if (SCORE_NUMBER != null && SCORE_NUMBER.size() > 0) {
            weight = SCORE_NUMBER.stream().mapToInt(dy -> dy.getInt("weight")).sum();
        }
        if (SCORE_SELECT != null && SCORE_SELECT.size() > 0) {
            weight += SCORE_SELECT.stream().mapToInt(dy -> dy.getInt("weight")).sum();
        }
        if (weight > 0) {
            Label label = this.getView().getControl("labelap32");
            label.setText(weight + "%");
        }
    }

    /**
     * 获取指定区域的指标集
     *
     * @param entryEntity
     * @param area
     */
    private void selectIndicator(DynamicObjectCollection entryEntity, String area) {
        // With no area no indicator is gathered, so every list stays empty.
        if (HRStringUtils.isEmpty(area)) {// 为空
            return;
        }
        // Only rows whose area code equals the requested one and that carry a type are kept; they
        // keep their source order within each list, which is the order the grids are built in.
        for (DynamicObject entry : entryEntity) {
            String areaCode = entry.getString("areacode");
            if (HRStringUtils.equals(area, areaCode)) {
                String indicatorType = entry.getString("indicatortype");
                if (HRStringUtils.isNotEmpty(indicatorType)) {
                    addIndicatorToList(area, indicatorType, entry);
                }
            }
        }
    }

    /**
     * Routes a row by area and type code: in the score area "A" goes to single-choice and "C" to
     * numeric; in the open design area "A", "B" and "D" go to single-choice, multiple-choice and
     * answer. Any other code, such as "B" in the score area, is dropped silently.
     */
    private void addIndicatorToList(String area, String indicatorType, DynamicObject entry) {
        if (HRStringUtils.equals(EvaluationTplAreaEnum.SCORE.getCode(), area)) {// 评分项
            if (HRStringUtils.equals("A", indicatorType)) {// 单选
                SCORE_SELECT.add(entry);
            } else if (HRStringUtils.equals("C", indicatorType)) {// 数值型
                SCORE_NUMBER.add(entry);
            }
        } else if (HRStringUtils.equals(EvaluationTplAreaEnum.OPEN_DESIGN.getCode(), area)) {// 自由设计
            if (HRStringUtils.equals("A", indicatorType)) {// 单选
                OPEN_DESIGN_SELECT.add(entry);
            } else if (HRStringUtils.equals("B", indicatorType)) {// 多选
                OPEN_DESIGN_MULTIPLE_SELECT.add(entry);
            } else if (HRStringUtils.equals("D", indicatorType)) {// 回答
                OPEN_DESIGN_ANSWER.add(entry);
            }
        }
    }

    /**
     * Decides what is visible once the grids hold data, reading grid sizes from the model and the
     * lists and option map filled in beforeBindData, so it relies on that event having run first.
     * Whatever branch is taken, it ends by showing the "set equal weight" link and hiding the
     * "equal weight set" link.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String area = (String) getView().getFormShowParameter().getCustomParam("areacode");
        if (HRStringUtils.isEmpty(area)) {
            this.getView().setVisible(Boolean.FALSE, "opendesignarea", "scorearea");
        } else if (HRStringUtils.equals(EvaluationTplAreaEnum.OPEN_DESIGN.getCode(), area)) {
            this.getView().setVisible(Boolean.TRUE, "opendesignarea");
            this.getView().setVisible(Boolean.FALSE, "scorearea");
            // 自主选择
            int size = this.getModel().getEntryEntity("openselectentryentity").size();
            if (size == 0) {
                this.getView().setVisible(Boolean.FALSE, "flexpanelap");
            }
            // 自主多选
            int multiSize = this.getModel().getEntryEntity("openmultientryentity").size();
            if (multiSize == 0) {
                this.getView().setVisible(Boolean.FALSE, "flexpanelap1");
            }
            // 自主回答
            int answerSize = this.getModel().getEntryEntity("openanswerentryentity").size();
            if (answerSize == 0) {
                this.getView().setVisible(Boolean.FALSE, "flexpanelap2");
            }
            if (size == 0 && multiSize == 0 && answerSize == 0) {
                this.getView().setVisible(Boolean.TRUE, "blankflexpanelap");
            } else {
                this.getView().setVisible(Boolean.FALSE, "blankflexpanelap");
            }
        } else if (HRStringUtils.equals(EvaluationTplAreaEnum.SCORE.getCode(), area)) {
            this.getView().setVisible(Boolean.TRUE, "scorearea");
            this.getView().setVisible(Boolean.FALSE, "opendesignarea");
            // Under calculation method "2", read from the value beforeBindData cached, the weight
            // columns of both score grids and the weight summary panel are hidden.
            String method = getPageCache().get("calcmethod");
            // 评分项目标数值型
            int size = this.getModel().getEntryEntity("scorenumberentryentity").size();
            if (size == 0) {
                this.getView().setVisible(Boolean.FALSE, "flexpanelap7");
            } else {
                // 数值型指标
                setScoreNumberSc();
                if (HRStringUtils.equals("2", method)) {
                    this.getView().setVisible(Boolean.FALSE, "weight");
                }
            }
            // 评分项目标单选
            int selectSize = this.getModel().getEntryEntity("scoreselectentryentity").size();
            if (selectSize == 0) {
                this.getView().setVisible(Boolean.FALSE, "flexpanelap21");
            } else {
                // 单选指标
                // 获取最大选项数量
                List<Long> scoreSelectIdList =
                        SCORE_SELECT.stream().map(dy -> dy.getLong("id")).collect(Collectors.toList());
                // The widest single-choice indicator sets how many option columns are needed: map
                // entries whose key is among the ids of the score single-choice rows are kept, and
                // the largest option count among them wins, or 0 when none match.
                int maxOption = INDICATOR_TO_OPTION.entrySet().stream()
                        .filter(entry -> scoreSelectIdList.contains(entry.getKey())).map(Map.Entry::getValue)
                        .mapToInt(List::size).filter(option -> option >= 0).max().orElse(0);
                // 隐藏其他的选项
                if (maxOption < 20) {
                    // The grid has twenty fixed option/score column pairs numbered 0 to 19; a
                    // maximum of 3 hides option3 to option19 and score3 to score19, and a maximum
                    // of 0 hides all twenty pairs.
                    for (int index = maxOption; index < 20; index++) {
                        this.getView().setVisible(Boolean.FALSE, "option" + index, "score" + index);
                    }
                }
                // 禁用无用选项
                setOptionDisEnable(maxOption);
                // 单选指标
                setScoreSelectSc(maxOption);
                if (HRStringUtils.equals("2", method)) {
                    this.getView().setVisible(Boolean.FALSE, "weightss");
                }
            }
            // The summary panel goes when both score grids are empty or whenever the method is
            // "2", even with rows present; the blank placeholder below depends only on emptiness.
            if ((selectSize == 0 && size == 0) || HRStringUtils.equals("2", method)) {
                // 单选、数值型都为空，或计算方式为2
                this.getView().setVisible(Boolean.FALSE, "flexpanelap11");
            }
            if (selectSize == 0 && size == 0) {
                this.getView().setVisible(Boolean.TRUE, "blankflexpanelap");
            } else {
                this.getView().setVisible(Boolean.FALSE, "blankflexpanelap");
            }
        } else {
            this.getView().setVisible(Boolean.FALSE, "opendesignarea", "scorearea");
        }

        // Resets the equal-weight links to their unselected state on every bind, since only
        // confirmCallBack sets the selected state.
        this.getView().setVisible(Boolean.FALSE, "selectedvector");
        this.getView().setVisible(Boolean.TRUE, "selectvector");
    }

    /**
     * 单选指标精度
     *
     * @param maxOption
     */
    private void setScoreSelectSc(int maxOption) {
        // Sets the editor property "sc" on score0 to score(maxOption-1) using the accuracy the
        // helper derives from this view; with no parent view or a maxOption of 0 nothing is set,
        // and a maxOption of 2 touches score0 and score1 only.
        IFormView parentView = getView().getParentView();
        if (parentView != null && maxOption > 0) {
            // 获取计算结果精度
            int sc = EvalTaskSetIndicatorHelper.getAccuracy(getView());
            ClientViewProxy clientViewProxy = (ClientViewProxy) getView().getService(IClientViewProxy.class);
            for (int index = 0; index < maxOption; index++) {
                // The property goes to the client through a method call on the grid control, one
                // call per visible score column.
                clientViewProxy.invokeControlMethod("scoreselectentryentity", "setColEditorProp",
                        new Object[] {"score" + index, "sc", sc});
            }
        }
    }

    /**
     * 数值型指标精度
     */
    private void setScoreNumberSc() {
        // Applies the same accuracy to the five numeric columns that NUMBER_INDICATOR_LIST also
        // names, so bounds, default and the two reason thresholds share one precision; it is
        // skipped when there is no parent view.
        IFormView parentView = getView().getParentView();
        if (parentView != null) {
            // 获取计算结果精度
            int sc = EvalTaskSetIndicatorHelper.getAccuracy(getView());
            ClientViewProxy clientViewProxy = (ClientViewProxy) getView().getService(IClientViewProxy.class);
            clientViewProxy.invokeControlMethod("scorenumberentryentity", "setColEditorProp",
                    new Object[] {"maximum", "sc", sc});
            clientViewProxy.invokeControlMethod("scorenumberentryentity", "setColEditorProp",
                    new Object[] {"minimum", "sc", sc});
            clientViewProxy.invokeControlMethod("scorenumberentryentity", "setColEditorProp",
                    new Object[] {"defaultmum", "sc", sc});
            clientViewProxy.invokeControlMethod("scorenumberentryentity", "setColEditorProp",
                    new Object[] {"needresscorebelow", "sc", sc});
            clientViewProxy.invokeControlMethod("scorenumberentryentity", "setColEditorProp",
                    new Object[] {"needresscorehigh", "sc", sc});
        }
    }

    /**
     * 禁用无用选项
     *
     * @param max
     */
    private void setOptionDisEnable(int max) {
        // Disables, row by row, the score cells between the option count of that row's indicator
        // and max. Nothing is disabled with at most one row or a max of 1 or less. Example: max 4
        // and a row whose indicator has 2 options disables score2 and score3 in that row only.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("scoreselectentryentity");
        if (entryEntity == null || entryEntity.size() <= 1 || max <= 1) {
            return;
        }
        for (int index = 0; index < entryEntity.size(); index++) {
            // Rows with no indicator (id 0), or whose indicator has no options in the map, stay
            // fully enabled.
            long indicatorId = entryEntity.get(index).getLong("indicatorss");
            if (indicatorId == 0) {
                continue;
            }
            List<DynamicObject> options = INDICATOR_TO_OPTION.get(indicatorId);
            if (options == null || options.size() == 0) {
                continue;
            }
            if (options.size() < max) {// 需要禁用
                for (int optIndex = options.size(); optIndex < max; optIndex++) {
                    this.getView().setEnable(Boolean.FALSE, index, "score" + optIndex);
                }
            }
        }
    }

    /**
     * Registers this plugin for hyperlink cells in all five grids, for the five batch-setting
     * labels and for the two equal-weight links; click and hyperLinkClick then dispatch on the
     * control key or field name.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entry = this.getView().getControl("openselectentryentity");
        entry.addHyperClickListener(this);
        EntryGrid openMultiEntry = this.getView().getControl("openmultientryentity");
        openMultiEntry.addHyperClickListener(this);
        EntryGrid answerEntry = this.getView().getControl("openanswerentryentity");
        answerEntry.addHyperClickListener(this);
        EntryGrid scoreEntry = this.getView().getControl("scorenumberentryentity");
        scoreEntry.addHyperClickListener(this);
        EntryGrid scoreSelectEntry = this.getView().getControl("scoreselectentryentity");
        scoreSelectEntry.addHyperClickListener(this);
        // 批量设置
        Label label = this.getView().getControl("batchset");
        label.addClickListener(this);
        Label label1 = this.getView().getControl("batchsetom");
        label1.addClickListener(this);
        Label label2 = this.getView().getControl("batchsetoa");
        label2.addClickListener(this);
        Label label3 = this.getView().getControl("batchsetsn");
        label3.addClickListener(this);
        Label label4 = this.getView().getControl("batchsetss");
        label4.addClickListener(this);
        // 设置均分权重
        Vector vector = this.getView().getControl("selectedvector");
        vector.addClickListener(this);
        Vector selectVector = this.getView().getControl("selectvector");
        selectVector.addClickListener(this);

    }

    /**
     * 单选设置选项
     *
     * @param entry
     */
    private void showScoreSelectOptionForm(DynamicObject entry) {
        // 选项集合
        List<Map<String, Object>> optionList = new ArrayList<>(10);
        // 获取选项的数量
        for (int index = 0; index < 20; index++) {
            // Reads option/score pairs from option0 onward and stops at the first empty option, so
            // options after a gap are never sent; each pair becomes a map with the option text
            // under "name" and its score under "number". If option0 is empty no dialog opens.
            String option = entry.getString("option" + index);
            if (HRStringUtils.isEmpty(option)) {
                break;
            }
            BigDecimal score = entry.getBigDecimal("score" + index);
            Map<String, Object> map = new HashMap<>(2);
            map.put("name", option);
            map.put("number", score);
            optionList.add(map);
        }
        if (optionList.size() == 0) {
            return;
        }
        // Unlike the open design links, which send a ";"-joined string, this sends a list of maps
        // built from the row itself, with indicator type "2" in place of "1"; the close callback
        // id matches the "needreasonoptionss" case in closedCallBack.
        String selectReason = entry.getString("needreasonoptionss");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("soeem_taskselectoptions");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack callBack = new CloseCallBack(this, "needreasonoptionss");
        parameter.setCloseCallBack(callBack);
        parameter.setCustomParam("option", optionList);
        parameter.setCustomParam("needreasonoption", selectReason);
        parameter.setCustomParam("indicatortype", "2");// 评分单选
        // 获取计算结果精度
        parameter.setCustomParam("scoreaccuracy", EvalTaskSetIndicatorHelper.getAccuracy(getView()));
        this.getView().showForm(parameter);
    }

    /**
     * Rebuilds the option names of one indicator from the parent task's content row rather than
     * the cached map, joined with ";", so options "Yes" and "No" give "Yes;No". It returns null
     * for id 0 or when the view chain or row is missing, and an empty string when the indicator
     * has no options; either way the caller opens no dialog.
     */
    private String getOptionsByIndicatorId(long indicatorId) {
        if (indicatorId == 0) {
            return null;
        }
        IFormView parentView = getView().getParentView();
        if (parentView == null) {
            return null;
        }
        Long contentId = (Long) getView().getFormShowParameter().getCustomParam("contententryentityid");
        IFormView evalTaskView = parentView.getParentView();
        if (evalTaskView == null || contentId == null) {
            return null;
        }
        DynamicObject entryRowEntity = EvalTaskSetIndicatorHelper.getContentEntryRowEntity(evalTaskView, contentId);
        if (entryRowEntity == null) {
            return null;
        }
        DynamicObjectCollection entryEntity = entryRowEntity.getDynamicObjectCollection("optsubentry");
        return entryEntity.stream().filter(entry -> indicatorId == entry.getLong("indicator"))
                .map(entry -> entry.getString("optname")).collect(Collectors.joining(";"));
    }

    /**
     * Maps each registered control key to an action; the batch-setting labels pass the grid key as
     * callback id so closedCallBack can route the result to the matching helper. Both open design
     * choice grids share one batch dialog form.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        switch (key) {
            case "batchset":// 自主选择的批量设置
                showBatchSetForm("soeem_taskbatchsetoselect", "openselectentryentity");
                break;
            case "batchsetom":// 自主多选-批量设置
                showBatchSetForm("soeem_taskbatchsetoselect", "openmultientryentity");
                break;
            case "batchsetoa":// 自主回答-批量设置
                showBatchSetForm("soeem_taskbatchsetoanswer", "openanswerentryentity");
                break;
            case "batchsetsn":// 评分项-数值型-批量设置
                showBatchSetForm("soeem_taskbatchsetsnumber", "scorenumberentryentity");
                break;
            case "batchsetss":// 评分项-单选-批量设置
                showBatchSetForm("soeem_taskbatchsetsselect", "scoreselectentryentity");
                break;
            case "selectvector":// 均分权重-超链接
                showConfirmForm();
                break;
            // Cancelling only swaps the links back; weights already written stay as they are.
            case "selectedvector":// 取消均分权重-超链接
                this.getView().setVisible(Boolean.FALSE, "selectedvector");
                this.getView().setVisible(Boolean.TRUE, "selectvector");
                break;
            default:
                break;
        }
    }

    /**
     * Acts only when the user confirms the "selectvector" prompt, applying the weight that
     * showConfirmForm cached; with an empty cache nothing changes and the links keep their state.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            String callBackId = messageBoxClosedEvent.getCallBackId();
            if (HRStringUtils.equals("selectvector", callBackId)) {// 均分权重
                String cache = getPageCache().get("weight");
                if (HRStringUtils.isNotEmpty(cache)) {
                    int weight = Integer.parseInt(cache);
                    int numberSize = this.getModel().getEntryEntity("scorenumberentryentity").size();
                    if (numberSize > 0) {
                        for (int index = 0; index < numberSize; index++) {
                            // Every numeric row gets the same share in "weight" and every
                            // single-choice row in "weightss", overwriting any weights typed
                            // before.
                            this.getModel().setValue("weight", weight, index);
                        }
                    }
                    int selectSize = this.getModel().getEntryEntity("scoreselectentryentity").size();
                    if (selectSize > 0) {
                        for (int index = 0; index < selectSize; index++) {
                            this.getModel().setValue("weightss", weight, index);
                        }
                    }
                    // 显示权重总和
                    Label label = this.getView().getControl("labelap32");
                    // The total is the share times the row count, so rounding shows in the label:
                    // 3 indicators at 33 give "99%", at 34 give "102%".
                    label.setText(weight * (numberSize + selectSize) + "%");
                    this.getView().setVisible(Boolean.TRUE, "selectedvector");
                    this.getView().setVisible(Boolean.FALSE, "selectvector");
                }
            }
        }
    }

    /**
     * Proposes an equal share of 100 across all score indicators of both grids, rounded by the
     * task's carry type: "20" rounds up, "30" rounds down, anything else, including the "10" used
     * with no parent view, rounds to nearest. For 6 indicators 100/6 = 16.67 gives 17, 16 and 17
     * respectively. With no rows no prompt appears.
     */
    private void showConfirmForm() {
        DynamicObjectCollection numberEntity = this.getView().getModel().getEntryEntity("scorenumberentryentity");
        DynamicObjectCollection selectEntity = this.getView().getModel().getEntryEntity("scoreselectentryentity");
        int indicatorNumber = numberEntity.size() + selectEntity.size();
        if (indicatorNumber > 0) {
            IFormView parentView = getView().getParentView();
            String carryType = "10";
            if (parentView != null) {
                carryType = EvalTaskSetIndicatorHelper.getCarryType(getView());
            }
            int weight = 0;
            if (HRStringUtils.equals("20", carryType)) {
                weight = (int) Math.ceil(100.0d / indicatorNumber);
            } else if (HRStringUtils.equals("30", carryType)) {
                weight = (int) Math.floor(100.0d / indicatorNumber);
            } else {
                weight = (int) Math.round(100.0d / indicatorNumber);
            }
            // The share is cached before the prompt so confirmCallBack, in a later event, applies
            // exactly the value shown, and setVector compares later edits against it.
            this.getPageCache().put("weight", String.valueOf(weight));
            String message =
                    String.format(ResManager.loadKDString("所有指标将均分权重，均分权重：%s，是否确认？", "TaskSetIndicatorPlugin_0",
                            "sihc-soeem-formplugin", new Object[0]), weight + "%");
            this.getView().showConfirm(message, MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener("selectvector", this));
        }
    }

    /**
     * 批量设置的操作
     * 
     * @param formId
     * @param callBackId
     */
    private void showBatchSetForm(String formId, String callBackId) {
        // Opens a modal batch dialog for the selected rows of one grid, whose key doubles as
        // callback id, passing the score accuracy and the cached calculation method; with no row
        // selected it shows a tip and opens nothing.
        if (HRStringUtils.isEmpty(formId) || HRStringUtils.isEmpty(callBackId)) {
            return;
        }
        EntryGrid entryGrid = this.getControl(callBackId);
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows == null || selectRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "TaskSetIndicatorPlugin_1",
                    "sihc-soeem-formplugin", new Object[0]));
            return;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack callBack = new CloseCallBack(this, callBackId);
        parameter.setCloseCallBack(callBack);
        // 评分精度
        int sc = EvalTaskSetIndicatorHelper.getAccuracy(getView());
        parameter.setCustomParam("scoreaccuracy", sc);
        parameter.setCustomParam("calcmethod", getPageCache().get("calcmethod"));
        this.getView().showForm(parameter);
    }

    /**
     * Routes dialog results by callback id: grid keys go to the batch-setting helpers, field keys
     * to reason-option handling. In the three reason cases an empty return leaves the row
     * untouched; otherwise the returned text is written to the grid's current row and the helper
     * sets that row's reason-required flag.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        String returnData;
        switch (actionId) {
            case "openselectentryentity":// 自主选择
                EvalTaskSetIndicatorHelper.batchSettingOpenSelect(getView(), closedCallBackEvent, actionId);
                break;
            case "openmultientryentity":// 自主多选
                EvalTaskSetIndicatorHelper.batchSettingOpenMultiSelect(getView(), closedCallBackEvent, actionId);
                break;
            case "openanswerentryentity":// 自主回答
                EvalTaskSetIndicatorHelper.batchSettingOpenAnswer(getView(), closedCallBackEvent, actionId);
                break;
            case "scorenumberentryentity":// 评分-数值型
                EvalTaskSetIndicatorHelper.batchSettingScoreNumber(getView(), closedCallBackEvent, actionId);
                break;
            case "scoreselectentryentity":// 评分-单选
                EvalTaskSetIndicatorHelper.batchSettingScoreSelect(getView(), closedCallBackEvent, actionId);
                break;
            case "needreasonoption":// 自主设计-需要原因的选项
                returnData = (String) closedCallBackEvent.getReturnData();
                if (HRStringUtils.isEmpty(returnData)) {
                    return;
                }
                // The row is taken as the grid's current row at close time, so the value lands on
                // whichever row is current then.
                int index = this.getView().getModel().getEntryCurrentRowIndex("openselectentryentity");
                this.getView().getModel().setValue("needreasonoption", returnData, index);
                // 设置原因是否必填
                EvalTaskSetIndicatorHelper.setReasonRequired(returnData, this.getView(), index, "isresrequired");
                break;
            case "needreasonoptionom":// 自主多选-需要原因的分析项
                String multiReturnData = (String) closedCallBackEvent.getReturnData();
                if (HRStringUtils.isEmpty(multiReturnData)) {
                    return;
                }
                int multiIndex = this.getView().getModel().getEntryCurrentRowIndex("openmultientryentity");
                this.getView().getModel().setValue("needreasonoptionom", multiReturnData, multiIndex);
                // 设置原因是否必填
                EvalTaskSetIndicatorHelper.setReasonRequired(multiReturnData, this.getView(), multiIndex,
                        "isresrequiredoa");
                break;
            case "needreasonoptionss":// 需要原因的分析项
                String scoreReturnData = (String) closedCallBackEvent.getReturnData();
                if (HRStringUtils.isEmpty(scoreReturnData)) {
                    return;
                }
                int scoreIndex = this.getView().getModel().getEntryCurrentRowIndex("scoreselectentryentity");
                this.getView().getModel().setValue("needreasonoptionss", scoreReturnData, scoreIndex);
                // 设置原因是否必填
                EvalTaskSetIndicatorHelper.setReasonRequired(scoreReturnData, this.getView(), scoreIndex,
                        "isresrequiredss");
                break;
            default:
                break;
        }
    }

    /**
     * Only the first change in the change set is used, and the field name is matched by prefix in
     * a fixed order, so "weight" also covers "weightss", "needreasonoption" covers its "om" and
     * "ss" variants, and "score" covers score0 to score19. The numeric list is checked last by
     * exact name; none of its names begins with an earlier prefix.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String name = args.getProperty().getName();
        ChangeData changeData = args.getChangeSet()[0];
        if (HRStringUtils.isEmpty(name)) {
            return;
        }
        if (HRStringUtils.startsWithIgnoreCase(name, "isrequired")) {
            // 是否必填
            EvalTaskSetIndicatorHelper.syncIndicatorToParent(this.getView(), "isrequired", changeData);
        } else if (HRStringUtils.startsWithIgnoreCase(name, "pclayout")) {
            // 布局
            EvalTaskSetIndicatorHelper.syncIndicatorToParent(this.getView(), "pclayout", changeData);
        } else if (HRStringUtils.startsWithIgnoreCase(name, "needreasonoption")) {
            // 需要原因的选项
            EvalTaskSetIndicatorHelper.syncOptionToParent(this.getView(), "isneedresopt", changeData);
        } else if (HRStringUtils.startsWithIgnoreCase(name, "isresrequired")) {
            // 原因是否必填
            EvalTaskSetIndicatorHelper.syncIndicatorToParent(this.getView(), "isresrequired", changeData);
        } else if (HRStringUtils.startsWithIgnoreCase(name, "weight")) {
            // 权重
            EvalTaskSetIndicatorHelper.syncIndicatorToParent(this.getView(), "weight", changeData);
            // A weight edit first resets the equal-weight links unless it matches the cached
            // share, then recomputes the total from the grids.
            setVector(changeData);
            setShowWeight();
        } else if (HRStringUtils.startsWithIgnoreCase(name, "score")) {
            // 分值
            EvalTaskSetIndicatorHelper.syncOptionScoreToParent(this.getView(), "optscore", changeData, name);
        } else if (NUMBER_INDICATOR_LIST.contains(name)) {
            EvalTaskSetIndicatorHelper.syncIndicatorToParent(this.getView(), name, changeData);
            EvalTaskSetIndicatorHelper.setNumberReasonRequired(this.getView(), name, changeData);
        }
    }

    /**
     * Unlike setWeightNumber, it sums the live grid values ("weight" in the numeric grid,
     * "weightss" in the single-choice grid) and always writes the label, so a total of 0 shows
     * "0%".
     */
    private void setShowWeight() {
        int weight = 0;
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("scorenumberentryentity");
        if (entryEntity != null && entryEntity.size() > 0) {
            weight = entryEntity.stream().mapToInt(dy -> dy.getInt("weight")).sum();
        }
        DynamicObjectCollection entryEntity1 = this.getModel().getEntryEntity("scoreselectentryentity");
        if (entryEntity1 != null && entryEntity1.size() > 0) {
            weight += entryEntity1.stream().mapToInt(dy -> dy.getInt("weightss")).sum();
        }
        Label label = this.getView().getControl("labelap32");
        label.setText(weight + "%");
    }

    /**
     * The "equal weight set" link stays only while the new value equals the cached share as text;
     * a null value, no cached share or any other value, such as 30 against a cached "25", switches
     * back to the "set equal weight" link.
     */
    private void setVector(ChangeData changeData) {
        Object newValue = changeData.getNewValue();
        if (newValue != null) {
            String weight = this.getPageCache().get("weight");
            if (HRStringUtils.isEmpty(weight)) {
                this.getView().setVisible(Boolean.FALSE, "selectedvector");
                this.getView().setVisible(Boolean.TRUE, "selectvector");
            } else if (!HRStringUtils.equals(weight, newValue.toString())) {
                this.getView().setVisible(Boolean.FALSE, "selectedvector");
                this.getView().setVisible(Boolean.TRUE, "selectvector");
            }
        } else {
            this.getView().setVisible(Boolean.FALSE, "selectedvector");
            this.getView().setVisible(Boolean.TRUE, "selectvector");
        }
    }

    /**
     * Ignored in view status. Each reason-option link opens the option picker modal for the
     * clicked row with the field name as callback id, which closedCallBack matches; open design
     * rows get the indicator's option names as one ";"-joined string, while score rows go through
     * showScoreSelectOptionForm.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        String fieldKey = hyperLinkClickEvent.getFieldName();
        LOG.info("cellClick fieldKey: {}", fieldKey);
        if (HRStringUtils.equals(OperationStatus.VIEW.name(), getView().getFormShowParameter().getStatus().name())) {
            return;
        }
        int row = hyperLinkClickEvent.getRowIndex();
        LOG.info("cellClick row : {}", row);
        if (HRStringUtils.equals("needreasonoption", fieldKey)) {
            // 自由设计 单选分录 的需要原因的选项
            DynamicObject entry = (DynamicObject) getView().getModel().getEntryRowEntity("openselectentryentity", row);
            if (entry == null) {
                return;
            }
            // 获取指标的选项
            String options = getOptionsByIndicatorId(entry.getLong("indicator"));
            // An empty result, for an indicator without options or a task row that can't be found,
            // opens nothing.
            if (HRStringUtils.isEmpty(options)) {
                return;
            }
            // 获取已选的选项
            String selectReason = entry.getString("needreasonoption");
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("soeem_taskselectoptions");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            CloseCallBack callBack = new CloseCallBack(this, fieldKey);
            parameter.setCloseCallBack(callBack);
            parameter.setCustomParam("option", options);
            parameter.setCustomParam("needreasonoption", selectReason);
            parameter.setCustomParam("indicatortype", "1");// 普通的单选
            this.getView().showForm(parameter);
        } else if (HRStringUtils.equals("needreasonoptionom", fieldKey)) {
            // 自由设计 多选分录 的需要原因的分析项
            DynamicObject entry = (DynamicObject) getView().getModel().getEntryRowEntity("openmultientryentity", row);
            if (entry == null) {
                return;
            }
            // Multiple-choice rows keep their indicator in "indicatorom", not "indicator".
            String options = getOptionsByIndicatorId(entry.getLong("indicatorom"));
            if (HRStringUtils.isEmpty(options)) {
                return;
            }
            // 获取已选的选项
            String selectReason = entry.getString("needreasonoptionom");
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("soeem_taskselectoptions");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            CloseCallBack callBack = new CloseCallBack(this, fieldKey);
            parameter.setCloseCallBack(callBack);
            parameter.setCustomParam("option", options);
            parameter.setCustomParam("needreasonoption", selectReason);
            parameter.setCustomParam("indicatortype", "1");// 普通的多选
            this.getView().showForm(parameter);
        } else if (HRStringUtils.equals("needreasonoptionss", fieldKey)) {
            // 评分项-单选
            DynamicObject entry = (DynamicObject) getView().getModel().getEntryRowEntity("scoreselectentryentity", row);
            if (entry == null) {
                return;
            }
            this.showScoreSelectOptionForm(entry);
        }
    }

}
