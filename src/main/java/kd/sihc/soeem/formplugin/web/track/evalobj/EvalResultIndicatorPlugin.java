/*
 * Shows one indicator's evaluation results for a tracked person or organization as a single-row
 * grid whose columns are built at runtime from the evaluation task. createDynamicEntryAp reads the
 * task content, the indicator and the tracked object's score or vote entries, and produces grid
 * field metadata plus a map from column key to display value. registDynamicProps registers
 * matching text properties on a cloned entity type. The value map travels as JSON in the form's
 * custom parameters from loadCustomControlMetas to createNewData, which fills the row.
 * beforeBindData caches ids that hyperLinkClick uses to open an evaluator drawer from the
 * total-evaluators cell.
 */
package kd.sihc.soeem.formplugin.web.track.evalobj;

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
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.bes.business.domain.entityservice.evalsubtask.EvalTaskEntityService;
import kd.hrmp.bes.business.domain.entityservice.evalsubtask.track.TrackEvalObjOrgEntityService;
import kd.hrmp.bes.business.domain.entityservice.evalsubtask.track.TrackEvalObjPerEntityService;
import kd.sihc.soeem.business.domain.track.EvalTrackListHelper;
import kd.sihc.soeem.common.constants.track.EvaluatorDetailConstant;

/**
 * @description 评价对象跟踪-指标评价结果插件
 */
public class EvalResultIndicatorPlugin extends AbstractFormPlugin implements HyperLinkClickListener, EvaluatorDetailConstant {
    /**
     * The entity services are static and shared by every plugin instance. The task is loaded
     * separately by createDynamicEntryAp, registDynamicProps and beforeBindData, so opening the
     * form once reads the same task several times.
     */
    private final static EvalTaskEntityService taskEntityService = new EvalTaskEntityService();
    /**
     * Reads a tracked person by id. It is used when evalObjType is "10", both to build columns and
     * to read perdatasource on a hyperlink click.
     */
    private final static TrackEvalObjPerEntityService trackEvalObjPerEntityService = new TrackEvalObjPerEntityService();
    /**
     * Reads a tracked organization by id; createDynamicEntryAp uses it for every evalObjType other
     * than "10".
     */
    private final static TrackEvalObjOrgEntityService TRACK_EVAL_OBJ_ORG_ENTITY_SERVICE = new TrackEvalObjOrgEntityService();
    private static final Log LOG = LogFactory.getLog(EvalResultIndicatorPlugin.class);
    /**
     * Key of the single-row entry. The same key names the grid control, the entry type looked up
     * in registDynamicProps and the row collection built in createNewData; afterBindData uses the
     * same literal.
     */
    private static final String KEY_ENTRYENTITY = "entryentity";
    /**
     * Subscribes to hyperlink clicks on the grid. setColumn makes hyperlinks only of columns whose
     * key starts with totalevalnum, so only those clicks can reach hyperLinkClick.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        final EntryGrid control = this.getControl(KEY_ENTRYENTITY);
        control.addHyperClickListener(this);
    }

    /**
     * Sends the dynamic grid columns to the client. createDynamicEntryAp returns the EntryAp
     * layout and the JSON value map; the map is written back into the show parameter's custom
     * params under dynamicMap so that createNewData can fill the row. Only the columns part of the
     * created control is sent, under the grid's id.
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        try {
            FormShowParameter source = (FormShowParameter)e.getSource();
            Map<String, Object> customParams = source.getCustomParams();
            Map<String, Object> map = createDynamicEntryAp(customParams);
            EntryAp entryAp = (EntryAp)map.get("entryAp");
            String dynamicMap = (String)map.get("dynamicMap");
            source.setCustomParam("dynamicMap",dynamicMap);
            Map<String, Object> mapEntry = new HashMap<>(16);
            mapEntry.put("id", "entryentity");
            mapEntry.put("columns", entryAp.createControl().get("columns"));
            e.getItems().add(mapEntry);
        }
        catch (Exception ex) {
            LOG.error("EvalResultIndicatorPlugin.loadCustomControlMetas error ",ex);
        }
    }

    /**
     * Replaces the form's entity type with a clone that carries one non-persisted text property
     * per dynamic column, so model values can be set under the same keys the grid fields use. The
     * original type is cloned, not changed in place.
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        try {
            MainEntityType oldMainType = e.getOriginalEntityType();
            MainEntityType newMainType = null;
            try {
                newMainType = (MainEntityType)oldMainType.clone();
            }
            catch (CloneNotSupportedException exp) {
                // A clone failure is rethrown as KDException so that the outer catch logs it. In
                // that case setNewEntityType is never called and the form keeps its original
                // entity type.
                throw new KDException(exp, new ErrorCode("LoadCustomControlMetasSample", exp.getMessage()), new Object[0]);
            }
            // The custom params are taken from the view here rather than from the event; this is
            // the same map loadCustomControlMetas read.
            FormShowParameter formShowParameter = getView().getFormShowParameter();
            registDynamicProps(newMainType, formShowParameter.getCustomParams());
            e.setNewEntityType(newMainType);
        }
        catch (KDException ex) {
            LOG.error("EvalResultIndicatorPlugin.getEntityType error ",ex);
        }
    }

    /**
     * Builds the form data from scratch: an entity of the model's type, which by now includes the
     * registered dynamic properties, holding exactly one entry row.
     */
    @Override
    public void createNewData(BizDataEventArgs e) {
        DynamicObject dataEntity = new DynamicObject(this.getModel().getDataEntityType());
        DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection(KEY_ENTRYENTITY);
        DynamicObject newRow = new DynamicObject(rows.getDynamicObjectType());
        // dynamicMap is the JSON that loadCustomControlMetas wrote into the custom params. When it
        // is absent, as after that method failed, the row is added with no values.
        String mapStr = (String) getView().getFormShowParameter().getCustomParam("dynamicMap");
        if (mapStr != null) {
            Map<String,Object> dynamicMap = (Map) SerializationUtils.fromJsonString(mapStr, Map.class);
            if (dynamicMap != null && dynamicMap.size() != 0) {
                for (Map.Entry<String,Object> map : dynamicMap.entrySet()) {
                    // Each key is a column key, such as totalevalnum followed by the object id,
                    // and its value is written to the row property of that name registered by
                    // registDynamicProps. That is why the two methods must build their keys the
                    // same way.
                    newRow.set(map.getKey(),map.getValue());
                }
            }
        }
        // The row is added even when no values were set, so the grid always has exactly one line.
        rows.add(newRow);
        e.setDataEntity(dataEntity);
    }

    /**
     * Caches request ids and the task's anonymity settings in the page cache for hyperLinkClick,
     * sets the header fields for the indicator and attaches runtime controls for the dynamic
     * columns to the grid. The custom params id, taskId, contentId and indicatorId must all be
     * present, because toString on a missing one throws NullPointerException.
     */
    @Override
    public void beforeBindData(EventObject event) {
        super.beforeBindData(event);
        Long pkValue = (Long) this.getView().getFormShowParameter().getCustomParam("id");
        // pkValue and id are both cached from the same custom param, so both hold the tracked
        // object's id.
        this.getPageCache().put("pkValue",pkValue.toString());
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object taskId = customParams.get("taskId");
        this.getPageCache().put("taskId", taskId.toString());
        Object contentId = customParams.get("contentId");
        this.getPageCache().put("contentId", contentId.toString());
        Object id = customParams.get("id");
        this.getPageCache().put("id", id.toString());
        Object indicatorId = customParams.get("indicatorId");
        this.getPageCache().put("indicatorId", indicatorId.toString());
        Object seq = customParams.get("indicgroupseq");

        // taskId is also cast to Long for the sub-task query, so it must arrive as a Long.
        DynamicObject evalTask = taskEntityService.loadSingle(taskId);
        List<DynamicObject> evalTaskArr = taskEntityService.queryOriginEvalTaskTypeByContentId((Long) taskId, (Long) contentId);
        // The first task type returned for the content supplies anonmode; an empty result makes
        // get(0) throw.
        DynamicObject subTask = evalTaskArr.get(0);
        String realAnonymous = evalTask.getString("realorcryptonym");
        // realorcryptonym and anonmode are read back in hyperLinkClick to choose the evaluator
        // source code.
        this.getPageCache().put("realAnonymous",realAnonymous);
        String anonMode = subTask.getString("anonmode");
        this.getPageCache().put("anonMode",anonMode);
        DynamicObjectCollection contentEntryEntity = evalTask.getDynamicObjectCollection("contententryentity");
        // The content is matched by primary key and the indicator by its id. findAny().get()
        // throws NoSuchElementException if either is absent from the loaded task.
        DynamicObject content = contentEntryEntity.stream().filter(dynamicObject -> dynamicObject.getPkValue().equals(contentId)).findAny().get();
        DynamicObject indicator = content.getDynamicObjectCollection("indicatorsubentry")
                .stream().filter(dynamicObject -> indicatorId.equals(dynamicObject.get("id"))).findAny().get();
        // indicgroupseq is passed through unchanged; the indicator type and name come from the
        // task's indicator row.
        this.getView().getModel().setValue("indicgroupseq", seq);
        String indicatorType = indicator.getString("indicatortype");
        this.getView().getModel().setValue("indicatortype", indicatorType);
        this.getView().getModel().setValue("indicatorname", indicator.get("indicatorname"));

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // The column layout is rebuilt because the runtime grid needs Control instances, not the
        // metadata map sent in loadCustomControlMetas. It is built from the same params, so the
        // field keys match the registered properties and the row values.
        Map<String, Object> map = createDynamicEntryAp(formShowParameter.getCustomParams());
        EntryAp dynamicEntryAp = (EntryAp) map.get("entryAp");
        EntryGrid entryGrid = this.getView().getControl(KEY_ENTRYENTITY);
        List<Control> fieldEdits = ((Container) dynamicEntryAp.buildRuntimeControl()).getItems();
        // Each built control is bound to this view before it is added to the grid's items, so it
        // renders and binds as part of this form.
        for (Control fieldEdit:fieldEdits) {
            fieldEdit.setView(this.getView());
            entryGrid.getItems().add(fieldEdit);
        }
    }

    /**
     * Builds the dynamic columns and their values for one indicator of one tracked object, and
     * returns entryAp (the EntryAp layout) and dynamicMap (JSON of column key to value). Every
     * object gets the three count columns. Type C, and type A with areacode "0", then get score
     * columns through setValueColumn. Other A types and all B types get a waiver ratio and vote
     * columns through setGiveUpLine and setOptionColumn. Any other type gets only the counts.
     */
    private Map<String,Object> createDynamicEntryAp(Map<String, Object> customParams) {
        Long taskId = (Long) customParams.get("taskId");
        Long contentId = (Long) customParams.get("contentId");
        Long indicatorId = (Long)customParams.get("indicatorId");
        Long id = (Long)customParams.get("id");
        String evalObjType = (String)customParams.get("evalObjType");
        DynamicObject evalTask = taskEntityService.loadSingle(taskId);
        DynamicObjectCollection contentEntryEntity = evalTask.getDynamicObjectCollection("contententryentity");
        DynamicObject content = contentEntryEntity.stream().filter(dynamicObject -> dynamicObject.getPkValue().equals(contentId)).findAny().get();
        DynamicObjectCollection optDoc = content.getDynamicObjectCollection("optsubentry");
        // scoreaccuracy is the number of decimal places that setValueColumn truncates scores to.
        // It is unboxed into setScale there, so it must not be null on the score path.
        Integer scoreaccuracy = (Integer)content.get("scoreaccuracy");
        DynamicObjectCollection optsubentry = content.getDynamicObjectCollection("optsubentry");
        // The indicator's options are ordered by optsindicaseq read as an integer, so option
        // columns follow that sequence; a non-numeric sequence makes parseInt throw. For example,
        // sequences 10, 2, 1 give the order 1, 2, 10, not the text order 1, 10, 2.
        List<DynamicObject> optEntry = optDoc.stream().
                filter(dynamicObject -> dynamicObject.get("indicator").equals(indicatorId))
                .sorted(Comparator.comparingInt(dynamicObject -> Integer.parseInt(dynamicObject.getString("optsindicaseq")))).collect(Collectors.toList());
        List<DynamicObject> optCollect = optEntry.stream().filter(dynamicObject -> indicatorId.equals(dynamicObject.get("indicator")))
                .collect(Collectors.toList());
        DynamicObject indicator = content.getDynamicObjectCollection("indicatorsubentry")
                .stream().filter(dynamicObject -> dynamicObject.get("id").equals(indicatorId)).findAny().get();
        // Every column key except the option keys ends with the tracked object's id, so id 123
        // gives totalevalnum123. Option columns end with the option row id instead.
        EntryAp entryAp = new EntryAp();
        entryAp.setKey("entryap");
        Map<String,Object> dynamicMap = new HashMap<>(16);
        // "10" selects the person record; every other evalObjType, including null, is read as an
        // organization.
        if("10".equals(evalObjType)) {
            DynamicObject evalObjPerDy = trackEvalObjPerEntityService.queryAllPropById(id);
            DynamicObjectCollection scoreEntry = evalObjPerDy.getDynamicObjectCollection("scoreentry");
            DynamicObjectCollection noScoreEntry = evalObjPerDy.getDynamicObjectCollection("noscoreentry");
            // The three counts are stored as the raw values read from the record, without
            // formatting.
            Object totalEvalNum = evalObjPerDy.get("totalevalnum");
            dynamicMap.put("totalevalnum"+id,totalEvalNum);
            setColumn("totalevalnum"+id,entryAp,ResManager.loadKDString("评价者总数","EvalResultIndicatorPlugin_0",
                    "sihc-soeem-formplugin"));
            Object reviewedNum = evalObjPerDy.get("reviewednum");
            dynamicMap.put("reviewednum"+id,reviewedNum);
            setColumn("reviewednum" + id, entryAp, ResManager.loadKDString("已评人数", "TrackEvalIndicatorPlugin_1",
                    "sihc-soeem-formplugin"));
            Object waiverEvalNum = evalObjPerDy.get("waiverevalnum");
            dynamicMap.put("waiverevalnum"+id,waiverEvalNum);
            setColumn("waiverevalnum" + id, entryAp, ResManager.loadKDString("弃权人数", "TrackEvalIndicatorPlugin_2",
                    "sihc-soeem-formplugin"));
            String indicatorType = indicator.getString("indicatortype");
            if("C".equals(indicatorType)) {
                setValueColumn(indicatorId, id, indicator, entryAp, dynamicMap, scoreEntry, optsubentry,scoreaccuracy);
            }
            else if("A".equals(indicatorType)) {
                // For type A, areacode "0" is handled like type C; any other area code, including
                // null, gets vote columns.
                String areaCode = indicator.getString("areacode");
                if("0".equals(areaCode)) {
                    setValueColumn(indicatorId, id, indicator, entryAp, dynamicMap, scoreEntry,optsubentry,scoreaccuracy);
                }
                else{
                    // The waiver ratio column is added before the option columns, so it comes
                    // first among them in the layout.
                    setGiveUpLine(evalObjPerDy,dynamicMap,id,entryAp);
                    // When the indicator has no options, only the count and waiver ratio columns
                    // are built.
                    if(!CollectionUtils.isEmpty(optCollect)){
                        for (DynamicObject object: optCollect) {
                            setOptionColumn(entryAp, dynamicMap, noScoreEntry, object);
                        }
                    }
                }
            }
            else if("B".equals(indicatorType)) {
                setGiveUpLine(evalObjPerDy,dynamicMap,id,entryAp);
                if(!CollectionUtils.isEmpty(optCollect)){
                    for (DynamicObject object: optCollect) {
                        setOptionColumn(entryAp,dynamicMap,noScoreEntry,object);
                    }
                }
            }
        }
        else{
            // The organization path uses the same columns and branching as the person path, but
            // reads the organization record.
            DynamicObject evalObjOrgDy = TRACK_EVAL_OBJ_ORG_ENTITY_SERVICE.queryAllPropById(id);
            Object totalEvalNum = evalObjOrgDy.get("totalevalnum");
            DynamicObjectCollection scoreEntry = evalObjOrgDy.getDynamicObjectCollection("scoreentry");
            DynamicObjectCollection noScoreEntry = evalObjOrgDy.getDynamicObjectCollection("noscoreentry");
            dynamicMap.put("totalevalnum"+id,totalEvalNum);
            setColumn("totalevalnum"+id,entryAp,ResManager.loadKDString("评价者总数","EvalResultIndicatorPlugin_0",
                    "sihc-soeem-formplugin"));
            Object reviewedNum = evalObjOrgDy.get("reviewednum");
            dynamicMap.put("reviewednum"+id,reviewedNum);
            setColumn("reviewednum" + id, entryAp, ResManager.loadKDString("已评人数", "TrackEvalIndicatorPlugin_1",
                    "sihc-soeem-formplugin"));
            Object waiverEvalNum = evalObjOrgDy.get("waiverevalnum");
            dynamicMap.put("waiverevalnum"+id,waiverEvalNum);
            setColumn("waiverevalnum" + id, entryAp, ResManager.loadKDString("弃权人数", "TrackEvalIndicatorPlugin_2",
                    "sihc-soeem-formplugin"));
            String indicatorType = indicator.getString("indicatortype");
            if("C".equals(indicatorType)) {
                setValueColumn(indicatorId, id, indicator, entryAp, dynamicMap, scoreEntry, optsubentry,scoreaccuracy);
            }
            else if("A".equals(indicatorType)) {
                String areaCode = indicator.getString("areacode");
                if("0".equals(areaCode)) {
                    setValueColumn(indicatorId, id, indicator, entryAp, dynamicMap, scoreEntry,optsubentry,scoreaccuracy);
                }
                else{
                    setGiveUpLine(evalObjOrgDy,dynamicMap,id,entryAp);
                    if(!CollectionUtils.isEmpty(optCollect)){
                        for (DynamicObject object: optCollect) {
                            setOptionColumn(entryAp, dynamicMap, noScoreEntry, object);
                        }
                    }
                }
            }
            else if("B".equals(indicatorType)) {
                setGiveUpLine(evalObjOrgDy,dynamicMap,id,entryAp);
                if(!CollectionUtils.isEmpty(optCollect)){
                    for (DynamicObject object: optCollect) {
                        setOptionColumn(entryAp,dynamicMap,noScoreEntry,object);
                    }
                }
            }
        }
        // The value map is serialized so that it can be carried as a string custom parameter
        // between form events.
        String mapStr = SerializationUtils.toJsonString(dynamicMap);
        Map<String, Object> map = new HashMap<>(16);
        map.put("entryAp",entryAp);
        map.put("dynamicMap",mapStr);
        return map;
    }

    /**
     * Adds the waiver ratio column and its text value: waiverevalnum divided by totalevalnum,
     * shown as a percentage with at most two decimals. For example, 1 waiver of 3 divides to
     * 0.3333 (four places, half up), times 100 gives 33.3300, and the pattern 0.## prints 33.33%;
     * 2 of 3 gives 66.67%.
     */
    private void setGiveUpLine(DynamicObject anonEvalObj, Map<String, Object> dynamicMap, Long id, EntryAp entryAp) {
        String giveUpText = ResManager.loadKDString("弃权占比", "TrackEvalIndicatorPlugin_9",
                "sihc-soeem-formplugin");
        BigDecimal waiverEvalNumBig = anonEvalObj.getBigDecimal("waiverevalnum");
        BigDecimal totalEvalNumBig = anonEvalObj.getBigDecimal("totalevalnum");
        // The division runs only when the string form of waiverevalnum is not "0". On that path
        // totalevalnum must be non-null and nonzero, or divide throws.
        if(!anonEvalObj.getString("waiverevalnum").equals("0")){
            //除法运算，结果保留四位小数，四舍五入
            BigDecimal giveUpRatio = waiverEvalNumBig.divide(totalEvalNumBig, 4, RoundingMode.HALF_UP);
            //转换为百分比
            BigDecimal percentageValue=giveUpRatio.multiply(new BigDecimal("100"));
            // 格式化成最多显示2位小数
            DecimalFormat df = new DecimalFormat("0.##");
            // 格式化并跟上百分号
            String formattedPercentage = df.format(percentageValue) + "%";
            dynamicMap.put("giveupratio" + id, formattedPercentage);
        }else{
            // No waivers is shown as a plain "0", without a percent sign.
            dynamicMap.put("giveupratio" + id, "0");
        }
        // The column is added in both cases, so the ratio cell always exists on this path.
        setColumn("giveupratio" + id, entryAp,giveUpText);
    }

    /**
     * Adds the vote-count and vote-ratio columns for one option, keyed by the option row's id and
     * titled with its name. It then fills them from the first no-score entry whose
     * evalindicatorentryid equals that option id. With no matching entry or a null field, the cell
     * stays empty but the column still exists.
     */
    private void setOptionColumn(EntryAp entryAp, Map<String, Object> dynamicMap, DynamicObjectCollection noScoreEntry, DynamicObject object) {
        String optVotesTypeName = ResManager.loadKDString("【%s】票数", "TrackEvalIndicatorPlugin_3",
                "sihc-soeem-formplugin", object.getString("optname"));
        setColumn("optvotes" + object.getString("id"), entryAp,optVotesTypeName);
        String optRatioTypeName=ResManager.loadKDString("【%s】占比", "TrackEvalIndicatorPlugin_4",
                "sihc-soeem-formplugin", object.getString("optname"));
        setColumn("optratio" + object.getString("id"), entryAp,optRatioTypeName);
        // 创建一个NumberFormat对象，设置最多保留十位小数，四舍五入
        NumberFormat nf = NumberFormat.getNumberInstance();
        // The number format follows the default locale for grouping and decimal separators, keeps
        // up to ten fraction digits and rounds half up beyond that.
        nf.setMaximumFractionDigits(10);
        nf.setRoundingMode(RoundingMode.HALF_UP);
        if(!CollectionUtils.isEmpty(noScoreEntry)){
            // Both sides are primitive longs, so the ids are compared by value.
            List<DynamicObject> result = noScoreEntry.stream().filter(dynamicObject -> dynamicObject.getLong("evalindicatorentryid") == object.getLong("id")).collect(Collectors.toList());
            if(!CollectionUtils.isEmpty(result)){
                if(result.get(0).get("optvotes")!=null){
                    // The count is converted to double before formatting, so 12 votes prints as
                    // 12.
                    double optVotes = result.get(0).getBigDecimal("optvotes").doubleValue();
                    String format = nf.format(optVotes);
                    dynamicMap.put("optvotes" + object.getString("id"),format);
                }
                if(result.get(0).get("optratio")!=null){
                    double optRatio = result.get(0).getBigDecimal("optratio").doubleValue();
                    // optratio is stored as a fraction and multiplied by 100 for display, so 0.25
                    // shows as 25% and 0.125 as 12.5%.
                    String format = nf.format(optRatio * 100);
                    dynamicMap.put("optratio" + object.getString("id"), format + "%");
                }
            }
        }
    }

    /**
     * Adds four score columns: the indicator maximum, the weighted average, the highest score and
     * the lowest score, each truncated to scoreaccuracy decimals with ROUND_DOWN. The maximum is
     * the indicator's own value unless that is null or truncates to zero; then the largest
     * optscore among this indicator's options is used. The score cells come from the first score
     * entry whose scoreevalindientryid equals indicatorId.
     */
    private void setValueColumn(Long indicatorId, Long id, DynamicObject indicator, EntryAp entryAp, Map<String, Object> dynamicMap, DynamicObjectCollection scoreEntry,DynamicObjectCollection optsubentry,Integer scoreaccuracy) {
        // 创建一个NumberFormat对象，设置最多保留十位小数，四舍五入
        NumberFormat nf = NumberFormat.getNumberInstance();
        nf.setMaximumFractionDigits(10);
        nf.setRoundingMode(RoundingMode.HALF_UP);
        if(indicator.get("maximum")!=null){
            // A maximum of 9.876 with scoreaccuracy 1 becomes 9.8, not 9.9, because ROUND_DOWN
            // truncates.
            BigDecimal maximum = indicator.getBigDecimal("maximum").setScale(scoreaccuracy, BigDecimal.ROUND_DOWN);
            // A maximum that formats as "0" is treated as unset and falls back to the option
            // scores; 0.4 with scoreaccuracy 0 is one example.
            if(nf.format(maximum).equals("0")){
                // 获取指标分值的数值
                List<DynamicObject> indicatorInfos = new ArrayList<>(10);
                for (DynamicObject opt : optsubentry) {
                    if (indicator.get("id").equals(opt.get("indicator"))) {
                        indicatorInfos.add(opt);
                    }
                }
                List<BigDecimal> optscoreList = new ArrayList<>(indicatorInfos.size());
                for (DynamicObject indicatorInfo : indicatorInfos) {
                    optscoreList.add(indicatorInfo.getBigDecimal("optscore"));
                }
                // Takes the largest option score by BigDecimal natural order. When the indicator
                // has no options the Optional is empty, no maximum is stored and the cell stays
                // blank.
                Optional<BigDecimal> max = optscoreList.stream().max(Comparator.naturalOrder());
                if(max.isPresent()){
                    BigDecimal decimal = max.get().setScale(scoreaccuracy, BigDecimal.ROUND_DOWN);
                    dynamicMap.put("maximum" + id, decimal);
                }
            }else{
                dynamicMap.put("maximum" + id,maximum);
            }
        }
        else{
            // 获取指标分值的数值
            List<DynamicObject> indicatorInfos = new ArrayList<>(10);
            // The same option-score fallback as above, used here when the indicator has no maximum
            // at all.
            for (DynamicObject opt : optsubentry) {
                if (indicator.get("id").equals(opt.get("indicator"))) {
                    indicatorInfos.add(opt);
                }
            }
            List<BigDecimal> optscoreList = new ArrayList<>(indicatorInfos.size());
            for (DynamicObject indicatorInfo : indicatorInfos) {
                optscoreList.add(indicatorInfo.getBigDecimal("optscore"));
            }
            Optional<BigDecimal> max = optscoreList.stream().max(Comparator.naturalOrder());
            if(max.isPresent()){
                BigDecimal decimal = max.get().setScale(scoreaccuracy, BigDecimal.ROUND_DOWN);
                dynamicMap.put("maximum" + id, decimal);
            }
        }
        // The maximum column is added whether or not a value was found.
        setColumn("maximum" + id, entryAp, ResManager.loadKDString("指标分值（分）", "TrackEvalIndicatorPlugin_5",
                "sihc-soeem-formplugin"));
        // indicatorId is unboxed for == against the primitive long, so this compares values; a
        // null indicatorId would throw NullPointerException.
        List<DynamicObject> result = scoreEntry.stream().filter(dynamicObject -> dynamicObject.getLong("scoreevalindientryid") == indicatorId).collect(Collectors.toList());
        // Each score cell is filled only when a matching entry exists and that field is non-null;
        // otherwise the column shows empty.
        if(!CollectionUtils.isEmpty(result)&&result.get(0).get("weightedavgscore")!=null){
            BigDecimal weightedAvgScore = result.get(0).getBigDecimal("weightedavgscore").setScale(scoreaccuracy, BigDecimal.ROUND_DOWN);
            dynamicMap.put("weightedavgscore" + id,weightedAvgScore);
        }
        setColumn("weightedavgscore" + id, entryAp, ResManager.loadKDString("总得分",
                "EvalObjProgressDetailPlugin_1", "sihc-soeem-formplugin"));
        if(!CollectionUtils.isEmpty(result)&&result.get(0).get("maxval")!=null){
            BigDecimal maxVal = result.get(0).getBigDecimal("maxval").setScale(scoreaccuracy,BigDecimal.ROUND_DOWN);
            dynamicMap.put("maxval" + id,maxVal);
        }
        setColumn("maxval" + id, entryAp, ResManager.loadKDString("最高分", "TrackEvalIndicatorPlugin_7",
                "sihc-soeem-formplugin"));
        if(!CollectionUtils.isEmpty(result)&&result.get(0).get("minval")!=null){
            BigDecimal minVal = result.get(0).getBigDecimal("minval").setScale(scoreaccuracy,BigDecimal.ROUND_DOWN);
            dynamicMap.put("minval" + id,minVal);
        }
        setColumn("minval" + id, entryAp, ResManager.loadKDString("最低分", "TrackEvalIndicatorPlugin_8", "sihc-soeem-formplugin"));
    }

    /**
     * Builds one grid field: a right-aligned text field whose id and key are both the column key,
     * so it binds to the entity property that registColumn gives the same name. Only keys starting
     * with totalevalnum become hyperlinks, which lets hyperLinkClick open the evaluator drawer.
     */
    private void setColumn(String id,EntryAp entryAp,String name){
        EntryFieldAp fieldAp = new EntryFieldAp();
        fieldAp.setId(id);
        fieldAp.setKey(id);
        fieldAp.setTextAlign("right");
        fieldAp.setName(new LocaleString(name));
        fieldAp.setFireUpdEvt(true);
        TextField field = new TextField();
        field.setId(id);
        field.setKey(id);
        fieldAp.setField(field);
        if(id.startsWith("totalevalnum")){
            fieldAp.setHyperlink(true);
        }
        entryAp.getItems().add(fieldAp);
    }

    /**
     * Registers one text property per dynamic column on the cloned entity type, using the key
     * scheme and indicator-type branching of createDynamicEntryAp. giveupratio is registered for
     * every indicator type, so the entity can hold a property that no grid column shows. The
     * registered keys must cover every key the value map can contain.
     */
    private void registDynamicProps(MainEntityType newMainType, Map<String, Object> customParams) {
        Long taskId = (Long) customParams.get("taskId");
        Long contentId = (Long) customParams.get("contentId");
        Long indicatorId = (Long)customParams.get("indicatorId");
        Long id = (Long)customParams.get("id");
        DynamicObject evalTask = taskEntityService.loadSingle(taskId);
        DynamicObjectCollection contentEntryEntity = evalTask.getDynamicObjectCollection("contententryentity");
        DynamicObject content = contentEntryEntity.stream().filter(dynamicObject -> dynamicObject.getPkValue().equals(contentId)).findAny().get();
        DynamicObjectCollection optEntry = content.getDynamicObjectCollection("optsubentry");
        List<DynamicObject> optCollect = optEntry.stream().filter(dynamicObject -> indicatorId.equals(dynamicObject.get("indicator"))).collect(Collectors.toList());
        DynamicObject indicator = content.getDynamicObjectCollection("indicatorsubentry")
                .stream().filter(dynamicObject -> dynamicObject.get("id").equals(indicatorId)).findAny().get();
        // The form's entity must contain an entry named entryentity for the properties to be
        // registered on it.
        EntryType entryType = (EntryType) newMainType.getAllEntities().get(KEY_ENTRYENTITY);
        registColumn("totalevalnum" + id,entryType,ResManager.loadKDString("评价者总数","EvalResultIndicatorPlugin_0",
                "sihc-soeem-formplugin"));
        registColumn("reviewednum" + id,entryType,ResManager.loadKDString("已评人数","TrackEvalIndicatorPlugin_1",
                "sihc-soeem-formplugin"));
        registColumn("waiverevalnum" + id,entryType,ResManager.loadKDString("弃权人数","TrackEvalIndicatorPlugin_2",
                "sihc-soeem-formplugin"));
        registColumn("giveupratio" + id,entryType,ResManager.loadKDString("弃权占比","TrackEvalIndicatorPlugin_9",
                "sihc-soeem-formplugin"));
        String indicatorType = indicator.getString("indicatortype");
        if("C".equals(indicatorType)) {
            registColumn("maximum" + id,entryType,ResManager.loadKDString("指标分值（分）","TrackEvalIndicatorPlugin_5",
                    "sihc-soeem-formplugin"));
            registColumn("weightedavgscore" + id,entryType,ResManager.loadKDString("总得分","EvalObjProgressDetailPlugin_1", "sihc-soeem-formplugin"));
            registColumn("maxval" + id,entryType,ResManager.loadKDString("最高分","TrackEvalIndicatorPlugin_7",
                    "sihc-soeem-formplugin"));
            registColumn("minval" + id,entryType,ResManager.loadKDString("最低分","TrackEvalIndicatorPlugin_8",
                    "sihc-soeem-formplugin"));
        }
        else if("A".equals(indicatorType)) {
            String areaCode = indicator.getString("areacode");
            if("0".equals(areaCode)) {
                registColumn("maximum" + id,entryType,ResManager.loadKDString("指标分值（分）","TrackEvalIndicatorPlugin_5",
                        "sihc-soeem-formplugin"));
                registColumn("weightedavgscore" + id,entryType,ResManager.loadKDString("总得分","EvalObjProgressDetailPlugin_1", "sihc-soeem-formplugin"));
                registColumn("maxval" + id,entryType,ResManager.loadKDString("最高分","TrackEvalIndicatorPlugin_7",
                        "sihc-soeem-formplugin"));
                registColumn("minval" + id,entryType,ResManager.loadKDString("最低分","TrackEvalIndicatorPlugin_8",
                        "sihc-soeem-formplugin"));
            }
            else{
                // Option properties are registered in their stored order; this order does not
                // affect the grid column order, which createDynamicEntryAp sets.
                if(!CollectionUtils.isEmpty(optCollect)){
                    for (DynamicObject object: optCollect) {
                        String optVotesTypeName = ResManager.loadKDString("【%s】票数", "TrackEvalIndicatorPlugin_3",
                                "sihc-soeem-formplugin", object.getString("optname"));
                        registColumn("optvotes" + object.getString("id"),entryType,optVotesTypeName);
                        String optRatioTypeName=ResManager.loadKDString("【%s】占比", "TrackEvalIndicatorPlugin_4",
                                "sihc-soeem-formplugin", object.getString("optname"));
                        registColumn("optratio" + object.getString("id"),entryType,optRatioTypeName);
                    }
                }
            }
        }
        else if("B".equals(indicatorType)) {
            if(!CollectionUtils.isEmpty(optCollect)){
                for (DynamicObject object: optCollect) {
                    String optVotesTypeName = ResManager.loadKDString("【%s】票数", "TrackEvalIndicatorPlugin_3",
                            "sihc-soeem-formplugin", object.getString("optname"));
                    registColumn("optvotes" + object.getString("id"),entryType,optVotesTypeName);
                    String optRatioTypeName=ResManager.loadKDString("【%s】占比", "TrackEvalIndicatorPlugin_4",
                            "sihc-soeem-formplugin", object.getString("optname"));
                    registColumn("optratio" + object.getString("id"),entryType,optRatioTypeName);
                }
            }
        }
    }

    /**
     * Registers a text property named by the column key and displayed with the column title.
     * dbIgnore keeps it out of database storage, so its values live only in this form's data.
     */
    private void registColumn(String id,EntryType entryType,String name){
        TextProp textProp=new TextProp();
        textProp.setName(id);//设置编码
        textProp.setDisplayName(new LocaleString(name));//设置名字
        textProp.setDbIgnore(true);//非数据库字段
        textProp.setAlias("");
        entryType.registerSimpleProperty(textProp);
    }

    /**
     * Rebinds the grid to the model's data entity after the standard binding, so the runtime
     * controls added in beforeBindData receive the row values.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        EntryGrid entryGrid = this.getControl("entryentity");
        entryGrid.bindData(new BindingContext(this.getModel().getDataEntity(true)));
    }

    /**
     * Opens the evaluation info drawer for this indicator's evaluators when a total-evaluators
     * cell is clicked; clicks on other fields do nothing. The evaluator source comes from the
     * cached anonymity settings: realorcryptonym "1" gives "12", which perdatasource "1" or "2"
     * narrows to "10" or "11" for persons. realorcryptonym "2" gives "21" or "22" for anonmode
     * "10" or "20". Any other combination leaves evaluatorsource unset.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        String fieldName = hyperLinkClickEvent.getFieldName();
        // 当前评价对象或机构的id
        Long pkValue = (Long) this.getView().getFormShowParameter().getCustomParam("id");
        // 评价对象或机构的行id
        Long objInfoEntryId = (Long) this.getView().getFormShowParameter().getCustomParam("objinfoentryid");
        // These values were cached in beforeBindData and come back as strings, so the drawer
        // receives the task, content and indicator ids as text, while id and objinfoentryid stay
        // Long.
        String taskId = this.getPageCache().get("taskId");
        String contentId = this.getPageCache().get("contentId");
        String indicatorId = this.getPageCache().get("indicatorId");
        String realAnonymous = this.getPageCache().get("realAnonymous");
        String anonMode = this.getPageCache().get("anonMode");
        //评价对象类型
        String evalObjType = (String) this.getView().getFormShowParameter().getCustomParam("evalObjType");
        // 1.传参
        Map<String,Object> map = Maps.newHashMapWithExpectedSize(16);
        // 考核任务
        map.put("evaltask", taskId);
        // 考核内容
        map.put("taskcontentid", contentId);
        // 跟踪评价对象单头ID
        map.put("id", pkValue);
        // 跟踪评价对象行ID
        map.put("objinfoentryid", objInfoEntryId);

        // startsWith("total") matches the totalevalnum column keys, which are the only hyperlink
        // fields.
        if(fieldName.startsWith("total")){
            // 跟踪评价结果里评价者实名页面查询参数
            if(HRStringUtils.equals(realAnonymous,"1")) {
                map.put("evaluatorsource","12");
                if("10".equals(evalObjType)){
                    // The person record is loaded again here only to read perdatasource.
                    DynamicObject evalObjPerDy = trackEvalObjPerEntityService.queryAllPropById(pkValue);
                    String perDataSource = evalObjPerDy.getString("perdatasource");
                    if("1".equals(perDataSource)){
                        map.put("evaluatorsource","10");
                    }else if("2".equals(perDataSource)){
                        map.put("evaluatorsource","11");
                    }
                }
                // 跟踪评价结果里评价者匿名页面查询参数
            } else if (HRStringUtils.equals(realAnonymous,"2")) {
                // 按匿名方式确定评价者来源
                if("10".equals(anonMode)){
                    map.put("evaluatorsource","21");
                }else if("20".equals(anonMode)){
                    map.put("evaluatorsource", "22");
                }
            }
            // evaluatorid carries the tracked object's id as text, the same value passed as id.
            map.put("evaluatorid", pkValue.toString());
            map.put("evalindicatorentryid", indicatorId);
            // 打开评价信息抽屉
            EvalTrackListHelper.showEvaluationInfoDrawerByIndicator(getView(), map);
        }
    }
}
