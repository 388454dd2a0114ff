/*
 * Drives a list of per-organization evaluation results for one task and content, whose ids arrive
 * as custom show parameters, and also serves as its export hook. When the content's template has
 * indicator evaluation type "10", column setup drops the total score column and inserts a votes
 * column and a ratio column for each option of the overall-evaluation indicator, caching that
 * indicator's id in the page cache. Data packaging reads that cached id, builds a per-row map of
 * formatted votes and ratios, and writes those strings into the inserted columns, while total
 * scores are formatted to the content's score accuracy. On export, the same accuracy travels as
 * the confirm message's extra parameter and is applied to every total score cell.
 */
package kd.sihc.soeem.formplugin.web.track.obj;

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
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.DecimalPrecision;
import kd.bos.entity.datamodel.KeyValue;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.DynamicTextListColumn;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.ListColumnGroup;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.hr.expt.common.plugin.BeforeShowConfirmMessageEventArgs;
import kd.hr.expt.common.plugin.BeforeWriteDataEventArgs;
import kd.hr.expt.common.plugin.HRExportPlugin;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillList;
import kd.hrmp.bes.business.domain.entityservice.evalsubtask.EvalTaskEntityService;
import kd.hrmp.bes.business.domain.entityservice.evalsubtask.track.TrackEvalObjOrgEntityService;

/**
 * 跟踪评估对象结果机构列表插件
 *
 */
public class EvalResultOrgListPlugin extends HRCoreBaseBillList implements HRExportPlugin {
    /**
     * Shared by every instance; used both to load the whole task and to query only the matching
     * content entry.
     */
    private static final EvalTaskEntityService taskEntityService = new EvalTaskEntityService();
    private static final TrackEvalObjOrgEntityService TRACK_EVAL_OBJ_ORG_ENTITY_SERVICE = new TrackEvalObjOrgEntityService();
    /**
     * Keyed by evaluation result primary key, holding formatted cell text per dynamic column key.
     * Filled in beforePackageData and read in packageData, so a cell is only filled when a queried
     * result's key equals the list row's primary key.
     */
    private final Map<Object, Map<String, Object>> overallEvalMap = new HashMap<>(16);
    /**
     * Keys of the columns inserted by createColumns; packageData uses it to tell dynamic columns
     * from the fixed ones.
     */
    private final List<String> fieldKeyList = new ArrayList<>(10);

    private static final Log log = LogFactory.getLog(EvalResultOrgListPlugin.class);

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // Fixed ascending id order, so rows keep a stable order between loads.
        e.setOrderBy("id asc");
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        // Both ids must have been put into the show parameters by the opener; they are read again
        // in beforePackageData.
        Long taskId = (Long) this.getView().getFormShowParameter().getCustomParam("taskId");
        Long contentId = (Long) this.getView().getFormShowParameter().getCustomParam("contentId");
        DynamicObject evalTask = taskEntityService.loadSingle(taskId);
        DynamicObjectCollection contentEntryEntity = evalTask.getDynamicObjectCollection("contententryentity");
        // Picks the content entry whose primary key equals contentId; when none matches, only a
        // log line is written and the default columns stay.
        Optional<DynamicObject> objectOptional =contentEntryEntity.stream().filter(dynamicObject1 -> dynamicObject1.getPkValue().equals(contentId)).findAny();
        if(objectOptional.isPresent()){
            DynamicObject content = objectOptional.get();
            String indicatorEvalType = content.getDynamicObject("evaltemp").getString("indicatorevaltype");
            // Only type "10" gets option columns; for any other type the total score column is
            // kept and no detail id is cached, so later packaging skips the vote map.
            if (HRStringUtils.equals("10",indicatorEvalType)){
                args.getListColumns().removeIf(next -> "totalscore".equals(next.getListFieldKey()));
                // New columns are inserted starting at this position, so they land just before the
                // operation column.
                int WaiverEvalNum = getOperationColumnIndex(args);
                List<IListColumn> columns = args.getListColumns();
                // The new columns are also registered under the first column group, which must
                // exist for the cast and get(0) to work.
                ListColumnGroup listColumnGroup = ((ListColumnGroup) args.getListGroupColumns().get(0));
                // The overall-evaluation indicator is found by its localized name, so only a row
                // whose name equals that resource text qualifies; if several match, the first one
                // is used.
                List<DynamicObject> indicatorSubList =content.getDynamicObjectCollection("indicatorsubentry").stream().filter(dynamicObject1 -> HRStringUtils.equals(dynamicObject1.getString("indicatorname"),
                        ResManager.loadKDString("总体评价", "EvaluationTplEdit_10", "sihc-soeem-formplugin")
                )).collect(Collectors.toList());
                if (indicatorSubList.size()>0){
                    long detailId = indicatorSubList.get(0).getLong("id");
                    // The indicator's options, ordered by their sequence field so the column pairs
                    // appear in that order.
                    List<DynamicObject> indOptEntry = content.getDynamicObjectCollection("optsubentry").stream().filter(dynamicObject1 -> dynamicObject1.getLong("indicator")==detailId)
                            .sorted(Comparator.comparing(dynamicObject1 -> dynamicObject1.getInt("optsindicaseq"))).collect(Collectors.toList());
                    // Stored for beforePackageData and packageData, which run in later requests
                    // and only build and fill option cells when this value is present.
                    getPageCache().put("detailid",String.valueOf(detailId));
                    int index=0;
                    for (DynamicObject dynamicObject:indOptEntry) {
                        // Column keys are built from the option id, for example option id 501
                        // gives "optvotes501" and "optratio501"; structOverallEvalMap must produce
                        // the same keys for cells to show values.
                        String optVotesKey = "optvotes" + dynamicObject.getLong("id");
                        String optVotesTypeName = ResManager.loadKDString("%s票数", "EvalResultPersonListPlugin_0", "sihc-soeem-formplugin", dynamicObject.getString("optname"));
                        index = createColumns(WaiverEvalNum, columns, listColumnGroup, index, optVotesKey, optVotesTypeName);
                        String optRatioKey = "optratio" + dynamicObject.getLong("id");
                        String optRatioTypeName = ResManager.loadKDString("%s占比", "EvalResultPersonListPlugin_1", "sihc-soeem-formplugin", dynamicObject.getString("optname"));
                        index=createColumns(WaiverEvalNum,columns,listColumnGroup,index,optRatioKey,optRatioTypeName);
                    }
                }
            }
        }else{
            log.info("EvalResultOrgListPlugin.beforeCreateListColumns taskId:{} contentId:{}",taskId,contentId);
        }
    }
    /**
     * Returns the index of the column keyed "listoperationcolumnap"; when that column is missing
     * it falls back to the last index, so new columns go just before the final column.
     */
    private int getOperationColumnIndex(BeforeCreateListColumnsArgs args) {
        List<IListColumn> listColumns = args.getListColumns();
        Optional<IListColumn> WaiverEvalNumOptional=listColumns.stream().filter(listColumn -> listColumn.getListFieldKey()!=null&&listColumn.getListFieldKey().equals("listoperationcolumnap")).findFirst();
        // 获取操作列的索引
        int index = listColumns.indexOf(WaiverEvalNumOptional.orElseGet(ListColumn::new));
        // indexOf gives -1 when no operation column was found.
        if (index != -1) { // 如果存在操作列
            return index;
        }
        return listColumns.size() - 1;
    }

    /**
     * Builds one right-aligned text column, attaches it to the group, inserts it at base + index
     * and returns index + 1. For example, with the operation column at 5 and two options, the
     * columns go to 5, 6, 7 and 8, and the operation column moves to 9.
     */
    private int createColumns(int WaiverEvalNum, List<IListColumn> columns, ListColumnGroup listColumnGroup, int index, String optKey, String optName) {
        DynamicTextListColumn optVotesTextListColumn = new DynamicTextListColumn();
        optVotesTextListColumn.setParent(listColumnGroup);
        optVotesTextListColumn.setParentViewKey(listColumnGroup.getKey());
        optVotesTextListColumn.setKey(optKey);
        optVotesTextListColumn.setCaption(new LocaleString(optName));
        optVotesTextListColumn.setTextAlign("right");
        listColumnGroup.getItems().add(optVotesTextListColumn);
        columns.add(WaiverEvalNum+index, optVotesTextListColumn);
        // Recorded here because packageData runs on a later instance state and checks this list to
        // recognise dynamic columns.
        fieldKeyList.add(optKey);
        index++;
        return index;
    }



    /**
     * Runs before cells are packaged: caches the total score pattern and, only when column setup
     * cached a detail id, loads all result rows for the task and content into overallEvalMap.
     */
    @Override
    public void beforePackageData(BeforePackageDataEvent e) {
        super.beforePackageData(e);
        String detailId = getPageCache().get("detailid");
        Long taskId = (Long) this.getView().getFormShowParameter().getCustomParam("taskId");
        Long contentId = (Long) this.getView().getFormShowParameter().getCustomParam("contentId");
        // A pattern such as "0.00" for accuracy 2, cached so packageData can build its formatter
        // per cell without querying again.
        String formatTotalScore = getDecimalFormat(taskId,contentId);
        getPageCache().put("totalscoreformat",formatTotalScore);
        if(HRStringUtils.isNotEmpty(detailId)){
            DynamicObject[] evalResults = TRACK_EVAL_OBJ_ORG_ENTITY_SERVICE.queryByTaskIdAndContentId(taskId,contentId);
            if(evalResults!=null){
                structOverallEvalMap(evalResults,detailId);
            }
        }
    }
    @Override
    public void packageData(PackageDataEvent pkd) {
        super.packageData(pkd);
        String detailId = getPageCache().get("detailid");
        // Rebuilt from the cached pattern on every cell; beforePackageData must have run first, or
        // the cached pattern is absent.
        DecimalFormat formatTotalScore= new DecimalFormat(getPageCache().get("totalscoreformat"));
        // Formats the total score with the content accuracy, for example 12.5 under pattern "0.00"
        // becomes "12.50".
        if (HRStringUtils.equals("totalscore", ((AbstractColumnDesc)pkd.getSource()).getFieldKey())) {
            BigDecimal totalScore = pkd.getRowData().getBigDecimal("totalscore");
            pkd.setFormatValue(formatTotalScore.format(totalScore));
        }
        if(HRStringUtils.isNotEmpty(detailId)){
            String fieldKey = ((AbstractColumnDesc)pkd.getSource()).getFieldKey();
            Object pkValue = pkd.getRowData().getPkValue();
            // Only inserted option columns are overridden; every other column keeps its default
            // value.
            if (fieldKeyList.contains(fieldKey)) {
                Map<String, Object> EvalMap = overallEvalMap.get(pkValue);
                // Rows without a map entry keep their default cell; a row whose map lacks this key
                // gets a null display value.
                Optional.ofNullable(EvalMap).ifPresent(Eval -> pkd.setFormatValue(EvalMap.get(fieldKey)));
            }
        }
    }

    /**
     * Export hook: reads the list page without running its plugins and passes the content's score
     * accuracy as a string in the extra parameters for beforeWriteData.
     */
    @Override
    public void beforeShowConfirmMessage(BeforeShowConfirmMessageEventArgs args) {
        HRExportPlugin.super.beforeShowConfirmMessage(args);
        IFormView view = SessionManager.getCurrent().getViewNoPlugin(args.getPageId());
        String accuracy = getAccuracy(view);
        args.setExtParams(accuracy);
    }


    /**
     * Finds the total score column in the export captions; when it is absent the loop ends at the
     * list size and nothing changes.
     */
    @Override
    public void beforeWriteData(BeforeWriteDataEventArgs args) {
        HRExportPlugin.super.beforeWriteData(args);
        List<KeyValue> fieldCaptions = args.getFieldCaptions();
        int totalScoreIndex = 0;
        while (totalScoreIndex < fieldCaptions.size() && !HRStringUtils.equals(fieldCaptions.get(totalScoreIndex).key, "totalscore")){
            totalScoreIndex++;
        }
        if(totalScoreIndex != fieldCaptions.size()){
            List<List<Object>> listDataRows = args.getListDataRows();
            for (List<Object> listDataRow : listDataRows) {
                // Every row's total score cell is expected to hold a DecimalPrecision; its
                // precision is set to the accuracy passed through the extra parameters, which
                // getAccuracy always makes a numeric string.
                DecimalPrecision o = (DecimalPrecision) listDataRow.get(totalScoreIndex);
                o.setPrecision(Integer.parseInt(args.getExtParams()));
            }
        }
    }

    /**
     * The title shows the content name only when the task has more than one content entry; with
     * one entry a generic localized title is used.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Long taskId = (Long) this.getView().getFormShowParameter().getCustomParam("taskId");
        DynamicObjectCollection contentEntryEntity =  taskEntityService.loadSingle(taskId).getDynamicObjectCollection("contententryentity");
        if(contentEntryEntity.size()>1){
            String contentName = (String)this.getView().getFormShowParameter().getCustomParam("contentName");
            this.getModel().setValue("title", ResManager.loadKDString("%s", "EvalResultPersonListPlugin_2", "sihc-soeem-formplugin", contentName));
        }else{
            this.getModel().setValue("title", ResManager.loadKDString("测评任务结果", "EvalResultPersonListPlugin_3", "sihc-soeem-formplugin"));
        }
    }

    /**
     * Only the "progressdetail" operation is handled; all others just run the base behaviour.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if ("progressdetail".equals(operateKey)){
            showProgressDetail(args);
        }
    }

    /**
     * Opens the result detail page for the first successfully processed primary key; if the
     * operation succeeded for no row, get(0) fails.
     */
    private void showProgressDetail(AfterDoOperationEventArgs args) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        //操作结果只有主键，需获取评估对象机构唯一标识与名称辅助去获取当前行所选数据
        OperationResult operationResult = args.getOperationResult();

        //获取选中行的主键
        List<Object> successPkIds = operationResult.getSuccessPkIds();

        //获取评估对象机构主键值、评估对象信息主键值、评估对象机构名称
        Object orgId = successPkIds.get(0);
        // Two queries for the same id: one gives the entry id passed on, the other the
        // organization name for the caption.
        DynamicObject evalObjPerDy = TRACK_EVAL_OBJ_ORG_ENTITY_SERVICE.queryOneById(orgId);
        DynamicObject allPropById = TRACK_EVAL_OBJ_ORG_ENTITY_SERVICE.queryAllPropById(Long.valueOf(orgId.toString()));
        Object objInfoPerEntryId = evalObjPerDy.get("objinfoorgentryid");

        //设置参数
        FormShowParameter param = new FormShowParameter();
        param.setFormId("soeem_evalobjprodetail");
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        param.setCaption(ResManager.loadKDString("结果详情-%s", "EvalResultPersonListPlugin_4", "sihc-soeem-formplugin",allPropById.getString("orgname")));
        // The page id joins the parent page id and the organization id, so the same organization
        // gets the same page id from a given parent page.
        param.setPageId(getView().getParentView().getPageId() + orgId);
        param.setCustomParam("evaledobjtype", "20");
        param.setCustomParam("taskId", formShowParameter.getCustomParam("taskId"));
        param.setCustomParam("contentId", formShowParameter.getCustomParam("contentId"));
        param.setCustomParam("objinfoorgentryid", objInfoPerEntryId);
        param.setCustomParam("source", "evalresult");
        param.setCustomParam("id", orgId);
        //弹出表单
        getView().showForm(param);
    }

    /**
     * 结构化总体评价 map，key为评估对象主键，value为各选项的票数与占比
     * @param evalResults 评估结果
     * @param detailId 总体评价指标id
     */
    private void structOverallEvalMap(DynamicObject[] evalResults,String detailId){
        for (DynamicObject dynamicObject:evalResults ) {
            DynamicObjectCollection noScoreEntry = dynamicObject.getDynamicObjectCollection("noscoreentry");
            // Keeps only the entries of the overall-evaluation indicator; detailId is parsed again
            // for each entry.
            List<DynamicObject> noScoreEntryById = noScoreEntry.stream().filter(noScore -> noScore.getLong("indicator")==Long.parseLong(detailId)).collect(Collectors.toList());
            // A result with no matching entries still gets an empty map, so its option cells show
            // null rather than the default.
            Map<String,Object> map=new HashMap<>(2);
            for (DynamicObject noScore:noScoreEntryById){
                long evalIndicatorId = noScore.getLong("evalindicatorentryid");
                double optVotes = noScore.getBigDecimal("optvotes").doubleValue();
                double optRatio = noScore.getBigDecimal("optratio").doubleValue();
                // Default-locale number format with up to 10 fraction digits, rounded half up;
                // grouping separators may appear, for example 1234 votes as "1,234".
                NumberFormat numberFormat = NumberFormat.getNumberInstance();
                numberFormat.setMaximumFractionDigits(10);
                numberFormat.setRoundingMode( RoundingMode.HALF_UP);
                // The stored ratio is a fraction, for example 0.125 becomes "12.5" here and
                // "12.5%" below.
                String format = numberFormat.format(optRatio*100);
                String optVotesString = numberFormat.format(optVotes);
                String optRatioString = format+"%";
                // Keys use the entry's evalindicatorentryid, which must equal the option id used
                // for the column keys.
                map.put("optvotes"+evalIndicatorId,optVotesString);
                map.put("optratio"+evalIndicatorId,optRatioString);
            }
            // Replaces any earlier map for the same result, so reloading refreshes each row's
            // values.
            overallEvalMap.put(dynamicObject.getPkValue(),map);
        }
    }
    /**
     * Builds a DecimalFormat pattern from the content's score accuracy: "0." followed by one zero
     * per decimal place, for example accuracy 3 gives "0.000"; accuracy 0 or an unmatched content
     * gives "0".
     */
    private String getDecimalFormat(Long taskId,Long contentId){
        DynamicObject evalTask = taskEntityService.queryContentByTaskIdAndContentId(taskId,contentId);
        DynamicObjectCollection contentEntry = evalTask.getDynamicObjectCollection("contententryentity");
        Optional<DynamicObject> filterContentEntry = contentEntry.stream().filter(dy->dy.getLong("id")==contentId).findFirst();
        StringJoiner format = new StringJoiner( "", "0.", "");
        if (filterContentEntry.isPresent()) {
            DynamicObject contentEntity = filterContentEntry.get();
            int accuracy = contentEntity.getInt("scoreaccuracy");
            // Returned early because the joiner would otherwise yield "0." with no digits.
            if(accuracy==0){
                return "0";
            }
            for (int index=0;index<accuracy;index++){
                format.add("0");
            }
            return format.toString();
        }else{
            return "0";
        }
    }

    /**
     * Reads the same accuracy as getDecimalFormat, but from the given view's parameters, and
     * returns it as a plain number string, "0" when no content entry matches.
     */
    private String getAccuracy(IFormView view){
        Long taskId = (Long) view.getFormShowParameter().getCustomParam("taskId");
        Long contentId = (Long) view.getFormShowParameter().getCustomParam("contentId");
        DynamicObject evalTask = taskEntityService.queryContentByTaskIdAndContentId(taskId,contentId);
        DynamicObjectCollection contentEntry = evalTask.getDynamicObjectCollection("contententryentity");
        Optional<DynamicObject> filterContentEntry = contentEntry.stream().filter(dy->dy.getLong("id")==contentId).findFirst();
        if(filterContentEntry.isPresent()){
            DynamicObject contentEntity = filterContentEntry.get();
            return String.valueOf(contentEntity.getInt("scoreaccuracy"));
        }else{
            return "0";
        }
    }

}
