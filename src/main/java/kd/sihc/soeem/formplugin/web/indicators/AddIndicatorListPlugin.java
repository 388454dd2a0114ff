/*
 * Runs the indicator-picking page of an evaluation template. The parent template form opens it
 * with an "areacode" custom parameter, and the code shows only the matching area: open evaluation,
 * score, or total evaluation. Before binding, it copies the parent's indicator rows for that area
 * and their option rows into the area's grid through AddevalIndicatorHelper. Toolbar items either
 * open the F7 library picker, filtered by indicator type and the template's evaluation type, or
 * open modal editors for temporary indicators. Each modal reports back to closedCallBack, keyed by
 * form id, which checks the 50-indicator limit and duplicate names, writes the area's grid row,
 * saves through saveDataToEvalTmp and refreshes.
 */
package kd.sihc.soeem.formplugin.web.indicators;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sihc.soeem.business.domain.evalindicator.AddevalIndicatorHelper;
import kd.sihc.soeem.common.constants.tpl.EvaluationTplAreaEnum;
import kd.sihc.soeem.common.dto.OptionDTO;

/**
 * 测评模版维护-选择指标插件
 */
public class AddIndicatorListPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, RowClickEventListener {

    /**
     * 点击选择指标的按钮
     */
    private static final String[] SELECTINDICATOR_CLICK_KEY = new String[]{"selectindicator", "selectindicator1", "selectindicator2"};
    /**
     * 公开指标Entry
     */
    private List<DynamicObject> OPEN_DESIGN = new ArrayList<>(10);
    /**
     * 记分指标Entry
     */
    private List<DynamicObject> SCORE_ENTRY = new ArrayList<>(10);
    /**
     * 总体评价指标Entry
     */
    private List<DynamicObject> ALL_EVALENTRY = new ArrayList<>(10);
    /**
     * 按指标类型过滤后的指标ID
     */
    private List<Long> ids = new ArrayList<>();
    /**
     * 选择指标按钮
     */
    private static final String SELECT_INDICATOR = "selectindicator";
    /**
     * 备注 测评指标标识指标的ID  明细信息
     */
    private Map<Long,List<DynamicObject>> INDICATOR_TO_OPTION = new HashMap<>(16);

    /**
     * 指标和备注的内容，需要在数据绑定前加载数据到页面
     * @param e
     */
    @Override
    public void beforeBindData(EventObject e) {
        //获取区域编码
        String area = (String) this.getView().getFormShowParameter().getCustomParam("areacode");
        //获取父级页面
        IFormView parentView = this.getView().getParentView();
        //获取指标评价类型
        String indicatorEvalType = parentView.getModel().getDataEntity().get("indicatorevaltype").toString();

        // Everything in this block reads the parent template form: its option rows, its indicator
        // rows, its creating organization and, above, its evaluation type. The area code passed by
        // the parent decides which of the three grids gets filled.
        if (parentView != null) {
            // 获取备注Entry 把ID到List 传给方法类，当选库里的指标的时候，要使用
            DynamicObjectCollection opEntity = parentView.getModel().getEntryEntity("optentryentity");
            // When the parent has no option rows, the map keeps the empty HashMap from its field
            // initializer, so the helpers below still receive a non-null map.
            if (opEntity != null && opEntity.size() > 0) {
                // Groups option rows by their "indicator" id so each indicator row can find its
                // options. For example, option rows with indicator ids 7, 7 and 9 become {7:
                // [row1, row2], 9: [row3]}. The map is passed to the AddevalIndicatorHelper
                // builders in showIndicator.
                INDICATOR_TO_OPTION = opEntity.stream().collect(Collectors.groupingBy(dy -> dy.getLong("indicator")));
            }
            //获取测评指标Entry
            DynamicObjectCollection entryEntity = parentView.getModel().getEntryEntity("indicatorentryentity");
            // The calls below must keep this order. Toolbar and area visibility are set first.
            // selectIndicator then fills the list for the current area. showIndicator reads that
            // list, so swapping the last two calls would show an empty grid.
            if (entryEntity.size() >= 0) {
                //设置按钮可见性
                setButtonViewVisable(parentView);
                // 设置区域的可见性
                setAreaVisable(area);
                // 设置按钮的可见性
                setButtonVisable(area, indicatorEvalType);
                //选择出来公开/记分/总分的指标
                selectIndicator(entryEntity, area);
                //显示指标数据
                showIndicator(area);
            }
            // Reads the template's creating organization id and keeps null when none is set. The
            // id is cast straight to Long, so this line relies on the model storing the id as a
            // Long.
            Long createorg = parentView.getModel().getDataEntity().get("createorg.id") == null ? null : (Long) parentView.getModel().getDataEntity().get("createorg.id");

            // Stores the organization as a string in the page cache. beforeF7Select reads it back
            // from there later, when the user opens the library picker, instead of reading it from
            // the parent model again. When no organization is set, null is stored.
            this.getView().getPageCache().put("createorg", createorg != null ? createorg.toString() : null);

        }
    }

    /**
     * 父级页面为查看状态或状态不为A时，隐藏三个区域的工具栏
     *
     * @param parentView
     */
    private void setButtonViewVisable(IFormView parentView) {
        // Hides the toolbars of all three areas when the parent was opened in VIEW status or when
        // its "status" field is anything other than "A". With the toolbars hidden, no add, delete
        // or move items can be clicked on this page.
        if (parentView.getFormShowParameter().getStatus().equals(OperationStatus.VIEW) || !parentView.getModel().getValue("status").equals("A")) {
            this.getView().setVisible(false, "opentoolbarap");
            this.getView().setVisible(false, "alltoolbarap");
            this.getView().setVisible(false, "retoolbarap");
        }
    }

    /**
     * 根据每个区域不同的指标评价类型设置工具栏按钮的可见性
     * @param area 评价区域
     * @param indicatorEvalType 指标评价类型
     */
    private void setButtonVisable(String area, String indicatorEvalType) {
        // Only the first branch whose area code and evaluation type both match takes effect. For
        // area "0" the branches hide two of the three score items, so one remains: type "40"
        // leaves "numandoption", "20" leaves "indicatornum" and "30" leaves "indicatorradio". Area
        // "2" hides either "scorealleval" or "noscorealleval", depending on whether the type is
        // "10". Any other combination hides nothing.
        if (area.equals("2") && indicatorEvalType.equals("10")) {
            this.getView().setVisible(false, "scorealleval");
        }
        else if (area.equals("2") && !indicatorEvalType.equals("10")) {
            this.getView().setVisible(false, "noscorealleval");
        }
        else if (area.equals("0") && indicatorEvalType.equals("40")) {
            this.getView().setVisible(false, "indicatornum");
            this.getView().setVisible(false, "indicatorradio");
        }
        else if (area.equals("0") && indicatorEvalType.equals("20")) {
            this.getView().setVisible(false, "indicatorradio");
            this.getView().setVisible(false, "numandoption");
        }
        else if (area.equals("0") && indicatorEvalType.equals("30")) {
            this.getView().setVisible(false, "indicatornum");
            this.getView().setVisible(false, "numandoption");
        }
    }

    /**
     * 设置Entity的可见性
     *
     * @param area
     */
    private void setAreaVisable(String area) {
        // Hides the two areas that do not match the passed code, so only one area panel stays
        // visible. A code that matches none of the three enum codes leaves all panels visible.
        IFormView view = this.getView();
        if (HRStringUtils.equals(EvaluationTplAreaEnum.SCORE.getCode(), area)) {
            view.setVisible(Boolean.FALSE, "allevalarea");
            view.setVisible(Boolean.FALSE, "opendesignarea");
        } else if (HRStringUtils.equals(EvaluationTplAreaEnum.OPEN_DESIGN.getCode(), area)) {
            view.setVisible(Boolean.FALSE, "allevalarea");
            view.setVisible(Boolean.FALSE, "recordarea");
        } else if (HRStringUtils.equals(EvaluationTplAreaEnum.TOTAL_EVAL.getCode(), area)) {
            view.setVisible(Boolean.FALSE, "opendesignarea");
            view.setVisible(Boolean.FALSE, "recordarea");
        }
    }

    /**
     * 选择出来公开/记分/总分的指标
     *
     * @param entryEntity
     * @param area
     */
    private void selectIndicator(DynamicObjectCollection entryEntity, String area) {
        // With no area there is nothing to match, so no rows are collected, and showIndicator
        // later matches no branch either.
        if (HRStringUtils.isEmpty(area)) {
            return;
        }
        // Keeps a parent row only when its "areacode" equals the page's area and its
        // "indicatortype" is not empty. Rows of other areas and rows without a type never reach
        // the lists.
        for (DynamicObject entry : entryEntity) {
            String areaCode = entry.getString("areacode");
            if (HRStringUtils.equals(area, areaCode)) {
                String indicatorType = entry.getString("indicatortype");
                if (HRStringUtils.isNotEmpty(indicatorType)) {
                    addIndicatorToList(area, entry);
                }
            }
        }
    }

    /**
     * 按区域把Entry添加到公开/记分/总体列表
     *
     * @param area
     * @param entry
     */
    private void addIndicatorToList(String area, DynamicObject entry) {
        // Puts the row into the list for the area. selectIndicator passes only rows whose area
        // equals the page's area, so during one load only one of the three lists receives rows.
        if (HRStringUtils.equals(EvaluationTplAreaEnum.SCORE.getCode(), area)) {
            SCORE_ENTRY.add(entry);
        } else if (HRStringUtils.equals(EvaluationTplAreaEnum.OPEN_DESIGN.getCode(), area)) {
            OPEN_DESIGN.add(entry);
        } else if (HRStringUtils.equals(EvaluationTplAreaEnum.TOTAL_EVAL.getCode(), area)) {
            ALL_EVALENTRY.add(entry);
        }
    }

    /**
     * Hands the list filled for the current area, together with the indicator-to-options map, to
     * the AddevalIndicatorHelper builder for that area's grid. The lists of the other areas stay
     * empty and are not passed on. An unknown area builds nothing.
     */
    private void showIndicator(String area) {
        if (HRStringUtils.equals(EvaluationTplAreaEnum.OPEN_DESIGN.getCode(), area)) {
            AddevalIndicatorHelper.createOpenDesignEntity(this.getView(), OPEN_DESIGN, INDICATOR_TO_OPTION);
        } else if (HRStringUtils.equals(EvaluationTplAreaEnum.SCORE.getCode(), area)) {
            AddevalIndicatorHelper.createRecordEntity(this.getView(), SCORE_ENTRY, INDICATOR_TO_OPTION);
        } else if (HRStringUtils.equals(EvaluationTplAreaEnum.TOTAL_EVAL.getCode(), area)) {
            AddevalIndicatorHelper.createAllEvalEntity(this.getView(), ALL_EVALENTRY, INDICATOR_TO_OPTION);
        }

    }

    /**
     * 注册界面监听
     *
     * @param object
     */
    @Override
    public void registerListener(EventObject object) {
        // Wires the page's events. Click listeners cover the three select buttons. Item-click
        // listeners on the three toolbars route every toolbar item to itemClick. The before-F7
        // listener on "indicators" lets beforeF7Select replace the platform picker with its own. A
        // row-click listener is added on "recordentry".
        super.registerListener(object);
        this.addClickListeners(SELECTINDICATOR_CLICK_KEY);
        this.addItemClickListeners("opentoolbarap");
        this.addItemClickListeners("alltoolbarap");
        this.addItemClickListeners("retoolbarap");
        //增加F7双击之前的事件
        BasedataEdit headFieldEdit = this.getView().getControl("indicators");
        headFieldEdit.addBeforeF7SelectListener(this);
        EntryGrid entryGrid = this.getView().getControl("recordentry");
        entryGrid.addRowClickListener(this);
    }

    /**
     * Dispatches toolbar item keys. The three select keys clear and open the library picker.
     * "radio", "shortanswer" and "multiple" open editors for temporary single-choice, short-answer
     * and multiple-choice indicators. "radionum" and "indicatorradio" both open the count
     * single-choice editor. "numberin" and "indicatornum" both open the count editor. Any other
     * key is ignored.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            // The constant can be used as a case label because it is a compile-time String
            // constant equal to "selectindicator".
            case SELECT_INDICATOR:
                //将F7清空，并模拟一次点击F7
                clickSelectIndicatorF7();
                break;
            case "selectindicator1":
                clickSelectIndicatorF7();
                break;
            case "selectindicator2":
                clickSelectIndicatorF7();
                break;
            case "radio":
                showRadioIndicator();
                break;
            case "shortanswer":
                showShortIndicator();
               break;
            case "multiple":
                showMulChoiceIndicator();
                break;
            case "radionum":
                showCountRadioIndicator();
                break;
            case "indicatorradio":
                showCountRadioIndicator();
                break;
            case "numberin":
                showCountNumIndicator();
                break;
            case "indicatornum":
                showCountNumIndicator();
                break;
            default:
                break;
        }
    }
    /**
     * 打开新增计数指标的动态表单
     */
    private void showCountNumIndicator() {
        // Opens the count-indicator editor for a new indicator. It passes the parent's score
        // accuracy and calc method together with indicator type "C", the temporary flag and the
        // area code. The editor's result comes back through the "soeem_additemnum" branch of
        // closedCallBack, which writes it with setNumberValueEntry.
        IFormView parentView = this.getView().getParentView();
        //获取测评模版 精度
        int sc = parentView.getModel().getDataEntity().getInt("scoreaccuracy");
        //获取测评模版 统计方式
        String calcMethod = parentView.getModel().getDataEntity().getString("calcmethod");
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("soeem_additemnum");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("istemporary", Boolean.TRUE);
        formShowParameter.setCustomParam("indicatype", "C");
        String areaCode = (String)this.getView().getFormShowParameter().getCustomParam("areacode");
        formShowParameter.setCustomParam("areacode", areaCode);
        formShowParameter.setCustomParam("scoreaccuracy", sc);
        formShowParameter.setCustomParam("calcmethod", calcMethod);
        // The callback action id equals the form id. closedCallBack compares against this exact
        // string to pick the branch, so the two must stay the same.
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "soeem_additemnum"));
        this.getView().showForm(formShowParameter);
    }

    /**
     * 打开新增计数单选指标的动态表单
     */
    private void showCountRadioIndicator() {
        // Opens the count single-choice editor in ADDNEW status with indicator type "A", the
        // parent's calc method and its score accuracy. The result returns through the
        // "soeem_additemradio" branch of closedCallBack, which fills only score-area rows through
        // setSingleSelectEntry.
        FormShowParameter formShowParameter = new FormShowParameter();
        IFormView parentView = this.getView().getParentView();
        //获取测评模版 精度
        int sc = parentView.getModel().getDataEntity().getInt("scoreaccuracy");
        //获取测评模版 统计方式
        String calcMethod = parentView.getModel().getDataEntity().getString("calcmethod");
        formShowParameter.setFormId("soeem_additemradio");
        formShowParameter.setStatus(OperationStatus.ADDNEW);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("istemporary", Boolean.TRUE);
        //指标类型 A 单选
        formShowParameter.setCustomParam("indicatype", "A");
        //统计方式
        formShowParameter.setCustomParam("calcmethod", calcMethod);
        formShowParameter.setCustomParam("scoreaccuracy", sc);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "soeem_additemradio"));
        this.getView().showForm(formShowParameter);
    }

    /**
     * Runs before each grid operation. For the three delete operations it removes the indicator's
     * option rows from the parent before the row itself goes, or cancels the delete. For
     * "moveoallentryup" it may cancel the move.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The operation key read from the FormOperate source is what selects the checks below.
        // Operations with other keys pass through unchanged.
        FormOperate formOperate = (FormOperate)args.getSource();
        //拿到操作类型
        String operateKey = formOperate.getOperateKey();
        //从上级界面找到 区域
        String area = (String)this.getView().getFormShowParameter().getCustomParam("areacode");
        //拿到父级界面
        IDataModel model = this.getView().getParentView().getModel();
        //拿到本界面数据
        IDataModel dataModel = this.getModel();
        //获取备注Entry
        DynamicObjectCollection optionEntry = model.getEntryEntity("optentryentity");
        // All three delete keys are handled the same way. Only the area decides which grid's
        // current row is inspected and which field holds that row's indicator id.
        if (operateKey.equals("deleteentry") || operateKey.equals("deleteallentry") || operateKey.equals("deletescoreentry")) {
            //记分的时候
            if (HRStringUtils.equals(EvaluationTplAreaEnum.SCORE.getCode(), area)) {
                String entryentity = "recordentry";
                DynamicObjectCollection scoreEntry = this.getModel().getEntryEntity("recordentry");
                //记分删除方法
                deleteOptionInEval(entryentity, scoreEntry, optionEntry, model, area, args);
            } else if (HRStringUtils.equals(EvaluationTplAreaEnum.TOTAL_EVAL.getCode(), area)) {
                String entryentity = "allevalentry";
                DynamicObjectCollection totalEntry = this.getModel().getEntryEntity("allevalentry");
                //总体评价删除方法
                deleteOptionInEval(entryentity, totalEntry, optionEntry, model, area, args);
            } else if (HRStringUtils.equals(EvaluationTplAreaEnum.OPEN_DESIGN.getCode(), area)) {
                String entryentity = "opendesignentry";
                DynamicObjectCollection openEntry = this.getModel().getEntryEntity("opendesignentry");
                //公开删除方法
                deleteOptionInEval(entryentity, openEntry, optionEntry, model, area, args);
            }
        }
        //判断总体评价是否是第一位，是则提示
        if (operateKey.equals("moveoallentryup")) {
            // Runs only for moving a total-evaluation row up. validUpFirstRow cancels the
            // operation through args when the move would reach the first row.
            validUpFirstRow(dataModel, args);
        }
    }

    /**
     * 总体评价行上移第一行提示验证
     *
     * @param dataModel
     * @param args
     */
    private void validUpFirstRow(IDataModel dataModel, BeforeDoOperationEventArgs args) {
        // Reads the evaluation type from the parent template. An empty type skips the check
        // entirely, so the move is allowed.
        String indicatorEvalType = this.getView().getParentView().getModel().getValue("indicatorevaltype").toString();
        if (indicatorEvalType.isEmpty()) {
            return;
        }
        EntryGrid entryGrid = (EntryGrid)this.getControl("allevalentry");
        // Only the first selected row is checked. If it sits at index 1, moving it up would place
        // it at index 0. For example, with rows [总分, X, Y] and X selected, the move is refused and
        // a tip is shown.
        int[] selectRows = entryGrid.getSelectRows();
        if (HRObjectUtils.equals(selectRows[0], 1)) {
            // Type "10" names 总体评价 in the tip, and any other type names 总分. Both cases cancel the
            // same way.
            if (HRStringUtils.equals(indicatorEvalType, "10")) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("不允许移动到“总体评价”之前。", "AddIndicatorListPlugin_4", "sihc-soeem-formplugin", new Object[0]));
            }
            if (!HRStringUtils.equals(indicatorEvalType, "10")) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("不允许移动到“总分”之前。", "AddIndicatorListPlugin_5", "sihc-soeem-formplugin", new Object[0]));
            }
            args.setCancel(true);
        }
    }

    /**
     * Runs after an operation succeeds. An edit opens the matching editor for the current row. A
     * delete or any of the six move keys saves the area's grid back through saveDataToEvalTmp and
     * then invokes "refresh".
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        String area = (String)this.getView().getFormShowParameter().getCustomParam("areacode");
        IDataModel dataModel = this.getModel();
        IFormView view = this.getView();
        // The current row index of the area's grid gives the row to edit. Score rows go to
        // processNumberPop. Open and total rows go to editIndicator, which may also route count
        // rows back to processAllNumberPop.
        if (operateKey.equals("editentry")) {
            if (HRStringUtils.equals(EvaluationTplAreaEnum.SCORE.getCode(), area)) {
                int recordEntryIndex = dataModel.getEntryCurrentRowIndex("recordentry");
                DynamicObjectCollection recordentry = dataModel.getEntryEntity("recordentry");
                //记分编辑 数字动态表单
                processNumberPop(recordentry.get(recordEntryIndex), view, area);
            } else if (HRStringUtils.equals(EvaluationTplAreaEnum.OPEN_DESIGN.getCode(), area)) {
                int openEntryIndex = dataModel.getEntryCurrentRowIndex("opendesignentry");
                DynamicObjectCollection openEntry = dataModel.getEntryEntity("opendesignentry");
                //编辑公开评价
                editIndicator(openEntry.get(openEntryIndex), view, area);
            } else if (HRStringUtils.equals(EvaluationTplAreaEnum.TOTAL_EVAL.getCode(), area)) {
                int alllEntryIndex = dataModel.getEntryCurrentRowIndex("allevalentry");
                DynamicObjectCollection allEntry = dataModel.getEntryEntity("allevalentry");
                //编辑总体评价
                editIndicator(allEntry.get(alllEntryIndex), view, area);
            }
        } else if (operateKey.equals("deleteentry") || operateKey.equals("deleteallentry") || operateKey.equals("deletescoreentry")) {
            // Saving before refresh carries the grid's new row set and order into the template
            // data; the refresh then reloads the page.
            AddevalIndicatorHelper.saveDataToEvalTmp(this.getView(), area);
            this.getView().invokeOperation("refresh");
        } else if (operateKey.equals("moveentryup") || operateKey.equals("moveentrydown") || operateKey.equals("moveoallentryup") || operateKey.equals("moveallentrydown") || operateKey.equals("movescoreentryup") || operateKey.equals("movescoreentrydown")) {
            //保存当前数据的方法
            AddevalIndicatorHelper.saveDataToEvalTmp(this.getView(), area);
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * 删除三个面板的指标同时删除备注Entry
     *
     * @param entryentity
     * @param areaEntry
     * @param optionEntry
     * @param model
     * @param area
     * @param args
     */
    private void deleteOptionInEval(String entryentity, DynamicObjectCollection areaEntry, DynamicObjectCollection optionEntry, IDataModel model, String area, BeforeDoOperationEventArgs args) {
        // Runs while the row being deleted is still the grid's current row, so the index points at
        // it. In the total area a row named 总分 is refused: a tip is shown and the operation is
        // cancelled.
        int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex(entryentity);
        DynamicObject dynamicObject = areaEntry.get(entryCurrentRowIndex);
        //如果是总体评价
        if (HRStringUtils.equals(entryentity, "allevalentry")) {
            if (dynamicObject.get("allindicatorname").equals(ResManager.loadKDString("总分", "EvaluationTplEdit_3", "sihc-soeem-formplugin", new Object[0]))) {
                this.getView().showTipNotification(ResManager.loadKDString("【总分】不支持删除。", "AddIndicatorListPlugin_2", "sihc-soeem-formplugin", new Object[0]));
                args.setCancel(Boolean.TRUE);
            }
        }
        // The indicator id sits in a different field per area: "indicatoroa" for score,
        // "indicator" for open and "indicatorom" for total. If the area matches none of them, the
        // id stays null and no option row matches.
        if (!args.isCancel()) {
            Long indicatorId = null;
            //记分评价
            if (HRStringUtils.equals(EvaluationTplAreaEnum.SCORE.getCode(), area)) {
                indicatorId = dynamicObject.getLong("indicatoroa");
            }
            //公开评价
            else if (HRStringUtils.equals(EvaluationTplAreaEnum.OPEN_DESIGN.getCode(), area)) {
                indicatorId = dynamicObject.getLong("indicator");
            }
            //总体评价
            else if (HRStringUtils.equals(EvaluationTplAreaEnum.TOTAL_EVAL.getCode(), area)) {
                indicatorId = dynamicObject.getLong("indicatorom");
            }
            List<Integer> indexInt = Lists.newArrayListWithExpectedSize(10);
            // Collects the indexes of every parent option row whose "indicator" equals the id,
            // then deletes them in one call. For example, option rows with indicators [5, 8, 5]
            // and id 5 give indexes [0, 2], and both rows are removed.
            for (int index = 0; index < optionEntry.size(); index++) {
                if (optionEntry.get(index).get("indicator").equals(indicatorId)) {
                    indexInt.add(index);
                }
            }
            int[] indexIntArray = indexInt.stream().mapToInt(i -> i).toArray();
            model.deleteEntryRows("optentryentity", indexIntArray);

        }
    }

    /**
     * 显示简答可录入文本框
     */
    private void showShortIndicator() {
        // Opens the short-answer editor in ADDNEW status with indicator type "D", temporary flag
        // "1" and classification "1". Its result returns through the "soeem_addtemanser" branch of
        // closedCallBack, which writes it with setShortEntry.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("soeem_addtemanser");
        formShowParameter.setCustomParam("indicatype", "D");
        formShowParameter.setCustomParam("istemporary", "1");
        formShowParameter.setCustomParam("indicatorclassify", "1");
        formShowParameter.setStatus(OperationStatus.ADDNEW);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "soeem_addtemanser"));
        this.getView().showForm(formShowParameter);
    }

    /**
     * 打开新增单选指标的动态表单
     */
    private void showRadioIndicator() {
        // Single choice and multiple choice use the same form, "soeem_addtemselect", and differ
        // only by "indicatype" ("A" here). Both close with the same action id, so one
        // closedCallBack branch handles both.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("soeem_addtemselect");
        formShowParameter.setStatus(OperationStatus.ADDNEW);
        //指标的类型A：单选
        formShowParameter.setCustomParam("indicatype", "A");
        //是否临时指标
        formShowParameter.setCustomParam("istemporary", "1");
        //指标分类
        formShowParameter.setCustomParam("indicatorclassify", "1");
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "soeem_addtemselect"));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(formShowParameter);

    }

    /**
     * 打开新增多选指标的动态表单
     */
    private void showMulChoiceIndicator() {
        // Same as the single-choice opener, but with indicator type "B", so the shared form acts
        // as a multiple-choice editor.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("soeem_addtemselect");
        //指标类型B：多选
        formShowParameter.setCustomParam("indicatype", "B");
        //指标是否是临时指标
        formShowParameter.setCustomParam("istemporary", "1");
        //指标分类
        formShowParameter.setCustomParam("indicatorclassify", "1");
        formShowParameter.setStatus(OperationStatus.ADDNEW);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "soeem_addtemselect"));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(formShowParameter);
    }

    /**
     * 按钮点击F7 事件选择指标
     */
    private void clickSelectIndicatorF7() {
        //F7清空
        clearF7Value("indicators");
        // 获取F7 控件
        BasedataEdit indicatorsF7 = this.getControl("indicators");
        // 从上级界面获取测评模版的数据
        IFormView parentView = this.getView().getParentView();
        // 获取指标评价类型
        String indicatorEvalType = (String)parentView.getModel().getValue("indicatorevaltype");
        // Builds the picker's filters before opening it. The first filter excludes indicators
        // already on the template. The second, added last, is the type filter from
        // qFilterIndicatorEvalType.
        List<QFilter> qFilters = new ArrayList<>(16);
        DynamicObjectCollection dynamicObjects = this.getView().getParentView().getModel().getEntryEntity("indicatorentryentity");
        // The exclusion is skipped when the parent has no indicator rows, because there is nothing
        // to exclude.
        if (!CollectionUtils.isEmpty(dynamicObjects)) {
            // 将指标ID组成集合 用筛选条件 排除已添加的指标
            List<Long> ids = dynamicObjects.stream().map(val -> val.getLong("indicatorbase.id")).collect(Collectors.toList());
            // Excludes every library indicator already on the template, using each row's
            // "indicatorbase.id". For example, if the template holds 3 and 9, then 3 and 9 are not
            // offered again.
            qFilters.add(new QFilter("id", "not in", ids));
        }
        //只显示启用状态下面的数据
        HRBaseServiceHelper evalIndicatorHelper = new HRBaseServiceHelper("soeem_evalindicator");
        // Loads every enabled library indicator ("enable" = "1") with its type and organization.
        // The type filter below turns this list into an allowed-id list.
        DynamicObject[] evalIndicatorDys = evalIndicatorHelper
            .query("indicatortype,createorg", new QFilter[] {new QFilter("enable", "=", "1")});
        //按指标类型过滤
        QFilter qFilter = qFilterIndicatorEvalType(indicatorEvalType, evalIndicatorDys);
        qFilters.add(qFilter);
        // The filters must be set before click(), because the click starts the F7 flow that
        // beforeF7Select intercepts.
        indicatorsF7.setQFilters(qFilters);
        // Simulates a click on the "indicators" field. This triggers beforeF7Select, which opens
        // the picker with the filters set above.
        indicatorsF7.click();
    }

    /**
     * 根据指标评价类型过滤指标
     *
     * @param indicatorEvalType
     * @param evalIndicatorDys
     */
    private QFilter qFilterIndicatorEvalType(String indicatorEvalType, DynamicObject[] evalIndicatorDys) {
        //拿到区域
        String area = (String)this.getView().getFormShowParameter().getCustomParam("areacode");
        //如果是公开评价，排除计数指标
        if (HRStringUtils.equals(EvaluationTplAreaEnum.OPEN_DESIGN.getCode(), area)) {
            // The rules are tried in order and the first match returns. Each match also overwrites
            // the ids field. For the open area, every type except "C" passes. For example, enabled
            // indicators {1: A, 2: C, 3: D} give [1, 3] and the filter "id in (1, 3)".
            ids = Arrays.stream(evalIndicatorDys).filter(val -> !val.get("indicatortype").equals("C")).map(val -> val.getLong("id")).collect(Collectors.toList());
            return new QFilter("id", "in", ids);
        }
        //总体评价且评价类型为10，排除计数指标
        if (indicatorEvalType.equals("10") && HRStringUtils.equals(EvaluationTplAreaEnum.TOTAL_EVAL.getCode(), area)) {
            // The total area with evaluation type "10" uses the same rule as the open area and
            // drops count indicators. A total area with any other type falls through to the rule
            // near the end, which keeps every type.
            ids = Arrays.stream(evalIndicatorDys).filter(val -> !val.get("indicatortype").equals("C")).map(val -> val.getLong("id")).collect(Collectors.toList());
            return new QFilter("id", "in", ids);
        }
        //记分区域且评价类型为20，只要计数指标
        if (indicatorEvalType.equals("20")&&HRStringUtils.equals(EvaluationTplAreaEnum.SCORE.getCode(), area)) {
            // The score area with type "20" keeps only count indicators ("C"). This matches the
            // toolbar for that case, which leaves only the count item visible.
            ids = Arrays.stream(evalIndicatorDys).filter(val -> val.get("indicatortype").equals("C")).map(val -> val.getLong("id")).collect(Collectors.toList());
            return new QFilter("id", "in", ids);
        }
        //记分区域且评价类型为30，只要单选指标
        if (indicatorEvalType.equals("30")&&HRStringUtils.equals(EvaluationTplAreaEnum.SCORE.getCode(), area)) {
            // The score area with type "30" keeps only single-choice indicators ("A"). This
            // matches the toolbar, which leaves only the count single-choice item.
            ids = Arrays.stream(evalIndicatorDys).filter(val -> val.get("indicatortype").equals("A")).map(val -> val.getLong("id")).collect(Collectors.toList());
            return new QFilter("id", "in", ids);
        }

        //记分区域且评价类型为40，要单选和计数指标
        if (indicatorEvalType.equals("40")&&HRStringUtils.equals(EvaluationTplAreaEnum.SCORE.getCode(), area)) {
            // The score area with type "40" keeps both single-choice and count indicators. For
            // example, {1: A, 2: B, 4: C} gives [1, 4].
            ids = Arrays.stream(evalIndicatorDys).filter(val -> val.get("indicatortype").equals("A") || val.get("indicatortype").equals("C")).map(val -> val.getLong("id")).collect(Collectors.toList());
            return new QFilter("id", "in", ids);
        }
        if (HRStringUtils.equals(EvaluationTplAreaEnum.TOTAL_EVAL.getCode(), area)) {
            // Reached only for a total area whose type is not "10". Every enabled indicator id is
            // allowed, including count ones.
            ids = Arrays.stream(evalIndicatorDys).map(val -> val.getLong("id")).collect(Collectors.toList());
            return new QFilter("id", "in", ids);
        }
        // Any other area and type pair, such as a score area with type "10", gets no type filter
        // and returns null.
        return null;
    }

    /**
     * Clear F7 Value
     *
     * @param f7Control
     */
    private void clearF7Value(String f7Control) {
        // Clears the field only when its value is a collection, which is the case for a
        // multi-select base-data field. The collection is emptied in place, so nothing picked
        // earlier stays selected.
        Object selectedValues = this.getModel().getValue(f7Control);
        if (selectedValues instanceof DynamicObjectCollection) {
            DynamicObjectCollection dynamicObjects = (DynamicObjectCollection)selectedValues;
            dynamicObjects.clear();
        }
    }
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Takes over the platform's picker call. It sets the close callback "soeem_evalindicator"
        // and passes the scene, organization, area, temporary flag "0" and classification "1". It
        // then shows the form itself.
        FormShowParameter formShowParameter = evt.getFormShowParameter();
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "soeem_evalindicator"));
        String orgId = this.getView().getPageCache().get("createorg");
        // The scene id comes from the first row of the parent's multi-select "evalscen" field.
        // Only that first scene is passed to the picker.
        Long scenId = ((DynamicObject)this.getView().getParentView().getModel().getDataEntity()
            .getDynamicObjectCollection("evalscen").get(0)).getLong("fbasedataid.id");
        formShowParameter.setCustomParam("sceneId", scenId);
        // The organization is the string that beforeBindData put in the page cache. It can be null
        // when the template has no creating organization.
        formShowParameter.setCustomParam("createorg", orgId);
        String area = (String)this.getView().getFormShowParameter().getCustomParam("areacode");
        formShowParameter.setCustomParam("areacode", area);
        formShowParameter.setCustomParam("istemporary", "0");
        formShowParameter.setCustomParam("indicatorclassify", "1");
        this.getView().showForm(formShowParameter);
        // The picker was already shown on the line above. Cancelling the event stops the platform
        // from opening its own picker as well.
        evt.setCancel(true);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Routes each closed modal by action id. Every branch follows the same steps: check the
        // 50-indicator limit, check for duplicate names, write the row, save through
        // saveDataToEvalTmp, then refresh. A failed check returns before the save and the refresh.
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        IDataModel dataModel = this.getView().getModel();
        IFormView view = this.getView();
        String area = (String)this.getView().getFormShowParameter().getCustomParam("areacode");
        //选择批量指标传出来的数据 单选和多选
        if (HRStringUtils.equals(actionId, "soeem_addtemselect")) {
            // The select editor returns a list of two maps. The indicators to write are the keys
            // of the map at index 1, which both isIndNameRepeatValidate and setRadioOrMulEntry
            // read.
            List<Map<DynamicObject, String>> returnData =(List<Map<DynamicObject, String>>) closedCallBackEvent.getReturnData();
            // A null result means nothing came back, so only the refresh after this block runs.
            if (returnData != null) {
                //指标达到50 则提示不让添加
                if (indicatorNumValidate()) {
                    return;
                }
                // 验证指标名称是否重复
                if (isIndNameRepeatValidate(returnData, view, area)) {
                    // A duplicate name stops the branch. The helper's check covers every returned
                    // indicator at once.
                    return;
                }
                //to Entry
                setRadioOrMulEntry(dataModel, returnData, area);
                // 保存当前数据
                AddevalIndicatorHelper.saveDataToEvalTmp(view, area);
            }
            // The refresh runs whenever returnData is null or the rows were saved. The early
            // returns above skip it, so after a refused add the page is not reloaded.
            this.getView().invokeOperation("refresh");
        }
        // 选择简答指标传出来的数据
        else if (HRStringUtils.equals(actionId, "soeem_addtemanser")) {
            // The short-answer editor returns one object. It is wrapped into a one-element array
            // because indNameRepeatValidate takes an array.
            DynamicObject returnData =(DynamicObject) closedCallBackEvent.getReturnData();
            if (returnData != null) {
                List<DynamicObject> dynamicObjectsList = Lists.newArrayListWithExpectedSize(10);
                dynamicObjectsList.add(returnData);
                DynamicObject[] dys = dynamicObjectsList.toArray(new DynamicObject[0]);
              //指标达到50 则提示不让添加
                if (indicatorNumValidate()) {
                    return;
                }
                // The name check receives the page's area, so it can compare names against the
                // correct grid.
                Boolean indNameRepeatValidate = AddevalIndicatorHelper.indNameRepeatValidate(view, dys, area);
                //公共方法校验名称是否重复
                if (indNameRepeatValidate) {
                    return;
                }
                //to Entry
                setShortEntry(dataModel, returnData, area);
                //保存当前数据
                AddevalIndicatorHelper.saveDataToEvalTmp(view, area);
            }
            this.getView().invokeOperation("refresh");
        }
        //计数单选动态表单传出来的返回值
        else if (HRStringUtils.equals(actionId, "soeem_additemradio")) {
            // The count single-choice editor also returns one object, wrapped the same way. This
            // branch has no null check of its own. setSingleSelectEntry is the step that returns
            // when the object is null.
            DynamicObject returnData =(DynamicObject) closedCallBackEvent.getReturnData();
            List<DynamicObject> dynamicObjectsList = Lists.newArrayListWithExpectedSize(10);
            //实体转化成数组
            dynamicObjectsList.add(returnData);
            DynamicObject[] dys = dynamicObjectsList.toArray(new DynamicObject[0]);
            if (indicatorNumValidate()) {
                return;
            }
            Boolean indNameRepeatValidate = AddevalIndicatorHelper.indNameRepeatValidate(view, dys, area);
            if (indNameRepeatValidate) {
                return;
            }
            // Writes the returned object only for the score area, because that is the only area
            // setSingleSelectEntry handles. The save and refresh still run for any area.
            setSingleSelectEntry(dataModel, returnData, area);
            AddevalIndicatorHelper.saveDataToEvalTmp(view, area);
            this.getView().invokeOperation("refresh");
        }
        //计数指标动态表单传出来的返回值
        else if (HRStringUtils.equals(actionId, "soeem_additemnum")) {
            // The count editor's result follows the same steps. setNumberValueEntry fills either
            // score fields or total fields, depending on the area.
            DynamicObject returnData =(DynamicObject) closedCallBackEvent.getReturnData();
            List<DynamicObject> dynamicObjectsList = Lists.newArrayListWithExpectedSize(16);
            //实体转化成数组
            dynamicObjectsList.add(returnData);
            DynamicObject[] dys = dynamicObjectsList.toArray(new DynamicObject[0]);
            if (indicatorNumValidate()) {
                return;
            }
            Boolean indNameRepeatValidate = AddevalIndicatorHelper.indNameRepeatValidate(view, dys, area);
            if (indNameRepeatValidate) {
                return;
            }
            setNumberValueEntry(dataModel, returnData, area);
            AddevalIndicatorHelper.saveDataToEvalTmp(view, area);
            this.getView().invokeOperation("refresh");
        }
        // 用F7选择器选择 测评指标 回调方法
        else if (HRStringUtils.equals(actionId, "soeem_evalindicator")) {
            // The picker returns the selected rows. An empty or null selection ends the callback
            // without saving or refreshing.
            ListSelectedRowCollection returnData =(ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            if (CollectionUtils.isEmpty(returnData)) {
                return;
            }
            List<DynamicObject> pubPerIdList = new ArrayList<>();
            // Loads each selected primary key as a full "soeem_evalindicator" object, one query
            // per row. appendEntity needs the complete indicator data, not just the selected keys.
            for (ListSelectedRow returnDate : returnData) {
                DynamicObject dynamicObject = HRBaseServiceHelper.create("soeem_evalindicator")
                    .loadDynamicObject(new QFilter("id", "=", returnDate.getPrimaryKeyValue()));
                pubPerIdList.add(dynamicObject);
            }
            DynamicObject[] dynamicObjects = pubPerIdList.stream().map(item -> item).toArray(DynamicObject[]::new);
            // The array overload adds the selection to the current count. For example, 48 existing
            // plus 3 selected is 51, which is refused. 47 plus 3 is 50, which is allowed.
            if (indicatorNumValidate(dynamicObjects)) {
                return;
            }
            //批量追加指标
            AddevalIndicatorHelper.appendEntity(this.getView(), dynamicObjects);
            // appendEntity has already added the indicators. Saving keeps them, and the refresh
            // reloads the page.
            AddevalIndicatorHelper.saveDataToEvalTmp(view, area);
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * 验证加上新选指标后的指标条数是否超过50
     *
     * @param dynamicObjects
     * @return
     */
    private Boolean indicatorNumValidate(DynamicObject[] dynamicObjects) {
        // Counts the template's current indicator rows in the parent, across all areas, and adds
        // the new batch. A total above 50 shows the tip and returns TRUE, and the caller stops.
        DynamicObjectCollection indicatorEntity = this.getView().getParentView().getModel().getEntryEntity("indicatorentryentity");
        //选择指标动态表单 或者F7 添加指标超过50个提示
        if (indicatorEntity.size() + dynamicObjects.length > 50) {
            this.getView().showTipNotification(ResManager.loadKDString("最多可添加50个指标。", "AddIndicatorListPlugin_3", "sihc-soeem-formplugin", new Object[0]));
            return Boolean.TRUE;
        }
        return false;
    }

    /**
     * 验证指标条数是否已达50
     *
     * @return indicatorNumValidate
     */
    private Boolean indicatorNumValidate() {
        // Used for single-result editors. It refuses only when the parent already holds exactly 50
        // rows, so with 49 rows one more indicator can still be added.
        DynamicObjectCollection indicatorEntity = this.getView().getParentView().getModel().getEntryEntity("indicatorentryentity");
        if (indicatorEntity.size() == 50) {
            this.getView().showTipNotification(ResManager.loadKDString("最多可添加50个指标。", "AddIndicatorListPlugin_3", "sihc-soeem-formplugin", new Object[0]));
            return Boolean.TRUE;
        }
        return false;
    }

    /**
     * 将计数动态表单的返回值设置到记分/总体评价卡片
     *
     * @param dataModel
     * @param returnData
     * @param area
     */
    private void setNumberValueEntry(IDataModel dataModel, DynamicObject returnData, String area) {
        //当记分评价
        if (HRStringUtils.equals(EvaluationTplAreaEnum.SCORE.getCode(), area)) {
            // Writes a count editor result into the score grid. The target index starts at the
            // current row count, which is where an appended row will land. For example, with 3
            // rows a new indicator is written at index 3.
            if (Objects.isNull(returnData)) {
                return;
            }
            int currentRowIndex = dataModel.getEntryRowCount("recordentry");
            // A "dyid" of 0L marks a new indicator, so one row is appended at the index computed
            // above. Any other "dyid" means an edit, and the first selected grid row is
            // overwritten instead.
            if (returnData.get("dyid").equals(0L)) {
                //add Row
                dataModel.batchCreateNewEntryRow("recordentry", 1);
            } else {
                EntryGrid openGrid = (EntryGrid)this.getControl("recordentry");
                int[] selectRows = openGrid.getSelectRows();
                if (selectRows.length > 0) {
                    currentRowIndex = selectRows[0];
                }
            }

            dataModel.setValue("numindicatorname", returnData.getString("indicatorname"),
                currentRowIndex);
            dataModel.setValue("numindicatortype", returnData.get("indicatortype"),
                currentRowIndex);
            dataModel.setValue("numindicatordesc", returnData.get("indicatordiscription"),
                currentRowIndex);
            dataModel.setValue("soindicatorsource", returnData.get("istemporary"),
                currentRowIndex);
            dataModel.setValue("istemporaryrecord", returnData.get("istemporary"),
                currentRowIndex);
            // The weight is copied only when the returned weight is non-null, so an editor without
            // a weight keeps the row's existing value.
            if (Objects.nonNull(returnData.getString("weight"))) {
                dataModel.setValue("scoreweight", returnData.getInt("weight"), currentRowIndex);
            }
            // The maximum, minimum, default and the two review thresholds are copied as
            // BigDecimal. processNumberPop reads these same score fields back when the row is
            // edited.
            dataModel.setValue("scoremaximum", returnData.getBigDecimal("maximum"), currentRowIndex);
            dataModel.setValue("scoreminimum", returnData.getBigDecimal("minimum"), currentRowIndex);
            dataModel.setValue("scoredefault", returnData.getBigDecimal("defaultmum"), currentRowIndex);
            dataModel.setValue("isrequiredrecord", returnData.getString("isrequired"),
                currentRowIndex);
            dataModel.setValue("scoreneedresscorebelow",
                returnData.getBigDecimal("needresscorebelow"), currentRowIndex);
            dataModel.setValue("scoreneedresscorehigh", returnData.getBigDecimal("needresscorehigh"),
                currentRowIndex);
            dataModel.setValue("scoreisresrequired", returnData.getString("isresrequired"), currentRowIndex);
            dataModel.setValue("scindicatorclassify", returnData.getString("indicatorclassify"),
                currentRowIndex);
            // Repaints the score grid so the written values show before the refresh that follows
            // in closedCallBack.
            this.getView().updateView("recordentry");
        }

        //当总体评价
        if (HRStringUtils.equals(EvaluationTplAreaEnum.TOTAL_EVAL.getCode(), area)) {
            // Does the same for the total area, mapping the returned fields onto the "total…" and
            // "all…" fields. processAllNumberPop reads these fields back when a count row here is
            // edited.
            if (Objects.isNull(returnData)) {
                return;
            }
            // Uses the same row rule as the score branch: append at the row count when "dyid" is
            // 0L, otherwise overwrite the first selected row.
            int currentRowIndex = dataModel.getEntryRowCount("allevalentry");
            if (returnData.get("dyid").equals(0L)) {
                //add Row
                dataModel.batchCreateNewEntryRow("allevalentry", 1);
            } else {
                EntryGrid openGrid = (EntryGrid)this.getControl("allevalentry");
                int[] selectRows = openGrid.getSelectRows();
                if (selectRows.length > 0) {
                    currentRowIndex = selectRows[0];
                }
            }

            dataModel.setValue("allindicatorname", returnData.get("indicatorname"),
                currentRowIndex);
            dataModel.setValue("allindicatortype", returnData.get("indicatortype"),
                currentRowIndex);
            dataModel.setValue("allindicatordesc", returnData.get("indicatordiscription"),
                currentRowIndex);
            dataModel.setValue("alindicatorsource", returnData.get("istemporary"),
                currentRowIndex);
            dataModel.setValue("istemporaryall", returnData.get("istemporary"),
                currentRowIndex);
            dataModel.setValue("istemporaryall", returnData.get("istemporary"),
                currentRowIndex);
            if (Objects.nonNull(returnData.getString("weight"))) {
                dataModel.setValue("totalweight", returnData.getInt("weight"), currentRowIndex);
            }
            dataModel.setValue("totalmaximum", returnData.getBigDecimal("maximum"), currentRowIndex);
            dataModel.setValue("totalminimum", returnData.getBigDecimal("minimum"), currentRowIndex);
            dataModel.setValue("totaldefalt", returnData.getBigDecimal("defaultmum"), currentRowIndex);
            dataModel.setValue("isrequiredall", returnData.get("isrequired"),
                currentRowIndex);
            dataModel.setValue("totalneedresscorebelow",
                returnData.getBigDecimal("needresscorebelow"), currentRowIndex);
            dataModel.setValue("totalneedresscorehigh",
                returnData.getBigDecimal("needresscorehigh"), currentRowIndex);
            dataModel.setValue("isresrequiredopta",
                returnData.get("isresrequired"), currentRowIndex);
            dataModel.setValue("allindicatorclassify", returnData.getString("indicatorclassify"),
                currentRowIndex);

        }

    }

    /**
     * 设置计数单选动态表单的返回值到记分卡片
     *
     * @param dataModel
     * @param returnData
     * @param area
     */
    private void setSingleSelectEntry(IDataModel dataModel, DynamicObject returnData, String area) {
        // Handles only the score area. It writes the basic fields, then turns the returned option
        // rows into a JSON list. The JSON later travels back to the editor as the "entryentity"
        // parameter in processNumberPop.
        if (Objects.isNull(returnData)) {
            return;
        }
        //设置记分指标值
        if (HRStringUtils.equals(EvaluationTplAreaEnum.SCORE.getCode(), area)) {
            if (Objects.isNull(returnData)) {
                return;
            }
            // Same row rule as the other setters: a "dyid" of 0L appends at the current row count,
            // and any other value overwrites the first selected row.
            int currentRowIndex = dataModel.getEntryRowCount("recordentry");
            if (returnData.get("dyid").equals(0L)) {
                //add Row
                dataModel.batchCreateNewEntryRow("recordentry", 1);
            } else {
                EntryGrid openGrid = (EntryGrid)this.getControl("recordentry");
                int[] selectRows = openGrid.getSelectRows();
                if (selectRows.length > 0) {
                    currentRowIndex = selectRows[0];
                }
            }
            dataModel.setValue("numindicatorname", returnData.get("indicatorname"),
                currentRowIndex);
            dataModel.setValue("numindicatortype", returnData.get("indicatortype"),
                currentRowIndex);
            dataModel.setValue("istemporaryrecord", returnData.get("istemporary"),
                currentRowIndex);
            if (Objects.nonNull(returnData.getString("weight"))) {
                dataModel.setValue("scoreweight", returnData.getInt("weight"), currentRowIndex);
            }
            dataModel.setValue("numindicatordesc", returnData.get("indicatordiscription"),
                currentRowIndex);
            dataModel.setValue("soindicatorsource", returnData.get("istemporary"),
                currentRowIndex);
            dataModel.setValue("pclayoutrecord", returnData.get("pclayout"),
                currentRowIndex);
            dataModel.setValue("isrequiredrecord", returnData.getString("isrequired"),
                currentRowIndex);
            dataModel.setValue("scindicatorclassify", returnData.get("indicatorclassify"),
                currentRowIndex);
            //结果需要复核的选项组
            dataModel.setValue("scoreisresrequired",
                returnData.get("isresrequiregroup"), currentRowIndex);
            dataModel.setValue("recordquotegroupid",
                returnData.get("quotegroupid"), currentRowIndex);
            //addEntryEntity
            DynamicObjectCollection entryentity = returnData.getDynamicObjectCollection("entryentity");
            // Each option row becomes an OptionDTO holding its name ("optname"), score
            // ("optscore") and review flag ("isneedresopt"). The list is sized to the option
            // count. An editor with no options gives an empty list.
            ArrayList<OptionDTO> optionDTOS = new ArrayList<>(entryentity.size());
            for (DynamicObject dynamicObject : entryentity) {
                OptionDTO newOptionDto = new OptionDTO();
                //选项名称
                newOptionDto.setName(dynamicObject.getString("optname"));
                //选项分值
                newOptionDto.setScore(dynamicObject.getBigDecimal("optscore"));
                //是否需要复核
                newOptionDto.setNeedResopt(dynamicObject.getString("isneedresopt"));
                optionDTOS.add(newOptionDto);
            }
            // Serializes the option list and stores the text in "optnamerecord". The group's
            // review flag is copied as a string only when the editor returned one.
            String optString = SerializationUtils.toJsonString(optionDTOS);
            if (HRStringUtils.isNotEmpty(optString)) {
                dataModel.setValue("optnamerecord", optString, currentRowIndex);
                if (Objects.nonNull(returnData.get("isresrequiregroup"))) {
                    dataModel.setValue("isresrequiredoptr",
                        returnData.get("isresrequiregroup").toString(), currentRowIndex);
                }

            }

        }

    }

    /**
     * 简答类型录入文本框形式的指标到 简答指标页面
     *
     * @param dataModel
     * @param returnData
     * @param area
     */
    private void setShortEntry(IDataModel dataModel, DynamicObject returnData, String area) {

        //如果是公开评价用简答指标类型为D
        if (HRStringUtils.equals(EvaluationTplAreaEnum.OPEN_DESIGN.getCode(), area)) {
            // Writes a short-answer result. In the open area the type is always set to "D" rather
            // than copied. In the total area, below, the returned type is copied. Both use the
            // append-or-overwrite row rule driven by "dyid".
            int currentRowIndex = dataModel.getEntryRowCount("opendesignentry");
            if (returnData.get("dyid").equals(0L)) {
                //add Row
                dataModel.batchCreateNewEntryRow("opendesignentry", 1);
            } else {
                EntryGrid openGrid = (EntryGrid)this.getControl("opendesignentry");
                int[] selectRows = openGrid.getSelectRows();
                if (selectRows.length > 0) {
                    currentRowIndex = selectRows[0];
                }
            }
            dataModel.setValue("indicatorname", returnData.get("indicatorname"),
                currentRowIndex);
            dataModel.setValue("indicatortype", "D", currentRowIndex);
            dataModel.setValue("indicatordesc", returnData.get("indicatordescription"),
                currentRowIndex);
            dataModel.setValue("indicatorsource", returnData.get("istemporary"),
                currentRowIndex);
            dataModel.setValue("istemporaryopen", returnData.get("istemporary"),
                currentRowIndex);
            dataModel.setValue("isrequiredopen", returnData.get("isrequired"),
                currentRowIndex);
            //设置指标分类
            dataModel.setValue("indicatorclassify", returnData.get("indicatorclassify"),
                currentRowIndex);
        }

        //如果是总体评价
        if (HRStringUtils.equals(EvaluationTplAreaEnum.TOTAL_EVAL.getCode(), area)) {
            // The total area has its own index, starting at the total grid's row count, so a new
            // short-answer row is appended after the existing total rows.
            int currentRowIndex = dataModel.getEntryRowCount("allevalentry");
            if (returnData.get("dyid").equals(0L)) {
                //add Row
                dataModel.batchCreateNewEntryRow("allevalentry", 1);
            } else {
                EntryGrid openGrid = (EntryGrid)this.getControl("allevalentry");
                int[] selectRows = openGrid.getSelectRows();
                if (selectRows.length > 0) {
                    currentRowIndex = selectRows[0];
                }
            }
            //设置总体指标值
            dataModel.setValue("allindicatorname", returnData.get("indicatorname"),
                currentRowIndex);
            dataModel.setValue("allindicatortype", returnData.get("indicatortype"),
                currentRowIndex);
            dataModel.setValue("allindicatordesc", returnData.get("indicatordescription"),
                currentRowIndex);
            dataModel.setValue("alindicatorsource", returnData.get("istemporary"),
                currentRowIndex);
            dataModel.setValue("istemporaryall", returnData.get("istemporary"),
                currentRowIndex);
            dataModel.setValue("isrequiredall", returnData.get("isrequired"),
                currentRowIndex);
            dataModel.setValue("allindicatorclassify", returnData.get("indicatorclassify"),
                currentRowIndex);
        }

    }

    /**
     * 设置单选和多选 的返回值到UI界面
     *
     * @param dataModel
     * @param returnData
     * @param area
     */
    private void setRadioOrMulEntry(IDataModel dataModel, List<Map<DynamicObject, String>> returnData, String area) {
        // The editor returns two maps, and only the keys of the second are written to the grid.
        // Each key is one indicator, placed with the same append-or-overwrite rule as the other
        // setters.
        Map<DynamicObject, String> isresrequireMap = returnData.get(0);
        Map<DynamicObject, String> DyMap = returnData.get(1);
        isresrequireMap.keySet().forEach(dynamicObject -> {});

        //设置公开指标值
        if (HRStringUtils.equals(EvaluationTplAreaEnum.OPEN_DESIGN.getCode(), area)) {
            // The row count is read again for each indicator, so several new indicators land one
            // after another. For example, with 2 rows, two new indicators go to indexes 2 and 3.
            DyMap.keySet().forEach(dynamicObject -> {
                int currentRowIndex = dataModel.getEntryRowCount("opendesignentry");
                if (dynamicObject.get("dyid").equals(0L)) {
                    //add Row
                    dataModel.batchCreateNewEntryRow("opendesignentry", 1);
                } else {
                    EntryGrid openGrid = (EntryGrid)this.getControl("opendesignentry");
                    int[] selectRows = openGrid.getSelectRows();
                    if (selectRows.length > 0) {
                        currentRowIndex = selectRows[0];
                    }
                }
                dataModel.setValue("indicatorname", dynamicObject.get("indicatorname"),
                    currentRowIndex);
                dataModel.setValue("indicatortype", dynamicObject.get("indicatortype"),
                    currentRowIndex);
                dataModel.setValue("indicatordesc", dynamicObject.get("indicatordesp"),
                    currentRowIndex);
                dataModel.setValue("indicatorsource", dynamicObject.get("istemporary"),
                    currentRowIndex);
                dataModel.setValue("istemporaryopen", dynamicObject.get("istemporary"),
                    currentRowIndex);
                dataModel.setValue("isrequiredopen", dynamicObject.getBoolean("isrequired"),
                    currentRowIndex);
                dataModel.setValue("pclayoutopen", dynamicObject.get("pclayout"),
                    currentRowIndex);
                // 设置公开的指标分类
                dataModel.setValue("indicatorclassify", dynamicObject.get("indicatorclassify"),
                    currentRowIndex);
                dataModel.setValue("quotegroupid", dynamicObject.get("quotegroupid"),
                    currentRowIndex);
                dataModel.setValue("group", dynamicObject.get("group"),
                    currentRowIndex);
                //设置选项名称和 基础的是否需要再次确认
                DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
                // The helper turns the indicator's option rows into one text value. It is stored
                // in "optnameopen" only when that text is not empty.
                StringBuilder optionNameAndIsNeedresList = AddevalIndicatorHelper.optionNameAndIsNeedres(entryentity);
                if (HRStringUtils.isNotEmpty(String.valueOf(optionNameAndIsNeedresList))) {
                    dataModel.setValue("optnameopen", optionNameAndIsNeedresList.toString(), currentRowIndex);
                }
                // The group's review flag is read as a boolean and written alongside the options.
                dataModel.setValue("isresrequiredopto",
                    dynamicObject.getBoolean("isresrequiregroup"), currentRowIndex);

            });

        }

        // 如果是总体评价，单选指标类型为A，多选指标类型为B
        if (HRStringUtils.equals(EvaluationTplAreaEnum.TOTAL_EVAL.getCode(), area)) {
            // Same flow for the total area, written into the "all…" fields and
            // "totalisresrequired", with the option text stored in "optnameall".
            DyMap.keySet().forEach(dynamicObject -> {
                int currentRowIndex = dataModel.getEntryRowCount("allevalentry");
                if (dynamicObject.get("dyid").equals(0L)) {
                    //add Row
                    dataModel.batchCreateNewEntryRow("allevalentry", 1);
                } else {
                    EntryGrid openGrid = (EntryGrid)this.getControl("allevalentry");
                    int[] selectRows = openGrid.getSelectRows();
                    if (selectRows.length > 0) {
                        currentRowIndex = selectRows[0];
                    }
                }
                // The option text is built before the fields are written, but it is stored only
                // after the non-empty check further down.
                DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
                StringBuilder optionNameAndIsNeedresList = AddevalIndicatorHelper.optionNameAndIsNeedres(entryentity);
                dataModel.setValue("allindicatorname", dynamicObject.get("indicatorname"),
                    currentRowIndex);
                dataModel.setValue("allindicatortype", dynamicObject.get("indicatortype"),
                    currentRowIndex);
                dataModel.setValue("allindicatordesc", dynamicObject.get("indicatordesp"),
                    currentRowIndex);
                dataModel.setValue("alindicatorsource", dynamicObject.get("istemporary"),
                    currentRowIndex);
                dataModel.setValue("istemporaryall", dynamicObject.get("istemporary"),
                    currentRowIndex);
                dataModel.setValue("allindicatorclassify", dynamicObject.get("indicatorclassify"),
                    currentRowIndex);
                dataModel.setValue("allgroup", dynamicObject.get("group"),
                    currentRowIndex);
                dataModel.setValue("isrequiredall", dynamicObject.getBoolean("isrequired"),
                    currentRowIndex);
                dataModel.setValue("pclayoutall", dynamicObject.get("pclayout"),
                    currentRowIndex);

                dataModel.setValue("allquotegroupid", dynamicObject.get("quotegroupid"),
                    currentRowIndex);

                if (HRStringUtils.isNotEmpty(String.valueOf(optionNameAndIsNeedresList))) {
                    dataModel.setValue("optnameall", optionNameAndIsNeedresList.toString(), currentRowIndex);
                }
                dataModel.setValue("totalisresrequired",
                    dynamicObject.getBoolean("isresrequiregroup"), currentRowIndex);

            });

        }
    }

    /**
     * 单击UI 记分的指标包装数据
     * 获取数据展示到动态表单
     *
     * @param dynamicObject
     * @param view
     * @param area
     */
    public void processNumberPop(DynamicObject dynamicObject, IFormView view, String area) {
        // Collects a score row's values into one parameter map for the edit form. The keys are
        // named after the score fields, and processAllNumberPop fills the same keys from total
        // fields, so the edit form reads a single key set.
        HashMap<String, Object> parameterMap = new HashMap<>(16);
        //获取评价模版的精度 和统计方式
        IFormView parentView = this.getView().getParentView();
        // The score accuracy goes into the map as "sc". The calc method is passed separately, as
        // its own custom parameter.
        int sc = parentView.getModel().getDataEntity().getInt("scoreaccuracy");
        String calcMethod = parentView.getModel().getDataEntity().getString("calcmethod");

        //拼装计分的参数
        parameterMap.put("numindicatortype", dynamicObject.getString("numindicatortype"));
        parameterMap.put("numindicatorname", dynamicObject.getString("numindicatorname"));
        parameterMap.put("numindicatordesc", dynamicObject.getString("numindicatordesc"));
        parameterMap.put("soindicatorsource", dynamicObject.getString("soindicatorsource"));
        parameterMap.put("istemporaryrecord", dynamicObject.getString("istemporaryrecord"));
        parameterMap.put("isrequiredrecord",
            dynamicObject.getString("isrequiredrecord"));
        parameterMap.put("pclayoutrecord",
            dynamicObject.getString("pclayoutrecord"));
        parameterMap.put("isresrequiredoptr", dynamicObject.getString("isresrequiredoptr"));
        //指标OA
        parameterMap.put("indicatoroa", dynamicObject.getLong("indicatoroa"));
        parameterMap.put("scindicatorclassify", dynamicObject.getLong("scindicatorclassify"));
        parameterMap.put("scoreweight", dynamicObject.getBigDecimal("scoreweight"));
        parameterMap.put("scoremaximum", dynamicObject.getBigDecimal("scoremaximum"));
        parameterMap.put("scoreminimum", dynamicObject.getBigDecimal("scoreminimum"));
        parameterMap.put("scoredefault", dynamicObject.getBigDecimal("scoredefault"));
        parameterMap.put("scoreneedresscorebelow", dynamicObject.getString("scoreneedresscorebelow"));
        parameterMap.put("scoreneedresscorehigh", dynamicObject.getString("scoreneedresscorehigh"));
        parameterMap.put("scoreisresrequired", dynamicObject.getString("scoreisresrequired"));
        // The option JSON that setSingleSelectEntry wrote into "optnamerecord" is passed back
        // under "entryentity", so the editor can rebuild the option rows.
        parameterMap.put("entryentity", dynamicObject.getString("optnamerecord"));
        // group
        parameterMap.put("group", dynamicObject.getString("scoregroup"));
        //精度
        parameterMap.put("sc", sc);
        // Hands the map to the five-argument overload. That overload picks the count or count
        // single-choice form from the "numindicatortype" value stored in the map.
        showCountNumIndicator(dynamicObject, parameterMap, view, area, calcMethod);
    }

    /**
     * 总体评价单击编辑按钮获取的UI数据包装
     * 获取数据展示到动态表单
     *
     * @param dynamicObject
     * @param view
     * @param area
     */
    public void processAllNumberPop(DynamicObject dynamicObject, IFormView view, String area) {
        // Fills the same parameter keys as processNumberPop, but from the total row's fields. For
        // example, "totalweight" becomes "scoreweight" and "indicatorom" becomes "indicatoroa".
        HashMap<String, Object> parameterMap = new HashMap<>(16);
        IFormView parentView = this.getView().getParentView();
        int sc = parentView.getModel().getDataEntity().getInt("scoreaccuracy");
        String calcMethod = parentView.getModel().getDataEntity().getString("calcmethod");
        parameterMap.put("numindicatortype", dynamicObject.getString("allindicatortype"));
        parameterMap.put("numindicatorname", dynamicObject.getString("allindicatorname"));
        parameterMap.put("numindicatordesc", dynamicObject.getString("allindicatordesc"));
        parameterMap.put("soindicatorsource", dynamicObject.getString("alindicatorsource"));
        parameterMap.put("istemporaryrecord", dynamicObject.getString("istemporaryall"));
        parameterMap.put("isrequiredrecord", dynamicObject.getString("isrequiredall"));
        parameterMap.put("pclayoutrecord", dynamicObject.getString("pclayoutall"));
        parameterMap.put("isresrequiredoptr", dynamicObject.getString("isresrequiredopta"));
        //指标OA
        parameterMap.put("indicatoroa", dynamicObject.getLong("indicatorom"));
        parameterMap.put("scindicatorclassify", dynamicObject.getLong("allindicatorclassify"));
        //设置总体评价的指标的数值
        parameterMap.put("scoreweight", dynamicObject.getBigDecimal("totalweight"));
        parameterMap.put("scoremaximum", dynamicObject.getBigDecimal("totalmaximum"));
        parameterMap.put("scoreminimum", dynamicObject.getBigDecimal("totalminimum"));
        parameterMap.put("scoredefault", dynamicObject.getBigDecimal("totaldefalt"));
        parameterMap.put("scoreneedresscorebelow", dynamicObject.getString("totalneedresscorebelow"));
        parameterMap.put("scoreneedresscorehigh", dynamicObject.getString("totalneedresscorehigh"));
        parameterMap.put("scoreisresrequired", dynamicObject.getString("totalisresrequired"));
        parameterMap.put("entryentity", dynamicObject.getString("optnameall"));
        // group
        parameterMap.put("group", dynamicObject.getString("allgroup"));
        parameterMap.put("sc", sc);
        // editIndicator calls this only for total rows of type "C", so the overload below always
        // picks the count form for them.
        showCountNumIndicator(dynamicObject, parameterMap, view, area, calcMethod);
    }

    /**
     * 启动计分数字的动态表单
     *
     * @param dynamicObject
     * @param parameterMap
     * @param view
     * @param area
     * @param calcMethod
     */
    private void showCountNumIndicator(DynamicObject dynamicObject, Map<String, Object> parameterMap, IFormView view, String area, String calcMethod) {

        // Opens an editor in EDIT status for an existing row. Type "C" opens the count form and
        // any other type opens the count single-choice form. Each uses its own form id as the
        // callback id, so the result reaches the same closedCallBack branch and setter as a new
        // indicator.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setCaption(ResManager.loadKDString("编辑指标", "AddIndicatorListPlugin_0", "sihc-soeem-formplugin", new Object[0]));
        String indicatorType = (String)parameterMap.get("numindicatortype");
        formShowParameter.setCustomParam("indicatype", indicatorType);
        // The row's indicator id and the full parameter map are both passed. The setters then
        // decide between appending and overwriting by the "dyid" the editor returns.
        formShowParameter.setCustomParam("indicatorid", parameterMap.get("indicatoroa"));
        formShowParameter.setCustomParam("calcmethod", calcMethod);
        formShowParameter.setCustomParam("areacode", area);
        if (HRStringUtils.equals(indicatorType, "C")) {
            formShowParameter.setFormId("soeem_additemnum");
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "soeem_additemnum"));
        } else {
            formShowParameter.setFormId("soeem_additemradio");
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "soeem_additemradio"));
        }
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        //临时指标
        formShowParameter.setCustomParam("istemporary", parameterMap.get("istemporaryrecord"));
        formShowParameter.setStatus(OperationStatus.EDIT);
        formShowParameter.setCustomParam("parametermap", parameterMap);
        getView().showForm(formShowParameter);
    }

    /**
     * 单选和多选指标名称验证并提示
     *
     * @param returnData
     * @param view
     * @param area
     * @return
     */
    private boolean isIndNameRepeatValidate(List<Map<DynamicObject, String>> returnData, IFormView view, String area) {
        // Converts the keys of the map at index 1, which are the returned indicators, into an
        // array for the shared duplicate-name check.
        Set<DynamicObject> dynamicObjects = returnData.get(1).keySet();
        DynamicObject[] dys = dynamicObjects.stream().map(item -> item).toArray(DynamicObject[]::new);
        //公共的校验指标名称是否重复
        return AddevalIndicatorHelper.indNameRepeatValidate(view, dys, area);
    }

    /**
     * 编辑公开评价/总体评价指标
     *
     * @param dynamicObject
     * @param view
     * @param area
     */
    private void editIndicator(DynamicObject dynamicObject, IFormView view, String area) {
        // Chooses the editor by the row's type. For the open area, "A" or "B" opens the select
        // form, "D" opens the short-answer form and passes the row's temporary flag, and the row's
        // "indicator" id is passed.
        FormShowParameter formShowParameter = new FormShowParameter();
        //如果是公开评价
        if (HRStringUtils.equals(EvaluationTplAreaEnum.OPEN_DESIGN.getCode(), area)) {
            //选择指标时候
            if (dynamicObject.get("indicatortype").equals("A")
                || dynamicObject.get("indicatortype").equals("B")) {
                formShowParameter.setFormId("soeem_addtemselect");
                formShowParameter.setCloseCallBack(new CloseCallBack(this, "soeem_addtemselect"));
            } else if (dynamicObject.get("indicatortype").equals("D")) {
                formShowParameter.setFormId("soeem_addtemanser");
                formShowParameter.setCustomParam("istemporary", dynamicObject.getString("istemporaryopen"));
                formShowParameter.setCloseCallBack(new CloseCallBack(this, "soeem_addtemanser"));
            }
            formShowParameter.setCustomParam("indicatorid", dynamicObject.getLong("indicator"));
        }
        // 总体评价
        else if (HRStringUtils.equals(EvaluationTplAreaEnum.TOTAL_EVAL.getCode(), area)) {
            // 单选多选
            if (dynamicObject.get("allindicatortype").equals("A")
                || dynamicObject.get("allindicatortype").equals("B")) {
                formShowParameter.setFormId("soeem_addtemselect");
                formShowParameter.setCloseCallBack(new CloseCallBack(this, "soeem_addtemselect"));
            }
            // 简答
            else if (dynamicObject.get("allindicatortype").equals("D")) {
                formShowParameter.setFormId("soeem_addtemanser");
                formShowParameter.setCustomParam("istemporary", dynamicObject.getString("istemporaryall"));
                formShowParameter.setCloseCallBack(new CloseCallBack(this, "soeem_addtemanser"));
            }
            // 总分
            else {
                // A row named 总分 is refused with a tip before any type check, so it is never
                // opened for editing.
                if (dynamicObject.get("allindicatorname").equals(ResManager.loadKDString("总分", "EvaluationTplEdit_3", "sihc-soeem-formplugin", new Object[0]))) {
                    this.getView().showTipNotification(ResManager.loadKDString("【总分】不支持编辑。", "AddIndicatorListPlugin_1", "sihc-soeem-formplugin", new Object[0]));
                    return;
                }
                //计数指标走动态表单
                if (dynamicObject.get("allindicatortype").equals("C")) {
                    // Count rows in the total area open through processAllNumberPop instead of
                    // this method's form, so the method returns here.
                    processAllNumberPop(dynamicObject, view, area);
                    return;
                }
            }
            //总体评价下的指标value
            formShowParameter.setCustomParam("indicatorid", dynamicObject.getLong("indicatorom"));


        }
        // These settings are common to both areas: the "编辑指标" caption, modal display, EDIT status
        // and the area code. The form id and callback were chosen above by type.
        formShowParameter.setCaption(ResManager.loadKDString("编辑指标", "AddIndicatorListPlugin_0", "sihc-soeem-formplugin", new Object[0]));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setStatus(OperationStatus.EDIT);
        formShowParameter.setCustomParam("areacode", area);
        view.showForm(formShowParameter);
    }
    @Override
    public void initialize() {
        // Adds a package-data listener to the total grid. Each time a cell is packaged for
        // display, the listener can change the operation column's items for that row.
        super.initialize();
        EntryGrid entryGrid = this.getView().getControl("allevalentry");
        entryGrid.addPackageDataListener(pkEvent -> {
            // The row's indicator name is read for every packaged cell. The checks below compare
            // it with the localized 总分 and 总体评价 strings.
            String indicatorName = pkEvent.getRowData().getString("allindicatorname");
            // Only the operation column "operationcolumnap1" is changed, and its formatted value
            // is cast to the list of its items.
            if ((pkEvent.getSource() instanceof OperationColumn)
                        && "operationcolumnap1".equalsIgnoreCase(((OperationColumn)pkEvent.getSource()).getKey())) {
                List<OperationColItem> operationColItems = (List<OperationColItem>)pkEvent.getFormatValue();
                for (OperationColItem operationColItem : operationColItems) {
                    // On a row named 总分 the edit item is hidden and locked, matching the refusal
                    // in editIndicator.
                    if ("editentry".equalsIgnoreCase(operationColItem.getOperationKey())
                        && ResManager.loadKDString("总分", "EvaluationTplEdit_3", "sihc-soeem-formplugin", new Object[0]).equals(indicatorName)) {
                            operationColItem.setVisible(false);
                            operationColItem.setLocked(true);
                        }
                    // On the row named 总体评价 the delete and both move items are hidden and locked.
                    // On the row named 总分 every item that reaches these checks is hidden and
                    // locked.
                    if ("deleteallentry".equalsIgnoreCase(operationColItem.getOperationKey())
                        && ResManager.loadKDString("总体评价", "EvaluationTplEdit_10", "sihc-soeem-formplugin", new Object[0]).equals(indicatorName)
                        || ResManager.loadKDString("总分", "EvaluationTplEdit_3", "sihc-soeem-formplugin", new Object[0]).equals(indicatorName)) {
                            operationColItem.setVisible(false);
                            operationColItem.setLocked(true);
                        }
                    if ("moveoallentryup".equalsIgnoreCase(operationColItem.getOperationKey())
                        && ResManager.loadKDString("总体评价", "EvaluationTplEdit_10", "sihc-soeem-formplugin", new Object[0]).equals(indicatorName)
                        || ResManager.loadKDString("总分", "EvaluationTplEdit_3", "sihc-soeem-formplugin", new Object[0])
                            .equals(indicatorName)) {
                            operationColItem.setVisible(false);
                            operationColItem.setLocked(true);
                        }
                    if ("moveallentrydown".equalsIgnoreCase(operationColItem.getOperationKey())
                        && ResManager.loadKDString("总体评价", "EvaluationTplEdit_10", "sihc-soeem-formplugin", new Object[0]).equals(indicatorName)
                        || ResManager.loadKDString("总分", "EvaluationTplEdit_3", "sihc-soeem-formplugin", new Object[0])
                            .equals(indicatorName)) {
                            operationColItem.setVisible(false);
                            operationColItem.setLocked(true);
                        }
                }
            }

        });
    }
}
