/*
 * Fills a read-only detail form showing how one evaluator answered one indicator of one task
 * content, with one row per evaluation object. beforeBindData reads the evaluator, task, content
 * and indicator ids from the custom parameters. It loads the task, picks out the content entry,
 * the indicator and that indicator's options sorted by sequence, then chooses a subtask query by
 * real or anonymous evaluator. setEvalObjEntry writes the indicator header through initIndicInfo
 * and rebuilds the detailentry rows in the content's object order via sortObj or sortOrgObj. It
 * then fills each row through initEntry. Answer and object columns start hidden and are shown
 * again only for the object kind and indicator type in use.
 */
package kd.sihc.soeem.formplugin.web.track.evaluator;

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
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.bes.business.domain.entityservice.evalsubtask.EvalSubTaskEntityService;
import kd.hrmp.bes.business.domain.entityservice.evalsubtask.EvalTaskEntityService;
import kd.hrmp.bes.business.domain.entityservice.evalsubtask.track.TrackEvalObjOrgEntityService;
import kd.hrmp.bes.business.domain.entityservice.evalsubtask.track.TrackEvalObjPerEntityService;
import kd.hrmp.bes.business.domain.entityservice.evalsubtask.track.TrackEvaluatorAnonEntityService;
import kd.hrmp.bes.business.domain.entityservice.evalsubtask.track.TrackEvaluatorRealEntityService;
import kd.sihc.soeem.common.constants.track.EvaluatorDetailConstant;

/**
 * @description:评价人评价明细插件
 */
public class EvaluatorDetailPlugin extends AbstractFormPlugin implements EvaluatorDetailConstant {
	/**
	 * Entity services are held statically, so every instance of this plugin shares them; here they
	 * are used only to load and query records.
	 */
	private static final TrackEvaluatorRealEntityService TRACK_EVALUATOR_REAL_ENTITY_SERVICE =
			new TrackEvaluatorRealEntityService();
	private static final TrackEvaluatorAnonEntityService TRACK_EVALUATOR_ANON_ENTITY_SERVICE =
			new TrackEvaluatorAnonEntityService();
	private static final EvalSubTaskEntityService EVAL_SUB_TASK_ENTITY_SERVICE = new EvalSubTaskEntityService();
	private static final TrackEvalObjPerEntityService TRACK_EVAL_OBJ_PER_ENTITY_SERVICE =
			new TrackEvalObjPerEntityService();
	private static final TrackEvalObjOrgEntityService TRACK_EVAL_OBJ_ORG_ENTITY_SERVICE =
			new TrackEvalObjOrgEntityService();
	private static final EvalTaskEntityService EVAL_TASK_ENTITY_SERVICE = new EvalTaskEntityService();
	private static final Log LOG =
			LogFactory.getLog(EvaluatorDetailPlugin.class);

	@Override
	public void beforeBindData(EventObject eventObject) {
		super.beforeBindData(eventObject);
		try {
			// These columns start hidden on every bind; setEvalObjEntry and initEntry show again
			// only those that fit persons or organisations and the indicator type.
			this.getView().setVisible(false,"pername","pernumber","orgnumber","orgname","telephone","choice",
					"shortanswer","numerical","reason");
			Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();

			// 判断是实名或者匿名
			String realOrAnon = (String) customParams.get("realorcryptonym");
			// 评价人id
			Object id = customParams.get("evaluatorid");
			// 任务id
			Object taskId = customParams.get("evaltask");
			// 任务清单id
			Object contentId = customParams.get("taskcontentid");
			// 指标id
			Object indicatorId = customParams.get("evalindicatorentryid");

			LOG.info("EvaluatorDetailPlugin beforeBindData params is {} ", customParams);

			// 获取指标
			DynamicObject evalTask = EVAL_TASK_ENTITY_SERVICE.loadSingle(taskId);
			DynamicObjectCollection contentEntryEntity = evalTask.getDynamicObjectCollection("contententryentity");
			// The entry pk is compared with the contentId parameter by equals, so the parameter
			// must have the same boxed type as the pk; when no entry matches, get() throws
			// NoSuchElementException.
			DynamicObject content = contentEntryEntity.stream()
					.filter(dynamicObject -> dynamicObject.getPkValue().equals(contentId)).findAny().get();
			// 分数精度
			Integer scoreaccuracy = (Integer) content.get("scoreaccuracy");
			// 获取指标实体
			DynamicObjectCollection indicatorEntry = content.getDynamicObjectCollection("indicatorsubentry");
			// indicatorId is matched with equals against each entry id, so it must have the same
			// boxed type.
			DynamicObject indicator = indicatorEntry.stream().filter(dynamicObject -> indicatorId.equals(dynamicObject.get("id"))).findAny()
					.get();

			// 获取选项值实体
			DynamicObjectCollection optEntry = content.getDynamicObjectCollection("optsubentry");
			// Only options of this indicator are kept, sorted by optsindicaseq ascending; this
			// order drives the joined option names in the header and the sequence-to-name map in
			// setEvalObjEntry.
			List<DynamicObject> optCollect = optEntry.stream().filter(dynamicObject -> dynamicObject.get("indicator").equals(indicatorId))
					.sorted(Comparator.comparing(a -> a.getInt("optsindicaseq"))).collect(Collectors.toList());

			// 实名评价人
			if ("1".equals(realOrAnon)) {

				// Internal real evaluators are matched to subtasks by their internal person id and
				// external ones by their outsider entry id; both branches then feed the same
				// setEvalObjEntry.
				DynamicObject evalObj = TRACK_EVALUATOR_REAL_ENTITY_SERVICE.queryAllById(id);
				// 内部人员
				if ("1".equals(evalObj.getString("evaluatorsource"))) {
					Object evalInterNalPerId = evalObj.get("evalinternalper.id");
					DynamicObject[] dynamicObjects =
							EVAL_SUB_TASK_ENTITY_SERVICE.queryByEvalInterId(evalInterNalPerId, taskId, contentId);
					setEvalObjEntry(taskId, contentId, dynamicObjects,indicator,optCollect,scoreaccuracy,content);
				} else {
					// 外部人员
					Object evalOutEntryId = evalObj.get("evaloutsiderentryid");
					DynamicObject[] dynamicObjects =
							EVAL_SUB_TASK_ENTITY_SERVICE.queryByEvalOutEntryId(evalOutEntryId, taskId, contentId);
					setEvalObjEntry(taskId, contentId, dynamicObjects,indicator,optCollect,scoreaccuracy,content);
				}

			} else {

				// For anonymous evaluators the content's specificevaluator is checked before the
				// anonmode parameter. "20" and any anonmode other than "10" both look up by
				// evaluator number. For example, specificevaluator "20" with anonmode "10" still
				// queries by evaluator number, and only a content without "20" and with anonmode
				// "10" queries by the anonymous entry id.
				DynamicObject anonEvalObj = TRACK_EVALUATOR_ANON_ENTITY_SERVICE.queryAllById(id);

                // 匿名方式
                String anonMode =(String) customParams.get("anonmode");
                // 获取清单中 评价人可见性
                String specificEvaluator = content.getString("specificevaluator");

				// 评估人指定
				if ("20".equals(specificEvaluator)) {
					Object evaluatorNumber = anonEvalObj.get("evaluatornumber");
					DynamicObject[] dynamicObjects =
							EVAL_SUB_TASK_ENTITY_SERVICE.queryByevaluatorNumber(evaluatorNumber, taskId, contentId);
					setEvalObjEntry(taskId, contentId, dynamicObjects,indicator,optCollect,scoreaccuracy,content);
				} else if ("10".equals(anonMode)) {
					// 评估人匿名
                    Object evaluatorAnonEntryId = anonEvalObj.get("evaluatoranonentryid");
                    DynamicObject[] dynamicObjects =
                            EVAL_SUB_TASK_ENTITY_SERVICE.queryByEvaluatorAnonEntryId(evaluatorAnonEntryId, taskId, contentId);
                    setEvalObjEntry(taskId, contentId, dynamicObjects,indicator,optCollect,scoreaccuracy,content);
				} else {
					// 按评价人编号查询
					Object evaluatorNumber = anonEvalObj.get("evaluatornumber");
					DynamicObject[] dynamicObjects =
							EVAL_SUB_TASK_ENTITY_SERVICE.queryByevaluatorNumber(evaluatorNumber, taskId, contentId);
					setEvalObjEntry(taskId, contentId, dynamicObjects,indicator,optCollect,scoreaccuracy,content);
				}
			}
		} catch (Exception ex) {
			LOG.error("EvaluatorDetailPlugin.beforeBindData error ", ex);
			// The original exception is kept as the cause, and its message goes into an ErrorCode
			// keyed by this class's simple name.
			throw new KDException(ex, new ErrorCode(this.getClass().getSimpleName(), ex.getMessage()));
		}
    }

    /**
     * 设置评估对象按评估对象排序
     * @param taskId taskId
     * @param contentId contentId
     * @param dynamicObjects 查询出来的子任务
     * @param indicator 指标
     * @param optCollect  选项列表
     * @param scoreaccuracy 分数精度
     * @param content 任务清单
     */
	private void setEvalObjEntry(Object  taskId , Object contentId,DynamicObject[] dynamicObjects,DynamicObject indicator ,
								 List<DynamicObject> optCollect, Integer scoreaccuracy , DynamicObject content) {
        // Maps each option's sequence, as a string, to its name, so stored choice values can be
        // shown as names; when two options share a sequence, the one put last wins.
        Map<String, String> optMap = new HashMap<>(8);
        optCollect.forEach(opt -> optMap.put(opt.getString("optsindicaseq"), opt.getString("optname")));

		// 初始化指标信息
		initIndicInfo(indicator, optCollect, scoreaccuracy);

		if (dynamicObjects == null || dynamicObjects.length == 0){
			return;
		}

		// Only the first subtask's perdatasource picks the person or organisation path, so every
		// subtask passed in is handled as that same kind.
		String perDataSource = dynamicObjects[0].getString("perdatasource");
		// 评估对象是人
		if ("1".equals(perDataSource) || "2".equals(perDataSource)) {
			// Each subtask's person entry id is collected so the matching person objects come back
			// in one query.
			List<Long> objInfoPerEntryIdList =
					Arrays.stream(dynamicObjects).map(dynamicObject -> dynamicObject.getLong("objinfoperentryid"))
							.collect(Collectors.toList());
			// 子任务对应的评估对象
			DynamicObject[] evalObjPer =
					TRACK_EVAL_OBJ_PER_ENTITY_SERVICE.queryByObjEntryId(objInfoPerEntryIdList, taskId, contentId);
			// 根据任务清单的顺序排好序

			List<DynamicObject> evalObjPerSort = sortObj(evalObjPer, content);

			// 先删除评估对象实体
			this.getView().getModel().deleteEntryData("detailentry");
			// Rows are already cleared at this point, so when no object matches, the grid is left
			// empty.
			if (ObjectUtils.isEmpty(evalObjPerSort)) {
				return;
			}
			// 创建相同行，评估对象实体
			this.getView().getModel().batchCreateNewEntryRow("detailentry", evalObjPerSort.size());
			int num = 0;

			// For each object, the subtask is found again by matching entry id, task id and
			// content id. When none matches, get() throws and beforeBindData turns the error into
			// a KDException.
			for (DynamicObject dynamicObject : evalObjPerSort) {
				this.getView().getModel().setValue("pername", dynamicObject.get("pername"), num);
				this.getView().setVisible(true,"pername");
				this.getView().getModel().setValue("pernumber", dynamicObject.get("pernumber"), num);
				this.getView().setVisible(true,"pernumber");
				this.getView().getModel().setValue("telephone", dynamicObject.get("telephone"), num);
				this.getView().setVisible(true,"telephone");
				// 获取当前评估对象对应子任务
				DynamicObject object =
						Arrays.stream(dynamicObjects)
								.filter(dyn -> dyn.getLong("objinfoperentryid") == dynamicObject.getLong(
										"objinfoperentryid")
										&& dyn.getLong("evaltask.id") == dynamicObject.getLong("evaltask.id")
										&& dyn.getLong("taskcontentid") == dynamicObject.getLong("taskcontentid"))
								.findAny().get();
				// 初始化评估对象实体
				initEntry(indicator, optMap, num, object, optCollect, scoreaccuracy);
				num ++;
			}
		} else {
			// 评估对象是组织
			// 获取组织的entry
			List<Long> objInfoOrgEntryId =
					Arrays.stream(dynamicObjects).map(dynamicObject -> dynamicObject.getLong("objinfoorgentryid"))
							.collect(Collectors.toList());
			// 子任务对应的评估对象
			DynamicObject[] evalObjOrg =
					TRACK_EVAL_OBJ_ORG_ENTITY_SERVICE.queryOrgByObjEntryId(objInfoOrgEntryId, taskId, contentId);

            // 根据任务清单的顺序排好序
			List<DynamicObject> evalObjPerSort = sortOrgObj(evalObjOrg, content);

			// 先删除评估对象实体
			this.getView().getModel().deleteEntryData("detailentry");
			if (ObjectUtils.isEmpty(evalObjPerSort)) {
				return;
			}
			// 创建相同行，评估对象实体
			this.getView().getModel().batchCreateNewEntryRow("detailentry", evalObjPerSort.size());
			int num = 0;
            for (DynamicObject dynamicObject : evalObjPerSort) {
                this.getView().getModel().setValue("orgnumber", dynamicObject.get("orgnumber"), num);
                this.getView().setVisible(true,"orgnumber");
                this.getView().getModel().setValue("orgname", dynamicObject.get("orgname"), num);
                this.getView().setVisible(true,"orgname");
                // 获取当前评估对象对应子任务
                DynamicObject object =
                        Arrays.stream(dynamicObjects)
                                .filter(dyn -> dyn.getLong("objinfoorgentryid") == dynamicObject.getLong(
                                        "objinfoorgentryid")
                                        && dyn.getLong("evaltask.id") == dynamicObject.getLong("evaltask.id")
                                        && dyn.getLong("taskcontentid") == dynamicObject.getLong("taskcontentid"))
                                .findAny().get();
                // 初始化评估对象实体
                initEntry(indicator, optMap, num, object, optCollect, scoreaccuracy);
                num ++;
            }
		}
    }

    /**
     * 根据评估对象list 和 任务清单排序
     *
     * @param evalObjPer evalObjPer
     * @param content    content
     * @return 按任务清单顺序排列的评估对象
     */
    private List<DynamicObject> sortObj(DynamicObject[] evalObjPer, DynamicObject content) {
        // Walks the content's person entries in their stored order and keeps only those with a
        // queried object; queried objects whose entry id is not in the content are dropped.
        // Example: content order 7, 3, 9 with queried objects for 9 and 7 gives 7, 9.
        DynamicObjectCollection objectCollection = content.getDynamicObjectCollection("objinfopersubentry");
        Map<Long, DynamicObject> evalObjMap =
                Arrays.stream(evalObjPer).collect(Collectors.toMap(obj -> obj.getLong("objinfoperentryid"), obj -> obj));
        List<DynamicObject> objectSortList = new ArrayList<>();

        for (DynamicObject objectDataBase : objectCollection) {
            Long id = objectDataBase.getLong("id");
            if (evalObjMap.containsKey(id)) {
                objectSortList.add(evalObjMap.get(id));
            }
        }
        return objectSortList;
    }

    /**
     * 根据评估组织objlist 和 任务清单排序
     *
     * @param evalObjPer evalObjPer
     * @param content    content
     * @return 按任务清单顺序排列的评估组织
     */
    private List<DynamicObject> sortOrgObj(DynamicObject[] evalObjPer, DynamicObject content) {
        // This mirrors sortObj but follows the objinfoorgsubentry order and keys on
        // objinfoorgentryid; a duplicate key throws IllegalStateException in the same way.
        DynamicObjectCollection objectCollection = content.getDynamicObjectCollection("objinfoorgsubentry");
        Map<Long, DynamicObject> evalObjMap =
                Arrays.stream(evalObjPer).collect(Collectors.toMap(obj -> obj.getLong("objinfoorgentryid"), obj -> obj));
        List<DynamicObject> objectSortList = new ArrayList<>();

        for (DynamicObject objectDataBase : objectCollection) {
            Long id = objectDataBase.getLong("id");
            if (evalObjMap.containsKey(id)) {
                objectSortList.add(evalObjMap.get(id));
            }
        }
        return objectSortList;
    }

    /**
     * 初始化指标信息
     *
     * @param indicator     indicator
     * @param optCollect    optCollect
     * @param scoreaccuracy scoreaccuracy
     */
    private void initIndicInfo(DynamicObject indicator, List<DynamicObject> optCollect, Integer scoreaccuracy) {
        // The indicator type and name are written to header fields, not to detailentry rows, so
        // they are set once per bind.
        String indicatorType = indicator.getString("indicatortype");
        // All option names are joined with a full-width semicolon in sequence order; for example,
        // options Good and Poor give "Good；Poor".
        String optName = optCollect.stream().map(dynamicObject -> dynamicObject.getString("optname"))
                .collect(Collectors.joining("；"));
        this.getView().getModel().setValue("indicatortype", indicatorType);
        this.getView().getModel().setValue("indicatorname", indicator.get("indicatorname"));

        // 数值格式化
        NumberFormat nf = NumberFormat.getNumberInstance();
        // The format allows up to ten fraction digits with half-up rounding, so a score of 2.50
        // prints as 2.5 and 3.00 as 3; grouping follows the default locale.
        nf.setMaximumFractionDigits(10);
        nf.setRoundingMode(RoundingMode.HALF_UP);
        // 单选项
        if ("A".equals(indicatorType)) {
            // When areacode is "0", names and scores are combined in choicevalue and the separate
            // option and value panels are hidden. For example, options Yes scoring 5 and No
            // scoring 0 give "Yes（5）；No（0）；". For any other areacode only the names go to optname.
            if ("0".equals(indicator.getString("areacode"))) {
                // 选项名称和选项值
                this.getView().setVisible(false,"optflex","valueflex");
                StringBuilder optScoreBuilder = new StringBuilder();
                optCollect.forEach(opt -> {
                    optScoreBuilder.append(opt.getString("optname")).append('（')
                            .append(nf.format(opt.getBigDecimal("optscore"))).append('）').append('；');
                });
                this.getView().getModel().setValue("choicevalue", optScoreBuilder);
            } else {
                // 选项名称
                this.getView().getModel().setValue("optname", optName);
                this.getView().setVisible(false,"valueflex","optscore");
            }
        } else if ("B".equals(indicatorType)) {
            // 多选指标
            this.getView().getModel().setValue("optname", optName);
            this.getView().setVisible(false,"valueflex","optscore");
        } else if ("C".equals(indicatorType)) {
            this.getView().setVisible(false,"optflex","optscore");
            // 数值指标
            StringBuilder range = new StringBuilder();
            // Each bound is truncated with RoundingMode.DOWN to scoreaccuracy places, and a
            // missing bound prints as empty. For example, minimum 0 and maximum 99.99 with
            // accuracy 1 give "0.0-99.9", and a missing maximum gives "0.0-".
            range.append(indicator.get("minimum") == null ? "" :
                    indicator.getBigDecimal("minimum").setScale(scoreaccuracy, RoundingMode.DOWN)).append("-")
                    .append(indicator.get("maximum") == null ? ""
                            : indicator.getBigDecimal("maximum").setScale(scoreaccuracy, RoundingMode.DOWN));
            this.getView().getModel().setValue("numericalrange", range);
        } else if ("D".equals(indicatorType)) {
            // 简答不用设置

			this.getView().setVisible(false,"optflex","optscore","valueflex");
		}
		// 指标描述
		Label lab = (Label) this.getView().getControl("indicatordescription");
		// 设置指标描述文本
		lab.setText(String.valueOf(indicator.get("indicatordescription")));
	}

	/**
	 * 初始化评估对象实体
	 *
	 * @param indicator     指标
	 * @param optMap        选项序号-选项名称Map
	 * @param num           行数
	 * @param object        评估对象对应的子任务
	 * @param optCollect    当前指标的选项
	 * @param scoreaccuracy 分数精度
	 */
	private void initEntry(DynamicObject indicator, Map<String, String> optMap, int num, DynamicObject object,
						   List<DynamicObject> optCollect, Integer scoreaccuracy) {
		String indicatorType = indicator.getString("indicatortype");
		DynamicObjectCollection entryEntity = object.getDynamicObjectCollection("entryentity");
		// This picks the subtask's answer row for the indicator; get() throws if the subtask holds
		// no row for it.
		DynamicObject result = entryEntity.stream()
				.filter(dyn -> dyn.getLong("evalindicatorentryid") == indicator.getLong("id"))
				.findAny().get();
		NumberFormat nf = NumberFormat.getNumberInstance();
		nf.setMaximumFractionDigits(10);
		nf.setRoundingMode(RoundingMode.HALF_UP);
		// 单选项
		if ("A".equals(indicatorType)) {
			// Answer values are written only when the subtask status is "C", but the columns are
			// made visible in every case, so subtasks in other statuses show empty cells.
			if ("0".equals(indicator.getString("areacode"))) {
				// 选择值和数值
				if (!ObjectUtils.isEmpty(result.get("singlechoice"))) {
					// singlechoice holds an option sequence, which optMap turns into the option
					// name; a sequence with no option writes null.
					String singleChoice = result.getString("singlechoice");
					if (HRStringUtils.equals(object.getString("taskstatus"), "C")) {
						this.getView().getModel().setValue("choice", optMap.get(singleChoice), num);
					}
					if (CollectionUtils.isNotEmpty(optCollect)) {
						// The score comes from the first option whose sequence equals the stored
						// choice and is truncated to scoreaccuracy places; for example, 4.56 with
						// accuracy 1 shows 4.5.
						List<DynamicObject> opt = optCollect.stream()
								.filter(obj -> obj.getString("optsindicaseq").equals(singleChoice))
								.collect(Collectors.toList());
						if (CollectionUtils.isNotEmpty(opt)) {
							if (opt.get(0).get("optscore") != null) {
								BigDecimal optScore = opt.get(0).getBigDecimal("optscore");
								if (HRStringUtils.equals(object.getString("taskstatus"), "C")) {
									this.getView().getModel().setValue("numerical",
											optScore == null ? null : optScore.setScale(scoreaccuracy, RoundingMode.DOWN), num);
								}
							}
						}
					}
				}
				this.getView().setVisible(true,"choice");
				this.getView().setVisible(true,"numerical");
			} else {
				// 选择值
				if (!ObjectUtils.isEmpty(result.get("singlechoice"))) {
					String singleChoice = result.getString("singlechoice");
					if (HRStringUtils.equals(object.getString("taskstatus"), "C")) {
						this.getView().getModel().setValue("choice", optMap.get(singleChoice), num);
					}
				}
				this.getView().setVisible(true,"choice");
			}
			// 原因
			if (HRStringUtils.equals(object.getString("taskstatus"), "C")) {
				this.getView().getModel().setValue("reason", result.getString("reason"), num);
			}
			this.getView().setVisible(true,"reason");
		} else if ("B".equals(indicatorType)) {
			// 多选指标
			if (!ObjectUtils.isEmpty(result.get("multiplechoice"))) {
				String multipleChoice = result.getString("multiplechoice");
				// The stored value is a comma-separated list of option sequences, and empty pieces
				// are dropped before mapping. For example, ",1,3," with 1 mapped to Good and 3 to
				// Fair becomes "Good；Fair".
				String[] split = multipleChoice.split(",");
				List<String> optList = new ArrayList<>(Arrays.asList(split));
				optList.removeIf(String::isEmpty);
				StringBuilder buffer = new StringBuilder();
				if (CollectionUtils.isNotEmpty(optList)) {
					optList.forEach(opt -> {
						if (buffer.length() != 0) {
							buffer.append('；').append(optMap.get(opt));
						} else {
							buffer.append(optMap.get(opt));
						}
					});
					if (HRStringUtils.equals(object.getString("taskstatus"), "C")) {
						this.getView().getModel().setValue("choice", buffer, num);
					}
				}
			}
			this.getView().setVisible(true,"choice");
			// 原因
			if (HRStringUtils.equals(object.getString("taskstatus"), "C")) {
				this.getView().getModel().setValue("reason", result.getString("reason"), num);
			}
			this.getView().setVisible(true,"reason");
		} else if ("C".equals(indicatorType)) {
			// 数值指标
			if (HRStringUtils.equals(object.getString("taskstatus"), "C")) {
				// The numeric answer is truncated to scoreaccuracy places; for example, 87.659
				// with accuracy 2 shows 87.65, and a null answer stays null.
				this.getView().getModel().setValue("numerical", result.get("numerical") == null ? null
						: result.getBigDecimal("numerical").setScale(scoreaccuracy, RoundingMode.DOWN), num);
				this.getView().getModel().setValue("reason", result.getString("reason"), num);
			}
			this.getView().setVisible(true,"numerical");
			this.getView().setVisible(true,"reason");
		} else if ("D".equals(indicatorType)) {
			// 简答指标
			if (HRStringUtils.equals(object.getString("taskstatus"), "C")) {
				// Unlike the other indicator types, short answers write no reason column.
				this.getView().getModel().setValue("shortanswer", result.get("shortanswer") == null ? null
						: result.getString("shortanswer"), num);
			}
			this.getView().setVisible(true,"shortanswer");
		}
    }
}
