/*
 * Runs the edit form for an evaluation template as a two-step wizard: a base-information tab and a
 * design-area tab. The page-cache key "wizardTabIndex" tracks the step, and last, next and
 * setTabIndex keep it in line with the tab control. Setting or changing the indicator evaluation
 * type rebuilds the area entry, mirrors it into the card entry "entryentity" and inserts preset
 * summary indicators. Clicking a card or a design-step tab embeds a child form that receives the
 * area code and the form status. On save or submit the cards are copied back into the area entry,
 * ordering services run, and a score check may cancel the operation and ask for confirmation; that
 * confirmation then saves directly.
 */
package kd.sihc.soeem.formplugin.web.evaluation.tpl;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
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
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.id.ID;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.HRBaseDataConfigUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hrmp.bes.business.domain.checkservice.IndicatorCheckHelper;
import kd.hrmp.bes.business.domain.evalindicator.EvalSetGroupHelper;
import kd.hrmp.bes.business.domain.evaltask.EvalTaskDomainServiceImpl;
import kd.hrmp.bes.business.domain.evaltask.IEvalTaskDomainService;
import kd.hrmp.bes.business.domain.evaltpl.EvalTplDomainServiceImpl;
import kd.hrmp.bes.business.domain.setindicator.EvalSubOptsSeqService;
import kd.hrmp.bes.business.domain.setindicator.SetIndicatorGroupSeqServiceImpl;
import kd.hrmp.bes.common.dto.CheckValidateMsg;
import kd.hrmp.bes.common.fun.KdBiFunction;
import kd.sihc.soeem.common.constants.tpl.EvaluationTplAreaEnum;
import kd.sihc.soeem.common.constants.tpl.EvaluationTplConstants;
import kd.sihc.soeem.common.constants.tpl.EvaluationTplDesignStepEnum;
import kd.sihc.soeem.common.dto.IndexOldIdNewIdName;

/**
 * description: 测评计划模板编辑界面
 */
public class EvaluationTplEdit extends HRDataBaseEdit implements TabSelectListener, EvaluationTplConstants, RowClickEventListener, BeforeF7SelectListener {
    private static final Log LOG = LogFactory.getLog(EvaluationTplEdit.class);
    /**
     * Each domain service is held in a static field, so one instance serves every form view of
     * this plugin. They load the source template when copying, create preview tasks, and reorder
     * options and indicator groups before a save.
     */
    private static final EvalTplDomainServiceImpl TPLDOMAINSERVICE = new EvalTplDomainServiceImpl();
    private static final IEvalTaskDomainService TASK_DOMAIN_SERVICE = new EvalTaskDomainServiceImpl();
    private static final EvalSubOptsSeqService EVAL_SUBOPTSSEQSERVICE = new EvalSubOptsSeqService();
    private static final SetIndicatorGroupSeqServiceImpl EVAL_INDICATORGROUPSEQSERVICE = new SetIndicatorGroupSeqServiceImpl();
    private static final String INDICATOREVALTYPE = "indicatorevaltype";
    private static final String SCORE = "score";
    private static final String SCOREACCURACY = "scoreaccuracy";
    private static final String CARRYTYPE = "carrytype";
    /**
     * Base callback id of the score-check confirmation. saveValidate may append "is_preview_save"
     * or "submit" to it. confirmCallBack first matches with contains and then with exact equality
     * to choose what follows the direct save.
     */
    private static final String SCOREINDICATORSETSAVECHECKCONFRIM = "scoreindicatorsetsavecheckconfrim";
    /**
     * Page-cache keys for a Base64-serialized callback function and its parameter map.
     * saveValidate stores them, and confirmCallBack deserializes and runs them before saving.
     */
    private static final String CALLBACKFUN = "callbackfun";
    private static final String CALLBACKFUNPARAM = "callbackfunparam";
    /**
     * Maps design-step tab keys to the form id embedded in that tab. tabSelected opens a child
     * form only for keys found here, so the base and area tabs only refresh buttons.
     */
    private static final Map<String, String> TAB2FORM;

    static {
        // Sized from the step enum's value count; the filled map is wrapped as unmodifiable, so it
        // cannot change after class load.
        Map<String, String> tab2Form = Maps.newHashMapWithExpectedSize(EvaluationTplDesignStepEnum.values().length);
        tab2Form.put(EvaluationTplDesignStepEnum.ADD.getCode(), "soeem_addindicatorlist");
        tab2Form.put(EvaluationTplDesignStepEnum.QUICK_SET.getCode(), "soeem_setindicator");
        tab2Form.put(EvaluationTplDesignStepEnum.SET_GROUP.getCode(), "soeem_setgroup");
        TAB2FORM = Collections.unmodifiableMap(tab2Form);
    }

    @Override
    public void preOpenForm(final PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        final BillShowParameter showParameter = (BillShowParameter) e.getFormShowParameter();
        if (showParameter.getStatus() != OperationStatus.ADDNEW) {
            showParameter.setStatus(OperationStatus.VIEW);
        }

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Tab tabAp = (Tab) this.getView().getControl("tabap");
        tabAp.addTabSelectListener(this);
        Tab stepTabAp = (Tab) this.getView().getControl("steptabap");
        stepTabAp.addTabSelectListener(this);
        this.addClickListeners(new String[]{"bar_last", "bar_next", "bar_modify", "bar_save", "bar_cancel", "exit"});
        CardEntry areaEntry = (CardEntry) this.getControl("entryentity");
        areaEntry.addRowClickListener(this);
        BasedataEdit basedataEdit = (BasedataEdit) this.getControl("printtpl");
        basedataEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void entryRowClick(final RowClickEvent evt) {
        EntryGrid source = (EntryGrid) evt.getSource();
        String key = source.getKey();
        if (key.equals("entryentity")) {
            // The clicked card is found through the model's current row index of the card entry,
            // not through the event, and its guide code is read from that row.
            int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
            String areaCode = (String) this.getModel().getValue("guidecode", rowIndex);
            String targetKey = "";
            String formId = "";
            // 根据点击不同的行切换查看方式
            if (HRStringUtils.equals(areaCode, EvaluationTplAreaEnum.TOTAL_EVAL.getCode())) {
                getView().setVisible(true, new String[]{"totalevalflexpanelap"});
                this.getView().setVisible(false, new String[]{"steptabap"});
                targetKey = "totalevalflexpanelap";
                formId = "soeem_addindicatorlist";
                FormShowParameter pageFormShowParameter = new FormShowParameter();
                pageFormShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
                pageFormShowParameter.getOpenStyle().setTargetKey(targetKey);
                pageFormShowParameter.setFormId(formId);
                pageFormShowParameter.setCustomParam("areacode", areaCode);
                // The child form gets the parent's status, so a template opened in view mode also
                // shows its design forms read-only.
                pageFormShowParameter.setStatus(this.getView().getFormShowParameter().getStatus());
                this.getView().showForm(pageFormShowParameter);
            } else {
                this.getView().setVisible(true, new String[]{"steptabap"});
                this.getView().setVisible(false, new String[]{"totalevalflexpanelap"});
                Tab tab = (Tab) this.getView().getControl("steptabap");
                String currentTab = tab.getCurrentTab();
                // The add page is selected again when it is already current and activated
                // otherwise. Either way it is the page on top after a card is clicked.
                if (HRStringUtils.equals(currentTab, "addindtabpageap")) {
                    tab.selectTab("addindtabpageap");
                } else {
                    tab.activeTab("addindtabpageap");
                }
            }
        }
    }


    /**
     * 根据指标评价方式生成模板设计区
     */
    private void genAreaByEvalType() {
        Object value = this.getModel().getValue("indicatorevaltype");
        if (Objects.isNull(value)) {
            return;
        }
        String type = (String) value;
        // Each repeated addField of the same field name adds one more row's value. That is why id,
        // areaname and acode are added together once per area, so that the values line up by row.
        TableValueSetter tableValueSetter = new TableValueSetter();
        // 不是(10_总体评价)
        if (!HRStringUtils.equals(type, "10")) {
            // Ids are looked up before deleteEntryData runs, because getAreaEntryRowId reads the
            // existing rows by area code. An area that already exists keeps its id, and indicators
            // that point at that id still match.
            tableValueSetter.addField("id", getAreaEntryRowId(EvaluationTplAreaEnum.SCORE));
            tableValueSetter.addField("areaname", EvaluationTplAreaEnum.SCORE.getName());
            tableValueSetter.addField("acode", EvaluationTplAreaEnum.SCORE.getCode());
        }
        tableValueSetter.addField("id", getAreaEntryRowId(EvaluationTplAreaEnum.OPEN_DESIGN));
        tableValueSetter.addField("areaname", EvaluationTplAreaEnum.OPEN_DESIGN.getName());
        tableValueSetter.addField("acode", EvaluationTplAreaEnum.OPEN_DESIGN.getCode());
        tableValueSetter.addField("id", getAreaEntryRowId(EvaluationTplAreaEnum.TOTAL_EVAL));
        tableValueSetter.addField("areaname", EvaluationTplAreaEnum.TOTAL_EVAL.getName());
        tableValueSetter.addField("acode", EvaluationTplAreaEnum.TOTAL_EVAL.getCode());
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.deleteEntryData("areaentryentity");
        model.batchCreateNewEntryRow("areaentryentity", tableValueSetter);

        renderAreaCardEntry();
        // The type is read again as a long from the data entity to choose which preset rows
        // insertPresetData creates.
        long indicatorevaltype = this.getModel().getDataEntity(true).getLong("indicatorevaltype");
        insertPresetData(indicatorevaltype);


    }

    /**
     * Returns the id of the first existing area row whose code matches the given area. If there is
     * none it returns a newly generated long id, so on a first fill every area gets a fresh id.
     */
    private Object getAreaEntryRowId(EvaluationTplAreaEnum evaluationTplAreaEnum) {
        DynamicObjectCollection areaEntry = this.getModel().getEntryEntity("areaentryentity");
        return areaEntry.stream()
                .filter(area -> HRStringUtils.equals(evaluationTplAreaEnum.getCode(), area.getString("acode")))
                .findFirst()
                .map(area -> area.get("id"))
                .orElseGet(ID::genLongId);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String curTab = getPageCache().get("wizardTabIndex");
        if (HRStringUtils.isEmpty(curTab)) {
            curTab = "1";
            getPageCache().put("wizardTabIndex", curTab);
        }
        activeTab(Integer.parseInt(curTab));

        //自动创建模板设计区
        if (CollectionUtils.isEmpty(this.getModel().getDataEntity(true).getDynamicObjectCollection("areaentryentity"))) {
            genAreaByEvalType();
        } else {
            renderAreaCardEntry();
        }
        buttonShow();

        // The two vector controls are shown in every status except view.
        this.getView().setVisible(this.getView().getFormShowParameter().getStatus() != OperationStatus.VIEW, new String[]{"vectorap", "vectorap1"});


        // The copy path runs only when an "iscopy" parameter is present, the status is ADDNEW and
        // the wizard is not on step "2". It loads the source template by the parameter's pk id. It
        // gives areas, groups and indicators new ids and re-points references in this order: area
        // ids onto indicators, cards re-rendered so they carry the new area ids, group ids onto
        // indicators, then indicator ids onto options.
        if (Objects.nonNull(this.getView().getFormShowParameter().getCustomParam("iscopy")) && "ADDNEW".equals(this.getView().getFormShowParameter().getStatus().toString()) && !HRStringUtils.equals(curTab, "2")) {
            BaseShowParameter base = (BaseShowParameter) this.getView().getFormShowParameter();
            final Long pkId = (Long) base.getPkId();
            DynamicObject oldTplDy = TPLDOMAINSERVICE.queryDynamicObjById(pkId);
            updateAreaIdToIndicator();
            renderAreaCardEntry();
            updateGroupIdToIndicator(oldTplDy);
            updateIndicatorIdToIndicatorOptions(oldTplDy);
        }
        // Registers the preview form as a slide bill docked on the right with offset 0.
        // showSlidePreviewForm later asks the client to show it.
        setSlidePreviewForm(this.getView());


    }

    /**
     * 区域增加后 在总体评价分区预设指标数据
     *  1.若模板类型不是'总体评价'，插入一条 指标名称=总分，指标类型 = [C]总分
     *  2.若模板类型为'总体评价'，插入一条 指标名称=总体评价，指标类型 = [A]单选，默认插入4个选项:优秀，称职，基本称职，不称职
     *  3.最后插入一条 指标名称=总体评价建议，指标类型 = [D]自由评语
     */
    private void insertPresetData(long indicatorevaltype) {
        DynamicObjectCollection areaEntry = this.getModel().getEntryEntity("areaentryentity");
        DynamicObjectCollection indicatorEntry = this.getModel().getEntryEntity("indicatorentryentity");
        DynamicObjectCollection optionEntry = this.getModel().getEntryEntity("optentryentity");
        AbstractFormDataModel model = (AbstractFormDataModel) this.getView().getModel();

        if (CollectionUtils.isNotEmpty(areaEntry)) {

            model.deleteEntryData("indicatorentryentity");

            TableValueSetter tableValueSetter = new TableValueSetter();
            // Stays 0 when no area has the total-evaluation code; if several match, the last one
            // wins. genAreaByEvalType always adds exactly one total-evaluation row before calling
            // this.
            Long areaId = 0L;
            // 获取总体评价的模板分区数据
            for (DynamicObject areaDynamicObject : areaEntry) {
                String acode = areaDynamicObject.getString("acode");
                // 总体评价的分区编码
                if (HRStringUtils.equals(EvaluationTplAreaEnum.TOTAL_EVAL.getCode(), acode)) {
                    areaId = areaDynamicObject.getLong("id");
                }
            }
            //插入指标
            IDataEntityType indicatorEntityType = indicatorEntry.getDynamicObjectType();
            IDataEntityType optionEntityType = optionEntry.getDynamicObjectType();
            // 不是（10_总体评价）
            if (indicatorevaltype != Long.parseLong("10")) {
                tableValueSetter.addField("area", areaId);
                // Area code 2, type C and classification 2 together are what setScoreIndicator
                // matches to find this total-score row.
                tableValueSetter.addField("areacode", 2);
                // [总分]
                tableValueSetter.addField("indicatortype", "C");
                tableValueSetter.addField("indicatorname", ResManager.loadKDString("总分", "EvaluationTplEdit_3", "sihc-soeem-formplugin"));
                // Ids are generated up front, so rows of another entry can refer to them before
                // the indicator rows exist; options use the radio indicator's id this way.
                Long numId = ORM.create().genLongId(indicatorEntityType);
                tableValueSetter.addField("id", numId);
                tableValueSetter.addField("indicatordescription", ResManager.loadKDString("自动生成", "EvaluationTplEdit_5", "sihc-soeem-formplugin"));
                tableValueSetter.addField("istemporary", "1");
                tableValueSetter.addField("indicatorclassify", 2);

            }

            //增加指标类型[单选]的指标-总体评价
            if (indicatorevaltype == Long.parseLong("10")) {
                // The radio row is appended to the same setter before the free-comment row. The
                // batch below therefore creates radio and comment for type 10, and total score and
                // comment for every other type.
                setOverallEvalIndicator(indicatorEntityType, optionEntityType, areaId, tableValueSetter, model);
            }
            //增加指标类型[自由评语]的指标-评价建议
            Long shortId = ORM.create().genLongId(indicatorEntityType);
            tableValueSetter.addField("area", areaId);
            tableValueSetter.addField("areacode", 2);
            tableValueSetter.addField("indicatortype", "D");
            tableValueSetter.addField("indicatorname", ResManager.loadKDString("总体评价建议", "EvaluationTplEdit_4", "sihc-soeem-formplugin"));
            tableValueSetter.addField("id", shortId);
            tableValueSetter.addField("indicatordescription", "");
            tableValueSetter.addField("istemporary", "1");
            tableValueSetter.addField("indicatorclassify", 2);
            // One batch call creates the two indicator rows gathered in the setter.
            model.batchCreateNewEntryRow("indicatorentryentity", tableValueSetter);

        }
    }

    /**
     * Appends the required radio indicator row, with pclayout "10", to the caller's setter without
     * creating it. It then creates that indicator's four options at once. The options are linked
     * to the still-uncreated indicator only through the pre-generated radioId.
     */
    private void setOverallEvalIndicator(IDataEntityType indicatorEntityType, IDataEntityType optionEntityType, Long areaId, TableValueSetter tableValueSetter, AbstractFormDataModel model) {
        Long radioId = ORM.create().genLongId(indicatorEntityType);
        tableValueSetter.addField("area", areaId);
        tableValueSetter.addField("areacode", 2);
        // [单选]
        tableValueSetter.addField("indicatortype", "A");
        tableValueSetter.addField("indicatorname", ResManager.loadKDString("总体评价", "EvaluationTplEdit_10", "sihc-soeem-formplugin"));
        tableValueSetter.addField("id", radioId);
        tableValueSetter.addField("indicatordescription", "");
        tableValueSetter.addField("istemporary", "1");
        tableValueSetter.addField("isrequired", "1");
        tableValueSetter.addField("pclayout", "10");
        tableValueSetter.addField("indicatorclassify", 2);

        setOverallEvalOption(optionEntityType, radioId, model);
    }

    /**
     * Builds four option rows, each pointing at radioId with option type A and the same fixed
     * group option entry id. All four are created in one batch on the option entry.
     */
    private void setOverallEvalOption(IDataEntityType optionEntityType, Long radioId, AbstractFormDataModel model) {
        TableValueSetter optionTableValueSetter = new TableValueSetter();
        optionTableValueSetter.addField("optname", ResManager.loadKDString("优秀", "EvaluationTplEdit_11", "sihc-soeem-formplugin"));
        optionTableValueSetter.addField("indicator", radioId);
        optionTableValueSetter.addField("optindicatortype", "A");
        optionTableValueSetter.addField("groupoptentryentityid", 1949262834923848704L);
        optionTableValueSetter.addField("optname", ResManager.loadKDString("称职", "EvaluationTplEdit_12", "sihc-soeem-formplugin"));
        optionTableValueSetter.addField("indicator", radioId);
        optionTableValueSetter.addField("optindicatortype", "A");
        optionTableValueSetter.addField("groupoptentryentityid", 1949262834923848704L);
        optionTableValueSetter.addField("optname", ResManager.loadKDString("基本称职", "EvaluationTplEdit_13", "sihc-soeem-formplugin"));
        optionTableValueSetter.addField("indicator", radioId);
        optionTableValueSetter.addField("optindicatortype", "A");
        optionTableValueSetter.addField("groupoptentryentityid", 1949262834923848704L);
        optionTableValueSetter.addField("optname", ResManager.loadKDString("不称职", "EvaluationTplEdit_14", "sihc-soeem-formplugin"));
        optionTableValueSetter.addField("indicator", radioId);
        optionTableValueSetter.addField("optindicatortype", "A");
        optionTableValueSetter.addField("groupoptentryentityid", 1949262834923848704L);
        model.batchCreateNewEntryRow("optentryentity", optionTableValueSetter);
    }


    /**
     * 在区域设计区生成对应的区卡
     */
    private void renderAreaCardEntry() {
        DynamicObjectCollection areaEntry = this.getModel().getEntryEntity("areaentryentity");
        // 将分区和区卡同步
        if (CollectionUtils.isNotEmpty(areaEntry)) {
            AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
            model.deleteEntryData("entryentity");

            TableValueSetter tableValueSetter = new TableValueSetter();
            for (DynamicObject area : areaEntry) {

                tableValueSetter.addField("id", area.getLong("id"));
                tableValueSetter.addField("cardguide", area.getString("areaname"));
                tableValueSetter.addField("guidecode", area.getString("acode"));
                tableValueSetter.addField("seq", area.get("seq"));

            }

            model.batchCreateNewEntryRow("entryentity", tableValueSetter);

            CardEntry cardEntry = (CardEntry) this.getView().getControl("entryentity");
            cardEntry.selectCard(0);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        if (operate.getOperateKey().equals("save") || operate.getOperateKey().equals("submit")) {

            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");

            DynamicObjectCollection areaEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection("areaentryentity");

            // The areas are cleared and refilled from the cards, keeping each card's id and seq.
            // The card's plain name becomes a LocaleString because the area name is a localized
            // field.
            areaEntity.clear();
            for (DynamicObject dynamicObject : entryEntity) {
                DynamicObject area = areaEntity.addNew();
                area.set("id", dynamicObject.get("id"));
                area.set("areaname", new LocaleString(dynamicObject.getString("cardguide")));
                area.set("acode", dynamicObject.getString("guidecode"));
                area.set("seq", dynamicObject.get("seq"));
            }
            // 刷新分组字段及选项、指标组排序
            EvalSetGroupHelper.refreshField(this.getView());
            EVAL_SUBOPTSSEQSERVICE.refreshEvalTempOptsSeq(this.getView());
            EVAL_INDICATORGROUPSEQSERVICE.setEvalTempIndicatorGroupSeq(this.getView());
        }

        if (operate.getOperateKey().equals("save") || operate.getOperateKey().equals("submit")) {
            this.saveValidate(args);
            //触发指标分区字段带出
            DynamicObjectCollection indicatorEntryEntity = this.getModel().getEntryEntity("indicatorentryentity");
            for (int i = 0; i < indicatorEntryEntity.size(); i++) {
                String code = (String) this.getView().getModel().getValue("areacode", i);
                // Each row's code is read, cleared to null and written back. The row ends with its
                // original value, but only after passing through a change.
                this.getView().getModel().setValue("areacode", null, i);

                this.getView().getModel().setValue("areacode", code, i);
            }
            //触发选项分录的指标字段带出
            DynamicObjectCollection optEntryEntity = this.getModel().getEntryEntity("optentryentity");
            for (int i = 0; i < optEntryEntity.size(); i++) {
                // Same clear-and-restore step for each option's indicator id, read first as a Long
                // so the original value is the one written back.
                Long indicator = (Long) this.getView().getModel().getValue("indicator", i);
                this.getView().getModel().setValue("indicator", null, i);
                this.getView().getModel().setValue("indicator", indicator, i);
            }

        }


    }

    /**
     * description:定分校验
     */
    private void saveValidate(BeforeDoOperationEventArgs args) {
        if (getModel().getEntryEntity("indicatorentryentity").isEmpty()) {
            String message = ResManager.loadKDString("请先添加指标。", "EvaluationTplEdit_0", "sihc-soeem-formplugin");
            this.getView().showTipNotification(message);
            args.setCancel(true);
            return;
        }
        // 定分提交检查操作
        CheckValidateMsg checkValidateMsg = IndicatorCheckHelper.scoreIndicatorSetSaveCheck(this.getModel().getDataEntity(true));

        if (!checkValidateMsg.getPass()) {
            args.setCancel(true);
            StringJoiner stringJoiner = new StringJoiner("\r\n");
            List<String> msgList = checkValidateMsg.getMsgList();
            for (String msg : msgList) {
                stringJoiner.add(msg);
            }
            // 提示信息方式
            switch (checkValidateMsg.getNoteType()) {
                case 0:
                    this.getView().showTipNotification(msgList.get(0));
                    break;
                case 1:
                    // 提示框
                    String msgTitle = ResManager.loadKDString("保存失败", "EvaluationTplEdit_1", "sihc-soeem-formplugin");
                    this.getView().showMessage(msgTitle, stringJoiner.toString(), MessageTypes.Default);
                    break;
                case 2:
                    // 校验回调方法
                    if (Objects.nonNull(checkValidateMsg.getCallBackFun())) {
                        // The callback and its parameter are serialized to Base64 strings because
                        // the page cache stores strings. They stay there until confirmCallBack
                        // reads them after the user answers.
                        this.getPageCache().put(CALLBACKFUN, SerializationUtils.serializeToBase64(checkValidateMsg.getCallBackFun()));
                        if (Objects.nonNull(checkValidateMsg.getCallBackFunParam())) {
                            this.getPageCache().put(CALLBACKFUNPARAM, SerializationUtils.serializeToBase64(checkValidateMsg.getCallBackFunParam()));
                        }
                    }
                    // 确认框
                    String callBackId = SCOREINDICATORSETSAVECHECKCONFRIM;
                    FormOperate formOperate = (FormOperate) args.getSource();
                    OperateOption option = formOperate.getOption();
                    // The callback id records which operation started the check. A plain save
                    // keeps the base id, a preview save adds "is_preview_save", and a submit adds
                    // "submit", giving "scoreindicatorsetsavecheckconfrimsubmit". confirmCallBack
                    // compares against each of these exactly.
                    if (option.getVariables().containsKey("is_preview_save") && HRStringUtils.isNotEmpty(option.getVariableValue("is_preview_save"))) {
                        callBackId = callBackId + "is_preview_save";
                    }
                    if (HRStringUtils.equals(formOperate.getOperateKey(), "submit")) {
                        callBackId = callBackId + "submit";
                    }
                    ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener(callBackId, this);

                    this.getView().showConfirm(stringJoiner.toString(), MessageBoxOptions.OKCancel, confirmCallBackListener);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if (!ObjectUtils.isEmpty(args.getOperationResult()) && args.getOperationResult().isSuccess()) {
            String operateKey = args.getOperateKey();
            FormShowParameter showParameter = this.getView().getFormShowParameter();
            switch (operateKey) {
                case "bar_last":
                    last();
                    break;
                case "bar_next":
                    next();
                    setScoreIndicator();
                    Tab tab = (Tab) this.getView().getControl("steptabap");
                    String currentTab = tab.getCurrentTab();
                    if (HRStringUtils.equals(currentTab, "addindtabpageap")) {
                        tab.selectTab("addindtabpageap");
                    } else {
                        tab.activeTab("addindtabpageap");
                    }
                    break;
                case "save":
                    FormOperate formOperate = (FormOperate) args.getSource();
                    OperateOption option = formOperate.getOption();
                    // A save started by preview carries "is_preview_save", so the form stays in
                    // edit mode instead of switching to view and refreshing.
                    if (!option.getVariables().containsKey("is_preview_save")) {
                        showParameter.setStatus(OperationStatus.VIEW);
                        this.getView().invokeOperation("refresh");
                    }
                    break;
                case "submit":
                    showParameter.setStatus(OperationStatus.VIEW);
                    this.getView().invokeOperation("refresh");
                    break;
                case "preview":
                    OperationStatus status = showParameter.getStatus();
                    if (status == OperationStatus.VIEW) {
                        this.showSlidePreviewForm(this.getView());
                    } else {
                        OperateOption previewSaveOpOption = OperateOption.create();
                        previewSaveOpOption.setVariableValue("is_preview_save", "true");
                        // This nested save passes through beforeDoOperation and this method again.
                        // Its variable keeps the form editable, and if the score check asks for
                        // confirmation, the answer goes to the preview branch of confirmCallBack.
                        OperationResult operationResult = this.getView().invokeOperation("save", previewSaveOpOption);
                        if (operationResult.isSuccess()) {
                            this.showSlidePreviewForm(this.getView());
                        }
                    }
                    break;
                default:
                    break;
            }
            HashSet<String> opSets = Sets.newHashSet("unsubmit", "audit", "unaudit");
            if (opSets.contains(operateKey)) {
                btnControl();
            }
        }
    }

    /**
     * Creates an evaluation task from the saved template's pk and takes the id of its first
     * content entry. It stores the template pk, task id, content id and print template id in the
     * "soeem_evaltemppreview" app cache, then asks the client to show the slide form. The template
     * must already have a pk, which is why edit mode saves before previewing.
     */
    private void showSlidePreviewForm(IFormView iFormView) {
        // 创建预览评估任务
        Long tempId = (Long) this.getModel().getDataEntity().getPkValue();
        DynamicObject taskDO = TASK_DOMAIN_SERVICE.createEvalTaskByTpl(tempId);
        Long contentId = taskDO.getDynamicObjectCollection("contententryentity").get(0).getLong("id");

        // 数据保存到全局缓存
        IAppCache iAppCache = AppCache.get("soeem_evaltemppreview");
        // Each key starts with the global session id, so previews opened in different sessions
        // write to different entries.
        iAppCache.put(RequestContext.get().getGlobalSessionId() + "pkid", this.getModel().getDataEntity().getPkValue());
        iAppCache.put(RequestContext.get().getGlobalSessionId() + "taskid", taskDO.getLong("id"));
        iAppCache.put(RequestContext.get().getGlobalSessionId() + "contentId", contentId);
        iAppCache.put(RequestContext.get().getGlobalSessionId() + "printtpl", this.getModel().getDataEntity().get("printtpl.id"));

        IClientViewProxy proxy = (IClientViewProxy) iFormView.getService(IClientViewProxy.class);
        Map<String, Object> map = Maps.newHashMapWithExpectedSize(16);
        map.put("formId", "soeem_evaltemppreview");
        map.put("show", "false");
        proxy.addAction("showSlideBill", map);
    }

    private void setSlidePreviewForm(IFormView iFormView) {
        // Only sets where the slide form docks; nothing is shown until showSlidePreviewForm adds
        // its show action.
        IClientViewProxy proxy = (IClientViewProxy) iFormView.getService(IClientViewProxy.class);
        Map<String, Object> map = Maps.newHashMapWithExpectedSize(16);
        map.put("dc", "right");
        map.put("formId", "soeem_evaltemppreview");
        map.put("offset", 0);
        proxy.addAction("setSlideBillFormId", map);
    }


    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {

        String tabKey = tabSelectEvent.getTabKey();
        this.setTabIndex(tabKey);

        if (HRStringUtils.equals(tabKey, "basepageap") || HRStringUtils.equals(tabKey, "areapageap")) {
            this.showTabButton();
        }

        // 只有模板设计步骤区下会显示对应的表单信息
        if (TAB2FORM.containsKey(tabKey)) {
            FormShowParameter pageFormShowParameter = new FormShowParameter();
            pageFormShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
            pageFormShowParameter.getOpenStyle().setTargetKey(tabKey);
            pageFormShowParameter.setFormId(TAB2FORM.get(tabKey));
            int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
            String areaCode = (String) this.getModel().getValue("guidecode", rowIndex);
            pageFormShowParameter.setCustomParam("areacode", areaCode);
            pageFormShowParameter.setStatus(this.getView().getFormShowParameter().getStatus());
            this.getView().showForm(pageFormShowParameter);
        }
    }


    /**
     * Moves back one step: the cached index is lowered by one, that tab is activated and the
     * toolbar is redrawn. For example, "2" becomes 1 and shows basepageap. Status "A" is then
     * written, which btnControl treats as draft. The cached index is not bounded here; activeTab
     * ignores values other than 1 and 2.
     */
    private void last() {
        IPageCache iPageCache = this.getPageCache();
        String index = iPageCache.get("wizardTabIndex");
        Integer next = (Integer.parseInt(index)) - 1;
        iPageCache.put("wizardTabIndex", String.valueOf(next));
        activeTab(next);
        showTabButton();
        this.getModel().setValue("status", "A");
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Object value = this.getModel().getValue("indicatorevaltype");
        if (HRObjectUtils.isEmpty(value)) {
            this.getView().setVisible(false, new String[]{SCORE});
            this.getView().setVisible(false, new String[]{SCOREACCURACY});
            this.getView().setVisible(false, new String[]{CARRYTYPE});
            this.getView().setVisible(false, new String[]{"calcmethod"});
        } else {
            long indicatorevaltype = Long.parseLong(value.toString());
            if (indicatorevaltype == 20L || indicatorevaltype == 30L || indicatorevaltype == 40L) {

                this.getView().setVisible(true, new String[]{SCORE});
                this.getView().setVisible(true, new String[]{SCOREACCURACY});
                this.getView().setVisible(true, new String[]{CARRYTYPE});
                this.getView().setVisible(true, new String[]{"calcmethod"});

            } else if (indicatorevaltype == 10L) {

                this.getView().setVisible(false, new String[]{SCORE});
                this.getView().setVisible(false, new String[]{SCOREACCURACY});
                this.getView().setVisible(false, new String[]{CARRYTYPE});
                this.getView().setVisible(false, new String[]{"calcmethod"});

            }
        }
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        if (status != OperationStatus.ADDNEW) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"indicatorevaltype"});

        }


    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String ischange = this.getView().getPageCache().get("ischange");
        String changecalcmethod = this.getView().getPageCache().get("changecalcmethod");

        DynamicObjectCollection indicator = this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("indicatorentryentity");
        //记分区存在指标时切换计算方式需要确认
        List<DynamicObject> collect = indicator.stream().filter(doc -> doc.getString("areacode").equals("0")).collect(Collectors.toList());
        if (HRStringUtils.equals(e.getProperty().getName(), "calcmethod") && !collect.isEmpty() && HRStringUtils.isEmpty(changecalcmethod)) {
            ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("change_calcmethod", this);
            // Value "1" gets the weighted-sum warning, which says weights must be set. Any other
            // value gets the arithmetic-sum warning, which says weights will be cleared.
            if (this.getView().getModel().getValue("calcmethod").equals("1")) {
                this.getView().showConfirm(ResManager.loadKDString("切换到加权求和，需要设置记分区指标的权重信息，确定切换？", "EvaluationTplEdit_17", "sihc-soeem-formplugin"), MessageBoxOptions.OKCancel, confirmCallBackListener);
            } else {
                this.getView().showConfirm(ResManager.loadKDString("切换到算术求和，将清空记分区指标的权重信息，确定切换？", "EvaluationTplEdit_16", "sihc-soeem-formplugin"), MessageBoxOptions.OKCancel, confirmCallBackListener);
            }
        }
        this.getView().getPageCache().remove("changecalcmethod");


        if (HRStringUtils.equals(e.getProperty().getName(), "indicatorevaltype") && HRStringUtils.isEmpty(ischange)) {
            // 只有模板设计区存在指标时才弹确认框，否则直接切换【指标评价方式】
            DynamicObjectCollection indicatorentryentity = this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("indicatorentryentity");
            //不计指标分类为2的预置指标
            List<DynamicObject> indicatorList = indicatorentryentity.stream().filter(indicatir -> !HRObjectUtils.equals("2", indicatir.getString("indicatorclassify"))).collect(Collectors.toList());
            if (indicatorList.isEmpty()) {
                // The same reset as the confirmed branch of confirmCallBack. Types 20, 30 and 40
                // show the score fields, type 10 hides them and clears the score, and both clear
                // indicators, groups and options before the areas and presets are rebuilt.
                long indicatorevaltype = this.getModel().getDataEntity(true).getLong("indicatorevaltype");
                if (indicatorevaltype == 20L || indicatorevaltype == 30L || indicatorevaltype == 40L) {

                    this.getView().setVisible(true, new String[]{SCORE});
                    this.getView().setVisible(true, new String[]{SCOREACCURACY});
                    this.getView().setVisible(true, new String[]{CARRYTYPE});
                    this.getView().setVisible(true, new String[]{"calcmethod"});
                    this.getModel().deleteEntryData("indicatorentryentity");
                    this.getModel().deleteEntryData("groupentryentity");
                    this.getModel().deleteEntryData("optentryentity");

                } else if (indicatorevaltype == 10L) {

                    this.getView().setVisible(false, new String[]{SCORE});
                    this.getView().setVisible(false, new String[]{SCOREACCURACY});
                    this.getView().setVisible(false, new String[]{CARRYTYPE});
                    this.getView().setVisible(false, new String[]{"calcmethod"});
                    this.getModel().deleteEntryData("indicatorentryentity");
                    this.getModel().deleteEntryData("groupentryentity");
                    this.getModel().deleteEntryData("optentryentity");
                    this.getModel().setValue("score", null);
                }

                //自动创建模板设计区
                genAreaByEvalType();
            } else {
                ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("close_indicatorevaltype", this);
                this.getView().showConfirm(ResManager.loadKDString("切换指标评价方式，则模板设计区指标清空，是否确认重新设计？点击确定则清空已有的设计内容。", "EvaluationTplEdit_2", "sihc-soeem-formplugin"), MessageBoxOptions.OKCancel, confirmCallBackListener);
            }
        }
        this.getView().getPageCache().remove("ischange");
    }


    /**
     * Moves forward one step, mirroring last. For example, "1" becomes 2 and shows areapageap,
     * after which the toolbar is redrawn and status "A" is written.
     */
    private void next() {
        IPageCache iPageCache = this.getPageCache();
        String index = iPageCache.get("wizardTabIndex");
        Integer next = (Integer.parseInt(index)) + 1;
        iPageCache.put("wizardTabIndex", String.valueOf(next));
        activeTab(next);
        showTabButton();
        this.getModel().setValue("status", "A");
    }

    /**
     * Only the base and area tabs map to wizard steps, 1 and 2. The design-step tabs leave the
     * cached step unchanged.
     */
    private void setTabIndex(String key) {
        IPageCache iPageCache = this.getPageCache();
        switch (key) {
            case "basepageap":
                iPageCache.put("wizardTabIndex", "1");
                break;
            case "areapageap":
                iPageCache.put("wizardTabIndex", "2");
                break;
            default:
                break;
        }
    }

    /**
     * Runs the audit button rules first and then lays out the toolbar for the cached step. Last,
     * it hides modify for submitted ("B") or audited ("C") templates when audit is configured or
     * the template is system-preset. Every caller sets the cached step before reaching here.
     */
    private void showTabButton() {

        this.btnControl();
        IPageCache iPageCache = this.getPageCache();
        String index = iPageCache.get("wizardTabIndex");
        switch (index) {
            case "1":
                tabOneShowView();
                break;
            case "2":
                tabTwoShowView();
                break;
            default:
                break;
        }
        String status = this.getModel().getDataEntity().getString("status");
        Boolean isSyspreSet = (Boolean) this.getModel().getValue("issyspreset");
        if (HRStringUtils.equals("B", status) || HRStringUtils.equals("C", status)) {
            String formId = this.getModel().getDataEntityType().getName();
            if (HRBaseDataConfigUtil.getAudit(formId) || isSyspreSet) {
                this.getView().setVisible(Boolean.FALSE, new String[]{"bar_modify"});
            }
        }

    }

    /**
     * Applies only when audit is configured for this entity. Status A shows and enables submit,
     * hides audit, disables unsubmit, and shows modify only in view mode. Status B hides modify,
     * shows submit and audit, and enables only unsubmit and audit. Status C hides submit and
     * modify and enables only unaudit. A system-preset template always hides audit, audit
     * configured or not.
     */
    private void btnControl() {
        // 审核操作相关的按钮显示分为三种状态 暂存、已提交、已审核
        String formId = this.getModel().getDataEntityType().getName();

        if (HRBaseDataConfigUtil.getAudit(formId)) {
            String status = this.getModel().getDataEntity().getString("status");
            //暂存
            if (HRStringUtils.equals(status, "A")) {
                this.getView().setVisible(Boolean.TRUE, new String[]{"bar_submit"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"bar_audit"});
                this.getView().setEnable(Boolean.FALSE, new String[]{"bar_unsubmit"});
                this.getView().setEnable(Boolean.TRUE, new String[]{"bar_submit"});
                OperationStatus operationStatus = this.getView().getFormShowParameter().getStatus();
                this.getView().setVisible(operationStatus == OperationStatus.VIEW, new String[]{"bar_modify"});
            }
            //已提交
            if (HRStringUtils.equals(status, "B")) {
                this.getView().setVisible(Boolean.FALSE, new String[]{"bar_modify"});
                this.getView().setVisible(Boolean.TRUE, new String[]{"bar_submit", "bar_audit"});
                this.getView().setEnable(Boolean.FALSE, new String[]{"bar_submit", "bar_unaudit"});
                this.getView().setEnable(Boolean.TRUE, new String[]{"bar_unsubmit", "bar_audit"});
            }
            //已审核
            if (HRStringUtils.equals(status, "C")) {
                this.getView().setVisible(Boolean.FALSE, new String[]{"bar_submit", "bar_modify"});
                this.getView().setVisible(Boolean.TRUE, new String[]{"bar_audit"});
                this.getView().setEnable(Boolean.FALSE, new String[]{"bar_audit"});
                this.getView().setEnable(Boolean.TRUE, new String[]{"bar_unaudit"});
            }
        }
        //预置体系模板屏蔽审核按钮
        Boolean isSyspreSet = (Boolean) this.getModel().getValue("issyspreset");
        if (isSyspreSet) {
            this.getView().setVisible(false, new String[]{"bar_audit"});
        }

    }

    /**
     * Step 1 toolbar. In view mode it shows modify, exit and disable and hides navigation, save,
     * preview and cancel. In edit mode only next and cancel remain visible.
     */
    private void tabOneShowView() {
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        if (status == OperationStatus.VIEW) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"bar_last_btn", "bar_next_btn", "bar_save", "preview", "bar_cancel"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"bar_modify", "exit", "bar_disable"});
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[]{"bar_next_btn", "bar_cancel"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"bar_last_btn", "bar_save", "exit", "bar_modify", "preview", "bar_disable", "bar_submit"});
        }

    }

    /**
     * Step 2 toolbar. In view mode it adds preview to modify, exit and disable. In edit mode it
     * shows back, save, preview, cancel and submit, then hides submit again when audit is not
     * configured.
     */
    private void tabTwoShowView() {
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        if (status == OperationStatus.VIEW) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"preview", "bar_modify", "exit", "bar_disable"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"bar_last_btn", "bar_next_btn", "bar_save", "bar_cancel"});
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[]{"bar_last_btn", "bar_save", "preview", "bar_cancel", "bar_submit"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"bar_next_btn", "exit", "exit"});
            String formId = this.getModel().getDataEntityType().getName();
            if (!HRBaseDataConfigUtil.getAudit(formId)) {
                this.getView().setVisible(Boolean.FALSE, new String[]{"bar_submit"});
            }
        }

    }

    /**
     * Maps step 1 to basepageap and step 2 to areapageap; any other number leaves the tab
     * unchanged.
     */
    private void activeTab(final Integer next) {
        Tab tab = (Tab) this.getControl("tabap");
        switch (String.valueOf(next)) {
            case "1":
                tab.activeTab("basepageap");
                break;
            case "2":
                tab.activeTab("areapageap");
                break;
            default:
                break;
        }

    }

    // 非总体评价类型时，将模板分数回填到总分指标的最大值
    private void setScoreIndicator() {
        DynamicObjectCollection entryEntity = this.getView().getModel().getEntryEntity("indicatorentryentity");
        long indicatorevaltype = this.getModel().getDataEntity(true).getLong("indicatorevaltype");

        // 不是（10_总体评价）
        if (indicatorevaltype != Long.parseLong("10")) {
            Object score = this.getModel().getDataEntity(true).get(SCORE);
            //获取总分区总分的指标
            Optional<DynamicObject> overAllScore = entryEntity.stream()
                    .filter((entry) -> "2".equals(entry.getString("areacode"))
                            && HRStringUtils.equals("C", entry.getString("indicatortype"))
                            && HRStringUtils.equals("2", entry.getString("indicatorclassify")))
                    .findFirst();
            int scoreIndex = getScoreIndex(entryEntity, overAllScore);
            this.getModel().setValue("maximum", score, scoreIndex);

        }
    }

    /**
     * Scans the entry in order and returns the index of the first row whose id equals the found
     * row's id. If no row matches it returns 0.
     */
    public static int getScoreIndex(DynamicObjectCollection entryEntity, Optional<DynamicObject> overAllScore) {
        for (int index = 0; index < entryEntity.size(); ++index) {
            Long contentId = ((DynamicObject) entryEntity.get(index)).getLong("id");
            if (contentId.equals(overAllScore.get().getLong("id"))) {
                return index;
            }
        }
        return 0;
    }

    /**
     * Delegates to showTabButton.
     */
    private void buttonShow() {
        this.showTabButton();
    }


    /**
     * Used while copying: every indicator row of the copy gets a new id, and old ids from the
     * source template are paired with new ids by row position. Each option's indicator is then
     * replaced through that map. The pairing assumes the copy lists indicators in the same order
     * as the source, and an option whose old id is not in the map receives null.
     */
    private void updateIndicatorIdToIndicatorOptions(DynamicObject oldTplDy) {
        DynamicObjectCollection optEntry;
        final DynamicObjectCollection newIndicatorEntry = this.getModel().getEntryEntity("indicatorentryentity");
        newIdMethod(newIndicatorEntry);
        LOG.info("TplCopyPlugin updateIndicatorIdToIndicatorOptions newIdList:{}" + newIndicatorEntry);
        final DynamicObjectCollection oldIndicatorEntry = oldTplDy.getDynamicObjectCollection("indicatorentryentity");
        // The map is sized by the copy's row count, and the loop indexes the source rows by the
        // same positions.
        HashMap<Long, Long> oldIdAndNewId = new HashMap<Long, Long>(newIndicatorEntry.size());
        for (int index = 0; index < newIndicatorEntry.size(); ++index) {
            oldIdAndNewId.put(oldIndicatorEntry.get(index).getLong("id"), newIndicatorEntry.get(index).getLong("id"));
        }
        optEntry = this.getModel().getEntryEntity("optentryentity");
        for (final DynamicObject oneEntity : optEntry) {
            final Long newIndicatorId = oldIdAndNewId.get(oneEntity.getLong("indicator"));
            oneEntity.set("indicator", newIndicatorId);
        }
        // Options are changed directly on the entity objects, so the option grid is refreshed to
        // show the new ids.
        this.getView().updateView("optentryentity");
    }

    /**
     * Used while copying: group rows get new ids first. Then, for each indicator, the source group
     * with the indicator's old group id supplies a name and group area code. The copy's group with
     * the same name and area code supplies the new id. Every new id is collected before any
     * indicator is updated, and an indicator whose group finds no match gets null.
     */
    private void updateGroupIdToIndicator(DynamicObject oldTplDy) {
        final DynamicObjectCollection indicatorCollection = this.getModel().getEntryEntity("indicatorentryentity");
        final DynamicObjectCollection groupEntryEntity = this.getModel().getEntryEntity("groupentryentity");
        this.newIdMethod(groupEntryEntity);
        LOG.info("TplCopyPlugin updateGroupIdToIndicator NewIndicatorEntryEntity:{}" + indicatorCollection);
        LOG.info("TplCopyPlugin updateGroupIdToIndicator NewGroupEntryEntity:{}" + groupEntryEntity);
        List<IndexOldIdNewIdName> indexOldIdNewIdNames = new ArrayList<IndexOldIdNewIdName>(indicatorCollection.size());
        for (int index = 0; index < indicatorCollection.size(); ++index) {
            final IndexOldIdNewIdName one = new IndexOldIdNewIdName();
            one.setIndex(index);
            one.setOldId(indicatorCollection.get(index).getLong("group"));

            final DynamicObjectCollection groupentryentity = oldTplDy.getDynamicObjectCollection("groupentryentity");
            for (final DynamicObject dynamicObject : groupentryentity) {
                // If several source rows share the id the last one wins; the same holds for equal
                // name and area code pairs among the new groups.
                if (dynamicObject.getLong("id") == one.getOldId().longValue()) {
                    one.setName(dynamicObject.getString("groupname"));
                    one.setGroupAreaCode(dynamicObject.getString("groupareacode"));
                }
            }

            final DynamicObjectCollection newGroupEntry = this.getModel().getDataEntity().getDynamicObjectCollection("groupentryentity");
            for (final DynamicObject dynamicObject2 : newGroupEntry) {
                if (dynamicObject2.getString("groupname").equals(one.getName()) && dynamicObject2.getString("groupareacode").equals(one.getGroupAreaCode())) {
                    one.setNewId((Long) dynamicObject2.getPkValue());
                }
            }
            indexOldIdNewIdNames.add(one);
        }
        for (int index = 0; index < indicatorCollection.size(); ++index) {
            indicatorCollection.get(index).set("group", indexOldIdNewIdNames.get(index).getNewId());
        }
        this.getView().updateView("indicatorentryentity");
    }


    /**
     * Used while copying: area rows get new ids and a map from area code to new id is built. Each
     * indicator's area is then set by looking up its own area code. With three areas the map holds
     * at most three entries, and an unknown code yields null.
     */
    private void updateAreaIdToIndicator() {
        HashMap<String, Long> areaAndIdMap = new HashMap<>(3);
        DynamicObjectCollection areaentryentity = this.getModel().getEntryEntity("areaentryentity");
        newIdMethod(areaentryentity);

        for (DynamicObject dynamicObject : areaentryentity) {
            areaAndIdMap.put(dynamicObject.getString("acode"), dynamicObject.getLong("id"));
        }

        DynamicObjectCollection indicatorEntryEntity = this.getModel().getEntryEntity("indicatorentryentity");

        for (DynamicObject areaRow : indicatorEntryEntity) {
            areaRow.set("area", areaAndIdMap.get(areaRow.getString("areacode")));
        }
    }

    /**
     * Gives every row of the collection a fresh long id generated for that row's own entity type.
     * The copy path uses it for areas, groups and indicators alike.
     */
    private void newIdMethod(DynamicObjectCollection areaentryentity) {
        for (DynamicObject areaRow : areaentryentity) {
            IDataEntityType entityType = areaRow.getDataEntityType();
            Long id = ORM.create().genLongId(entityType);
            areaRow.set("id", id);
        }

    }

    @Override
    public void beforePropertyChanged(PropertyChangedArgs e) {
        super.beforePropertyChanged(e);
        if (getModel().getValue("indicatorevaltype") != null) {
            this.getView().getPageCache().put("indicatorevaltype", getModel().getValue("indicatorevaltype").toString());
        }
        if (getModel().getValue("calcmethod") != null) {
            this.getView().getPageCache().put("calcmethod", getModel().getValue("calcmethod").toString());
        }
    }


    @Override
    public void confirmCallBack(final MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        //定分确认回调
        if (callBackId.contains(SCOREINDICATORSETSAVECHECKCONFRIM) && MessageBoxResult.Yes.equals(result)) {
            // 校验回调方法
            if (HRStringUtils.isNotEmpty(this.getPageCache().get(CALLBACKFUN))) {
                // The stored function receives the full data entity and the parameter map, or an
                // empty map when no parameter was cached. It may change the entity, and updateView
                // shows those changes.
                KdBiFunction<DynamicObject, Map<String, Object>, Object> biFunction = (KdBiFunction<DynamicObject, Map<String, Object>, Object>) SerializationUtils.deSerializeFromBase64(this.getPageCache().get(CALLBACKFUN));
                Map<String, Object> callBackFunParam = Maps.newHashMapWithExpectedSize(16);
                if (HRStringUtils.isNotEmpty(this.getPageCache().get("callbackfunparam"))) {
                    callBackFunParam = (Map<String, Object>) SerializationUtils.deSerializeFromBase64(this.getPageCache().get("callbackfunparam"));
                }
                // 执行校验回调，并刷新页面
                biFunction.apply(this.getModel().getDataEntity(true), callBackFunParam);
                this.getView().updateView();
            }
            // 调用保存
            OperationResult operationResult = OperationServiceHelper.executeOperate("save", "soeem_evaltemp", new DynamicObject[]{this.getModel().getDataEntity(true)}, OperateOption.create());

            if (HRStringUtils.equals(callBackId, SCOREINDICATORSETSAVECHECKCONFRIM)) {
                if (operationResult.isSuccess()) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "EvaluationTplEdit_6", "sihc-soeem-formplugin"));
                    this.getView().getFormShowParameter().setStatus(OperationStatus.VIEW);
                    this.getView().invokeOperation("refresh");
                } else {
                    this.getView().showOperationResult(operationResult, ResManager.loadKDString("保存", "EvaluationTplEdit_8", "sihc-soeem-formplugin"));
                }
            }
            if (HRStringUtils.equals(callBackId, SCOREINDICATORSETSAVECHECKCONFRIM + "submit")) {
                if (operationResult.isSuccess()) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("提交成功。", "EvaluationTplEdit_7", "sihc-soeem-formplugin"));
                    // A confirmed submit runs the save operation and then writes status "B" and
                    // stores the entity again. The form's submit operation itself is not invoked.
                    this.getModel().getDataEntity(true).set("status", "B");
                    HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("soeem_evaltemp");
                    hrBaseServiceHelper.saveOne(this.getModel().getDataEntity(true));
                    this.getView().getFormShowParameter().setStatus(OperationStatus.VIEW);
                    this.getView().invokeOperation("refresh");
                } else {
                    this.getView().showOperationResult(operationResult, ResManager.loadKDString("提交", "EvaluationTplEdit_9", "sihc-soeem-formplugin"));
                }
            }
            if (HRStringUtils.equals(callBackId, SCOREINDICATORSETSAVECHECKCONFRIM + "is_preview_save")) {
                if (operationResult.isSuccess()) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "EvaluationTplEdit_6", "sihc-soeem-formplugin"));
                    this.showSlidePreviewForm(this.getView());
                } else {
                    this.getView().showOperationResult(operationResult, ResManager.loadKDString("保存", "EvaluationTplEdit_8", "sihc-soeem-formplugin"));

                }
            }
        }

        // Yes applies the same reset and rebuild as propertyChanged. Any other answer restores the
        // previous type from the page cache.
        if ("close_indicatorevaltype".equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {

                long indicatorevaltype = this.getModel().getDataEntity(true).getLong("indicatorevaltype");
                if (indicatorevaltype == 20L || indicatorevaltype == 30L || indicatorevaltype == 40L) {

                    this.getView().setVisible(true, new String[]{SCORE});
                    this.getView().setVisible(true, new String[]{SCOREACCURACY});
                    this.getView().setVisible(true, new String[]{CARRYTYPE});
                    this.getView().setVisible(true, new String[]{"calcmethod"});
                    this.getModel().deleteEntryData("indicatorentryentity");
                    this.getModel().deleteEntryData("groupentryentity");
                    this.getModel().deleteEntryData("optentryentity");

                } else if (indicatorevaltype == 10L) {

                    this.getView().setVisible(false, new String[]{SCORE});
                    this.getView().setVisible(false, new String[]{SCOREACCURACY});
                    this.getView().setVisible(false, new String[]{CARRYTYPE});
                    this.getView().setVisible(false, new String[]{"calcmethod"});
                    this.getModel().deleteEntryData("indicatorentryentity");
                    this.getModel().deleteEntryData("groupentryentity");
                    this.getModel().deleteEntryData("optentryentity");
                    this.getModel().setValue("score", null);
                }

                //自动创建模板设计区
                genAreaByEvalType();
            } else {
                // The flag is set before the old type is written back. propertyChanged then sees
                // it and applies the restored value without opening a second confirmation.
                this.getView().getPageCache().put("ischange", "change");

                String indicatorTypeCache = this.getView().getPageCache().get("indicatorevaltype");

                this.getModel().setValue("indicatorevaltype", indicatorTypeCache);


            }
        }
        // Cancel sets the skip flag and restores the previous calculation method. Any other result
        // clears the weight on every indicator row, in every area, and refreshes the grid.
        if ("change_calcmethod".equals(callBackId)) {
            if (MessageBoxResult.Cancel.equals(messageBoxClosedEvent.getResult())) {
                this.getView().getPageCache().put("changecalcmethod", "changecalcmethod");
                String calcmethod = this.getView().getPageCache().get("calcmethod");
                this.getModel().setValue("calcmethod", calcmethod);
            } else {
                DynamicObjectCollection indicatorentryentity = this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("indicatorentryentity");
                for (DynamicObject indicator : indicatorentryentity) {
                    indicator.set("weight", null);
                }
                this.getView().updateView("indicatorentryentity");
            }
        }


    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        if (HRObjectUtils.equals(name, "printtpl")) {
            final ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            showParameter.setFormId("bos_listf7");
            final List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
            qFilters.add(new QFilter("enable", "=", "1"));
            qFilters.add(new QFilter("billformid.name", "=", ResManager.loadKDString("测评任务", "EvaluationTplEdit_15", "sihc-soeem-formplugin")));
        }
    }


}
