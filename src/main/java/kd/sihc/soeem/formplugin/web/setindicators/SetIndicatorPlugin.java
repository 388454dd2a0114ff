/*
 * Builds and edits the indicator settings of one template area in a child form. It takes indicator
 * and option rows from the parent view and pushes edits back through SetIndicatorHelper. Before
 * binding, parent rows for the requested area are split by indicator type into lists, and options
 * are grouped by indicator id. The helper builds the grids from these, then afterBindData adjusts
 * panels, option columns, precision and enabled cells. Clicks open batch or option dialogs whose
 * close callbacks are routed by action id, field edits sync by name prefix, and even weight
 * splitting passes its computed weight through the page cache from prompt to confirm callback.
 */
package kd.sihc.soeem.formplugin.web.setindicators;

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
import kd.sihc.soeem.business.domain.setindicator.SetIndicatorHelper;
import kd.sihc.soeem.common.constants.tpl.EvaluationTplAreaEnum;

/**
 * @description: 指标设置插件
 */
public class SetIndicatorPlugin extends HRDynamicFormBasePlugin implements HyperLinkClickListener {

    private static final Log LOG = LogFactory.getLog(SetIndicatorPlugin.class);

    /**
     * Open-design rows of indicator type A, appended by addIndicatorToList during beforeBindData
     * and handed to the helper to build the single-choice grid; nothing in this class clears it.
     */
    private List<DynamicObject> OPEN_DESIGN_SELECT = new ArrayList<>(10); // 开放设计-单选题指标集

    /**
     * Open-design rows of type B, filled the same way for the multiple-choice grid.
     */
    private List<DynamicObject> OPEN_DESIGN_MULTIPLE_SELECT = new ArrayList<>(10);// 开放设计-多选题指标集

    /**
     * Open-design rows of type D, filled the same way for the question-and-answer grid.
     */
    private List<DynamicObject> OPEN_DESIGN_ANSWER = new ArrayList<>(10);// 开放设计-问答题指标集

    /**
     * Score-area rows of type A; besides building the drop-down grid, their weights feed
     * setWeightNumber and their ids pick which option groups count toward the column maximum in
     * afterBindData.
     */
    private List<DynamicObject> SCORE_SELECT = new ArrayList<>(10);// 评分设置-下拉选择指标集

    /**
     * Score-area rows of type C, used for the numeric-score grid and the initial weight total.
     */
    private List<DynamicObject> SCORE_NUMBER = new ArrayList<>(10);// 评分设置-数字评分指标集

    /**
     * Parent option rows grouped by their indicator id; left empty when the parent has no option
     * rows, so every lookup then misses and no option cell gets disabled.
     */
    private Map<Long, List<DynamicObject>> INDICATOR_TO_OPTION = new HashMap<>(16); // 指标跟选项的关系

    /**
     * Exact field names of the numeric-score grid that propertyChanged syncs under their own name;
     * they are checked only after the prefix cases, so a name here must not start with any of
     * those prefixes to be reached.
     */
    private List<String> NUMBER_INDICATOR_LIST = Arrays.asList("maximum", "minimum", "defaultmum", "needresscorehigh",
        "needresscorebelow");

    /**
     * Reads the area code passed by the opener and, only when a parent view exists, builds the
     * option map before the helper calls in showIndicator that take it, then fills the per-kind
     * lists and grids. With no parent nothing is built here and no calculation method is cached,
     * so afterBindData reads a null method.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        String area = (String)getView().getFormShowParameter().getCustomParam("areacode");
        LOG.info("beforeBindData area: {}", area);
        IFormView parentView = getView().getParentView();
        if (parentView != null) {
            // 从父页面获取选项的值
            DynamicObjectCollection opEntity = parentView.getModel().getEntryEntity("optentryentity");
            if (opEntity != null && opEntity.size() > 0) {
                // Groups option rows by their indicator field, e.g. rows for indicators 7, 7 and 9
                // give {7=[two rows], 9=[one row]}.
                INDICATOR_TO_OPTION =
                    opEntity.stream().collect(Collectors.groupingBy((DynamicObject dy) -> dy.getLong("indicator")));
                LOG.info("beforeBindData indicator_to_option: {}", INDICATOR_TO_OPTION);
            }
            DynamicObjectCollection entryEntity = parentView.getModel().getEntryEntity("indicatorentryentity");
            // Lists and grids are built only when the parent has indicator rows; otherwise the
            // grids stay as bound.
            if (entryEntity != null && entryEntity.size() > 0) {
                LOG.info("beforeBindData entryEntity :{}", entryEntity);
                selectIndicator(entryEntity, area);
                showIndicator(area);
            }
            // 获取计算方式
            String method = parentView.getModel().getDataEntity().getString("calcmethod");
            // Cached so afterBindData can hide weight columns for method "2" without reading the
            // parent again.
            getPageCache().put("calcmethod", method);
        }
    }

    /**
     * Hands the lists for the current area to the helper, passing whether the form was opened in
     * view status; an area code matching neither enum value builds nothing.
     */
    private void showIndicator(String area) {
        boolean isViewStatus = OperationStatus.VIEW == getView().getFormShowParameter().getStatus();
        if (HRStringUtils.equals(EvaluationTplAreaEnum.OPEN_DESIGN.getCode(), area)) {
            // 开放设计-单选题
            SetIndicatorHelper.createOpenDesignSelectEntryEntity(getView(), OPEN_DESIGN_SELECT, INDICATOR_TO_OPTION,
                isViewStatus);
            // 开放设计-多选题
            SetIndicatorHelper.createOpenDesignMultipleSelectEntryEntity(getView(), OPEN_DESIGN_MULTIPLE_SELECT,
                INDICATOR_TO_OPTION, isViewStatus);
            // 开放设计-问答题
            SetIndicatorHelper.createOpenDesignAnswerEntryEntity(getView(), OPEN_DESIGN_ANSWER);
        } else if (HRStringUtils.equals(EvaluationTplAreaEnum.SCORE.getCode(), area)) {
            // 评分设置-数字评分
            SetIndicatorHelper.createScoreNumberEntryEntity(getView(), SCORE_NUMBER);
            // 评分设置-下拉选择
            SetIndicatorHelper.createScoreSelectEntryEntity(getView(), SCORE_SELECT, INDICATOR_TO_OPTION,
                isViewStatus);
            // Only the score area shows a weight total.
            setWeightNumber();
        }
    }

    /**
     * Sums the stored weight of every numeric and drop-down score row, e.g. 30 + 30 + 40 shows
     * "100%" in labelap32; a total of 0 leaves the label untouched, unlike setShowWeight, which
     * always writes it.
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
            Label label = (Label)this.getView().getControl("labelap32");
            label.setText(weight + "%");
        }
    }

    /**
     * Keeps only parent rows whose area code equals the requested one and whose indicator type is
     * set; an empty area skips all rows.
     */
    private void selectIndicator(DynamicObjectCollection entryEntity, String area) {
        if (HRStringUtils.isEmpty(area)) {
            return;
        }
        for (DynamicObject entry : entryEntity) {
            String areaCode = entry.getString("areacode");
            // 区域相等才加到list中
            if (HRStringUtils.equals(area, areaCode)) {
                String indicatorType = entry.getString("indicatortype");
                if (HRStringUtils.isNotEmpty(indicatorType)) {
                    addIndicatorToList(area, indicatorType, entry);
                }
            }
        }
    }

    /**
     * Routes a row by area and type: the score area keeps A (drop-down) and C (numeric), open
     * design keeps A, B and D; any other pair, such as B in the score area, is dropped silently.
     */
    private void addIndicatorToList(String area, String indicatorType, DynamicObject entry) {
        // 评分设置
        if (HRStringUtils.equals(EvaluationTplAreaEnum.SCORE.getCode(), area)) {
            if (HRStringUtils.equals("A", indicatorType)) {
                SCORE_SELECT.add(entry);
            } else if (HRStringUtils.equals("C", indicatorType)) {
                SCORE_NUMBER.add(entry);
            }
            // 开放设计
        } else if (HRStringUtils.equals(EvaluationTplAreaEnum.OPEN_DESIGN.getCode(), area)) {
            if (HRStringUtils.equals("A", indicatorType)) {
                OPEN_DESIGN_SELECT.add(entry);
            } else if (HRStringUtils.equals("B", indicatorType)) {
                OPEN_DESIGN_MULTIPLE_SELECT.add(entry);
            } else if (HRStringUtils.equals("D", indicatorType)) {
                OPEN_DESIGN_ANSWER.add(entry);
            }
        }
    }

    /**
     * Sets panel visibility from the area code and the rows the helper bound, reading the lists
     * and option map filled in beforeBindData; an empty or unknown area hides both areas.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String area = (String)getView().getFormShowParameter().getCustomParam("areacode");
        if (HRStringUtils.isEmpty(area)) {
            getView().setVisible(Boolean.FALSE, "opendesignarea", "scorearea");
        } else if (HRStringUtils.equals(EvaluationTplAreaEnum.OPEN_DESIGN.getCode(), area)) {
            // 开放设计
            getView().setVisible(Boolean.TRUE, "opendesignarea");
            getView().setVisible(Boolean.FALSE, "scorearea");
            // 设置组件布局
            // 开放设计-单选题
            int size = this.getModel().getEntryEntity("openselectentryentity").size();
            // Each empty question grid hides its own panel; the blank panel shows only when all
            // three are empty.
            if (size == 0) {
                getView().setVisible(Boolean.FALSE, "flexpanelap");
            }
            // 开放设计-多选题
            int multiSize = this.getModel().getEntryEntity("openmultientryentity").size();
            if (multiSize == 0) {
                getView().setVisible(Boolean.FALSE, "flexpanelap1");
            }
            // 开放设计-问答题
            int answerSize = this.getModel().getEntryEntity("openanswerentryentity").size();
            if (answerSize == 0) {
                getView().setVisible(Boolean.FALSE, "flexpanelap2");
            }
            // 空白页
            if (size == 0 && multiSize == 0 && answerSize == 0) {
                getView().setVisible(Boolean.TRUE, "blankflexpanelap");
            } else {
                getView().setVisible(Boolean.FALSE, "blankflexpanelap");
            }
        } else if (HRStringUtils.equals(EvaluationTplAreaEnum.SCORE.getCode(), area)) {
            // 评分设置
            getView().setVisible(Boolean.TRUE, "scorearea");
            getView().setVisible(Boolean.FALSE, "opendesignarea");
            // 计算方式
            String method = getPageCache().get("calcmethod");
            // 评分设置-数字评分指标集
            int size = this.getModel().getEntryEntity("scorenumberentryentity").size();
            // Numeric rows get the parent's precision on their columns; under calculation method
            // "2" their weight column is hidden as well.
            if (size == 0) {
                getView().setVisible(Boolean.FALSE, "flexpanelap7");
            } else {
                setScoreNumberSc();
                if (HRStringUtils.equals("2", method)) {
                    getView().setVisible(Boolean.FALSE, "weight");
                }
            }
            // 评分设置-下拉选择
            int selectSize = this.getModel().getEntryEntity("scoreselectentryentity").size();
            if (selectSize == 0) {
                getView().setVisible(Boolean.FALSE, "flexpanelap21");
            } else {
                // The widest option count among drop-down indicators sets how many of the 20 fixed
                // option/score column pairs stay visible: indicators with 2 and 4 options give 4,
                // hiding option4 to option19 and score4 to score19. Groups are matched by the ids
                // of SCORE_SELECT rows, and with no match the maximum is 0, hiding all 20 pairs.
                List<Long> scoreSelectIdList =
                    SCORE_SELECT.stream().map(dy -> dy.getLong("id")).collect(Collectors.toList());
                // 选项最大值
                int maxOption = INDICATOR_TO_OPTION.entrySet().stream()
                    .filter(entry -> scoreSelectIdList.contains(entry.getKey())).map(Map.Entry::getValue)
                    .mapToInt(List::size).filter(option -> option >= 0).max().orElse(0);
                // 超出选项最大值的列不显示
                if (maxOption < 20) {
                    for (int index = maxOption; index < 20; index++) {
                        getView().setVisible(Boolean.FALSE, "option" + index, "score" + index);
                    }
                }
                // Rows with fewer options than the maximum get their surplus score cells disabled,
                // then the visible score columns get the parent's precision.
                setOptionDisEnable(maxOption);
                setScoreSelectSc(maxOption);
                if (HRStringUtils.equals("2", method)) {
                    getView().setVisible(Boolean.FALSE, "weightss");
                }
            }
            // 都没有指标或者计算方式为2时，隐藏该面板
            if ((selectSize == 0 && size == 0) || HRStringUtils.equals("2", method)) {
                getView().setVisible(Boolean.FALSE, "flexpanelap11");
            }
            // 空白页
            if (selectSize == 0 && size == 0) {
                getView().setVisible(Boolean.TRUE, "blankflexpanelap");
            } else {
                getView().setVisible(Boolean.FALSE, "blankflexpanelap");
            }
        } else {
            getView().setVisible(Boolean.FALSE, "opendesignarea", "scorearea");
        }
        // Every path ends with the not-split hint visible and the split hint hidden;
        // confirmCallBack swaps them after a split is accepted and setVector swaps them back.
        getView().setVisible(Boolean.FALSE, "selectedvector");
        getView().setVisible(Boolean.TRUE, "selectvector");
    }

    /**
     * Pushes the parent's score precision to the client editors of score0 through
     * score(maxOption-1), the only visible score columns; with maxOption 0 or no parent nothing is
     * sent.
     */
    private void setScoreSelectSc(final int maxOption) {
        IFormView parentView = getView().getParentView();
        if (parentView != null && maxOption > 0) {
            int sc = parentView.getModel().getDataEntity().getInt("scoreaccuracy");
            ClientViewProxy clientViewProxy = (ClientViewProxy)getView().getService(IClientViewProxy.class);
            for (int index = 0; index < maxOption; index++) {
                clientViewProxy.invokeControlMethod("scoreselectentryentity", "setColEditorProp",
                    new Object[] {"score" + index, "sc", sc});
            }
        }
    }

    /**
     * Same precision push for the five numeric columns of the numeric-score grid, done only when a
     * parent view exists.
     */
    private void setScoreNumberSc() {
        IFormView parentView = getView().getParentView();
        if (parentView != null) {
            int sc = parentView.getModel().getDataEntity().getInt("scoreaccuracy");
            ClientViewProxy clientViewProxy = (ClientViewProxy)getView().getService(IClientViewProxy.class);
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

    // 根据选项最大值，控制指标分数是否可以输入。
    private void setOptionDisEnable(int max) {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("scoreselectentryentity");
        // Runs only with at least two rows and a maximum above 1. For each row with an indicator
        // and options, cells from its option count up to the maximum are disabled: with max 4 and
        // a row holding 2 options, score2 and score3 in that row are locked. Rows whose indicator
        // has no option group stay fully editable.
        if (entryEntity != null && entryEntity.size() > 1 && max > 1) {
            for (int index = 0; index < entryEntity.size(); index++) {
                long indicatorId = entryEntity.get(index).getLong("indicatorss");
                if (indicatorId != 0) {
                    List<DynamicObject> options = INDICATOR_TO_OPTION.get(indicatorId);
                    if (options != null && options.size() != 0) {
                        if (options.size() < max) {
                            for (int optIndex = options.size(); optIndex < max; optIndex++) {
                                this.getView().setEnable(Boolean.FALSE, index, "score" + optIndex);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Every grid registers for hyperlink clicks, routed by field name in hyperLinkClick, and every
     * batch label and both hint vectors register for clicks, routed by control key in click; each
     * control must exist on the form, since the result is used without a null check.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 单选-选项的超链接
        EntryGrid entry = this.getView().getControl("openselectentryentity");
        entry.addHyperClickListener(this);
        // 多选-选项的超链接
        EntryGrid openMultiEntry = this.getView().getControl("openmultientryentity");
        openMultiEntry.addHyperClickListener(this);
        // 问答-选项的超链接
        EntryGrid answerEntry = this.getView().getControl("openanswerentryentity");
        answerEntry.addHyperClickListener(this);
        // 数字评分-选项的超链接
        EntryGrid scoreEntry = this.getView().getControl("scorenumberentryentity");
        scoreEntry.addHyperClickListener(this);
        // 下拉选择-选项的超链接
        EntryGrid scoreSelectEntry = this.getView().getControl("scoreselectentryentity");
        scoreSelectEntry.addHyperClickListener(this);
        // 单选-批量设置
        Label label = this.getView().getControl("batchset");
        label.addClickListener(this);
        // 多选-批量设置
        Label labelOpenMulti = this.getView().getControl("batchsetom");
        labelOpenMulti.addClickListener(this);
        // 问答-批量设置
        Label labelOpenAnswer = this.getView().getControl("batchsetoa");
        labelOpenAnswer.addClickListener(this);
        // 数字评分-批量设置
        Label labelScoreNumber = this.getView().getControl("batchsetsn");
        labelScoreNumber.addClickListener(this);
        // 下拉选择-批量设置
        Label labelScoreSelect = this.getView().getControl("batchsetss");
        labelScoreSelect.addClickListener(this);
        Vector vector = this.getView().getControl("selectedvector");
        vector.addClickListener(this); // 已均分权重提示
        Vector selectVector = this.getView().getControl("selectvector");
        selectVector.addClickListener(this); // 未均分权重提示
    }

    // 打开选项可选值弹出页
    private void showScoreSelectOptionForm(DynamicObject entry) {
        List<Map<String, Object>> optionList = new ArrayList<>(10);
        // Reads option/score pairs from column 0 upward and stops at the first empty option name,
        // so an option after a gap is never sent; e.g. option0 "Good", option1 "Fair", option2
        // empty gives two name/number maps.
        for (int index = 0; index < 20; index++) {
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
        // No options means no dialog.
        if (optionList.size() == 0) {
            return;
        }
        String selectReason = entry.getString("needreasonoptionss");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("soeem_selectoptions");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // The callback id equals the field name, so closedCallBack writes the chosen options back
        // to needreasonoptionss on the current drop-down row.
        CloseCallBack callBack = new CloseCallBack(this, "needreasonoptionss");// 回传指定页面
        parameter.setCloseCallBack(callBack);
        parameter.setCustomParam("option", optionList);
        parameter.setCustomParam("needreasonoption", selectReason);
        // Type "2" goes with the list of name/score maps and the precision, whereas hyperLinkClick
        // sends type "1" with a semicolon-joined name string.
        parameter.setCustomParam("indicatortype", "2");
        parameter.setCustomParam("scoreaccuracy",
            getView().getParentView().getModel().getDataEntity().getInt("scoreaccuracy"));
        getView().showForm(parameter);
    }

    /**
     * Joins the names of the parent's option rows for one indicator, e.g. "Yes;No". Returns null
     * for id 0 or no parent and an empty string when nothing matches; callers treat both as no
     * options.
     */
    private String getOptionsByIndicatorId(long indicatorId) {
        if (indicatorId == 0) {
            return null;
        }
        IFormView parentView = getView().getParentView();
        if (parentView == null) {
            return null;
        }
        DynamicObjectCollection entryEntity = parentView.getModel().getEntryEntity("optentryentity");
        return entryEntity.stream().filter(entry -> indicatorId == entry.getLong("indicator"))
            .map(entry -> entry.getString("optname")).collect(Collectors.joining(";"));
    }

    /**
     * Batch labels open a modal batch form whose callback id is the grid key; the not-split hint
     * asks to split weights evenly, and the split hint reverts to the not-split hint without
     * touching any weight.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        switch (key) {
            case "batchset":
                showBatchSetForm("soeem_batchsettingselect", "openselectentryentity");
                break;
            case "batchsetom":
                showBatchSetForm("soeem_batchsettingselect", "openmultientryentity");
                break;
            case "batchsetoa":
                showBatchSetForm("soeem_batchsettingsmall", "openanswerentryentity");
                break;
            case "batchsetsn":
                showBatchSetForm("soeem_batchsettingscore", "scorenumberentryentity");
                break;
            case "batchsetss":
                showBatchSetForm("soeem_batchsettingscorem", "scoreselectentryentity");
                break;
            case "selectvector":
                showConfirmForm();
                break;
            case "selectedvector":
                this.getView().setVisible(Boolean.FALSE, "selectedvector");
                this.getView().setVisible(Boolean.TRUE, "selectvector");
                break;
            default:
                break;
        }
    }

    /**
     * Acts only on a Yes result for the "selectvector" prompt and only if showConfirmForm cached a
     * weight. Every numeric row gets it in weight and every drop-down row in weightss, and the
     * total shown is weight times row count, e.g. 33 over 3 rows shows "99%", not 100. The hints
     * are swapped last.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            String callBackId = messageBoxClosedEvent.getCallBackId();
            if (HRStringUtils.equals("selectvector", callBackId)) {
                String cache = getPageCache().get("weight");
                if (HRStringUtils.isNotEmpty(cache)) {
                    // parseInt relies on the cache holding the integer string written by
                    // showConfirmForm.
                    int weight = Integer.parseInt(cache);
                    int numberSize = getModel().getEntryEntity("scorenumberentryentity").size();
                    if (numberSize > 0) {
                        for (int index = 0; index < numberSize; index++) {
                            getModel().setValue("weight", weight, index);
                        }
                    }
                    int selectSize = getModel().getEntryEntity("scoreselectentryentity").size();
                    if (selectSize > 0) {
                        for (int index = 0; index < selectSize; index++) {
                            getModel().setValue("weightss", weight, index);
                        }
                    }
                    Label label = (Label)this.getView().getControl("labelap32");
                    label.setText(weight * (numberSize + selectSize) + "%");
                    this.getView().setVisible(Boolean.TRUE, "selectedvector");
                    this.getView().setVisible(Boolean.FALSE, "selectvector");
                }
            }
        }
    }

    /**
     * Computes one even weight for all score rows from the parent's carry type and caches it for
     * confirmCallBack; with no rows nothing happens.
     */
    private void showConfirmForm() {
        DynamicObjectCollection numberEntity = this.getView().getModel().getEntryEntity("scorenumberentryentity");
        DynamicObjectCollection selectEntity = this.getView().getModel().getEntryEntity("scoreselectentryentity");
        int indicatorNumber = numberEntity.size() + selectEntity.size();
        if (indicatorNumber > 0) {
            IFormView parentView = getView().getParentView();
            // Without a parent, carry type "10" falls to the rounding branch.
            String carryType = "10";
            if (parentView != null) {
                carryType = parentView.getModel().getDataEntity().getString("carrytype");
            }
            int weight = 0;
            // 向上取整
            if (HRStringUtils.equals("20", carryType)) {
                weight = (int)Math.ceil(100.0 / indicatorNumber);
                // 向下取整
            } else if (HRStringUtils.equals("30", carryType)) {
                weight = (int)Math.floor(100.0 / indicatorNumber);
                // 四舍五入取整
            } else {
                weight = (int)Math.round(100.0 / indicatorNumber);
            }
            // Cached before the prompt because the answer arrives in a separate callback, which
            // reads the weight back from here.
            getPageCache().put("weight", String.valueOf(weight));
            String message = String
                .format(ResManager.loadKDString("所有指标将均分权重，均分权重：%s，是否确认？", "SetIndicatorPlugin_0", "sihc-soeem-formplugin", new Object[0]),
                    weight + "%");
            getView().showConfirm(message, MessageBoxOptions.OKCancel,
                new ConfirmCallBackListener("selectvector", this));
        }
    }

    /**
     * Opens a batch-setting dialog for the rows selected in the grid named by callBackId; the grid
     * key doubles as the close-callback id so closedCallBack can route the result to the matching
     * helper method.
     */
    private void showBatchSetForm(String formId, String callBackId) {
        if (HRStringUtils.isEmpty(formId) || HRStringUtils.isEmpty(callBackId)) {
            return;
        }
        EntryGrid entryGrid = getControl(callBackId);
        int[] selectRows = entryGrid.getSelectRows();
        // 没有选中行不执行
        if (selectRows == null || selectRows.length == 0) {
            this.getView()
                .showTipNotification(ResManager
                    .loadKDString("请选择要执行的数据。", "SetIndicatorPlugin_1", "sihc-soeem-formplugin", new Object[0]));
            return;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack callBack = new CloseCallBack(this, callBackId);// 回传指定页面
        parameter.setCloseCallBack(callBack);
        // Precision and calculation method are read from the parent, so this path needs a parent
        // view.
        int sc = this.getView().getParentView().getModel().getDataEntity().getInt("scoreaccuracy");
        parameter.setCustomParam("scoreaccuracy", sc);
        String method = this.getView().getParentView().getModel().getDataEntity().getString("calcmethod");
        parameter.setCustomParam("calcmethod", method);
        getView().showForm(parameter);
    }

    /**
     * Routes dialog results by action id: grid keys go to the helper's batch methods, and the
     * three option fields store the returned selection on the current row of their grid, then let
     * the helper set that row's reason-required flag. An empty selection leaves the row unchanged.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            case "openselectentryentity":
                SetIndicatorHelper.batchSettingOpenSelect(getView(), closedCallBackEvent, actionId);
                break;
            case "openmultientryentity":
                SetIndicatorHelper.batchSettingOpenMultiSelect(getView(), closedCallBackEvent, actionId);
                break;
            case "openanswerentryentity":
                SetIndicatorHelper.batchSettingOpenAnswer(getView(), closedCallBackEvent, actionId);
                break;
            case "scorenumberentryentity":
                SetIndicatorHelper.batchSettingScoreNumber(getView(), closedCallBackEvent, actionId);
                break;
            case "scoreselectentryentity":
                SetIndicatorHelper.batchSettingScoreSelect(getView(), closedCallBackEvent, actionId);
                break;
            case "needreasonoption":
                String returnData = (String)closedCallBackEvent.getReturnData();
                if (HRStringUtils.isEmpty(returnData)) {
                    return;
                }
                // The row is taken at close time as the grid's current row.
                int index = this.getView().getModel().getEntryCurrentRowIndex("openselectentryentity");
                getView().getModel().setValue("needreasonoption", returnData, index);
                SetIndicatorHelper.setReasonRequired(returnData, getView(), index, "isresrequired");
                break;
            case "needreasonoptionom":
                String multiReturnData = (String)closedCallBackEvent.getReturnData();
                if (HRStringUtils.isEmpty(multiReturnData)) {
                    return;
                }
                int multiIndex = this.getView().getModel().getEntryCurrentRowIndex("openmultientryentity");
                getView().getModel().setValue("needreasonoptionom", multiReturnData, multiIndex);
                SetIndicatorHelper.setReasonRequired(multiReturnData, getView(), multiIndex, "isresrequiredoa");
                break;
            case "needreasonoptionss":
                String scoreReturnData = (String)closedCallBackEvent.getReturnData();
                if (HRStringUtils.isEmpty(scoreReturnData)) {
                    return;
                }
                int scoreIndex = this.getView().getModel().getEntryCurrentRowIndex("scoreselectentryentity");
                getView().getModel().setValue("needreasonoptionss", scoreReturnData, scoreIndex);
                SetIndicatorHelper.setReasonRequired(scoreReturnData, getView(), scoreIndex, "isresrequiredss");
                break;
            default:
                break;
        }
    }

    /**
     * Syncs edits to the parent by field-name prefix, so one branch covers the same field across
     * grids, e.g. weight and weightss, or score0 to score19; the first matching prefix wins and
     * unmatched names are ignored. Only the first change in the change set is passed on.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String name = args.getProperty().getName();
        ChangeData changeData = args.getChangeSet()[0];
        if (HRStringUtils.isEmpty(name)) {
            return;
        }
        // 是否必填信息
        if (HRStringUtils.startsWithIgnoreCase(name, "isrequired")) {
            SetIndicatorHelper.syncIndicatorToParent(getView(), "isrequired", changeData);
            // 是否通栏布局
        } else if (HRStringUtils.startsWithIgnoreCase(name, "pclayout")) {
            SetIndicatorHelper.syncIndicatorToParent(getView(), "pclayout", changeData);
            // 选项说明
        } else if (HRStringUtils.startsWithIgnoreCase(name, "needreasonoption")) {
            // Matches needreasonoption, needreasonoptionom and needreasonoptionss, all synced to
            // the parent's isneedresopt.
            SetIndicatorHelper.syncOptionToParent(getView(), "isneedresopt", changeData);
            // 选项说明是否必填
        } else if (HRStringUtils.startsWithIgnoreCase(name, "isresrequired")) {
            SetIndicatorHelper.syncIndicatorToParent(getView(), "isresrequired", changeData);
            // 权重
        } else if (HRStringUtils.startsWithIgnoreCase(name, "weight")) {
            // A weight edit also checks the split hint against the cached even weight and
            // recomputes the displayed total.
            SetIndicatorHelper.syncIndicatorToParent(getView(), "weight", changeData);
            setVector(changeData);
            setShowWeight();
            // 分数
        } else if (HRStringUtils.startsWithIgnoreCase(name, "score")) {
            // The field name goes along so the helper knows which score column changed.
            SetIndicatorHelper.syncOptionScoreToParent(getView(), "optscore", changeData, name);
            // 数字评分指标集其它信息
        } else if (NUMBER_INDICATOR_LIST.contains(name)) {
            SetIndicatorHelper.syncIndicatorToParent(getView(), name, changeData);
            // 低于xx分|高于xx分 处理是否输入的联动关系
            SetIndicatorHelper.setNumberReasonRequired(getView(), name, changeData);
        }
    }

    /**
     * Recomputes the total from this form's own grids rather than the parent rows, reading weight
     * from numeric rows and weightss from drop-down rows, and always writes the label, so clearing
     * every weight shows "0%".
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
        Label label = (Label)this.getView().getControl("labelap32");
        label.setText(weight + "%");
    }

    /**
     * Keeps the split hint only while the new value equals the cached even weight as text: with
     * "25" cached, entering 25 changes nothing, but 30, a cleared value or a missing cache brings
     * back the not-split hint.
     */
    private void setVector(ChangeData changeData) {
        Object newValue = changeData.getNewValue();
        if (newValue != null) {
            String weight = getPageCache().get("weight");
            if (HRStringUtils.isEmpty(weight)) {
                getView().setVisible(Boolean.FALSE, "selectedvector");
                getView().setVisible(Boolean.TRUE, "selectvector");
            } else {
                if (!HRStringUtils.equals(weight, newValue.toString())) {
                    getView().setVisible(Boolean.FALSE, "selectedvector");
                    getView().setVisible(Boolean.TRUE, "selectvector");
                }
            }
        } else {
            getView().setVisible(Boolean.FALSE, "selectedvector");
            getView().setVisible(Boolean.TRUE, "selectvector");
        }
    }

    /**
     * Ignored entirely in view status. Each option field opens the option dialog for its own grid
     * and row, with the field key as callback id so closedCallBack writes the choice back to that
     * field. Single and multiple choice send the indicator's option names, and nothing opens when
     * the row is missing or the indicator has no options.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        String fieldKey = hyperLinkClickEvent.getFieldName();
        if (HRStringUtils.equals(OperationStatus.VIEW.name(), getView().getFormShowParameter().getStatus().name())) {
            return;
        }
        int row = hyperLinkClickEvent.getRowIndex();
        if (HRStringUtils.equals("needreasonoption", fieldKey)) {
            DynamicObject entry = getView().getModel().getEntryRowEntity("openselectentryentity", row);
            if (entry == null) {
                return;
            }
            String options = getOptionsByIndicatorId(entry.getLong("indicator"));
            if (HRStringUtils.isEmpty(options)) {
                return;
            }
            String selectReason = entry.getString("needreasonoption");
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("soeem_selectoptions");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            CloseCallBack callBack = new CloseCallBack(this, fieldKey);// 回传指定页面
            parameter.setCloseCallBack(callBack);
            parameter.setCustomParam("option", options);
            parameter.setCustomParam("needreasonoption", selectReason);
            parameter.setCustomParam("indicatortype", "1");
            getView().showForm(parameter);
        } else if (HRStringUtils.equals("needreasonoptionom", fieldKey)) {
            DynamicObject entry = getView().getModel().getEntryRowEntity("openmultientryentity", row);
            if (entry == null) {
                return;
            }
            // Multiple-choice rows keep their indicator id in indicatorom.
            String options = getOptionsByIndicatorId(entry.getLong("indicatorom"));
            if (HRStringUtils.isEmpty(options)) {
                return;
            }
            String selectReason = entry.getString("needreasonoptionom");
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("soeem_selectoptions");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            CloseCallBack callBack = new CloseCallBack(this, fieldKey);// 回传指定页面
            parameter.setCloseCallBack(callBack);
            parameter.setCustomParam("option", options);
            parameter.setCustomParam("needreasonoption", selectReason);
            parameter.setCustomParam("indicatortype", "1");
            getView().showForm(parameter);
        } else if (HRStringUtils.equals("needreasonoptionss", fieldKey)) {
            DynamicObject entry = getView().getModel().getEntryRowEntity("scoreselectentryentity", row);
            if (entry == null) {
                return;
            }
            // Drop-down rows build their options from the row's own option columns rather than
            // from the parent.
            showScoreSelectOptionForm(entry);
        }
    }
}
