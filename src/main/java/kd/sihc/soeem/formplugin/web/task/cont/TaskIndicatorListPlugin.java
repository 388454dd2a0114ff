/*
 * Shows and edits the indicators of one evaluation-content row for one area, which is chosen by
 * this view's areacode custom parameter. The parent view supplies the content row id and the
 * evaluation template. The grandparent view's model holds the content rows, their
 * indicatorsubentry rows and the optsubentry option rows. On bind, the matching indicators are
 * sorted into per-area lists and rendered through TaskAddevalIndicatorHelper. Adds and edits go
 * through modal dialogs whose results closedCallBack routes by callback key, while deletes and
 * moves run as grid operations. Each accepted change is saved with saveDataToEvalTmp and followed
 * by a refresh, and adds are capped at 50 indicators per content row.
 */
package kd.sihc.soeem.formplugin.web.task.cont;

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
import kd.sihc.soeem.business.domain.evalindicator.TaskAddevalIndicatorHelper;
import kd.sihc.soeem.common.constants.tpl.EvaluationTplAreaEnum;
import kd.sihc.soeem.common.dto.OptionDTO;

/**
 * @description: 任务内容指标列表表单插件
 */
public class TaskIndicatorListPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, RowClickEventListener {

    /**
     * button keys
     */
    private static final String[] SELECTINDICATOR_CLICK_KEY = {"selectindicator", "selectindicator1", "selectindicator2"};

    /**
     * Holds the open-design indicator rows of the content row whose areacode equals the view's
     * area. addIndicatorToList fills it during beforeBindData and showIndicator hands it to
     * createOpenDesignEntity. The list is only ever appended to.
     */
    private final List<DynamicObject> OPEN_DESIGN = new ArrayList<>(10);

    /**
     * Same role as OPEN_DESIGN, but for the score area; it is rendered by createRecordEntity.
     */
    private final List<DynamicObject> SCORE_ENTRY = new ArrayList<>(10);

    /**
     * Same role as OPEN_DESIGN, but for the total-evaluation area; it is rendered by
     * createAllEvalEntity.
     */
    private final List<DynamicObject> ALL_EVALENTRY = new ArrayList<>(10);

    /**
     * Must be a compile-time constant because itemClick uses it as a switch case label. It equals
     * the first key in SELECTINDICATOR_CLICK_KEY.
     */
    private static final String SELECT_INDICATOR = "selectindicator";

    /**
     * Maps each indicator id to its option rows and goes to every create*Entity call.
     * beforeBindData replaces it only when the option collection has rows; otherwise it stays the
     * empty map. Example: option rows whose indicator ids are 5, 7, 5 give {5=[row0,row2],
     * 7=[row1]}.
     */
    private Map<Long,List<DynamicObject>> INDICATOR_TO_OPTION = new HashMap<>(16);

    /**
     * Prepares the grid before binding. It reads the area and the template, groups the options,
     * finds the content row, sets control visibility, fills and renders the list for the area, and
     * caches the org for the F7 picker.
     */
    @Override
    public void beforeBindData(EventObject e) {
        // Most handlers below read the area code again from this view's show parameter, so it
        // decides the region, buttons, indicator list and option cleanup.
        String area =(String)getView().getFormShowParameter().getCustomParam("areacode");
        IFormView parentView = getView().getParentView();
        DynamicObject evaltemp = parentView.getModel().getDataEntity().getDynamicObject("evaltemp");
        // With no template on the parent, the method returns before any of the steps below.
        // Nothing is rendered, no visibility is changed and no org is cached for beforeF7Select.
        if (HRObjectUtils.isEmpty(evaltemp)) {
            return;
        }
        String indicatorEvalType = evaltemp.getString("indicatorevaltype");//指标评估类型

        // Option rows come from the grandparent model, where the indicator rows also live.
        // groupingBy keys on getLong("indicator"), so every option of one indicator lands in one
        // list.
        DynamicObjectCollection opEntity=parentView.getParentView().getModel().getEntryEntity("optsubentry");
        if (opEntity!=null && opEntity.size()>0){
            INDICATOR_TO_OPTION = opEntity.stream().collect(Collectors.groupingBy(dy -> dy.getLong("indicator")));
        }

        // The content row id is a custom parameter of the parent view, not of this view.
        Long contentId =(Long)parentView.getFormShowParameter().getCustomParam("contententryentityid");

        DynamicObjectCollection contentEntryEntity = parentView.getParentView().getModel().getEntryEntity("contententryentity");
        // Linear search for the content row with that id: the last match wins, and index 0 is used
        // when nothing matches. Example: row ids [11, 12, 13] with contentId 12 give contentIndex
        // 1.
        int contentIndex = 0;
        for (int index = 0; index < contentEntryEntity.size(); index++) {
            if (contentId.equals(contentEntryEntity.get(index).getLong("id"))){
                contentIndex =index;
                }
        }
        // Only the indicator rows of the located content row are considered below.
        DynamicObjectCollection entryEntity = contentEntryEntity.get(contentIndex).getDynamicObjectCollection("indicatorsubentry");
        // selectIndicator must run before showIndicator, because it fills the per-area list that
        // showIndicator renders. The three visibility calls do not depend on either of them.
        setButtonViewVisable(parentView);
        setAreaVisable(area);
        setButtonVisable(area,indicatorEvalType);
        selectIndicator(entryEntity,area);
        showIndicator(area);

        //缓存评估主体管理组织
        Long org =(Long)parentView.getParentView().getModel().getDataEntity().get("org.id") ;
        getView().getPageCache().put("org", org != null ? org.toString() : null);
    }

    /**
     * When the parent view is in VIEW status, this hides the opentoolbarap, alltoolbarap and
     * retoolbarap toolbars, so their item clicks cannot be reached from a read-only parent.
     */
    private void setButtonViewVisable(IFormView parentView) {
        if (parentView.getFormShowParameter().getStatus().equals(OperationStatus.VIEW)){
            getView().setVisible(false,new String[]{"opentoolbarap"});
            getView().setVisible(false,new String[]{"alltoolbarap"});
            getView().setVisible(false,new String[]{"retoolbarap"});
        }
    }

    /**
     * 按区域和指标评估类型隐藏添加按钮
     */
    private void setButtonVisable( String area,String indicatorEvalType) {

        // Area and evaluation-type codes are compared as raw strings, and the first matching
        // branch wins. Area "2" hides scorealleval for type "10" and noscorealleval for any other
        // type. Area "0" keeps one of indicatornum, indicatorradio and numandoption: "40" keeps
        // numandoption, "20" keeps indicatornum and "30" keeps indicatorradio. Any other
        // combination hides nothing.
        if(area.equals("2") && indicatorEvalType.equals("10"))
        {
            getView().setVisible(false,new String[]{"scorealleval"});
        }
        else if(area.equals("2"))
        {
            getView().setVisible(false,new String[]{"noscorealleval"});
        }
        else if(area.equals("0") && indicatorEvalType.equals("40"))
        {
            getView().setVisible(false,new String[]{"indicatornum"});
            getView().setVisible(false,new String[]{"indicatorradio"});
        }
        else if(area.equals("0") && indicatorEvalType.equals("20"))
        {
            getView().setVisible(false,new String[]{"indicatorradio"});
            getView().setVisible(false,new String[]{"numandoption"});
        }
        else if(area.equals("0") && indicatorEvalType.equals("30"))
        {
            getView().setVisible(false,new String[]{"indicatornum"});
            getView().setVisible(false,new String[]{"numandoption"});
        }
    }

    /**
     * Leaves visible only the region of the current area: score keeps recordarea, open design
     * keeps opendesignarea and total evaluation keeps allevalarea. An area matching none of the
     * three enum codes hides no region.
     */
    private void setAreaVisable(String area){
        IFormView view =getView();
        if(HRStringUtils.equals(EvaluationTplAreaEnum.SCORE.getCode(),area))
        {
            view.setVisible(false,new String[]{"allevalarea"});
            view.setVisible(false,new String[]{"opendesignarea"});
        }
        else if(HRStringUtils.equals(EvaluationTplAreaEnum.OPEN_DESIGN.getCode(),area))
        {
            view.setVisible(false,new String[]{"allevalarea"});
            view.setVisible(false,new String[]{"recordarea"});
        }
        else if(HRStringUtils.equals(EvaluationTplAreaEnum.TOTAL_EVAL.getCode(),area))
        {
            view.setVisible(false,new String[]{"opendesignarea"});
            view.setVisible(false,new String[]{"recordarea"});
        }
    }

    /**
     * Copies each indicator row whose areacode equals the view's area and whose indicatortype is
     * non-empty into that area's list. Rows without a type are skipped. An empty area returns at
     * once and leaves every list empty.
     */
    private void selectIndicator(List<DynamicObject> entryEntity,String area){
        if (HRStringUtils.isEmpty(area)) {
            return;
        }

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
     * Routes the row to the list of the matching area code. A code outside the three enum values
     * drops the row.
     */
    private void addIndicatorToList(String area, DynamicObject entry) {
        if (HRStringUtils.equals(EvaluationTplAreaEnum.SCORE.getCode(), area)) {
            SCORE_ENTRY.add(entry);
        } else if (HRStringUtils.equals(EvaluationTplAreaEnum.OPEN_DESIGN.getCode(), area)) {
            OPEN_DESIGN.add(entry);
        } else if (HRStringUtils.equals(EvaluationTplAreaEnum.TOTAL_EVAL.getCode(), area)) {
            ALL_EVALENTRY.add(entry);
        }
    }

    /**
     * Renders only the current area's list, together with the full option map; the other two lists
     * are never rendered.
     */
    private void showIndicator(String area) {
        if (HRStringUtils.equals(EvaluationTplAreaEnum.OPEN_DESIGN.getCode(), area)) {
            TaskAddevalIndicatorHelper.createOpenDesignEntity(this.getView(), OPEN_DESIGN,INDICATOR_TO_OPTION);
        } else if (HRStringUtils.equals(EvaluationTplAreaEnum.SCORE.getCode(), area)) {
            TaskAddevalIndicatorHelper.createRecordEntity(this.getView(), SCORE_ENTRY,INDICATOR_TO_OPTION);
        } else if (HRStringUtils.equals(EvaluationTplAreaEnum.TOTAL_EVAL.getCode(), area)) {
            TaskAddevalIndicatorHelper.createAllEvalEntity(this.getView(), ALL_EVALENTRY,INDICATOR_TO_OPTION);
        }
    }

    /**
     * Wires the controls this plugin listens to: click listeners for the three select-indicator
     * keys, item-click listeners on the three toolbars, the before-F7 listener on the indicators
     * field and a row-click listener on recordentry. The casts require these controls to exist on
     * the form with these types.
     */
    @Override
    public void registerListener(EventObject object) {
        super.registerListener(object);
        addClickListeners(SELECTINDICATOR_CLICK_KEY);
        addItemClickListeners("opentoolbarap");
        addItemClickListeners("alltoolbarap");
        addItemClickListeners("retoolbarap");

        // beforeF7Select on this field shows the picker itself and cancels the platform's own F7
        // selection.
        BasedataEdit headFieldEdit = (BasedataEdit) this.getView().getControl("indicators");
        headFieldEdit.addBeforeF7SelectListener(this);

        EntryGrid entryGrid = (EntryGrid) getView().getControl("recordentry");
        entryGrid.addRowClickListener(this);
    }

    /**
     * Routes toolbar items to dialogs. The three select keys open the F7 picker. radio, multiple
     * and shortanswer open the option or free-answer dialogs. radionum/indicatorradio open the
     * score dialog with type A, and numberin/indicatornum open the numeric dialog with type C.
     * Unknown keys do nothing.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            // These three keys match SELECTINDICATOR_CLICK_KEY, so a select button behaves the
            // same whichever of the three area layouts shows it.
            case SELECT_INDICATOR:
            case "selectindicator1":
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
            case "indicatorradio":
                showCountRadioIndicator();
                break;
            case "numberin":
            case "indicatornum":
                showCountNumIndicator();
                break;
            default:
                break;
        }
    }

    /**
     * 添加定量数字
     */
    private void showCountNumIndicator() {
        // Finds the content row with the same last-match search as beforeBindData, because
        // scoreaccuracy and calcmethod come from that row's template rather than from the parent's
        // template.
        Long contentId = (Long) getView().getParentView().getFormShowParameter().getCustomParam("contententryentityid");
        DynamicObjectCollection contentEntryEntity = getView().getParentView().getParentView().getModel().getEntryEntity("contententryentity");
        int contentIndex = 0;
        for (int index = 0; index < contentEntryEntity.size(); index++) {
            if (contentId.equals(contentEntryEntity.get(index).getLong("id"))) {
                contentIndex = index;
            }
        }
        DynamicObject dynamicObject = contentEntryEntity.get(contentIndex).getDynamicObject("evaltemp");
        int sc = dynamicObject.getInt("scoreaccuracy");//获取用户设置的精确位
        String calcMethod = dynamicObject.getString("calcmethod");//获取计算方式
        // Opens the numeric dialog modally with indicatype C and istemporary true. The callback
        // key equals the form id, so the soeem_taskadditemnum branch of closedCallBack writes the
        // returned row. Unlike the type-A variant, it passes the area code and leaves the status
        // unset.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("soeem_taskadditemnum");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("istemporary", true);
        formShowParameter.setCustomParam("indicatype", "C");
        formShowParameter.setCustomParam("scoreaccuracy", sc);
        formShowParameter.setCustomParam("calcmethod", calcMethod);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "soeem_taskadditemnum"));
        String areaCode = (String)getView().getFormShowParameter().getCustomParam("areacode");
        formShowParameter.setCustomParam("areacode", areaCode);
        getView().showForm(formShowParameter);
    }

    /**
     * Same lookup and parameters as the numeric variant, but opens soeem_taskadditemradio in
     * ADDNEW status with indicatype A and no area code. Its result goes through
     * setSingleSelectEntry, which writes only score-area rows.
     */
    private void showCountRadioIndicator() {
        Long contentId = (Long) getView().getParentView().getFormShowParameter().getCustomParam("contententryentityid");
        DynamicObjectCollection contentEntryEntity = getView().getParentView().getParentView().getModel().getEntryEntity("contententryentity");
        int contentIndex = 0;
        for (int index = 0; index < contentEntryEntity.size(); index++) {
            if (contentId.equals(contentEntryEntity.get(index).getLong("id"))) {
                contentIndex = index;
            }
        }
        DynamicObject dynamicObject = contentEntryEntity.get(contentIndex).getDynamicObject("evaltemp");
        int sc = dynamicObject.getInt("scoreaccuracy");//获取用户设置的精确位
        String calcMethod = dynamicObject.getString("calcmethod");//获取计算方式
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("soeem_taskadditemradio");
        formShowParameter.setStatus(OperationStatus.ADDNEW);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("istemporary", true);
        formShowParameter.setCustomParam("indicatype", "A");
        formShowParameter.setCustomParam("scoreaccuracy", sc);
        formShowParameter.setCustomParam("calcmethod", calcMethod);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "soeem_taskadditemradio"));
        getView().showForm(formShowParameter);
    }

    /**
     * For the three delete keys, the option rows of the indicator being deleted are removed first,
     * while the grid's current row still points at it. For moveoallentryup the move can be
     * cancelled. Setting cancel on args here stops the operation.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        IDataModel dataModel = getModel();
        String area = (String)getView().getFormShowParameter().getCustomParam("areacode");
        IDataModel model  = getView().getParentView().getParentView().getModel();
        // optionEntry is the content row's option collection and is used only to find positions.
        // model is the grandparent model, where those positions are then deleted.
        DynamicObject content = TaskAddevalIndicatorHelper.getContent(getView());
        DynamicObjectCollection optionEntry = content.getDynamicObjectCollection("optsubentry");
        // The grid is chosen by area, not by which of the three delete keys fired. An area outside
        // the three codes removes no options.
        if (operateKey.equals("deleteentry") || operateKey.equals("deleteallentry") || operateKey.equals("deletescoreentry")) {
            if (HRStringUtils.equals(EvaluationTplAreaEnum.SCORE.getCode(), area)) {
                deleteOptionInEval("recordentry",optionEntry,model,area,args,content);
            }else if(HRStringUtils.equals(EvaluationTplAreaEnum.TOTAL_EVAL.getCode(), area)){
                deleteOptionInEval("allevalentry",optionEntry,model,area,args,content);
            }else if(HRStringUtils.equals(EvaluationTplAreaEnum.OPEN_DESIGN.getCode(), area)){
                deleteOptionInEval("opendesignentry",optionEntry,model,area,args,content);
            }
        }

        // Only the total-evaluation move-up key is checked; moves down and moves in the other two
        // grids are never cancelled here.
        if (operateKey.equals("moveoallentryup")) {
            //第二行不能上移到首行之前
            validUpFirstRow(dataModel, args, content);
        }
    }

    /**
     * Blocks moving the second allevalentry row upward, which would place it above the first row
     * that the tip messages name. Only the first selected index is checked: a selection starting
     * at 1 is cancelled, while one starting at 2 is allowed. A content row without a template
     * skips the check.
     */
    private void validUpFirstRow(IDataModel dataModel, BeforeDoOperationEventArgs args, DynamicObject content) {
        DynamicObject evalTemp = (DynamicObject) content.get("evaltemp");
        if (evalTemp == null) {
            return;
        }
        String indicatorEvalType = evalTemp.getString("indicatorevaltype");//指标评估类型
        EntryGrid entryGrid = (EntryGrid) this.getControl("allevalentry");
        int[] selectRows = entryGrid.getSelectRows();
        // The template's indicator evaluation type picks the message: "10" gets the
        // overall-evaluation wording and any other value gets the total-score wording. In both
        // cases the move is cancelled.
        if (HRObjectUtils.equals(selectRows[0], 1)) {
            if (HRStringUtils.equals(indicatorEvalType, "10")) {
                this.getView().showTipNotification(ResManager.loadKDString("不允许移动到“总体评价”之前。", "AddIndicatorListPlugin_4", "sihc-soeem-formplugin", new Object[0]));
            }
            if ((!HRStringUtils.equals(indicatorEvalType, "10"))) {
                this.getView().showTipNotification(ResManager.loadKDString("不允许移动到“总分”之前。", "AddIndicatorListPlugin_5", "sihc-soeem-formplugin", new Object[0]));
            }
            args.setCancel(true);
        }
    }

    /**
     * Runs once an operation has completed. editentry opens the edit dialog for the current row of
     * the area's grid. Every delete and move key saves the area grid with saveDataToEvalTmp and
     * then invokes refresh.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        String area = (String)getView().getFormShowParameter().getCustomParam("areacode");
        IDataModel dataModel = getModel();
        IFormView view = getView();
        switch (operateKey) {
            case "editentry":
                if (HRStringUtils.equals(EvaluationTplAreaEnum.SCORE.getCode(), area)) {

                    // The score area always goes through processNumberPop, which picks the dialog
                    // by indicator type. The other two areas go through editIndicator, which also
                    // picks by type.
                    int recordEntryIndex = dataModel.getEntryCurrentRowIndex("recordentry");
                    DynamicObjectCollection recordentry = dataModel.getEntryEntity("recordentry");
                    processNumberPop(recordentry.get(recordEntryIndex), view,area);
                }
                else if (HRStringUtils.equals(EvaluationTplAreaEnum.OPEN_DESIGN.getCode(), area)) {
                    int openEntryIndex = dataModel.getEntryCurrentRowIndex("opendesignentry");
                    DynamicObjectCollection openEntry = dataModel.getEntryEntity("opendesignentry");
                    editIndicator(openEntry.get(openEntryIndex), view, area);
                }
                else if (HRStringUtils.equals(EvaluationTplAreaEnum.TOTAL_EVAL.getCode(), area)) {
                    int alllEntryIndex = dataModel.getEntryCurrentRowIndex("allevalentry");
                    DynamicObjectCollection allEntry = dataModel.getEntryEntity("allevalentry");
                    editIndicator(allEntry.get(alllEntryIndex), view, area);
                }
                break;
            case "deleteentry":
            case "deleteallentry":
            case "deletescoreentry":
            {
                //保存数据到临时表
                TaskAddevalIndicatorHelper.saveDataToEvalTmp(getView(),area);
                // The save runs before refresh, so the refreshed view is built after the change
                // has been written back.
                getView().invokeOperation("refresh");
                break;
            }
            // All six move keys, across the three grids, are handled alike. Which grid is saved
            // depends only on the area.
            case "moveentryup":
            case "moveentrydown":
            case "moveoallentryup":
            case "moveallentrydown":
            case "movescoreentryup":
            case "movescoreentrydown":
                //保存数据到临时表
                TaskAddevalIndicatorHelper.saveDataToEvalTmp(getView(),area);
                getView().invokeOperation("refresh");
                break;
            default:
                break;
        }
    }

    /**
     * 删除对应指标下面的指标选项
     */
    private void deleteOptionInEval(String entryentity, DynamicObjectCollection optionEntry, IDataModel model, String area, BeforeDoOperationEventArgs args,DynamicObject content) {
        // The row to delete is the grid's current row, which is why this runs in beforeDoOperation
        // and not after the row is gone.
        DynamicObjectCollection areaEntry = getModel().getEntryEntity(entryentity);
        int entryCurrentRowIndex = getModel().getEntryCurrentRowIndex(entryentity);
        DynamicObject dynamicObject = areaEntry.get(entryCurrentRowIndex);

        // In the total-evaluation grid, the row named with the localized 总分 string cannot be
        // deleted. A tip is shown, the operation is cancelled and the option cleanup below is
        // skipped.
        if(HRStringUtils.equals(entryentity,"allevalentry")){
            if(dynamicObject.get("allindicatorname").equals( ResManager.loadKDString("总分", "EvaluationTplEdit_3", "sihc-soeem-formplugin", new Object[0]))){
                this.getView().showTipNotification(ResManager.loadKDString("【总分】不支持删除。", "AddIndicatorListPlugin_2", "sihc-soeem-formplugin", new Object[0]));
                args.setCancel(Boolean.TRUE);
            }

        }
        if (!args.isCancel()) {
        // Each area keeps the indicator id in its own field: indicatoroa for score, indicator for
        // open design and indicatorom for total evaluation.
        Long indicatorId = null;
        if (HRStringUtils.equals(EvaluationTplAreaEnum.SCORE.getCode(), area)) {
            indicatorId = dynamicObject.getLong("indicatoroa");
        }else if (HRStringUtils.equals(EvaluationTplAreaEnum.OPEN_DESIGN.getCode(), area)) {
            indicatorId = dynamicObject.getLong("indicator");
        }else if (HRStringUtils.equals(EvaluationTplAreaEnum.TOTAL_EVAL.getCode(), area)) {
            indicatorId = dynamicObject.getLong("indicatorom");
        }

          // 创建可扩展size的集合并且是int类型
            List<Integer> indexInt = com.google.common.collect.Lists.newArrayListWithExpectedSize(10);
            // Collects the position of every option row that belongs to the indicator, so all of
            // them go in a single deleteEntryRows call. Example: option indicators [5, 7, 5] with
            // indicatorId 5 give positions [0, 2].
            for (int index = 0; index < optionEntry.size(); index++) {
                if (optionEntry.get(index).get("indicator").equals(indicatorId)) {
                    indexInt.add(index);
                }
            }
            int[] indexIntArray = indexInt.stream().mapToInt(i -> i).toArray();
            // Sets the grandparent's current content row first, so deleteEntryRows on optsubentry
            // acts on the rows under the same content row whose option collection produced the
            // positions.
            model.setEntryCurrentRowIndex("contententryentity", TaskAddevalIndicatorHelper.getContentIndex(content,this.getView().getParentView()));
            model.deleteEntryRows("optsubentry", indexIntArray);
        }
    }


    /**
     * Opens the free-answer dialog in ADDNEW status with indicatype D. Its soeem_taskaddtemanser
     * callback writes the single returned row through setShortEntry into the open-design or
     * total-evaluation grid.
     */
    private void showShortIndicator() {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("soeem_taskaddtemanser");
        formShowParameter.setCustomParam("indicatype", "D");
        // istemporary and indicatorclassify are passed as the string "1" here, whereas the numeric
        // and score dialogs receive istemporary as the boolean true.
        formShowParameter.setCustomParam("istemporary", "1");
        formShowParameter.setCustomParam("indicatorclassify", "1");
        formShowParameter.setStatus(OperationStatus.ADDNEW);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "soeem_taskaddtemanser"));
        getView().showForm(formShowParameter);
    }

    /**
     * Opens the option dialog with indicatype A. It shares its form id and callback key with the B
     * variant below, so closedCallBack handles both through setRadioOrMulEntry.
     */
    private void showRadioIndicator() {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("soeem_taskaddtemselect");
        formShowParameter.setStatus(OperationStatus.ADDNEW);
        formShowParameter.setCustomParam("indicatype", "A");
        formShowParameter.setCustomParam("istemporary", "1");
        formShowParameter.setCustomParam("indicatorclassify", "1");
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "soeem_taskaddtemselect"));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(formShowParameter);
    }

    /**
     * Identical to showRadioIndicator except for indicatype B.
     */
    private void showMulChoiceIndicator() {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("soeem_taskaddtemselect");
        formShowParameter.setCustomParam("indicatype", "B");
        formShowParameter.setCustomParam("istemporary", "1");
        formShowParameter.setCustomParam("indicatorclassify", "1");
        formShowParameter.setStatus(OperationStatus.ADDNEW);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "soeem_taskaddtemselect"));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(formShowParameter);
    }


    /**
     * Prepares and opens the indicator picker. It empties the field, excludes indicators already
     * on this content row, restricts the allowed ids with qFilterIndicatorEvalType, then triggers
     * the field's F7 click.
     */
    private void clickSelectIndicatorF7() {
        clearF7Value();
        BasedataEdit indicatorsF7 = (BasedataEdit) this.getControl("indicators");
        IFormView parentView = getView().getParentView();
        // Here the template comes from the parent model, while the numeric dialogs read it from
        // the content row.
        DynamicObject evaltemp = (DynamicObject) parentView.getModel().getDataEntity().get("evaltemp");
        String indicatorEvalType = evaltemp.get("indicatorevaltype").toString();//指标评估类型
        List<QFilter> qFilters = new ArrayList<>(16);
        Long contentId =(Long) getView().getParentView().getFormShowParameter().getCustomParam("contententryentityid");
        DynamicObjectCollection contentCol = getView().getParentView().getParentView().getModel().getEntryEntity("contententryentity");
        DynamicObject contentDy = TaskAddevalIndicatorHelper.getContentDy(contentCol, contentId);
        DynamicObjectCollection indicatorEntity = contentDy.getDynamicObjectCollection("indicatorsubentry");

        // The exclusion uses indicatorbase.id of each existing indicator row; with no rows, no
        // exclusion filter is added. Example: existing base ids 3 and 8 add the condition id not
        // in (3, 8).
        if (!CollectionUtils.isEmpty(indicatorEntity)) {
            // 已经添加指标排除
            List<Long> ids = indicatorEntity.stream().map(val -> {
                return val.getLong("indicatorbase.id");
            }).collect(Collectors.toList());
            qFilters.add(new QFilter("id", "not in", ids));
        }
        // Loads every enabled evaluation indicator with its type. The type restriction is then
        // built in memory as an id-in list rather than as a query condition on indicatortype.
        HRBaseServiceHelper evalIndicatorHelper = new HRBaseServiceHelper("soeem_evalindicator");
        DynamicObject[] evalIndicatorDys = evalIndicatorHelper.query("indicatortype,createorg", new QFilter[]{
                new QFilter("enable", "=", "1")});
        // The two filters are combined in one list, so an indicator must pass both the exclusion
        // and the type restriction.
        QFilter qFilter = qFilterIndicatorEvalType(indicatorEvalType,evalIndicatorDys);
        qFilters.add(qFilter);
        indicatorsF7.setQFilters(qFilters);
        indicatorsF7.click();
    }

    /**
     * Chooses allowed ids from the enabled indicators, testing in this order. Open design allows
     * every type except C. Total evaluation with "10" also excludes C. Score with "20" allows only
     * C, "30" only A, and "40" A or C. Total evaluation with any other type allows all. Any other
     * case, such as score with "10", returns null. Example: {1:A, 2:C, 3:D}, score, "40" gives id
     * in (1, 2).
     */
    private QFilter qFilterIndicatorEvalType(String indicatorEvalType,DynamicObject[] evalIndicatorDys) {
        String area = (String)getView().getFormShowParameter().getCustomParam("areacode");
        if (HRStringUtils.equals(EvaluationTplAreaEnum.OPEN_DESIGN.getCode(), area)) {
            List<Long> ids = Arrays.stream(evalIndicatorDys).filter(val -> {
                return !val.get("indicatortype").equals("C");
            }).map(val -> {
                return val.getLong("id");
            }).collect(Collectors.toList());
            return new QFilter("id", "in", ids);
        }
        else if (indicatorEvalType.equals("10") && (HRStringUtils.equals(EvaluationTplAreaEnum.TOTAL_EVAL.getCode(), area))) {
            //【总体评价】区域且指标评估类型为10时，排除C类指标
            List<Long> ids = Arrays.stream(evalIndicatorDys).filter(val -> {
                return !val.get("indicatortype").equals("C");
            }).map(val -> {
                return val.getLong("id");
            }).collect(Collectors.toList());
            return new QFilter("id", "in", ids);
        }
        else if (indicatorEvalType.equals("20") && HRStringUtils.equals(EvaluationTplAreaEnum.SCORE.getCode(), area)) {
            List<Long> ids = Arrays.stream(evalIndicatorDys).filter(val -> {
                return val.get("indicatortype").equals("C");
            }).map(val -> {
                return val.getLong("id");
            }).collect(Collectors.toList());
            return new QFilter("id", "in", ids);
        } else if (indicatorEvalType.equals("30") && HRStringUtils.equals(EvaluationTplAreaEnum.SCORE.getCode(), area)) {
            List<Long> ids = Arrays.stream(evalIndicatorDys).filter(val -> {
                return val.get("indicatortype").equals("A");
            }).map(val -> {
                return val.getLong("id");
            }).collect(Collectors.toList());
            return new QFilter("id", "in", ids);
        } else if (indicatorEvalType.equals("40") && HRStringUtils.equals(EvaluationTplAreaEnum.SCORE.getCode(), area)) {
            List<Long> ids = Arrays.stream(evalIndicatorDys).filter(val -> {
                return (val.get("indicatortype").equals("A") || val.get("indicatortype").equals("C"));
            }).map(val -> {
                return val.getLong("id");
            }).collect(Collectors.toList());
            return new QFilter("id", "in", ids);
        }
        //其余【总体评价】区域不按指标类型过滤
        else if (HRStringUtils.equals(EvaluationTplAreaEnum.TOTAL_EVAL.getCode(), area)) {
            List<Long> ids = Arrays.stream(evalIndicatorDys).map(val -> {
                return val.getLong("id");
            }).collect(Collectors.toList());
            return new QFilter("id", "in", ids);
        }
        return null;
    }

    /**
     * 清除F7字段上的值
     */
    private void clearF7Value() {
        Object selectedValues = this.getModel().getValue("indicators");
        // A multi-select value is a collection that is emptied in place, so the picker opens with
        // nothing preselected. A value of any other kind is left as it is.
        if (selectedValues instanceof DynamicObjectCollection) {
            DynamicObjectCollection dynamicObjects = (DynamicObjectCollection) selectedValues;
            dynamicObjects.clear();
        }
    }

    /**
     * 选择指标 f7动态过滤
     */
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Reuses the platform's show parameter but gives it the callback key soeem_evalindicator.
        // It adds the org, the grandparent's scenario id, the area, istemporary "0" and
        // indicatorclassify "1", shows the form through this view, then cancels the original
        // selection. closedCallBack receives the picked rows as a ListSelectedRowCollection.
        FormShowParameter formShowParameter = evt.getFormShowParameter();
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "soeem_evalindicator"));
        // The org was cached as a string by beforeBindData; if that method returned early, nothing
        // was cached under this key.
        String orgId = this.getView().getPageCache().get("org");
        formShowParameter.setCustomParam("org", orgId);//评估主体管理组织
        Long scenId = getView().getParentView().getParentView().getModel().getDataEntity().getLong("evalscen.id");
        formShowParameter.setCustomParam("sceneId",scenId);
        String area = (String)getView().getFormShowParameter().getCustomParam("areacode");
        formShowParameter.setCustomParam("areacode",area);
        formShowParameter.setCustomParam("istemporary", "0");
        formShowParameter.setCustomParam("indicatorclassify", "1");
        this.getView().showForm(formShowParameter);
        evt.setCancel(true);
    }

    /**
     * Handles every dialog this plugin opens and routes by callback key, which is either the
     * dialog's form id or soeem_evalindicator for the picker. Each branch checks the 50-indicator
     * limit, then duplicate names, then writes rows and saves. A failed check returns before the
     * final refresh. Edit dialogs reuse the same keys, so edited indicators pass the same checks
     * as new ones.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        IDataModel dataModel = getView().getModel();
        IFormView view = getView();
        String area = (String)getView().getFormShowParameter().getCustomParam("areacode");
        Long contentId =(Long) getView().getParentView().getFormShowParameter().getCustomParam("contententryentityid");

        //添加单选多选
        if (HRStringUtils.equals(actionId, "soeem_taskaddtemselect")) {
            // The option dialog returns a list whose element at index 1 maps each chosen indicator
            // object to a string. Only the map's keys are used, both for the name check and for
            // writing rows. A null return skips straight to the refresh.
            List<Map<DynamicObject, String>> returnData = (List<Map<DynamicObject, String>>) closedCallBackEvent.getReturnData();
            if (returnData != null) {
                if(indicatorNumValidate(contentId)) {
                    return;
                }
                if(isIndNameRepeatValidate(returnData,view,area)) {
                    return;
                }
                setRadioOrMulEntry(dataModel, returnData,area);
                //保存数据到临时表
                TaskAddevalIndicatorHelper.saveDataToEvalTmp(view,area);
            }
        } else if (HRStringUtils.equals(actionId, "soeem_taskaddtemanser")) {
            // The free-answer dialog returns a single indicator object. It is wrapped in a
            // one-element array because the helper's name check takes an array.
            DynamicObject returnData = (DynamicObject) closedCallBackEvent.getReturnData();
            if (returnData != null) {
                List<DynamicObject> dynamicObjectsList = com.google.common.collect.Lists.newArrayListWithExpectedSize(10);
                dynamicObjectsList.add(returnData);
                DynamicObject[] dys = dynamicObjectsList.toArray(new DynamicObject[0]);
                if(indicatorNumValidate(contentId)) {
                    return;
                }
                Boolean indNameRepeatValidate = TaskAddevalIndicatorHelper.indNameRepeatValidate(view, dys, area);
                if (indNameRepeatValidate) {
                    return;
                }
                setShortEntry(dataModel, returnData,area);
                //保存数据到临时表
                TaskAddevalIndicatorHelper.saveDataToEvalTmp(view,area);
            }
        } else if (HRStringUtils.equals(actionId, "soeem_taskadditemradio")) {
            // The return value is passed on as it is, whether or not it is null.
            // setSingleSelectEntry writes nothing when it receives null.
            DynamicObject returnData = (DynamicObject) closedCallBackEvent.getReturnData();
            List<DynamicObject> dynamicObjectsList = com.google.common.collect.Lists.newArrayListWithExpectedSize(10);
            dynamicObjectsList.add(returnData);
            DynamicObject[] dys = dynamicObjectsList.toArray(new DynamicObject[0]);
            if(indicatorNumValidate(contentId)) {
                return;
            }
           Boolean indNameRepeatValidate = TaskAddevalIndicatorHelper.indNameRepeatValidate(view, dys, area);
            if (indNameRepeatValidate) {
                return;
            }
            setSingleSelectEntry(dataModel, returnData,area);

            //保存数据到临时表
            TaskAddevalIndicatorHelper.saveDataToEvalTmp(view,area);
        } else if (HRStringUtils.equals(actionId, "soeem_taskadditemnum")) {
            // Same flow as the type-A branch, with setNumberValueEntry writing into the score or
            // total-evaluation grid.
            DynamicObject returnData = (DynamicObject) closedCallBackEvent.getReturnData();
            List<DynamicObject> dynamicObjectsList = com.google.common.collect.Lists.newArrayListWithExpectedSize(16);
            dynamicObjectsList.add(returnData);
            DynamicObject[] dys = dynamicObjectsList.toArray(new DynamicObject[0]);
            if(indicatorNumValidate(contentId)) {
                return;
            }
            Boolean indNameRepeatValidate =TaskAddevalIndicatorHelper.indNameRepeatValidate(view, dys, area) ;
            if (indNameRepeatValidate) {
                return;
            }
            setNumberValueEntry(dataModel,returnData,area);
            //保存数据到临时表
            TaskAddevalIndicatorHelper.saveDataToEvalTmp(view,area);

        } else if (HRStringUtils.equals(actionId, "soeem_evalindicator")) {
            //f7选择指标
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            // An empty selection returns without saving or refreshing.
            if (CollectionUtils.isEmpty(returnData)) {
                return;
            }
            List<DynamicObject> pubPerIdList = new ArrayList<>();
            // Each picked primary key is loaded as a full soeem_evalindicator object, one load per
            // picked row.
            for (ListSelectedRow returnDate : returnData) {
                DynamicObject dynamicObject = HRBaseServiceHelper.create("soeem_evalindicator").loadDynamicObject(new QFilter("id", "=", returnDate.getPrimaryKeyValue()));
                pubPerIdList.add(dynamicObject);
            }
            DynamicObject[] dynamicObjects = pubPerIdList.toArray(new DynamicObject[0]);
            // The picker can return several indicators at once, so it uses the additive limit
            // check instead of the single-add one.
            if(indicatorNumValidate(dynamicObjects,contentId)) {
                return;
            }
            // The helper appends the loaded indicators before the save runs.
            TaskAddevalIndicatorHelper.appendEntity(getView(),dynamicObjects);
            TaskAddevalIndicatorHelper.saveDataToEvalTmp(view,area);
        }
        // Reached by every branch that did not return early, including unknown action ids and null
        // returns from the option and free-answer dialogs.
        getView().invokeOperation("refresh");
    }

    /**
     * Rejects a batch when the existing indicator rows plus the new ones exceed 50. Example: 45
     * existing and 6 picked give 51 and are rejected; 45 and 5 give 50 and are accepted. When the
     * content row has no indicators yet the check is skipped, so a first batch passes whatever its
     * size.
     */
    private Boolean indicatorNumValidate(DynamicObject[] dynamicObjects,Long contentId ) {
        DynamicObjectCollection contentEntity = getView().getParentView().getParentView().getModel().getEntryEntity("contententryentity");
        DynamicObject contentDy = TaskAddevalIndicatorHelper.getContentDy(contentEntity, contentId);
         DynamicObjectCollection indicatorEntity = contentDy.getDynamicObjectCollection("indicatorsubentry");
        if (!CollectionUtils.isEmpty(indicatorEntity)) {
            if ( (indicatorEntity.size() + dynamicObjects.length) > 50) {
                getView().showTipNotification(ResManager.loadKDString("最多可添加50个指标。", "AddIndicatorListPlugin_3", "sihc-soeem-formplugin", new Object[0]));
                return true;
            }
        }
       return false;
    }

    /**
     * Single-add variant that rejects only when the content row already holds exactly 50 indicator
     * rows. Example: 49 rows allow one more, 50 rows block it. As in the batch variant, an empty
     * collection is never rejected.
     */
    private Boolean indicatorNumValidate(Long contentId ) {
        DynamicObjectCollection contentEntity = getView().getParentView().getParentView().getModel().getEntryEntity("contententryentity");
        DynamicObject contentDy = TaskAddevalIndicatorHelper.getContentDy(contentEntity, contentId);
        DynamicObjectCollection indicatorEntity = contentDy.getDynamicObjectCollection("indicatorsubentry");
        if (!CollectionUtils.isEmpty(indicatorEntity)) {
            if (indicatorEntity.size() == 50) {
                getView().showTipNotification(ResManager.loadKDString("最多可添加50个指标。", "AddIndicatorListPlugin_3", "sihc-soeem-formplugin", new Object[0]));
                return true;
            }
        }
        return false;
    }

    /**
     * Writes an indicator from soeem_taskadditemnum into recordentry for the score area or
     * allevalentry for the total-evaluation area. Other areas and a null return write nothing.
     */
    private void setNumberValueEntry(IDataModel dataModel, DynamicObject returnData,String area) {
        //质量评价
        if (HRStringUtils.equals(EvaluationTplAreaEnum.SCORE.getCode(), area)) {
            if (Objects.isNull(returnData)) {
                return;
            }
            // A dyid of 0L marks a new indicator: one row is appended, and its index is the row
            // count read before the append, so 3 rows give index 3. Any other dyid overwrites the
            // first selected grid row. With no selection, the index stays at the row count.
            int currentRowIndex = dataModel.getEntryRowCount("recordentry");
            if (returnData.get("dyid").equals(0L)) {
                dataModel.batchCreateNewEntryRow("recordentry", 1);
            } else {
                EntryGrid openGrid = (EntryGrid) this.getControl("recordentry");
                int[] selectRows = openGrid.getSelectRows();
                if (selectRows.length > 0) {
                    currentRowIndex = selectRows[0];
                }
            }
            dataModel.setValue("numindicatorname",returnData.getString("indicatorname"), currentRowIndex);//指标名称
            dataModel.setValue("numindicatortype", returnData.get("indicatortype"), currentRowIndex);//指标打分类型
            dataModel.setValue("numindicatordesc",returnData.get("indicatordiscription"), currentRowIndex);//指标说明
            dataModel.setValue("soindicatorsource",returnData.get("istemporary"), currentRowIndex);
            dataModel.setValue("istemporaryrecord",returnData.get("istemporary"), currentRowIndex);
            // The weight is written as an int only when getString("weight") is non-null; the
            // remaining values are written even when they are null.
            if (Objects.nonNull(returnData.getString("weight"))) {
                dataModel.setValue("scoreweight",returnData.getInt("weight"), currentRowIndex);//权重
            }
            dataModel.setValue("scoremaximum",  returnData.getBigDecimal("maximum"), currentRowIndex);//最大
            dataModel.setValue("scoreminimum",returnData.getBigDecimal("minimum"), currentRowIndex);//最小
            dataModel.setValue("scoredefault",returnData.getBigDecimal("defaultmum"), currentRowIndex);//默认

            dataModel.setValue("isrequiredrecord",returnData.getString("isrequired"), currentRowIndex);//是否必填
            dataModel.setValue("scoreneedresscorebelow",returnData.getBigDecimal("needresscorebelow"), currentRowIndex);//总体评价小于
            dataModel.setValue("scoreneedresscorehigh",returnData.getBigDecimal("needresscorehigh"), currentRowIndex);//总体评价大于等于
            dataModel.setValue("scoreisresrequired",returnData.getString("isresrequired"), currentRowIndex);//总体评价是否必填

            dataModel.setValue("scindicatorclassify",returnData.getString("indicatorclassify"), currentRowIndex);//指标分类
            // Only the score branch calls updateView on its grid; the total-evaluation branch
            // below does not.
            getView().updateView("recordentry");
        }

        if (HRStringUtils.equals(EvaluationTplAreaEnum.TOTAL_EVAL.getCode(), area)) {
            if (Objects.isNull(returnData)) {
                return;
            }
            // Same new-or-selected row choice as the score branch, applied to allevalentry with
            // its own field keys.
            int currentRowIndex = dataModel.getEntryRowCount("allevalentry");
            if (returnData.get("dyid").equals(0L)) {
                dataModel.batchCreateNewEntryRow("allevalentry", 1);
            } else {
                EntryGrid openGrid = (EntryGrid) this.getControl("allevalentry");
                int[] selectRows = openGrid.getSelectRows();
                if (selectRows.length > 0) {
                    currentRowIndex = selectRows[0];
                }
            }
            dataModel.setValue("allindicatorname", returnData.get("indicatorname"), currentRowIndex);
            dataModel.setValue("allindicatortype", returnData.get("indicatortype"), currentRowIndex);
            dataModel.setValue("allindicatordesc", returnData.get("indicatordiscription"), currentRowIndex);
            dataModel.setValue("alindicatorsource", returnData.get("istemporary"), currentRowIndex);
            dataModel.setValue("istemporaryall", returnData.get("istemporary"), currentRowIndex);
            dataModel.setValue("istemporaryall", returnData.get("istemporary"), currentRowIndex);
            if (Objects.nonNull(returnData.getString("weight"))) {
                dataModel.setValue("totalweight", returnData.getInt("weight"), currentRowIndex);
            }
            dataModel.setValue("totalmaximum", returnData.getBigDecimal("maximum"), currentRowIndex);
            dataModel.setValue("totalminimum", returnData.getBigDecimal("minimum"), currentRowIndex);
            dataModel.setValue("totaldefalt", returnData.getBigDecimal("defaultmum"), currentRowIndex);

            dataModel.setValue("isrequiredall", returnData.get("isrequired"), currentRowIndex);//是否必填
            dataModel.setValue("totalneedresscorebelow", returnData.getBigDecimal("needresscorebelow"), currentRowIndex);//总体评价小于
            dataModel.setValue("totalneedresscorehigh", returnData.getBigDecimal("needresscorehigh"), currentRowIndex);//总体评价大于等于
            dataModel.setValue("isresrequiredopta", returnData.get("isresrequired"), currentRowIndex);//总体评价是否必填

            dataModel.setValue("allindicatorclassify", returnData.getString("indicatorclassify"), currentRowIndex);//指标分类
        }
    }

    /**
     * Writes an indicator returned by soeem_taskadditemradio into recordentry. Only the score area
     * is handled, so for any other area the returned data is not written.
     */
    private void setSingleSelectEntry(IDataModel dataModel, DynamicObject returnData,String area) {
        if (Objects.isNull(returnData)) {
            return;
        }
        if (HRStringUtils.equals(EvaluationTplAreaEnum.SCORE.getCode(), area)) {
            // The row is chosen as in setNumberValueEntry: dyid 0L appends a row at the old row
            // count, and any other value overwrites the first selected row.
            int currentRowIndex = dataModel.getEntryRowCount("recordentry");
            if (returnData.get("dyid").equals(0L)) {
                dataModel.batchCreateNewEntryRow("recordentry", 1);
            } else {
                EntryGrid openGrid = (EntryGrid) this.getControl("recordentry");
                int[] selectRows = openGrid.getSelectRows();
                if (selectRows.length > 0) {
                    currentRowIndex = selectRows[0];
                }
            }
            dataModel.setValue("numindicatorname", returnData.get("indicatorname"), currentRowIndex);
            dataModel.setValue("numindicatortype", returnData.get("indicatortype"), currentRowIndex);
            dataModel.setValue("istemporaryrecord",returnData.get("istemporary"), currentRowIndex);
            if (Objects.nonNull(returnData.getString("weight"))) {
                dataModel.setValue("scoreweight", returnData.getInt("weight"), currentRowIndex);
            }
            dataModel.setValue("numindicatordesc", returnData.get("indicatordiscription"), currentRowIndex);
            dataModel.setValue("soindicatorsource",returnData.get("istemporary"), currentRowIndex);
            dataModel.setValue("pclayoutrecord",returnData.get("pclayout"), currentRowIndex);
            dataModel.setValue("isrequiredrecord",returnData.getString("isrequired"), currentRowIndex);

            dataModel.setValue("scindicatorclassify",returnData.get("indicatorclassify"), currentRowIndex);
            dataModel.setValue("scoreisresrequired",returnData.get("isresrequiregroup"), currentRowIndex);

            dataModel.setValue("recordquotegroupid",returnData.get("quotegroupid"), currentRowIndex);

            // Each returned option row becomes an OptionDTO built from its optname, optscore and
            // isneedresopt values. The whole list is stored as one JSON string in optnamerecord;
            // for example, two option rows give a two-element JSON array.
            DynamicObjectCollection entryentity = returnData.getDynamicObjectCollection("entryentity");
            ArrayList<OptionDTO> optionDTOS = new ArrayList<>(entryentity.size());
            for (DynamicObject dynamicObject : entryentity) {
                OptionDTO newOptionDto = new OptionDTO();
                newOptionDto.setName(dynamicObject.getString("optname"));
                newOptionDto.setScore(dynamicObject.getBigDecimal("optscore"));
                newOptionDto.setScore(dynamicObject.getBigDecimal("optscore"));
                newOptionDto.setNeedResopt(dynamicObject.getString("isneedresopt"));

                optionDTOS.add(newOptionDto);
            }
            String optString = SerializationUtils.toJsonString(optionDTOS);

            if (HRStringUtils.isNotEmpty(optString)) {
                dataModel.setValue("optnamerecord",optString, currentRowIndex);
                // isresrequiredoptr receives isresrequiregroup as a string, and only when that
                // value is present.
                if (Objects.nonNull(returnData.get("isresrequiregroup"))) {
                    dataModel.setValue("isresrequiredoptr",returnData.get("isresrequiregroup").toString(), currentRowIndex);
                }
            }
        }
    }

    /**
     * Writes an indicator from soeem_taskaddtemanser. In the open-design grid the type is fixed to
     * D, while in the total-evaluation grid it comes from the returned data. Other areas write
     * nothing, and the caller has already ruled out a null return.
     */
    private void setShortEntry(IDataModel dataModel, DynamicObject returnData,String area) {
        if (HRStringUtils.equals(EvaluationTplAreaEnum.OPEN_DESIGN.getCode(), area)) {
            // dyid 0L appends a row at the old row count; any other value overwrites the first
            // selected row of the grid.
            int currentRowIndex = dataModel.getEntryRowCount("opendesignentry");
            if (returnData.get("dyid").equals(0L)) {
                dataModel.batchCreateNewEntryRow("opendesignentry", 1);
            } else {
                EntryGrid openGrid = (EntryGrid) this.getControl("opendesignentry");
                int[] selectRows = openGrid.getSelectRows();
                if (selectRows.length > 0) {
                    currentRowIndex = selectRows[0];
                }
            }
            dataModel.setValue("indicatorname",returnData.get("indicatorname"), currentRowIndex);

            dataModel.setValue("indicatortype","D", currentRowIndex);
            dataModel.setValue("indicatordesc",returnData.get("indicatordescription"), currentRowIndex);

            dataModel.setValue("indicatorsource",returnData.get("istemporary"), currentRowIndex);
            dataModel.setValue("istemporaryopen",returnData.get("istemporary"), currentRowIndex);
            dataModel.setValue("isrequiredopen",returnData.get("isrequired"), currentRowIndex);

            dataModel.setValue("indicatorclassify",returnData.get("indicatorclassify"), currentRowIndex);//指标分类
        }
        if (HRStringUtils.equals(EvaluationTplAreaEnum.TOTAL_EVAL.getCode(), area)) {
            int currentRowIndex = dataModel.getEntryRowCount("allevalentry");
            if (returnData.get("dyid").equals(0L)) {
                dataModel.batchCreateNewEntryRow("allevalentry", 1);
            } else {
                EntryGrid openGrid = (EntryGrid) this.getControl("allevalentry");
                int[] selectRows = openGrid.getSelectRows();
                if (selectRows.length > 0) {
                    currentRowIndex = selectRows[0];
                }
            }
            dataModel.setValue("allindicatorname",returnData.get("indicatorname"), currentRowIndex);

            dataModel.setValue("allindicatortype",returnData.get("indicatortype"), currentRowIndex);
            dataModel.setValue("allindicatordesc",returnData.get("indicatordescription"), currentRowIndex);

            dataModel.setValue("alindicatorsource",returnData.get("istemporary"), currentRowIndex);
            dataModel.setValue("istemporaryall",returnData.get("istemporary"), currentRowIndex);
            dataModel.setValue("isrequiredall",returnData.get("isrequired"), currentRowIndex);
            dataModel.setValue("allindicatorclassify",returnData.get("indicatorclassify"), currentRowIndex);//指标分类
        }
    }

    /**
     * Writes each indicator object that is a key of the map at index 1 of the returned list, in
     * the map's iteration order. Open design fills opendesignentry and total evaluation fills
     * allevalentry; other areas write nothing.
     */
    private void setRadioOrMulEntry(IDataModel dataModel, List<Map<DynamicObject, String>> returnData,String area) {
        Map<DynamicObject, String> DyMap = returnData.get(1);
        if (HRStringUtils.equals(EvaluationTplAreaEnum.OPEN_DESIGN.getCode(), area)) {
            DyMap.keySet().forEach(
                    dynamicObject -> {
                        // The row count is read again for each key, so several new indicators
                        // append one after another. Example: with 2 rows, two new indicators land
                        // at indexes 2 and 3.
                        int currentRowIndex = dataModel.getEntryRowCount("opendesignentry");
                        if (dynamicObject.get("dyid").equals(0L)) {
                            dataModel.batchCreateNewEntryRow("opendesignentry", 1);
                        } else {
                            EntryGrid openGrid = (EntryGrid) this.getControl("opendesignentry");
                            int[] selectRows = openGrid.getSelectRows();
                            if (selectRows.length > 0) {
                                currentRowIndex = selectRows[0];
                            }
                        }
                        dataModel.setValue("indicatorname",dynamicObject.get("indicatorname"), currentRowIndex);
                        dataModel.setValue("indicatortype",dynamicObject.get("indicatortype"), currentRowIndex);
                        dataModel.setValue("indicatordesc",dynamicObject.get("indicatordesp"), currentRowIndex);
                        dataModel.setValue("indicatorsource",dynamicObject.get("istemporary"), currentRowIndex);
                        dataModel.setValue("istemporaryopen",dynamicObject.get("istemporary"), currentRowIndex);
                        // isrequired and isresrequiregroup are read with getBoolean here, whereas
                        // setSingleSelectEntry reads isrequired with getString.
                        dataModel.setValue("isrequiredopen",dynamicObject.getBoolean("isrequired"), currentRowIndex);
                        dataModel.setValue("pclayoutopen",dynamicObject.get("pclayout"), currentRowIndex);

                        dataModel.setValue("indicatorclassify",dynamicObject.get("indicatorclassify"), currentRowIndex);//指标分类
                        dataModel.setValue("quotegroupid",dynamicObject.get("quotegroupid"), currentRowIndex);//指标引用组id
                        dataModel.setValue("group",dynamicObject.get("group"), currentRowIndex);//是否指标引用组

                        DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
                        // optionNameAndIsNeedres turns the option rows into one string, which is
                        // written only when its text is not empty.
                        StringBuilder optionNameAndIsNeedresList = TaskAddevalIndicatorHelper.optionNameAndIsNeedres(entryentity);
                        if (HRStringUtils.isNotEmpty(String.valueOf(optionNameAndIsNeedresList))) {
                            dataModel.setValue("optnameopen", optionNameAndIsNeedresList.toString(), currentRowIndex);
                        }
                        dataModel.setValue("isresrequiredopto",dynamicObject.getBoolean("isresrequiregroup"), currentRowIndex);
                    }
            );

        }
        if (HRStringUtils.equals(EvaluationTplAreaEnum.TOTAL_EVAL.getCode(), area)) {
            DyMap.keySet().forEach(
                    dynamicObject -> {
                        int currentRowIndex = dataModel.getEntryRowCount("allevalentry");
                        if (dynamicObject.get("dyid").equals(0L)) {
                            dataModel.batchCreateNewEntryRow("allevalentry", 1);
                        } else {
                            EntryGrid openGrid = (EntryGrid) this.getControl("allevalentry");
                            int[] selectRows = openGrid.getSelectRows();
                            if (selectRows.length > 0) {
                                currentRowIndex = selectRows[0];
                            }
                        }
                        DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
                        StringBuilder optionNameAndIsNeedresList = TaskAddevalIndicatorHelper.optionNameAndIsNeedres(entryentity);

                        dataModel.setValue("allindicatorname",dynamicObject.get("indicatorname"), currentRowIndex);
                        dataModel.setValue("allindicatortype",dynamicObject.get("indicatortype"), currentRowIndex);
                        dataModel.setValue("allindicatordesc",dynamicObject.get("indicatordesp"), currentRowIndex);
                        dataModel.setValue("alindicatorsource",dynamicObject.get("istemporary"), currentRowIndex);
                        dataModel.setValue("istemporaryall",dynamicObject.get("istemporary"), currentRowIndex);
                        dataModel.setValue("allindicatorclassify",dynamicObject.get("indicatorclassify"), currentRowIndex);//指标分类

                        dataModel.setValue("allquotegroupid",dynamicObject.get("quotegroupid"), currentRowIndex);//指标引用组id
                        dataModel.setValue("allgroup",dynamicObject.get("group"), currentRowIndex);//是否指标引用组


                        dataModel.setValue("isrequiredall",dynamicObject.getBoolean("isrequired"), currentRowIndex);
                        dataModel.setValue("pclayoutall",dynamicObject.get("pclayout"), currentRowIndex);
                        if (HRStringUtils.isNotEmpty(String.valueOf(optionNameAndIsNeedresList))) {
                            dataModel.setValue("optnameall",optionNameAndIsNeedresList.toString(), currentRowIndex);
                        }
                        dataModel.setValue("totalisresrequired",dynamicObject.getBoolean("isresrequiregroup"), currentRowIndex);
                    }
            );
        }
    }

    /**
     * 质量评价编辑数字时弹页面
     */
    public void processNumberPop(DynamicObject dynamicObject, IFormView view, String area) {
        // Copies the score row's fields into a map under the keys the edit dialog reads, then adds
        // the template's scoreaccuracy as sc and the content id. The template comes from the
        // content row found by the same last-match id search used elsewhere.
        HashMap<String, Object> parameterMap = new HashMap<>(16);

        Long contentId =(Long) getView().getParentView().getFormShowParameter().getCustomParam("contententryentityid");
        DynamicObjectCollection contentEntryEntity = getView().getParentView().getParentView().getModel().getEntryEntity("contententryentity");
        int contentIndex = 0;
        for (int index = 0; index < contentEntryEntity.size(); index++) {
            if (contentId.equals(contentEntryEntity.get(index).getLong("id"))){
                contentIndex =index;
            }
        }
        DynamicObject evalTempDy = contentEntryEntity.get(contentIndex).getDynamicObject("evaltemp");

        int sc = evalTempDy.getInt("scoreaccuracy");
        String calcMethod = evalTempDy.getString("calcmethod");

        parameterMap.put("numindicatortype", dynamicObject.getString("numindicatortype"));
        parameterMap.put("numindicatorname", dynamicObject.getString("numindicatorname"));
        parameterMap.put("numindicatordesc",dynamicObject.getString("numindicatordesc"));
        parameterMap.put("soindicatorsource", dynamicObject.getString("soindicatorsource"));
        parameterMap.put("istemporaryrecord", dynamicObject.getString("istemporaryrecord"));
        parameterMap.put("isrequiredrecord", dynamicObject.getString("isrequiredrecord"));
        parameterMap.put("pclayoutrecord", dynamicObject.getString("pclayoutrecord"));
        parameterMap.put("isresrequiredoptr", dynamicObject.getString("isresrequiredoptr"));
        parameterMap.put("indicatoroa", dynamicObject.getLong("indicatoroa"));
        parameterMap.put("scindicatorclassify", dynamicObject.getLong("scindicatorclassify"));
        parameterMap.put("scoreweight", dynamicObject.getBigDecimal("scoreweight"));
        parameterMap.put("scoremaximum",  dynamicObject.getBigDecimal("scoremaximum"));
        parameterMap.put("scoreminimum",dynamicObject.getBigDecimal("scoreminimum"));
        parameterMap.put("scoredefault",dynamicObject.getBigDecimal("scoredefault"));
        parameterMap.put("scoreneedresscorebelow",dynamicObject.getString("scoreneedresscorebelow"));
        parameterMap.put("scoreneedresscorehigh",dynamicObject.getString("scoreneedresscorehigh"));
        parameterMap.put("scoreisresrequired",dynamicObject.getString("scoreisresrequired"));
        // The option string from optnamerecord travels under the key entryentity, and scoregroup
        // travels under group.
        parameterMap.put("entryentity", dynamicObject.getString("optnamerecord"));
        parameterMap.put("group",dynamicObject.getString("scoregroup"));

        parameterMap.put("sc", sc);
        parameterMap.put("contentId", contentId);

        showCountNumIndicator(dynamicObject, parameterMap,view,area,calcMethod);
    }

    /**
     * Total-evaluation counterpart of processNumberPop. An allevalentry row's fields are put under
     * the same keys the score version uses, for example indicatorom under indicatoroa and
     * totalweight under scoreweight. Unlike the score version, it does not add contentId to the
     * map.
     */
    public void processAllNumberPop(DynamicObject dynamicObject, IFormView view, String area) {
        HashMap<String, Object> parameterMap = new HashMap<>(16);
        Long contentId = (Long) getView().getParentView().getFormShowParameter().getCustomParam("contententryentityid");
        DynamicObjectCollection contentEntryEntity = getView().getParentView().getParentView().getModel().getEntryEntity("contententryentity");
        int contentIndex = 0;
        for (int index = 0; index < contentEntryEntity.size(); index++) {
            if (contentId.equals(contentEntryEntity.get(index).getLong("id"))){
                contentIndex =index;
            }
        }
        DynamicObject evalTempDy = contentEntryEntity.get(contentIndex).getDynamicObject("evaltemp");

        int sc = evalTempDy.getInt("scoreaccuracy");
        String calcMethod = evalTempDy.getString("calcmethod");
        parameterMap.put("numindicatortype", dynamicObject.getString("allindicatortype"));
        parameterMap.put("numindicatorname", dynamicObject.getString("allindicatorname"));
        parameterMap.put("numindicatordesc",dynamicObject.getString("allindicatordesc"));
        parameterMap.put("soindicatorsource", dynamicObject.getString("alindicatorsource"));
        parameterMap.put("istemporaryrecord", dynamicObject.getString("istemporaryall"));
        parameterMap.put("isrequiredrecord", dynamicObject.getString("isrequiredall"));
        parameterMap.put("pclayoutrecord", dynamicObject.getString("pclayoutall"));
        parameterMap.put("isresrequiredoptr", dynamicObject.getString("isresrequiredopta"));
        parameterMap.put("indicatoroa", dynamicObject.getLong("indicatorom"));
        parameterMap.put("scindicatorclassify", dynamicObject.getLong("allindicatorclassify"));
        parameterMap.put("scoreweight", dynamicObject.getBigDecimal("totalweight"));
        parameterMap.put("scoremaximum",  dynamicObject.getBigDecimal("totalmaximum"));
        parameterMap.put("scoreminimum",dynamicObject.getBigDecimal("totalminimum"));
        parameterMap.put("scoredefault",dynamicObject.getBigDecimal("totaldefalt"));
        parameterMap.put("scoreneedresscorebelow",dynamicObject.getString("totalneedresscorebelow"));
        parameterMap.put("scoreneedresscorehigh",dynamicObject.getString("totalneedresscorehigh"));
        parameterMap.put("scoreisresrequired",dynamicObject.getString("totalisresrequired"));
        parameterMap.put("entryentity", dynamicObject.getString("optnameall"));
        parameterMap.put("group",dynamicObject.getString("allgroup"));
        parameterMap.put("sc", sc);


        showCountNumIndicator(dynamicObject, parameterMap,view,area,calcMethod);
    }

    /**
     * Opens the edit dialog in EDIT status with the whole map as parametermap and the indicator id
     * taken from the map's indicatoroa key. Type C goes to soeem_taskadditemnum and any other type
     * to soeem_taskadditemradio, each with its own callback key, so closedCallBack writes the
     * result through setNumberValueEntry or setSingleSelectEntry.
     */
    private void showCountNumIndicator(DynamicObject dynamicObject, Map<String, Object> parameterMap,IFormView view,String area,String calcMethod) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setCaption(ResManager.loadKDString("编辑指标", "AddIndicatorListPlugin_0", "sihc-soeem-formplugin", new Object[0]));
        // processAllNumberPop is called only for rows of type C, so calls from the
        // total-evaluation grid always open soeem_taskadditemnum.
        String indicatorType = (String) parameterMap.get("numindicatortype");
        formShowParameter.setCustomParam("indicatype", indicatorType);
        //传入当前指标id
        formShowParameter.setCustomParam("indicatorid", (parameterMap.get("indicatoroa")));
        formShowParameter.setCustomParam("calcmethod", calcMethod);
        if (HRStringUtils.equals(indicatorType, "C")) {
            formShowParameter.setFormId("soeem_taskadditemnum");
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "soeem_taskadditemnum"));
        } else {
            formShowParameter.setFormId("soeem_taskadditemradio");
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "soeem_taskadditemradio"));
        }
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("istemporary", parameterMap.get("istemporaryrecord"));
        formShowParameter.setStatus(OperationStatus.EDIT);
        formShowParameter.setCustomParam("parametermap", parameterMap);
        formShowParameter.setCustomParam("areacode", area);
        getView().showForm(formShowParameter);
    }

    /**
     * Reads the same index-1 map that setRadioOrMulEntry writes from. Its keys form the array the
     * helper checks for duplicate names, and the result decides whether closedCallBack stops.
     */
    private boolean isIndNameRepeatValidate(List<Map<DynamicObject, String>> returnData,IFormView view,String area) {
        Set<DynamicObject> dynamicObjects = returnData.get(1).keySet();
        DynamicObject[] dys = dynamicObjects.toArray(new DynamicObject[0]);
        return  TaskAddevalIndicatorHelper.indNameRepeatValidate(view, dys, area);
    }

    /**
     * Opens the edit dialog for an open-design or total-evaluation row and picks the form by
     * indicator type. A or B use the option dialog, and D uses the free-answer dialog together
     * with the row's istemporary flag. The indicator id comes from indicator or indicatorom,
     * depending on the area.
     */
    private void editIndicator(DynamicObject dynamicObject, IFormView view,String area) {
        FormShowParameter formShowParameter = new FormShowParameter();
        //开放设计区域的弹框
        if (HRStringUtils.equals(EvaluationTplAreaEnum.OPEN_DESIGN.getCode(), area)) {
            if (dynamicObject.get("indicatortype").equals("A") || dynamicObject.get("indicatortype").equals("B")) {
                formShowParameter.setFormId("soeem_taskaddtemselect");
                formShowParameter.setCloseCallBack(new CloseCallBack(this, "soeem_taskaddtemselect"));
            } else if (dynamicObject.get("indicatortype").equals("D")) {
                formShowParameter.setFormId("soeem_taskaddtemanser");
                formShowParameter.setCustomParam("istemporary", dynamicObject.getString("istemporaryopen"));
                formShowParameter.setCloseCallBack(new CloseCallBack(this, "soeem_taskaddtemanser"));
            }
            formShowParameter.setCustomParam("indicatorid", (dynamicObject.getLong("indicator")));
        }
        //总体评价区域的弹框
        else if (HRStringUtils.equals(EvaluationTplAreaEnum.TOTAL_EVAL.getCode(), area)) {
            if (dynamicObject.get("allindicatortype").equals("A") || dynamicObject.get("allindicatortype").equals("B")) {
                formShowParameter.setFormId("soeem_taskaddtemselect");
                formShowParameter.setCloseCallBack(new CloseCallBack(this, "soeem_taskaddtemselect"));
            } else if (dynamicObject.get("allindicatortype").equals("D")) {

                formShowParameter.setFormId("soeem_taskaddtemanser");
                formShowParameter.setCustomParam("istemporary", dynamicObject.getString("istemporaryall"));
                formShowParameter.setCloseCallBack(new CloseCallBack(this, "soeem_taskaddtemanser"));
            } else {
                // For types other than A, B and D in the total-evaluation grid, the 总分 row gets a
                // tip, and a type C row goes to processAllNumberPop. Both cases return before the
                // shared setup below.
                if(dynamicObject.get("allindicatorname").equals( ResManager.loadKDString("总分", "EvaluationTplEdit_3", "sihc-soeem-formplugin", new Object[0]))){
                    this.getView().showTipNotification(ResManager.loadKDString("【总分】不支持编辑。", "AddIndicatorListPlugin_1", "sihc-soeem-formplugin", new Object[0]));
                    return;
                }
                if (dynamicObject.get("allindicatortype").equals("C")) {
                    processAllNumberPop(dynamicObject, view, area);
                    return;
                }
            }
            formShowParameter.setCustomParam("indicatorid", (dynamicObject.getLong("indicatorom")));
        }
        // Shared setup for both areas: caption, modal display, EDIT status, the area code and the
        // parent's content row id.
        formShowParameter.setCaption(ResManager.loadKDString("编辑指标", "AddIndicatorListPlugin_0", "sihc-soeem-formplugin", new Object[0]));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setStatus(OperationStatus.EDIT);
        formShowParameter.setCustomParam("areacode", area);
        formShowParameter.setCustomParam("contententryentityid",
                getView().getParentView().getFormShowParameter().getCustomParam("contententryentityid"));
        view.showForm(formShowParameter);
    }
    /**
     * Adds a package-data listener to allevalentry that adjusts the items of operation column
     * operationcolumnap1 for each row as it is packaged. The checks compare the row's
     * allindicatorname with localized name strings.
     */
    @Override
    public void initialize() {
        super.initialize();
        EntryGrid entryGrid = (EntryGrid) this.getControl("allevalentry");

        entryGrid.addPackageDataListener(pkEvent -> {
        String indicatorName = pkEvent.getRowData().getString("allindicatorname");
            // Only the item list of the operationcolumnap1 column is changed; every other cell is
            // packaged unchanged.
            if (pkEvent.getSource() instanceof OperationColumn
                    && "operationcolumnap1".equalsIgnoreCase(((OperationColumn) pkEvent.getSource()).getKey())) {
                List<OperationColItem> operationColItems = (List<OperationColItem>) pkEvent.getFormatValue();
                for (OperationColItem operationColItem : operationColItems) {
                    // Hides and locks editentry on the 总分 row.
                    if ("editentry".equalsIgnoreCase(operationColItem.getOperationKey()) && ResManager.loadKDString("总分", "EvaluationTplEdit_3", "sihc-soeem-formplugin", new Object[0]).equals(indicatorName)) {
                        operationColItem.setVisible(false);
                        operationColItem.setLocked(true);
                    }
                    // Each of these three conditions is also true for any item on the 总分 row,
                    // whatever its key, so every item in the column is hidden and locked on that
                    // row. On the 总体评价 row, only deleteallentry, moveoallentryup and
                    // moveallentrydown are hidden and locked.
                    if (("deleteallentry".equalsIgnoreCase(operationColItem.getOperationKey())
                        &&    ResManager.loadKDString("总体评价", "EvaluationTplEdit_10", "sihc-soeem-formplugin", new Object[0]).equals(indicatorName)) || ResManager.loadKDString("总分", "EvaluationTplEdit_3", "sihc-soeem-formplugin", new Object[0]).equals(indicatorName)) {
                        operationColItem.setVisible(false);
                        operationColItem.setLocked(true);
                    }
                    if (("moveoallentryup".equalsIgnoreCase(operationColItem.getOperationKey())
                            &&    ResManager.loadKDString("总体评价", "EvaluationTplEdit_10", "sihc-soeem-formplugin", new Object[0]).equals(indicatorName)) || ResManager.loadKDString("总分", "EvaluationTplEdit_3", "sihc-soeem-formplugin", new Object[0]).equals(indicatorName)) {
                        operationColItem.setVisible(false);
                        operationColItem.setLocked(true);
                    }
                    if (("moveallentrydown".equalsIgnoreCase(operationColItem.getOperationKey())
                            &&    ResManager.loadKDString("总体评价", "EvaluationTplEdit_10", "sihc-soeem-formplugin", new Object[0]).equals(indicatorName)) || ResManager.loadKDString("总分", "EvaluationTplEdit_3", "sihc-soeem-formplugin", new Object[0]).equals(indicatorName)) {
                        operationColItem.setVisible(false);
                        operationColItem.setLocked(true);
                    }

                }
            }
        });
    }
}
