/*
 * Fills a read-only grid when the form opens: one row per evaluator who answered a single
 * indicator for one evaluation object, plus header fields describing that indicator.
 * beforeBindData reads ids from the form show parameters, loads the evaluation task, picks the
 * content entry, the indicator and that indicator's options, and then branches twice: first on
 * object type (person "10" or organization "20"), then on real-name "1" versus anonymous "2". The
 * real-name path gathers actual-data rows through getRealEvaluatorInfo and hands them to
 * setRealEvaluatorInfo. The anonymous path queries sub-tasks by evaluator number or by anonymous
 * account and hands them to setAnonEvaluatorInfo. Both setters call setHeadInfo first, clear the
 * grid, then either fill rows through realModelType or anonModelType or only reveal columns
 * through the NoValue helpers. The page cache carries anonMode and specificevaluator from
 * beforeBindData to the helpers, so it must be written before any setter runs.
 */
package kd.sihc.soeem.formplugin.web.track.evalobj;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.bes.business.domain.entityservice.evalsubtask.EvalSubTaskEntityService;
import kd.hrmp.bes.business.domain.entityservice.evalsubtask.EvalTaskEntityService;
import kd.hrmp.bes.business.domain.entityservice.evalsubtask.track.TrackEvalObjPerEntityService;
import kd.hrmp.bes.business.domain.entityservice.evalsubtask.track.TrackEvaluatorRealEntityService;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 跟踪评估详情-评估详情（按评估对象）
 */

public class DetailEvalInfoPlugin extends AbstractListPlugin {

    /**
     * 评估任务数据访问层
     */
    private final static EvalTaskEntityService taskEntityService = new EvalTaskEntityService();

    /**
     * 评估子任务数据访问层
     */
    private final static EvalSubTaskEntityService subTaskEntityService = new EvalSubTaskEntityService();

    /**
     * 评估对象数据访问层
     */
    private final static TrackEvalObjPerEntityService trackEvalObjPerEntityService = new TrackEvalObjPerEntityService();

    /**
     * 指标评分详情 数据访问层
     */
    private final static TrackEvaluatorRealEntityService trackEvaluatorRealEntityService = new TrackEvaluatorRealEntityService();

    /**
     * Key of the main grid. Each setter clears it and refills it, so rows never carry over between
     * fills.
     */
    private static final String KEY_ENTRYENTITY = "entryentity";//主列表
    private static final Log LOG = LogFactory.getLog(DetailEvalInfoPlugin.class);

    /**
     * All answer columns are hidden first. Later steps reveal only the ones that suit the
     * indicator type and naming mode, so a column nobody reveals stays hidden.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        LOG.info("beforeBindData， eventObject: {}", e);
        //设置是否可见
        getView().setVisible(false, "evaluatorname","evaloroutnumber", "sernumber", "accountnumber", "evalbodynameanon", "evalbodyweightanon",  "telnumber", "choice", "reason",  "shortanswer", "numerical");
        // Each custom param is cast to Long, so the opener must have put Long values; any other
        // type throws ClassCastException here.
        FormShowParameter parameter = getView().getFormShowParameter();
        LOG.info("beforeBindData， parameter: {}", parameter);
        // The object id is used only on the person branch, to read the object's data source.
        Long pkValue = (Long) parameter.getCustomParam("id");//评估对象id
        Long objInfoEntryId = (Long) parameter.getCustomParam("objinfoentryid");//评估对象子任务-selsubtaskid
        Long taskId = (Long) parameter.getCustomParam("evaltask");//任务id
        Long contentId = (Long) parameter.getCustomParam("taskcontentid");//评估内容id
        Long indicatorId = (Long) parameter.getCustomParam("evalindicatorentryid");//评估指标id

        // The task supplies the naming mode, the content entries and the task status. The
        // anonymous setter loads it again by the same id.
        DynamicObject evalTask = taskEntityService.loadSingle(taskId);
        String realAnonymous = evalTask.getString("realorcryptonym");//匿名/实名标识：1-实名，2-匿名
        DynamicObjectCollection contentEntryEntity = evalTask.getDynamicObjectCollection("contententryentity");
        // The content entry is matched with equals on its primary key, so the key and contentId
        // must both be Long. findAny().get() throws NoSuchElementException when no entry matches.
        DynamicObject content = contentEntryEntity.stream().filter(dynamicObject -> dynamicObject.getPkValue().equals(contentId)).findAny().get();
        // scoreaccuracy is the scale used in every setScale(..., RoundingMode.DOWN) below. For
        // example, an accuracy of 1 turns 8.76 into 8.7 and -8.76 into -8.7.
        Integer scoreaccuracy = (Integer) content.get("scoreaccuracy");
        // A task status of "E" makes both paths drop sub-tasks whose taskstatus is "B".
        String evalTaskStatus = evalTask.getString("evaltaskstatus");

        DynamicObjectCollection indicatorEntry = content.getDynamicObjectCollection("indicatorsubentry");
        // The indicator is matched on its "id" field. As with the content entry, get() throws if
        // nothing matches.
        DynamicObject indicator = indicatorEntry.stream().filter(dynamicObject -> indicatorId.equals(dynamicObject.get("id"))).findAny().get();

        DynamicObjectCollection optEntry = content.getDynamicObjectCollection("optsubentry");
        // Only options belonging to this indicator are kept. The list may be empty, for example
        // for quantitative or subjective indicators, and setHeadInfo accepts that.
        List<DynamicObject> optCollect = optEntry.stream().filter(dynamicObject -> dynamicObject.get("indicator").equals(indicatorId)).collect(Collectors.toList());

        //根据内容id查询所有类型为执行评估的评估子任务
        List<DynamicObject> evalTaskArr = taskEntityService.queryOriginEvalTaskTypeByContentId(taskId, contentId);
        // With no sub-tasks the method returns before any setter runs. The grid is left as bound,
        // with the answer columns hidden as above.
        if (CollectionUtils.isEmpty(evalTaskArr)) {
            return;
        }
        // Only the first sub-task decides the object type and anonymity mode for the whole page.
        DynamicObject evalSubTask = evalTaskArr.get(0);
        //评估对象类型
        String evalObjType = evalSubTask.getString("evaledobjtype");
        String anonMode = evalSubTask.getString("anonmode");
        // Cached so that anonModelType can read the mode back without taking it as a parameter.
        getPageCache().put("anonMode", anonMode);
        //评估对象类型为人员时
        List<DynamicObject> arrayList = new ArrayList<>(10);
        // Object type "10" means a person.
        if ("10".equals(evalObjType)) {
            // The person's data source is passed on to the sub-task query as the fourth argument.
            DynamicObject evalObjDy = trackEvalObjPerEntityService.queryAllPropById(pkValue);
            String dataSource = evalObjDy.getString("perdatasource");
            //--------1-提供评估对象名单----评估子任务;2-引用组织---评估主任务、评估子任务--------
            DynamicObject[] subTaskByEvalObj = subTaskEntityService.queryEvalSubTaskByEvalObjPerId(taskId, contentId, objInfoEntryId, dataSource);
            //实名评估--->从评估实际数据中取数
            if ("1".equals(realAnonymous)) {
                //根据内容id、评估对象id查询评估子任务 -->评估中取消的子任务查询后需剔除掉
                List<DynamicObject> realEvaluators = getRealEvaluatorInfo(taskId, contentId, subTaskByEvalObj, evalTaskStatus);
                // Real-name rows are matched back to these same sub-tasks to find each evaluator's
                // answer.
                setRealEvaluatorInfo(realEvaluators, subTaskByEvalObj, indicator, optCollect, scoreaccuracy);
            } else if ("2".equals(realAnonymous)) {//匿名评估--->从评估实际数据排序取数
                //匿名评估中指定评估者：10-匿名账号,20-匿名序号
                String specificEvaluator = content.getString("specificevaluator");
                // Cached for setAnonEvaluatorInfo and anonModelTypeNoValue, which use it to decide
                // whether the account column is shown.
                getPageCache().put("specificevaluator", specificEvaluator);
                //根据子任务中的评估者序号、评估者身份标识匿名账号查询评估实际数据，评估实际数据id无序
                //评估者序号
                if ("20".equals(specificEvaluator)) {
                    //根据评估子任务查询实际分数子表，取数之前需要按序号进行排序
                    List<String> numberList = Arrays.stream(subTaskByEvalObj).map(obj -> obj.getString("evaluatornumber")).collect(Collectors.toList());
                    // The rows come back in no fixed order. setAnonEvaluatorInfo sorts them by
                    // evaluator number.
                    DynamicObject[] dynamicObjects = subTaskEntityService.queryByEvaluatorNumbersPer(numberList, taskId, contentId, objInfoEntryId);
                    arrayList.addAll(Arrays.stream(dynamicObjects).collect(Collectors.toList()));
                    // Named-sequence mode always looks evaluators up by number, whatever anonMode
                    // is.
                    setAnonEvaluatorInfo(arrayList, subTaskByEvalObj, indicator, optCollect, anonMode, scoreaccuracy, evalTaskStatus);
                } else {//匿名账号
                    // Lookup by anonymous account happens only when anonMode is "10". Otherwise
                    // the lookup falls back to evaluator numbers, as in the named-sequence case.
                    if ("10".equals(anonMode)) {
                        //根据评估子任务查询实际分数子表，取数之前需要按序号进行排序
                        List<String> accountList = Arrays.stream(subTaskByEvalObj).map(obj -> obj.getString("accountanon")).collect(Collectors.toList());
                        // Each sub-task's anonymous account is the key for the actual-data query.
                        DynamicObject[] subTasks = subTaskEntityService.queryByEvaluatorAccountsPer(accountList, taskId, contentId, objInfoEntryId);
                        arrayList.addAll(Arrays.stream(subTasks).collect(Collectors.toList()));
                    } else {
                        List<String> numberList = Arrays.stream(subTaskByEvalObj).map(obj -> obj.getString("evaluatornumber")).collect(Collectors.toList());
                        DynamicObject[] dynamicObjects = subTaskEntityService.queryByEvaluatorNumbersPer(numberList, taskId, contentId, objInfoEntryId);
                        arrayList.addAll(Arrays.stream(dynamicObjects).collect(Collectors.toList()));
                    }
                    // The same setter serves both lookups; only the query key differs.
                    setAnonEvaluatorInfo(arrayList, subTaskByEvalObj, indicator, optCollect, anonMode, scoreaccuracy, evalTaskStatus);
                }
            }
        } else if ("20".equals(evalObjType)) {//评估对象类型为组织时
            // Organization objects: sub-tasks are queried with the fixed source "3". The rest
            // mirrors the person branch, using the Org query variants.
            DynamicObject[] subTaskByEvalObj = subTaskEntityService.queryEvalSubTaskByEvalObjOrgId(taskId, contentId, objInfoEntryId, "3");//评估对象来源：3-任务遴选
            // Same real-name handling as for persons.
            if ("1".equals(realAnonymous)) {
                //根据内容id、评估对象id查询评估子任务
                List<DynamicObject> realEvaluators = getRealEvaluatorInfo(taskId, contentId, subTaskByEvalObj, evalTaskStatus);
                setRealEvaluatorInfo(realEvaluators, subTaskByEvalObj, indicator, optCollect, scoreaccuracy);
            } else if ("2".equals(realAnonymous)) {//匿名评估
                //匿名评估中指定评估者：10-匿名账号,20-匿名序号
                String specificEvaluator = content.getString("specificevaluator");
                // Cached for the same reason as in the person branch.
                getPageCache().put("specificevaluator", specificEvaluator);
                //根据子任务中的评估者序号、评估者身份标识匿名账号查询评估实际数据，评估实际数据id无序
                //评估者序号
                if ("20".equals(specificEvaluator)) {
                    //根据评估子任务查询实际分数子表，取数之前需要按序号进行排序
                    List<String> numberList = Arrays.stream(subTaskByEvalObj).map(obj -> obj.getString("evaluatornumber")).collect(Collectors.toList());
                    // The Org variant of the number lookup. Its results are also sorted later.
                    DynamicObject[] dynamicObjects = subTaskEntityService.queryByEvaluatorNumbersOrg(numberList, taskId, contentId, objInfoEntryId);
                    arrayList.addAll(Arrays.stream(dynamicObjects).collect(Collectors.toList()));
                    setAnonEvaluatorInfo(arrayList, subTaskByEvalObj, indicator, optCollect, anonMode, scoreaccuracy, evalTaskStatus);
                } else {
                    if ("10".equals(anonMode)) {
                        //根据评估子任务查询实际分数子表，取数之前需要按序号进行排序
                        List<String> accountList = Arrays.stream(subTaskByEvalObj).map(obj -> obj.getString("accountanon")).collect(Collectors.toList());
                        // The account lookup for organizations, used only when anonMode is "10".
                        DynamicObject[] subTasks = subTaskEntityService.queryByEvaluatorAccountsOrg(accountList, taskId, contentId, objInfoEntryId);
                        arrayList.addAll(Arrays.stream(subTasks).collect(Collectors.toList()));
                    } else {
                        List<String> numberList = Arrays.stream(subTaskByEvalObj).map(obj -> obj.getString("evaluatornumber")).collect(Collectors.toList());
                        DynamicObject[] dynamicObjects = subTaskEntityService.queryByEvaluatorNumbersOrg(numberList, taskId, contentId, objInfoEntryId);
                        arrayList.addAll(Arrays.stream(dynamicObjects).collect(Collectors.toList()));
                    }
                    // Hands the organization rows to the same anonymous setter.
                    setAnonEvaluatorInfo(arrayList, subTaskByEvalObj, indicator, optCollect, anonMode, scoreaccuracy, evalTaskStatus);
                }
            }
        }
    }


    /**
     * 设置实名评估的评估者详细信息
     *
     * @param realEvaluators
     * @param subTaskByEvalObj
     * @param indicator
     * @param optCollect
     * @param scoreaccuracy
     */
    private void setRealEvaluatorInfo(List<DynamicObject> realEvaluators, DynamicObject[] subTaskByEvalObj, DynamicObject indicator, List<DynamicObject> optCollect, int scoreaccuracy) {
        // Fills one grid row per real-name evaluator, in the order realEvaluators arrives.
        // areaCode "0" marks a single-choice indicator whose options carry scores.
        String indicatorType = indicator.getString("indicatortype");
        String areaCode = indicator.getString("areacode");
        //选择题 选项序号对应的选项名称 map
        Map<String, String> optMap = new HashMap<>(16);
        // Must run before any row is filled, because it populates optMap, which realModelType uses
        // to turn option sequences into names.
        setHeadInfo(indicator, optCollect, indicatorType, optMap, scoreaccuracy);
        //删除主列表数据
        getView().getModel().deleteEntryData(KEY_ENTRYENTITY);
        // With no sub-tasks or no actual-data rows, only the columns for this indicator type are
        // revealed and no rows are created.
        if (subTaskByEvalObj == null || subTaskByEvalObj.length == 0 || realEvaluators.size() == 0) {
            this.realModelTypeNoValue(indicatorType);
            return;
        }
        //按评估者数量创建主列表行
        getView().getModel().batchCreateNewEntryRow(KEY_ENTRYENTITY, realEvaluators.size());
        // num is the grid row index and matches the order in which rows were batch-created.
        int num = 0;
        for (DynamicObject realEvaluator : realEvaluators) {
            getView().getModel().setValue("evaluatorname", realEvaluator.get("evaloroutname"), num);
            // Making the column visible inside the loop repeats the same call each time; the
            // column is only shown once a row exists.
            getView().setVisible(Boolean.TRUE, "evaluatorname");
            getView().getModel().setValue("evaloroutnumber", realEvaluator.get("evaloroutnumber"), num);
            getView().setVisible(Boolean.TRUE, "evaloroutnumber");
            getView().getModel().setValue("telnumber", realEvaluator.get("evalorouttel"), num);
            getView().setVisible(Boolean.TRUE, "telnumber");
            // Every sub-task that shares the evaluator's task and content is checked. It is picked
            // when its non-zero outsider entry id, or else its non-zero internal person id, equals
            // the evaluator's. When several match, the last one in the array wins.
            DynamicObject object = new DynamicObject();
            for (int index = 0; index < subTaskByEvalObj.length; index++) {
                DynamicObject subTask = subTaskByEvalObj[index];
                // getLong returns a primitive long, so == compares values, not boxed references.
                if (realEvaluator.getLong("evaltask.id") == subTask.getLong("evaltask.id") && realEvaluator.getLong("taskcontentid") == subTask.getLong("taskcontentid")) {
                    if (subTask.getLong("evaloutsiderentryid") != 0L && subTask.getLong("evaloutsiderentryid") == realEvaluator.getLong("evaloutsiderentryid")) {
                        object = subTask;
                    } else if (subTask.getLong("evalinternalper.id") != 0L && subTask.getLong("evalinternalper.id") == realEvaluator.getLong("evalinternalper.id")) {
                        object = subTask;
                    }
                }
            }
            // The sub-task's own "entryentity" holds one answer per indicator. The answer for the
            // current indicator is picked, and get() throws if it is absent.
            DynamicObjectCollection entryEntity = object.getDynamicObjectCollection("entryentity");
            DynamicObject result = entryEntity.stream().filter(dyn -> dyn.getLong("evalindicatorentryid") == indicator.getLong("id")).findAny().get();
            // object is passed along so that realModelType can check the sub-task's taskstatus
            // before writing any answer.
            this.realModelType(areaCode, indicatorType, optCollect, num, result, optMap, scoreaccuracy, object);
            num++;
        }
    }

    /**
     * 根据指标类型设置实名评估的评估者的详细信息
     *
     * @param areaCode
     * @param indicatorType
     * @param optCollect
     * @param num
     * @param result
     * @param optMap
     * @param scoreaccuracy
     */
    private void realModelType(String areaCode, String indicatorType, List<DynamicObject> optCollect, int num, DynamicObject result, Map<String, String> optMap, Integer scoreaccuracy, DynamicObject object) {
        //定性单选
        if ("A".equals(indicatorType)) {
            //选项序号
            String singleChoice = result.getString("singlechoice");
            // Answers are written only when the sub-task status is "C". Otherwise the row stays
            // blank, but the column is still revealed.
            if (HRStringUtils.equals(object.getString("taskstatus"), "C")) {
                getView().getModel().setValue("choice", optMap.get(singleChoice), num);
                if (kd.bos.util.CollectionUtils.isNotEmpty(optCollect)) {
                    // The chosen option's score comes from the first option with the same
                    // sequence. Example: sequence "2" with score 4.567 at accuracy 2 shows 4.56.
                    List<DynamicObject> opt = optCollect.stream().filter(obj -> obj.getString("optsindicaseq").equals(singleChoice)).collect(Collectors.toList());
                    if (kd.bos.util.CollectionUtils.isNotEmpty(opt) && opt.get(0).get("optscore") != null) {
                        BigDecimal optScore = opt.get(0).getBigDecimal("optscore").setScale(scoreaccuracy, RoundingMode.DOWN);
                        getView().getModel().setValue("numerical", optScore, num);
                    }
                }
            }
            getView().setVisible(Boolean.TRUE, "choice");
            // The score column appears only for scored single-choice indicators, where areaCode is
            // "0".
            if ("0".equals(areaCode)) {
                getView().setVisible(Boolean.TRUE, "numerical");
            }
            // The reason is written whatever the status is, unlike the answer fields.
            this.setReason(num, result);
        } else if ("B".equals(indicatorType)) {
            //定性多选
            //选项序号
            String multipleChoice = result.getString("multiplechoice");
            // The stored value is a comma list of option sequences. For "1,,3", the empty piece is
            // removed and the names for 1 and 3 are joined with "；".
            String[] split = multipleChoice.split(",");
            List<String> optList = new ArrayList<>(Arrays.asList(split));
            optList.removeIf(String::isEmpty);
            StringJoiner joiner = new StringJoiner("；");
            optList.forEach(opt -> joiner.add(optMap.get(opt)));
            if (HRStringUtils.equals(object.getString("taskstatus"), "C")) {
                getView().getModel().setValue("choice", joiner.toString(), num);
            }
            getView().setVisible(Boolean.TRUE, "choice");
            setReason(num, result);
        } else if ("C".equals(indicatorType)) {
            //定量
            if (HRStringUtils.equals(object.getString("taskstatus"), "C")) {
                // A null quantitative value stays null instead of being scaled.
                getView().getModel().setValue("numerical", result.get("numerical") == null ? null : result.getBigDecimal("numerical").setScale(scoreaccuracy, RoundingMode.DOWN), num);
            }
            getView().setVisible(Boolean.TRUE, "numerical");
            setReason(num, result);
        } else if ("D".equals(indicatorType)) {
            //主观题
            if (HRStringUtils.equals(object.getString("taskstatus"), "C")) {
                // A subjective answer is copied as text, with no reason column.
                getView().getModel().setValue("shortanswer", result.getString("shortanswer"), num);
            }
            getView().setVisible(Boolean.TRUE, "shortanswer");
        }
    }

    /**
     * 实名无数据处理
     *
     * @param indicatorType
     */
    private void realModelTypeNoValue(String indicatorType) {
        // Shown even with no rows, so the empty grid still has the real-name identity columns.
        getView().setVisible(Boolean.TRUE, "evaluatorname");
        getView().setVisible(Boolean.TRUE, "evaloroutnumber");
        getView().setVisible(Boolean.TRUE, "telnumber");
        // Both qualitative types use the choice and reason columns.
        if ("A".equals(indicatorType) || "B".equals(indicatorType)) {
            //定性
            getView().setVisible(Boolean.TRUE, "choice");
            getView().setVisible(Boolean.TRUE, "reason");
        } else if ("C".equals(indicatorType)) {
            //定量
            getView().setVisible(Boolean.TRUE, "numerical");
            getView().setVisible(Boolean.TRUE, "reason");
        } else if ("D".equals(indicatorType)) {
            getView().setVisible(Boolean.TRUE, "shortanswer");
        }
    }


    /**
     * 设置匿名评估的评估者的详细信息
     *
     * @param anonEvaluators
     * @param subTaskByEvalObj
     * @param indicator
     * @param optCollect
     * @param anonMode
     * @param scoreaccuracy
     */

    private void setAnonEvaluatorInfo(List<DynamicObject> anonEvaluators, DynamicObject[] subTaskByEvalObj, DynamicObject indicator, List<DynamicObject> optCollect, String anonMode, Integer scoreaccuracy, String evalTaskStatus) {
        // Task and content are re-read from the form parameters because only the indicator and
        // options were passed in, and evalmainbody is needed here.
        Long taskId = (Long) getView().getFormShowParameter().getCustomParam("evaltask");//任务id
        Long contentId = (Long) getView().getFormShowParameter().getCustomParam("taskcontentid");//评估内容id
        DynamicObject evalTask = taskEntityService.loadSingle(taskId);
        DynamicObjectCollection contentEntryEntity = evalTask.getDynamicObjectCollection("contententryentity");
        // The same lookup as in beforeBindData, so it throws the same way when contentId is
        // missing.
        DynamicObject content = contentEntryEntity.stream().filter(dynamicObject -> dynamicObject.getPkValue().equals(contentId)).findAny().get();
        // Compared later with "10" through equals on an Object, so only a String "10" turns on the
        // evaluation-body columns.
        Object evalMainBody = content.get("evalmainbody");
        //对评估者信息根据评估者序号排序
        List<DynamicObject> anonEvaluatorsSorted = anonEvaluators.stream().sorted(Comparator.comparing(evaluator -> evaluator.getString("evaluatornumber"))).collect(Collectors.toList());
        //指标类型
        String indicatorType = indicator.getString("indicatortype");
        //选择题 选项序号对应的选项名称 map
        Map<String, String> optMap = new HashMap<>(16);
        // Fills optMap before any row is written, as in the real-name setter.
        setHeadInfo(indicator, optCollect, indicatorType, optMap, scoreaccuracy);
        // Read back from the cache written in beforeBindData.
        String specificEvaluator = getPageCache().get("specificevaluator");
        //删除主列表数据
        getView().getModel().deleteEntryData(KEY_ENTRYENTITY);
        // With no sub-tasks or no anonymous rows, only the columns are revealed.
        if (subTaskByEvalObj == null || subTaskByEvalObj.length == 0 || anonEvaluatorsSorted.size() == 0) {
            this.anonModelTypeNoValue(indicator, anonMode, evalMainBody);
            return;
        }
        int num = 0;//主列表每行的定位
        // Rows follow evaluatornumber compared as strings, so "10" sorts before "9".
        for (DynamicObject anonEvaluator : anonEvaluatorsSorted) {
            //若人员评估任务状态为E,则过滤掉已取消的人员
            if ("E".equals(evalTaskStatus) && "B".equals(anonEvaluator.get("taskstatus"))) {
                // Skipped evaluators get no row, and num is not advanced, so row indexes stay
                // dense.
                continue;
            }
            // Rows are created one at a time, unlike the batch in the real-name setter, because
            // the number of rows is not known until after skipping.
            this.getModel().createNewEntryRow(KEY_ENTRYENTITY);
            getView().getModel().setValue("sernumber", anonEvaluator.get("evaluatornumber"), num);
            getView().setVisible(Boolean.TRUE, "sernumber");
            // The anonymous account is shown only when the anonymity mode and the designated
            // evaluator setting are both "10".
            if ("10".equals(anonMode) && "10".equals(specificEvaluator)) {
                getView().getModel().setValue("accountnumber", anonEvaluator.get("accountanon"), num);
                getView().setVisible(Boolean.TRUE, "accountnumber");
            }
            //"评估主体"为“10-评估主体”可见
            if ("10".equals(evalMainBody)) {
                // The body name and body weight columns appear only when the content's evaluation
                // body is "10".
                getView().getModel().setValue("evalbodynameanon", anonEvaluator.getString("evalbodynameanon"), num);
                getView().setVisible(Boolean.TRUE, "evalbodynameanon");
                getView().getModel().setValue("evalbodyweightanon", anonEvaluator.getString("evalbodyweight"), num);
                getView().setVisible(Boolean.TRUE, "evalbodyweightanon");
            }
            // The sub-task is found by the same evaluator number, task id and content id. get()
            // throws if none matches.
            DynamicObject object = Arrays.stream(subTaskByEvalObj).filter(dyn -> dyn.getString("evaluatornumber").equals(anonEvaluator.getString("evaluatornumber")) && dyn.getLong("evaltask.id") == anonEvaluator.getLong("evaltask.id") && dyn.getLong("taskcontentid") == anonEvaluator.getLong("taskcontentid")).findAny().get();
            // The current indicator's answer is written into row num from this sub-task.
            this.anonModelType(indicator, optMap, num, object, optCollect, scoreaccuracy);
            num++;
        }

    }

    /**
     * 根据指标类型设置匿名评估的评估者的详细信息
     *
     * @param indicator
     * @param optMap
     * @param num
     * @param object
     * @param optCollect
     */
    private void anonModelType(DynamicObject indicator, Map<String, String> optMap, int num, DynamicObject object, List<DynamicObject> optCollect, Integer scoreaccuracy) {
        // The indicator type is re-read here rather than passed in.
        String indicatorType = indicator.getString("indicatortype");
        // anonMode comes from the page cache set in beforeBindData.
        String anonMode = getPageCache().get("anonMode");
        DynamicObjectCollection entryEntity = object.getDynamicObjectCollection("entryentity");
        // Same per-indicator answer lookup as in the real-name path.
        DynamicObject result = entryEntity.stream().filter(dyn -> dyn.getLong("evalindicatorentryid") == indicator.getLong("id")).findAny().get();
        if ("A".equals(indicatorType)) {
            // In anonMode "10", the reason is written whatever the status is. The status-checked
            // write further down then overwrites it with the same value when the status is "C".
            if ("10".equals(anonMode)) {
                this.setReason(num, result);
            }
            // areacode "0" marks single choice with scored options, which fills both the choice
            // and the score columns.
            if ("0".equals(indicator.getString("areacode"))) {
                //定性单选（是选项分值时）
                if (!ObjectUtils.isEmpty(result.get("singlechoice"))) {
                    String singleChoice = result.getString("singlechoice");
                    if (HRStringUtils.equals(object.getString("taskstatus"), "C")) {
                        getView().getModel().setValue("choice", optMap.get(singleChoice), num);
                    }
                    if (kd.bos.util.CollectionUtils.isNotEmpty(optCollect)) {
                        List<DynamicObject> opt = optCollect.stream().filter(obj -> obj.getString("optsindicaseq").equals(singleChoice)).collect(Collectors.toList());
                        if (kd.bos.util.CollectionUtils.isNotEmpty(opt) && opt.get(0).get("optscore") != null) {
                            // Truncated to scoreaccuracy, for example 3.999 at accuracy 1 shows
                            // 3.9.
                            BigDecimal optScore = opt.get(0).getBigDecimal("optscore").setScale(scoreaccuracy, RoundingMode.DOWN);
                            if (HRStringUtils.equals(object.getString("taskstatus"), "C")) {
                                getView().getModel().setValue("numerical", optScore, num);
                            }
                        }
                    }
                }
                getView().setVisible(Boolean.TRUE, "choice");
                getView().setVisible(Boolean.TRUE, "numerical");
            } else {
                // Unscored single choice shows only the option name.
                if (!ObjectUtils.isEmpty(result.get("singlechoice"))) {
                    String singleChoice = result.getString("singlechoice");
                    if (HRStringUtils.equals(object.getString("taskstatus"), "C")) {
                        getView().getModel().setValue("choice", optMap.get(singleChoice), num);
                    }
                }
                getView().setVisible(Boolean.TRUE, "choice");
            }
            // The reason is written only for completed sub-tasks, but the column is always
            // revealed.
            if (HRStringUtils.equals(object.getString("taskstatus"), "C")) {
                getView().getModel().setValue("reason", result.getString("reason"), num);
            }
            getView().setVisible(Boolean.TRUE, "reason");
        } else if ("B".equals(indicatorType)) {
            //定性多选
            //选项序号
            String multipleChoice = result.getString("multiplechoice");
            // Same comma splitting and "；" joining as in the real-name multiple-choice case.
            String[] split = multipleChoice.split(",");
            List<String> optList = new ArrayList<>(Arrays.asList(split));
            optList.removeIf(String::isEmpty);
            StringJoiner joiner = new StringJoiner("；");
            optList.forEach(opt -> joiner.add(optMap.get(opt)));
            if (HRStringUtils.equals(object.getString("taskstatus"), "C")) {
                getView().getModel().setValue("choice", joiner.toString(), num);
            }
            getView().setVisible(Boolean.TRUE, "choice");
        } else if ("C".equals(indicatorType)) {
            //定量
            if (HRStringUtils.equals(object.getString("taskstatus"), "C")) {
                // A null value stays null; otherwise it is truncated to scoreaccuracy.
                getView().getModel().setValue("numerical", result.get("numerical") == null ? null : result.getBigDecimal("numerical").setScale(scoreaccuracy, RoundingMode.DOWN), num);
            }
            getView().setVisible(Boolean.TRUE, "numerical");
            setReason(num, result);
        } else if ("D".equals(indicatorType)) {
            //主观题
            if (HRStringUtils.equals(object.getString("taskstatus"), "C")) {
                // A null short answer is written as null explicitly.
                getView().getModel().setValue("shortanswer", result.get("shortanswer") == null ? null : result.getString("shortanswer"), num);
            }
            getView().setVisible(Boolean.TRUE, "shortanswer");
        }
    }

    /**
     * 匿名无数据处理
     *
     * @param indicator
     * @param anonMode
     * @param evalMainBody
     */
    private void anonModelTypeNoValue(DynamicObject indicator, String anonMode, Object evalMainBody) {
        // Reveals the anonymous columns that a filled grid would show, so the empty grid matches.
        String indicatorType = indicator.getString("indicatortype");
        //匿名评估中指定评估者
        String specificEvaluator = getPageCache().get("specificevaluator");
        //匿名评估序号可见
        getView().setVisible(Boolean.TRUE, "sernumber");
        //匿名评估与账号均可见
        if ("10".equals(anonMode) && "10".equals(specificEvaluator)) {
            // Same account-column rule as for filled rows.
            getView().setVisible(Boolean.TRUE, "accountnumber");
        }
        //"评估主体"为“10-评估主体”可见
        if ("10".equals(evalMainBody)) {
            // Same evaluation-body rule as for filled rows.
            getView().setVisible(Boolean.TRUE, "evalbodynameanon");
            getView().setVisible(Boolean.TRUE, "evalbodyweightanon");
        }
        if ("A".equals(indicatorType)) {
            // The reason column is revealed in either case, because it is also set unconditionally
            // for type A below.
            if ("10".equals(anonMode)) {
                getView().setVisible(Boolean.TRUE, "reason");
            }
            //定性单选
            if ("0".equals(indicator.getString("areacode"))) {
                // The score column appears only for scored single choice.
                getView().setVisible(Boolean.TRUE, "numerical");
            }
            getView().setVisible(Boolean.TRUE, "choice");
            // Single choice always shows the choice and reason columns when empty.
            getView().setVisible(Boolean.TRUE, "reason");
        } else if ("B".equals(indicatorType)) {
            //定性多选
            getView().setVisible(Boolean.TRUE, "choice");
        } else if ("C".equals(indicatorType)) {
            //定量
            getView().setVisible(Boolean.TRUE, "numerical");
            // Quantitative indicators show the value and reason columns.
            getView().setVisible(Boolean.TRUE, "reason");
        } else if ("D".equals(indicatorType)) {
            //主观题
            getView().setVisible(Boolean.TRUE, "shortanswer");
        }
    }

    /**
     * 根据当前行定位填充评估原因情况
     *
     * @param num
     * @param result
     */
    private void setReason(int num, DynamicObject result) {
        //评估原因
        getView().getModel().setValue("reason", result.getString("reason"), num);
        // Writes the reason with no status check and reveals its column.
        getView().setVisible(Boolean.TRUE, "reason");
    }

    /**
     * 设置主列表的基础数据
     *
     * @param indicator
     * @param optCollect
     * @param indicatorType
     * @param optMap
     */
    private void setHeadInfo(DynamicObject indicator, List<DynamicObject> optCollect, String indicatorType, Map<String, String> optMap, Integer scoreaccuracy) {
        // Maps each option's sequence to its name. When a sequence is duplicated, the last option
        // wins.
        optCollect.forEach(opt -> optMap.put(opt.getString("optsindicaseq"), opt.getString("optname")));
        // Options are ordered by id compared as strings, so an id of "100" sorts before "99".
        List<DynamicObject> optSorted = optCollect.stream().sorted(Comparator.comparing(dynamicObject -> dynamicObject.getString("id"))).collect(Collectors.toList());
        // All option names joined with "；" for the header.
        String optName = optSorted.stream().map(dynamicObject -> dynamicObject.getString("optname")).collect(Collectors.joining("；"));
        //指标类型
        getView().getModel().setValue("indicatortype", indicatorType);
        //指标名称
        getView().getModel().setValue("indicatorname", indicator.get("indicatorname"));
        NumberFormat nf = NumberFormat.getNumberInstance();
        nf.setMaximumFractionDigits(10);
        nf.setRoundingMode(RoundingMode.HALF_UP);
        // Scored single choice hides the option and value panels and shows names with scores. At
        // accuracy 1, options Good 5 and Poor 1 become "Good（5.0）；Poor（1.0）".
        if ("A".equals(indicatorType)) {
            if ("0".equals(indicator.getString("areacode"))) {
                getView().setVisible(false, "optflex", "valueflex");
                //选项名称为选项分值
                String optScore = optSorted.stream().map(dyn -> dyn.getString("optname") + "（" + dyn.getBigDecimal("optscore").setScale(scoreaccuracy, RoundingMode.DOWN) + "）").collect(Collectors.joining("；"));
                getView().getModel().setValue("choicevalue", optScore);
            } else {
                // Unscored single choice shows the plain option list and hides the value panel and
                // score field.
                getView().getModel().setValue("optname", optName);
                getView().setVisible(false, "valueflex", "optscore");
            }
        } else if ("B".equals(indicatorType)) {
            // Multiple choice shows the plain option list, as in unscored single choice.
            getView().getModel().setValue("optname", optName);
            getView().setVisible(false, "valueflex", "optscore");
        } else if ("C".equals(indicatorType)) {
            // Quantitative indicators show a "min-max" range. Minimum 0 and maximum 100 at
            // accuracy 2 give "0.00-100.00", and a missing minimum gives "-100.00".
            getView().setVisible(false, "optflex", "optscore");
            StringBuilder range = new StringBuilder();
            range.append((indicator.get("minimum") == null ? "" : indicator.getBigDecimal("minimum").setScale(scoreaccuracy, RoundingMode.DOWN))).append("-").append(indicator.get("maximum") == null ? "" : indicator.getBigDecimal("maximum").setScale(scoreaccuracy, RoundingMode.DOWN));
            // The StringBuilder itself is passed as the field value.
            getView().getModel().setValue("numericalrange", range);
        } else if ("D".equals(indicatorType)) {
            // Subjective indicators hide every option and value panel.
            getView().setVisible(false, "optflex", "optscore", "valueflex");
        }
        // The description label takes indicatordescription through toString(), so the field must
        // be non-null.
        Label desc = getView().getControl("indicatordescription");
        desc.setText(indicator.get("indicatordescription").toString());
    }

    /**
     * 根据评估子任务查询实名评估者的实际数据
     *
     * @param taskId
     * @param contentId
     * @param subTaskByEvalObj
     * @return
     */
    private List<DynamicObject> getRealEvaluatorInfo(Long taskId, Long contentId, DynamicObject[] subTaskByEvalObj, String evalTaskStatus) {
        // Builds evaluator ids from the sub-tasks and queries their actual-data rows for this task
        // and content.
        List<DynamicObject> collect;
        //若人员评估任务状态为E,则过滤掉已取消的人员
        if (evalTaskStatus.equals("E")) {
            collect = Arrays.stream(subTaskByEvalObj).filter(sub -> !sub.getString("taskstatus").equals("B")).collect(Collectors.toList());
            // evaluatorsource "1" uses the internal person id; any other source uses the outsider
            // entry id.
            List<Long> evaluatorIdList = collect.stream().map(item -> "1".equals(item.getString("evaluatorsource")) ? item.getLong("evalinternalper.id") : item.getLong("evaloutsiderentryid")).collect(Collectors.toList());
            // Actual-data rows are returned in query order; setRealEvaluatorInfo uses that order
            // for the grid.
            DynamicObject[] dynamicObjects = trackEvaluatorRealEntityService.queryAllRealByIds(evaluatorIdList, taskId, contentId);
            return Arrays.stream(dynamicObjects).collect(Collectors.toList());
        }
        // For any other task status, all sub-tasks contribute evaluator ids.
        List<Long> evaluatorIdList = Arrays.stream(subTaskByEvalObj).map(item -> "1".equals(item.getString("evaluatorsource")) ? item.getLong("evalinternalper.id") : item.getLong("evaloutsiderentryid")).collect(Collectors.toList());
        DynamicObject[] dynamicObjects = trackEvaluatorRealEntityService.queryAllRealByIds(evaluatorIdList, taskId, contentId);
        return Arrays.stream(dynamicObjects).collect(Collectors.toList());
    }
}
