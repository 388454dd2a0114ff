/*
 * Builds a detail form for one evaluator and one indicator of an evaluation task. The form shows a
 * single-row grid whose columns are created at runtime from the indicator's type and options.
 * createDynamicEntryAp is the shared core: it loads the task, its content and the indicator, reads
 * counts and scores from the real-name or anonymous evaluator record, and returns the column
 * layout plus a JSON map from column key to display value. loadCustomControlMetas sends the
 * columns to the client and stores the JSON as the custom param "dynamicMap"; getEntityType
 * registers matching text properties through regisDynamicProps; createNewData fills the row from
 * that JSON; beforeBindData adds the runtime column controls before afterBindData binds the grid.
 * Column keys are a field prefix plus the evaluator id or an option id, so layout, properties and
 * map keys must use the same prefixes to line up.
 */
package kd.sihc.soeem.formplugin.web.track.evaluator;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.BindingContext;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.orm.util.CollectionUtils;
import kd.hrmp.bes.business.domain.entityservice.evalsubtask.EvalTaskEntityService;
import kd.hrmp.bes.business.domain.entityservice.evalsubtask.track.TrackEvaluatorAnonEntityService;
import kd.hrmp.bes.business.domain.entityservice.evalsubtask.track.TrackEvaluatorRealEntityService;
import kd.sihc.soeem.business.domain.track.EvalTrackListHelper;
import kd.sihc.soeem.common.constants.track.EvaluatorDetailConstant;

/**
 * @className: TrackEvalIndicatorPlugin
 * @description: 参评人详情指标插件
 **/
public class TrackEvalIndicatorPlugin extends AbstractFormPlugin implements HyperLinkClickListener, EvaluatorDetailConstant {
    /**
     * Static service instances shared by all plugin instances, used to load the evaluation task
     * and the real-name or anonymous evaluator records.
     */
    private static final EvalTaskEntityService EVAL_TASK_ENTITY_SERVICE = new EvalTaskEntityService();
    private static final TrackEvaluatorRealEntityService TRACK_EVALUATOR_REAL_ENTITY_SERVICE = new TrackEvaluatorRealEntityService();
    private static final TrackEvaluatorAnonEntityService TRACK_EVALUATOR_ANON_ENTITY_SERVICE = new TrackEvaluatorAnonEntityService();
    /**
     * Key of the entry entity and grid that hold the single dynamic row; regisDynamicProps looks
     * the entry type up by the same literal.
     */
    private static final String KEY_ENTRYENTITY = "entryentity";
    private static final Log LOG = LogFactory.getLog(TrackEvalIndicatorPlugin.class);

    /**
     * Routes clicks on hyperlink columns of the grid, which setColumn enables only for the
     * total-count column, to hyperLinkClick.
     */
    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        EntryGrid control = this.getControl(KEY_ENTRYENTITY);
        control.addHyperClickListener(this);
    }

    /**
     * Produces the client column metas for the dynamic grid and, as a side effect, caches the
     * computed cell values in the form's custom params for createNewData.
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs args) {
        super.loadCustomControlMetas(args);
        try {
            // The show parameter must carry taskId, contentId, indicatorId and id as Long and
            // realOrAnon as String, because createDynamicEntryAp casts them directly; a wrong type
            // ends in the catch below.
            FormShowParameter source = (FormShowParameter) args.getSource();
            Map<String, Object> params = source.getCustomParams();
            Map<String, Object> map = createDynamicEntryAp(params);
            EntryAp entryAp = (EntryAp) map.get("entryAp");
            String dynamicMap = (String) map.get("dynamicMap");
            LOG.info("TrackEvalIndicatorPlugin loadCustomControlMetas dynamicMap is {} ", dynamicMap);
            // createNewData reads this JSON back from the same show parameter; without it the
            // single row stays empty.
            source.setCustomParam("dynamicMap", dynamicMap);
            Map<String, Object> mapEntry = new HashMap<>(8);
            mapEntry.put("id", KEY_ENTRYENTITY);
            // Only the "columns" part of the built control is sent, under the existing grid id, so
            // the client applies the generated columns to that grid.
            mapEntry.put("columns", entryAp.createControl().get("columns"));
            args.getItems().add(mapEntry);
        } catch (Exception ex) {
            // Any failure, including a content or indicator not found by the findAny().get()
            // lookups, is logged and rethrown as a KDException whose code is the plugin's class
            // name.
            LOG.error("TrackEvalIndicatorPlugin.loadCustomControlMetas error ", ex);
            throw new KDException(ex, new ErrorCode(this.getClass().getSimpleName(), ex.getMessage()));
        }
    }

    /**
     * Supplies an entity type that carries text properties for the dynamic column keys, so the row
     * built in createNewData can hold their values.
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs args) {
        try {
            MainEntityType oldMainType = args.getOriginalEntityType();
            MainEntityType newMainType = null;
            try {
                // The clone receives the dynamic properties below and is handed back as the form's
                // entity type; a clone failure is wrapped in its own KDException.
                newMainType = (MainEntityType) oldMainType.clone();
            } catch (CloneNotSupportedException exp) {
                throw new KDException(exp, new ErrorCode("LoadCustomControlMetasSample", exp.getMessage()));
            }
// 获取传递过来的参数
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
// 执行自定义属性注册
            regisDynamicProps(newMainType, formShowParameter.getCustomParams());
            args.setNewEntityType(newMainType);
        } catch (KDException ex) {
            // Only KDException is caught here, so other runtime exceptions from regisDynamicProps,
            // such as a failed findAny().get(), pass through as they are.
            LOG.error("TrackEvalIndicatorPlugin.getEntityType error ", ex);
            throw new KDException(ex, new ErrorCode(this.getClass().getSimpleName(), ex.getMessage()));
        }
    }

    /**
     * Builds the form data by hand: one data entity holding exactly one entry row, filled from the
     * JSON cached by loadCustomControlMetas.
     */
    @Override
    public void createNewData(BizDataEventArgs args) {
        DynamicObject dataEntity = new DynamicObject(this.getModel().getDataEntityType());
        DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection(KEY_ENTRYENTITY);
        // The row type comes from the model's entity type, which includes the properties
        // registered in getEntityType; every key set below must exist there.
        DynamicObject newRow = new DynamicObject(rows.getDynamicObjectType());
        String mapStr = (String) this.getView().getFormShowParameter().getCustomParam("dynamicMap");
        LOG.info("TrackEvalIndicatorPlugin createNewData dynamicMap is {} ", mapStr);
        if (mapStr != null) {
            // Each JSON key is a column key such as "totalevalnum" followed by the evaluator id,
            // and its value is copied into the property of that name; a null or empty map leaves
            // the row blank.
            Map<String, Object> dynamicMap = SerializationUtils.fromJsonString(mapStr, Map.class);
            if (dynamicMap != null && dynamicMap.size() != 0) {
                for (Map.Entry<String, Object> map : dynamicMap.entrySet()) {
                    newRow.set(map.getKey(), map.getValue());
                }
            }
        }
        // The row is added even when no values were found, so the grid always shows one line.
        rows.add(newRow);
        args.setDataEntity(dataEntity);
    }


    /**
     * 绑定数据之前
     *
     * @param eventObject
     */
    @Override
    public void beforeBindData(EventObject eventObject) {
        // Sets the header fields and attaches runtime controls for the dynamic columns to the grid
        // before data binding.
        super.beforeBindData(eventObject);
        try {
            Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
            Object taskId = params.get("taskId");
            Object contentId = params.get("contentId");
            Object indicatorId = params.get("indicatorId");
            Object seq = params.get("indicgroupseq");
            // Task, content and indicator are looked up again from the raw params; a content or
            // indicator not found makes get() throw, and the catch below rethrows it as
            // KDException.
            DynamicObject evalTask = EVAL_TASK_ENTITY_SERVICE.loadSingle(taskId);
            DynamicObjectCollection contentEntryEntity = evalTask.getDynamicObjectCollection("contententryentity");
            DynamicObject content = contentEntryEntity.stream().filter(dynamicObject -> dynamicObject.getPkValue().equals(contentId)).findAny().get();
            DynamicObject indicator = content.getDynamicObjectCollection("indicatorsubentry").stream().filter(dynamicObject -> indicatorId.equals(dynamicObject.get("id"))).findAny().get();
            // indicgroupseq is copied as passed in; indicatortype and indicatorname come from the
            // matched indicator row.
            this.getView().getModel().setValue("indicgroupseq", seq);
            String indicatorType = indicator.getString("indicatortype");
            this.getView().getModel().setValue("indicatortype", indicatorType);
            this.getView().getModel().setValue("indicatorname", indicator.get("indicatorname"));
// 获取传递过来的参数
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            // Rebuilds the same layout as loadCustomControlMetas, querying the task and evaluator
            // record again; only the EntryAp is used here and the value map is discarded.
            Map<String, Object> map = createDynamicEntryAp(formShowParameter.getCustomParams());
            EntryAp dynamicEntryAp = (EntryAp) map.get("entryAp");
            EntryGrid entryGrid = this.getView().getControl(KEY_ENTRYENTITY);
            // The built runtime control is a container whose items are the field controls, one per
            // setColumn call, in the same order.
            List<Control> fieldEdits = ((Container) (dynamicEntryAp.buildRuntimeControl())).getItems();
            for (Control fieldEdit : fieldEdits) {
                // Each control is bound to this view and appended to the grid's items, so the grid
                // holds a control for each dynamic key when afterBindData binds the row.
                fieldEdit.setView(this.getView());
                entryGrid.getItems().add(fieldEdit);
            }

        } catch (Exception ex) {
            LOG.error("TrackEvalIndicatorPlugin.beforeBindData error ", ex);
            throw new KDException(ex, new ErrorCode(this.getClass().getSimpleName(), ex.getMessage()));
        }
    }

    /**
     * Returns a map with "entryAp", the built EntryAp, and "dynamicMap", the cell values as a JSON
     * string. With id 1001 the count columns are "totalevalnum1001", "reviewednum1001" and
     * "waiverevalnum1001", and each value is stored under the same key as its column.
     */
    private Map<String, Object> createDynamicEntryAp(Map<String, Object> params) {
        LOG.info("TrackEvalIndicatorPlugin createDynamicEntryAp params is {} ", params);
        Long taskId = (Long) params.get("taskId");
        Long contentId = (Long) params.get("contentId");
        Long indicatorId = (Long) params.get("indicatorId");
        Long id = (Long) params.get("id");
        String realOrAnon = (String) params.get("realOrAnon");
        DynamicObject evalTask = EVAL_TASK_ENTITY_SERVICE.loadSingle(taskId);
        DynamicObjectCollection contentEntryEntity = evalTask.getDynamicObjectCollection("contententryentity");
        DynamicObject content = contentEntryEntity.stream().filter(dynamicObject -> dynamicObject.getPkValue().equals(contentId)).findAny().get();
        // Number of decimals kept by the truncating setScale calls in setValueColumn.
        Integer scoreaccuracy = (Integer) content.get("scoreaccuracy");
        DynamicObjectCollection optEntry = content.getDynamicObjectCollection("optsubentry");
        // Options of this indicator sorted by optsindicaseq parsed as an int, so option columns
        // appear in that sequence; a non-numeric seq makes parseInt throw.
        List<DynamicObject> optCollect = optEntry.stream().filter(dynamicObject -> dynamicObject.get("indicator").equals(indicatorId)).sorted(Comparator.comparingInt(dynamicObject -> Integer.parseInt(dynamicObject.getString("optsindicaseq")))).collect(Collectors.toList());
        DynamicObject indicator = content.getDynamicObjectCollection("indicatorsubentry").stream().filter(dynamicObject -> dynamicObject.get("id").equals(indicatorId)).findAny().get();
        // Columns are appended in call order, which sets their left-to-right order: the three
        // counts first, then score or option columns.
        EntryAp entryAp = new EntryAp();
        entryAp.setKey("entryap");
        // Maps column key to display value; a column can exist without an entry here when its
        // source value is missing, and then shows empty.
        Map<String, Object> dynamicMap = new HashMap<>(16);
        String totalText = ResManager.loadKDString("被测评对象总数", "TrackEvalIndicatorPlugin_0", "sihc-soeem-formplugin");
        String revText = ResManager.loadKDString("已评人数", "TrackEvalIndicatorPlugin_1", "sihc-soeem-formplugin");
        String waiText = ResManager.loadKDString("弃权人数", "TrackEvalIndicatorPlugin_2", "sihc-soeem-formplugin");
// 实名制
        if ("1".equals(realOrAnon)) {
            DynamicObject evalObj = TRACK_EVALUATOR_REAL_ENTITY_SERVICE.queryAllById(id);
            DynamicObjectCollection scoreEntry = evalObj.getDynamicObjectCollection("scoreentry");
            DynamicObjectCollection noScoreEntry = evalObj.getDynamicObjectCollection("noscoreentry");
            Object totalEvalNum = evalObj.get("totalevalnum");
            dynamicMap.put("totalevalnum" + id, totalEvalNum);
            setColumn("totalevalnum" + id, entryAp, totalText);
            Object reviewedNum = evalObj.get("reviewednum");
            dynamicMap.put("reviewednum" + id, reviewedNum);
            setColumn("reviewednum" + id, entryAp, revText);
            Object waiverEvalNum = evalObj.get("waiverevalnum");
            dynamicMap.put("waiverevalnum" + id, waiverEvalNum);
            setColumn("waiverevalnum" + id, entryAp, waiText);
            String indicatorType = indicator.getString("indicatortype");
            // Type C, and type A with areacode "0", get score columns (maximum, average, highest,
            // lowest). Type A with another areacode and type B get a give-up ratio column plus a
            // votes and a ratio column per option. Any other type gets only the three counts.
            if ("C".equals(indicatorType)) {
                setValueColumn(indicatorId, id, indicator, entryAp, dynamicMap, scoreEntry, scoreaccuracy, optEntry);
            } else if ("A".equals(indicatorType)) {
                String areaCode = indicator.getString("areacode");
                if ("0".equals(areaCode)) {
                    setValueColumn(indicatorId, id, indicator, entryAp, dynamicMap, scoreEntry, scoreaccuracy, optEntry);
                } else {
                    setGiveUpLine(evalObj, dynamicMap, id, entryAp);
                    if (!CollectionUtils.isEmpty(optCollect)) {
                        for (DynamicObject object : optCollect) {
                            setOptionColumn(entryAp, dynamicMap, noScoreEntry, object);
                        }
                    }
                }
            } else if ("B".equals(indicatorType)) {
                setGiveUpLine(evalObj, dynamicMap, id, entryAp);
                if (!CollectionUtils.isEmpty(optCollect)) {
                    for (DynamicObject object : optCollect) {
                        setOptionColumn(entryAp, dynamicMap, noScoreEntry, object);
                    }
                }
            }
        } else {
            // Same layout as the real-name branch, read from the anonymous evaluator record.
            DynamicObject anonEvalObj = TRACK_EVALUATOR_ANON_ENTITY_SERVICE.queryAllById(id);
            Object totalEvalNum = anonEvalObj.get("totalevalnum");
            DynamicObjectCollection scoreEntry = anonEvalObj.getDynamicObjectCollection("scoreentry");
            DynamicObjectCollection noScoreEntry = anonEvalObj.getDynamicObjectCollection("noscoreentry");
            dynamicMap.put("totalevalnum" + id, totalEvalNum);
            setColumn("totalevalnum" + id, entryAp, totalText);
            Object reviewedNum = anonEvalObj.get("reviewednum");
            dynamicMap.put("reviewednum" + id, reviewedNum);
            setColumn("reviewednum" + id, entryAp, revText);
            Object waiverEvalNum = anonEvalObj.get("waiverevalnum");
            dynamicMap.put("waiverevalnum" + id, waiverEvalNum);
            setColumn("waiverevalnum" + id, entryAp, waiText);
            String indicatorType = indicator.getString("indicatortype");
            if ("C".equals(indicatorType)) {
                setValueColumn(indicatorId, id, indicator, entryAp, dynamicMap, scoreEntry, scoreaccuracy, optEntry);
            } else if ("A".equals(indicatorType)) {
                String areaCode = indicator.getString("areacode");
                if ("0".equals(areaCode)) {
                    setValueColumn(indicatorId, id, indicator, entryAp, dynamicMap, scoreEntry, scoreaccuracy, optEntry);
                } else {
                    setGiveUpLine(anonEvalObj, dynamicMap, id, entryAp);
                    if (!CollectionUtils.isEmpty(optCollect)) {
                        for (DynamicObject object : optCollect) {
                            setOptionColumn(entryAp, dynamicMap, noScoreEntry, object);
                        }
                    }
                }
            } else if ("B".equals(indicatorType)) {
                setGiveUpLine(anonEvalObj, dynamicMap, id, entryAp);
                if (!CollectionUtils.isEmpty(optCollect)) {
                    for (DynamicObject object : optCollect) {
                        setOptionColumn(entryAp, dynamicMap, noScoreEntry, object);
                    }
                }
            }
        }

        // The values travel as a JSON string through the show parameter's custom params, where
        // createNewData deserializes them.
        String mapStr = SerializationUtils.toJsonString(dynamicMap);
        Map<String, Object> map = new HashMap<>(8);
        map.put("entryAp", entryAp);
        map.put("dynamicMap", mapStr);
        return map;
    }

    // 设置弃权占比
    private void setGiveUpLine(DynamicObject anonEvalObj, Map<String, Object> dynamicMap, Long id, EntryAp entryAp) {
        String giveUpText = ResManager.loadKDString("弃权占比", "TrackEvalIndicatorPlugin_9", "sihc-soeem-formplugin");
        // Both branches of createDynamicEntryAp call this, so the record passed in may be
        // real-name or anonymous despite the parameter name.
        BigDecimal waiverEvalNumBig = anonEvalObj.getBigDecimal("waiverevalnum");
        BigDecimal totalEvalNumBig = anonEvalObj.getBigDecimal("totalevalnum");
        // Waivers over total, rounded HALF_UP to 4 decimals, times 100, printed with at most two
        // decimals: 1 waiver out of 3 gives 0.3333, shown as "33.33%". A total of zero yields "0%"
        // instead of dividing.
        BigDecimal giveUpRatio = totalEvalNumBig.signum() == 0 ? BigDecimal.ZERO : waiverEvalNumBig.divide(totalEvalNumBig, 4, RoundingMode.HALF_UP);
        BigDecimal percentageValue = giveUpRatio.multiply(new BigDecimal("100"));
        DecimalFormat df = new DecimalFormat("0.##");
        String formattedPercentage = df.format(percentageValue) + "%";
        dynamicMap.put("giveupratio" + id, formattedPercentage);
        setColumn("giveupratio" + id, entryAp, giveUpText);
    }

    // 设置选项
    private void setOptionColumn(EntryAp entryAp, Map<String, Object> dynamicMap, DynamicObjectCollection noScoreEntry, DynamicObject object) {
        // Each option yields two columns keyed by the option id, such as "optvotes2001" and
        // "optratio2001", titled by filling the option name into the resource pattern.
        String optVotesTypeName = ResManager.loadKDString("【%s】票数", "TrackEvalIndicatorPlugin_3", "sihc-soeem-formplugin", object.getString("optname"));
        setColumn("optvotes" + object.getString("id"), entryAp, optVotesTypeName);
        String optRatioTypeName = ResManager.loadKDString("【%s】占比", "TrackEvalIndicatorPlugin_4", "sihc-soeem-formplugin", object.getString("optname"));
        setColumn("optratio" + object.getString("id"), entryAp, optRatioTypeName);
        // Default-locale number format with up to 10 decimals and HALF_UP, so 5 votes print as
        // "5", with no trailing zeros.
        NumberFormat nf = NumberFormat.getNumberInstance();
        nf.setMaximumFractionDigits(10);
        nf.setRoundingMode(RoundingMode.HALF_UP);
        if (!CollectionUtils.isEmpty(noScoreEntry)) {
            // Picks the result rows whose evalindicatorentryid equals this option's id. Only the
            // first match is used, and with no match both columns stay empty.
            List<DynamicObject> result = noScoreEntry.stream().filter(dynamicObject -> dynamicObject.getLong("evalindicatorentryid") == object.getLong("id")).collect(Collectors.toList());
            if (!CollectionUtils.isEmpty(result)) {
// 赋值
                if (result.get(0).get("optvotes") != null) {
                    double optVotes = result.get(0).getBigDecimal("optvotes").doubleValue();
                    String format = nf.format(optVotes);
                    dynamicMap.put("optvotes" + object.getString("id"), format);
                }
                if (result.get(0).get("optratio") != null) {
                    double optRatio = result.get(0).getBigDecimal("optratio").doubleValue();
                    // optratio is read as a fraction and scaled by 100, so 0.25 shows as "25%".
                    String format = nf.format(optRatio * 100);
                    dynamicMap.put("optratio" + object.getString("id"), format + "%");
                }
            }
        }
    }

    // 设置分值值
    private void setValueColumn(Long indicatorId, Long id, DynamicObject indicator, EntryAp entryAp, Map<String, Object> dynamicMap, DynamicObjectCollection scoreEntry, Integer scoreaccuracy, DynamicObjectCollection optEntry) {
        // Every score value here is truncated (RoundingMode.DOWN) to scoreaccuracy decimals, so
        // 87.456 with accuracy 1 shows as 87.4.
        NumberFormat nf = NumberFormat.getNumberInstance();
        nf.setMaximumFractionDigits(10);
        nf.setRoundingMode(RoundingMode.HALF_UP);
        if (indicator.get("maximum") != null) {
            BigDecimal maximum = indicator.getBigDecimal("maximum").setScale(scoreaccuracy, RoundingMode.DOWN);
            // A maximum that is zero after truncation (it formats as "0") is replaced by the
            // highest optscore among this indicator's options: maximum 0 with option scores 3, 5
            // and 10 gives 10 at the chosen accuracy.
            if (nf.format(maximum).equals("0")) {
                List<DynamicObject> indicatorInfos = new ArrayList<>(10);
                for (DynamicObject opt : optEntry) {
                    if (indicator.get("id").equals(opt.get("indicator"))) {
                        indicatorInfos.add(opt);
                    }
                }
                List<BigDecimal> optscoreList = new ArrayList<>(indicatorInfos.size());
                for (DynamicObject indicatorInfo : indicatorInfos) {
                    optscoreList.add(indicatorInfo.getBigDecimal("optscore"));
                }
                // With no options for the indicator the Optional is empty and no maximum value is
                // stored, though the column is still added below.
                Optional<BigDecimal> max = optscoreList.stream().max(Comparator.naturalOrder());
                if (max.isPresent()) {
                    BigDecimal decimal = max.get().setScale(scoreaccuracy, RoundingMode.DOWN);
                    dynamicMap.put("maximum" + id, decimal);
                }
            } else {
                dynamicMap.put("maximum" + id, maximum);
            }
        } else {
            // No maximum on the indicator: the highest option score is used, as in the zero case
            // above.
            List<DynamicObject> indicatorInfos = new ArrayList<>(10);
            for (DynamicObject opt : optEntry) {
                if (indicator.get("id").equals(opt.get("indicator"))) {
                    indicatorInfos.add(opt);
                }
            }
            List<BigDecimal> optscoreList = new ArrayList<>(indicatorInfos.size());
            for (DynamicObject indicatorInfo : indicatorInfos) {
                optscoreList.add(indicatorInfo.getBigDecimal("optscore"));
            }
            Optional<BigDecimal> max = optscoreList.stream().max(Comparator.naturalOrder());
            if (max.isPresent()) {
                BigDecimal decimal = max.get().setScale(scoreaccuracy, RoundingMode.DOWN);
                dynamicMap.put("maximum" + id, decimal);
            }
        }
        // Columns are added whether or not a value was found, so missing values show as empty
        // cells.
        setColumn("maximum" + id, entryAp, ResManager.loadKDString("指标分值（分）", "TrackEvalIndicatorPlugin_5", "sihc-soeem-formplugin"));
        // Score rows are matched by scoreevalindientryid against the indicator id; only the first
        // match feeds the average, highest and lowest columns.
        List<DynamicObject> result = scoreEntry.stream().filter(dynamicObject -> dynamicObject.getLong("scoreevalindientryid") == indicatorId).collect(Collectors.toList());
        if (!CollectionUtils.isEmpty(result) && result.get(0).get("weightedavgscore") != null) {
            BigDecimal weightedAvgScore = result.get(0).getBigDecimal("weightedavgscore");
            dynamicMap.put("weightedavgscore" + id, weightedAvgScore.setScale(scoreaccuracy, RoundingMode.DOWN));
        }
        setColumn("weightedavgscore" + id, entryAp, ResManager.loadKDString("总评分", "TrackEvalIndicatorPlugin_6", "sihc-soeem-formplugin"));
        if (!CollectionUtils.isEmpty(result) && result.get(0).get("maxval") != null) {
            BigDecimal maxVal = result.get(0).getBigDecimal("maxval");
            dynamicMap.put("maxval" + id, maxVal.setScale(scoreaccuracy, RoundingMode.DOWN));
        }
        setColumn("maxval" + id, entryAp, ResManager.loadKDString("最高分", "TrackEvalIndicatorPlugin_7", "sihc-soeem-formplugin"));
        if (!CollectionUtils.isEmpty(result) && result.get(0).get("minval") != null) {
            BigDecimal minVal = result.get(0).getBigDecimal("minval");
            dynamicMap.put("minval" + id, minVal.setScale(scoreaccuracy, RoundingMode.DOWN));
        }
        setColumn("minval" + id, entryAp, ResManager.loadKDString("最低分", "TrackEvalIndicatorPlugin_8", "sihc-soeem-formplugin"));
    }

    /**
     * Adds one right-aligned text column whose id, key and field key all equal the given key,
     * which has to match the property from regisColumn and the key in the value map.
     */
    private void setColumn(String id, EntryAp entryAp, String name) {
        EntryFieldAp fieldAp = new EntryFieldAp();
        fieldAp.setId(id);
        fieldAp.setKey(id);
        fieldAp.setName(new LocaleString(name));
        fieldAp.setFireUpdEvt(true);
        TextField field = new TextField();
        field.setId(id);
        field.setKey(id);
        fieldAp.setField(field);
        fieldAp.setTextAlign("right");
        // Total-count columns are hyperlinks; hyperLinkClick recognises them by the same prefix.
        if (id.startsWith("totalevalnum")) {
            fieldAp.setHyperlink(true);
        }
        if (id.startsWith("weightedavgscore")) {
            Tips ctlTips = new Tips();
            ctlTips.setContent(new LocaleString(ResManager.loadKDString("当前评价者已评分数的均值", "TrackEvalIndicatorPlugin_2", "sihc-soeem-formplugin")));
            fieldAp.setCtlTips(ctlTips);
        }
        entryAp.getItems().add(fieldAp);
    }

    /**
     * Registers a text property on the "entryentity" entry type for the dynamic keys, reading the
     * same params and task data as createDynamicEntryAp. The three count keys and the give-up key
     * are registered for every indicator type. Score keys are added for type C and for type A with
     * areacode "0", and option keys for other type A and for type B when the indicator has
     * options. Options are taken unsorted here.
     */
    private void regisDynamicProps(final MainEntityType newMainType, final Map<String, Object> parms) {
// 获取传递过来的参数
        Long taskId = (Long) parms.get("taskId");
        Long contentId = (Long) parms.get("contentId");
        Long indicatorId = (Long) parms.get("indicatorId");
        Long id = (Long) parms.get("id");
        DynamicObject evalTask = EVAL_TASK_ENTITY_SERVICE.loadSingle(taskId);
        DynamicObjectCollection contentEntryEntity = evalTask.getDynamicObjectCollection("contententryentity");
        // A content or indicator missing from the task makes get() throw NoSuchElementException.
        DynamicObject content = contentEntryEntity.stream().filter(dynamicObject -> dynamicObject.getPkValue().equals(contentId)).findAny().get();
        DynamicObjectCollection optEntry = content.getDynamicObjectCollection("optsubentry");
        List<DynamicObject> optCollect = optEntry.stream().filter(dynamicObject -> indicatorId.equals(dynamicObject.get("indicator"))).collect(Collectors.toList());
        DynamicObject indicator = content.getDynamicObjectCollection("indicatorsubentry").stream().filter(dynamicObject -> dynamicObject.get("id").equals(indicatorId)).findAny().get();
        // The entry type comes from the cloned type, so the properties land on the type passed to
        // setNewEntityType.
        EntryType entryType = (EntryType) newMainType.getAllEntities().get("entryentity");
        regisColumn("totalevalnum" + id, entryType, ResManager.loadKDString("被测评对象总数", "TrackEvalIndicatorPlugin_0", "sihc-soeem-formplugin"));
        regisColumn("reviewednum" + id, entryType, ResManager.loadKDString("已评人数", "TrackEvalIndicatorPlugin_1", "sihc-soeem-formplugin"));
        regisColumn("waiverevalnum" + id, entryType, ResManager.loadKDString("弃权人数", "TrackEvalIndicatorPlugin_2", "sihc-soeem-formplugin"));
        regisColumn("giveupratio" + id, entryType, ResManager.loadKDString("弃权占比", "TrackEvalIndicatorPlugin_9", "sihc-soeem-formplugin"));
        String indicatorType = indicator.getString("indicatortype");
        if ("C".equals(indicatorType)) {
// 指标分值（分）
            regisColumn("maximum" + id, entryType, ResManager.loadKDString("指标分值（分）", "TrackEvalIndicatorPlugin_5", "sihc-soeem-formplugin"));
// 总评分
            regisColumn("weightedavgscore" + id, entryType, ResManager.loadKDString("总评分", "TrackEvalIndicatorPlugin_6", "sihc-soeem-formplugin"));
// 最高分
            regisColumn("maxval" + id, entryType, ResManager.loadKDString("最高分", "TrackEvalIndicatorPlugin_7", "sihc-soeem-formplugin"));
// 最低分
            regisColumn("minval" + id, entryType, ResManager.loadKDString("最低分", "TrackEvalIndicatorPlugin_8", "sihc-soeem-formplugin"));
        } else if ("A".equals(indicatorType)) {
            String areaCode = indicator.getString("areacode");
            if ("0".equals(areaCode)) {
                regisColumn("maximum" + id, entryType, ResManager.loadKDString("指标分值（分）", "TrackEvalIndicatorPlugin_5", "sihc-soeem-formplugin"));
// 总评分
                regisColumn("weightedavgscore" + id, entryType, ResManager.loadKDString("总评分", "TrackEvalIndicatorPlugin_6", "sihc-soeem-formplugin"));
// 最高分
                regisColumn("maxval" + id, entryType, ResManager.loadKDString("最高分", "TrackEvalIndicatorPlugin_7", "sihc-soeem-formplugin"));
// 最低分
                regisColumn("minval" + id, entryType, ResManager.loadKDString("最低分", "TrackEvalIndicatorPlugin_8", "sihc-soeem-formplugin"));
            } else if (!CollectionUtils.isEmpty(optCollect)) {
                for (DynamicObject object : optCollect) {
                    String optVotesTypeName = ResManager.loadKDString("【%s】票数", "TrackEvalIndicatorPlugin_3", "sihc-soeem-formplugin", object.getString("optname"));
                    regisColumn("optvotes" + object.getString("id"), entryType, optVotesTypeName);
                    String optRatioTypeName = ResManager.loadKDString("【%s】占比", "TrackEvalIndicatorPlugin_4", "sihc-soeem-formplugin", object.getString("optname"));
                    regisColumn("optratio" + object.getString("id"), entryType, optRatioTypeName);
                }
            }
        } else if ("B".equals(indicatorType)) {
            if (!CollectionUtils.isEmpty(optCollect)) {
                for (DynamicObject object : optCollect) {
                    String optVotesTypeName = ResManager.loadKDString("【%s】票数", "TrackEvalIndicatorPlugin_3", "sihc-soeem-formplugin", object.getString("optname"));
                    regisColumn("optvotes" + object.getString("id"), entryType, optVotesTypeName);
                    String optRatioTypeName = ResManager.loadKDString("【%s】占比", "TrackEvalIndicatorPlugin_4", "sihc-soeem-formplugin", object.getString("optname"));
                    regisColumn("optratio" + object.getString("id"), entryType, optRatioTypeName);
                }
            }

        }
    }

    /**
     * Registers one text property named after the column key, with the column title as its display
     * name.
     */
    private void regisColumn(final String property, final EntryType entryType, final String name) {
        TextProp textProp = new TextProp();
        textProp.setName(property);
        textProp.setDisplayName(new LocaleString(name));
        // dbIgnore marks the property as not stored in the database; the values exist only in the
        // form's data.
        textProp.setDbIgnore(true);
        textProp.setAlias("");
        entryType.registerSimpleProperty(textProp);
    }

    /**
     * Binds the grid again after the standard binding, using the model's data entity, so the row
     * values reach the dynamically added columns.
     */
    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        EntryGrid entryGrid = this.getControl(KEY_ENTRYENTITY);
        entryGrid.bindData(new BindingContext(this.getModel().getDataEntity(true)));
    }

    /**
     * Opens the evaluation detail drawer when a total-count cell is clicked; clicks on other
     * fields do nothing.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        String fieldName = hyperLinkClickEvent.getFieldName();
        try {
            FormShowParameter formShowParameter = getView().getFormShowParameter();
            Map<String, Object> params = formShowParameter.getCustomParams();
            Long taskId = (Long) params.get("taskId");
            Long contentId = (Long) params.get("contentId");
            Long indicatorId = (Long) params.get("indicatorId");
            Long id = (Long) params.get("id");
            String realOrAnon = (String) params.get("realOrAnon");
            Map<String, Object> map = Maps.newHashMapWithExpectedSize(16);
            // Matched by prefix because the column key ends with the evaluator id.
            if (fieldName.startsWith("totalevalnum")) {
                map.put("evaltask", taskId);
                map.put("taskcontentid", contentId);
                // The drawer gets the task, content, indicator and evaluator ids from this form's
                // params, the fixed evaluatorsource "31", and the real-name flag as
                // realorcryptonym.
                map.put("evaluatorsource", "31");
                map.put("evalindicatorentryid", indicatorId);
                map.put("evaluatorid", id);
                map.put("realorcryptonym", realOrAnon);
                EvalTrackListHelper.showEvaluationInfoDrawerByIndicator(getView(), map);
            }
        } catch (Exception ex) {
            LOG.error("TrackEvalIndicatorPlugin.hyperLinkClick error ", ex);
            throw new KDException(ex, new ErrorCode(this.getClass().getSimpleName(), ex.getMessage()));
        }

    }
}
