/*
 * Runs the checks and writes behind the online evaluation buttons. Each check calls
 * EvalTaskComValidatorService and, for one evaluated object, the sub-task status. Every failed
 * check becomes its own confirm box whose callback id is the check code, and the operation is
 * cancelled. Submit and waiver write sub-task status C or D through EvalViewDomainServiceImpl and
 * record the same status in the page cache under "onestatus"+id. Answers are shared through the
 * page cache as a base64 map keyed by the object id string; submit and waiver read them from
 * there. cacheDataOrSave must run first so that edits made on the indicator pages are in that map.
 * calCulTotalScore is the single total-score rule used by submit, submit-all and the recalculation
 * after an answer changes.
 */
package kd.sihc.soeem.business.formservice;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.bes.business.domain.evalpreview.EvalViewDomainServiceImpl;
import kd.hrmp.bes.business.domain.evaltask.EvalOnlineValidServiceImpl;
import kd.hrmp.bes.business.domain.evaltask.EvalTaskComValidatorService;
import kd.hrmp.bes.business.domain.login.LoginEvalInfoServiceHelper;
import kd.hrmp.bes.common.dto.LoginParamDTO;
import kd.hrmp.bes.common.dto.ResultObjectDTO;
import kd.hrmp.bes.common.enums.EvalValidTypeEnum;
import kd.sihc.soeem.common.constants.EvalPreviewConstants;

/**
 * 在线评价的按钮：保存、提交、全部提交、放弃前的校验（任务进行中、仍是评估人、被评对象仍在、子任务未完成，必填的答案），
 * 提交与放弃的保存，操作后的提示，总分（总分指标按评价内容的计算方式由记分区答案算出）
 */
public class EvalOnlineButtonFormService implements EvalPreviewConstants {

    /**
     * Resource project name passed to every ResManager.loadKDString call in this class.
     */
    private static final String PROJECT = "sihc-soeem-business";

    private final EvalViewDomainServiceImpl evalViewDomainService = new EvalViewDomainServiceImpl();

    private final EvalOnlineMobFormService evalOnlineMobFormService = new EvalOnlineMobFormService();

    /**
     * 评价中的校验：有不通过的，提示并以其类型为回调（确认后回滚页面）
     */
    public void evalOnlineComValid(IFormView view, LoginParamDTO loginParam, Long objId, DynamicObject evalTask,
            DynamicObject content, AbstractFormPlugin plugin) {
        // Every failed check is shown as a confirm box, but nothing is cancelled, because this
        // path has no operation to stop.
        showTip(view, new EvalTaskComValidatorService().evalOnlineComValid(view, loginParam, objId, evalTask, content),
                plugin);
    }

    /**
     * 保存前的校验：不通过时提示并取消保存
     */
    public void evalOnlineComValidOp(IFormView view, LoginParamDTO loginParam, Long objId, DynamicObject evalTask,
            DynamicObject content, AbstractFormPlugin plugin, BeforeDoOperationEventArgs args) {
        // Save reuses the submit and waiver check, so a submitted or waived sub-task also blocks
        // save; the Boolean result is discarded here.
        evalOnlineSubComValid(view, loginParam, objId, evalTask, content, plugin, args);
    }

    /**
     * 提交、放弃前的校验：评价中的校验，且该被评对象的子任务未提交、未放弃；不通过时提示并取消操作
     *
     * @return 是否通过
     */
    public Boolean evalOnlineSubComValid(IFormView view, LoginParamDTO loginParam, Long objId, DynamicObject evalTask,
            DynamicObject content, AbstractFormPlugin plugin, BeforeDoOperationEventArgs args) {
        Map<String, String> tips = new EvalTaskComValidatorService().evalOnlineComValid(view, loginParam, objId, evalTask,
                content);
        // The sub-task status is read only when the common checks pass and a real object id is
        // given; evaluatorDelRollBack passes 0L, which skips this step. An object with no sub-task
        // gets a null status, which is neither C nor D, so it passes.
        if (tips.isEmpty() && objId != 0L) {
            String status = evalOnlineMobFormService.getEvalSubStatusMap(view, evalTask.getLong("id"), content.getLong("id"),
                    content.getString("evaledobjtype"), loginParam).get(objId);
            if (HRStringUtils.equals("C", status) || HRStringUtils.equals("D", status)) {
                tips.put(EvalValidTypeEnum.SUBTASK_FINISH_ENUM.getCode(), ResManager.loadKDString(
                        "该评价已提交或已放弃，不能再修改。", "EvalOnlineButtonFormService_0", PROJECT));
            }
        }
        // With an empty map showTip shows nothing, so it is safe to call before knowing the
        // outcome.
        showTip(view, tips, plugin);
        if (!tips.isEmpty()) {
            args.setCancel(true);
        }
        return tips.isEmpty();
    }

    private static void showTip(IFormView view, Map<String, String> tips, AbstractFormPlugin plugin) {
        // Using the check code as the callback id lets the plugin's confirm handler tell the
        // failed checks apart. The order of the boxes follows the iteration order of the map the
        // validator returned.
        tips.forEach((tipType, tip) -> view.showConfirm(tip, MessageBoxOptions.OK, new ConfirmCallBackListener(tipType, plugin)));
    }

    /**
     * 提交前的必填校验：先缓存（或保存）指标页的答案，该被评对象有未完成的指标时提示“提交失败”并取消提交
     */
    public void doSubmitMustFillValid(IFormView view, Long objId, DynamicObject evalTask, DynamicObject content,
            BeforeDoOperationEventArgs args, List<String> pageIds) {
        // Caching first moves the answers still on the indicator pages into the page cache;
        // without it the check below would read the older cached or stored answers.
        evalOnlineMobFormService.cacheDataOrSave(view, evalTask, content, pageIds);
        // The validator takes answers grouped by object, so this one object is wrapped in a
        // single-entry map.
        Map<Long, List<ResultObjectDTO>> resultMap = Collections.singletonMap(objId,
                new ArrayList<>(evalOnlineMobFormService.getObjResultMap(view, objId, false).values()));
        Map<String, List<String>> tips = new EvalOnlineValidServiceImpl().mulPerIndicatorMustFillValid(view, resultMap, content);
        if (!tips.isEmpty()) {
            // Each tip line is the key, then its values joined by "、", then the
            // incomplete-information text; lines are joined by CRLF. For example, key K with
            // values [a, b] gives the line "K：a、b" followed by that text.
            view.showMessage(ResManager.loadKDString("提交失败", "EvalOnlineButtonFormService_1", PROJECT),
                    tips.entrySet().stream().map(tip -> tip.getKey() + "：" + String.join("、", tip.getValue())
                            + ResManager.loadKDString("评价信息不完整。", "EvalOnlineButtonFormService_2", PROJECT))
                            .collect(Collectors.joining("\r\n")), MessageTypes.Default);
            args.setCancel(true);
        }
    }

    /**
     * 提交一个被评对象：其答案（及算出的总分）存入子任务，子任务已提交（C）
     */
    public void doSubmitOperation(IFormView view, Long objId, String evalObjType, LoginParamDTO loginParam,
            DynamicObject evalTask, DynamicObject content) {
        // The answers come from the page cache when one exists, so page edits must already be
        // cached (as doSubmitMustFillValid does) or they are not submitted.
        Map<Long, List<ResultObjectDTO>> resultMap = Collections.singletonMap(objId,
                new ArrayList<>(evalOnlineMobFormService.getObjResultMap(view, objId, false).values()));
        // Any answer already held for the total indicator is replaced by the total computed from
        // the current answers, so a stale total is never saved.
        resultMap = evalOnlineMobFormService.reInstallSaveResultObjectDTOMap(resultMap,
                evalOnlineMobFormService.updateTotalScore(content, resultMap));
        // Only this object is written, with status C, and the evaluator kind is taken from
        // cache_evaluatorenum.
        evalViewDomainService.mulUpdateSubTaskResultEntry(view.getPageCache().get("cache_evaluatorenum"), evalObjType,
                loginParam, resultMap, Collections.singletonMap(objId, "C"), evalTask, content);
        setDone(view, objId, evalObjType, "C");
    }

    /**
     * 放弃一个被评对象：页面记下已放弃（匿名评估人全部提交时保存），逐个提交的评估人即保存子任务已放弃（D）
     */
    public void doWaiver(IFormView view, DynamicObject evalTask, DynamicObject content, List<String> pageIds, Long objId,
            String evalObjType, LoginParamDTO loginParam) {
        evalOnlineMobFormService.cacheDataOrSave(view, evalTask, content, pageIds);
        String evaluatorEnum = view.getPageCache().get("cache_evaluatorenum");
        // Evaluator kinds in GNETASKANONTYPE skip the immediate write, so their waiver exists only
        // in the page cache through setDone. All other kinds write status D at once with no
        // answers.
        if (!GNETASKANONTYPE.contains(evaluatorEnum)) {
            evalViewDomainService.mulUpdateSubTaskResultEntry(evaluatorEnum, evalObjType, loginParam,
                    Collections.emptyMap(), Collections.singletonMap(objId, "D"), evalTask, content);
        }
        setDone(view, objId, evalObjType, "D");
    }

    /**
     * 页面记下被评对象已提交或已放弃，左侧卡片（PC）显示该状态
     */
    private static void setDone(IFormView view, Long objId, String evalObjType, String status) {
        // getSubTaskStatusMap and loadCurTabPage read this key and prefer it to the stored status.
        view.getPageCache().put("onestatus" + objId, status);
        String entryName = view.getPageCache().get("subentry");
        // If no subentry is cached, or it is the indicator entry "indinfoentity", there is no
        // object card to update and only the cache entry above records the status.
        if (entryName == null || "indinfoentity".equals(entryName)) {
            return;
        }
        // Objects of type "20" are matched on the orgid column; every other type is matched on
        // perid.
        String idField = HRStringUtils.equals("20", evalObjType) ? "orgid" : "perid";
        for (int index = 0; index < view.getModel().getEntryRowCount(entryName); index++) {
            // getLong returns a primitive, so objId is unboxed and compared by value. The loop
            // does not stop at the first match, so every matching row is updated.
            if (view.getModel().getEntryRowEntity(entryName, index).getLong(idField) == objId) {
                new EvalViewFormService().setInfoStatus(view, entryName, status, index);
            }
        }
    }

    /**
     * 待评价（B）的被评对象在列表中的位置
     */
    public List<Integer> getEvalPageList(Map<Long, String> subTaskStatusMap, List<Long> objIdList) {
        // The result holds indices, not ids. For objIdList [11, 12, 13] with statuses {11: B, 12:
        // C}, the result is [0]; object 13 has no status at all, so it is left out.
        return IntStream.range(0, objIdList.size()).filter(index -> "B".equals(subTaskStatusMap.get(objIdList.get(index))))
                .boxed().collect(Collectors.toList());
    }

    /**
     * 操作成功后：保存的提示，全部提交、放弃的确认
     */
    public void afterDoOp(IFormView view, String operateKey, OperationResult operationResult, AbstractFormPlugin plugin) {
        // A failed operation shows neither a notification nor a confirm box.
        if (!operationResult.isSuccess()) {
            return;
        }
        if ("dosave".equals(operateKey)) {
            view.showSuccessNotification(ResManager.loadKDString("保存成功。", "EvalOnlineButtonFormService_3", PROJECT));
        } else if ("dosubmitall".equals(operateKey)) {
            // The confirm's callback id equals the operation key, so the plugin's confirm handler
            // can tell submit-all from waiver.
            view.showConfirm(ResManager.loadKDString("提交后不再允许修改，是否确定?", "EvalOnlineButtonFormService_4", PROJECT),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener("dosubmitall", plugin));
        } else if ("dowaiver".equals(operateKey)) {
            view.showConfirm(ResManager.loadKDString("放弃后不能再评价该对象，是否确定?", "EvalOnlineButtonFormService_5", PROJECT),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener("dowaiver", plugin));
        }
    }

    /**
     * 答案变化后（donothing）按页面缓存的答案重算该被评对象的总分，并缓存（TOTAL_SCORE+被评对象ID）
     */
    public BigDecimal deFocusCalcTotalScore(IFormView view, Long objId, DynamicObject evalTask, DynamicObject content) {
        // The answers are read from the cache key equal to the object id; with nothing cached,
        // null is returned and no total is cached.
        Map<Long, ResultObjectDTO> results = SerializationUtils.deSerializeFromBase64(view.getPageCache().get(String.valueOf(objId)));
        if (results == null) {
            return null;
        }
        BigDecimal total = getTotalScore(content, objId, results, content.getInt("scoreaccuracy"));
        ResultObjectDTO totalResult = new ResultObjectDTO();
        totalResult.setNumerical(total);
        HashMap<Long, ResultObjectDTO> totalMap = new HashMap<>(1);
        totalMap.put(objId, totalResult);
        // The cached map holds a single DTO for this object with only its numerical value set.
        view.getPageCache().put("TOTAL_SCORE" + objId, SerializationUtils.serializeToBase64(totalMap));
        return total;
    }

    /**
     * 一个被评对象的总分：有总分指标时按计算方式算出，否则为答案分值之和
     */
    public BigDecimal getTotalScore(DynamicObject content, long objId, Map<Long, ResultObjectDTO> results, int scoreAccuracy) {
        // calCulTotalScore expects answers grouped by object, so this object's answers are wrapped
        // in a single-entry map.
        Map<Long, ResultObjectDTO> total = calCulTotalScore(content,
                Collections.singletonMap(objId, new ArrayList<>(results.values())), objId);
        // Without a total indicator, the plain sum from getTotalValue (always rounded HALF_UP) is
        // parsed back from its string form.
        return total != null ? total.get(objId).getNumerical()
                : new BigDecimal(evalOnlineMobFormService.getTotalValue(scoreAccuracy, results));
    }

    /**
     * 总分指标（关键指标中的数值指标）的答案：记分区各指标的分值（数值题的分数，选择题所选选项的分值），计算方式为1时按权重加权求和，
     * 否则算术求和，按分值精度与进位方式（20 向上，30 向下，其他四舍五入）；评价内容无总分指标时为空
     */
    public Map<Long, ResultObjectDTO> calCulTotalScore(DynamicObject content, Map<Long, List<ResultObjectDTO>> resultMap,
            Long objId) {
        // The total indicator is the first content indicator with classify "2" and type "C"; any
        // later match is ignored.
        DynamicObject totalIndicator = content.getDynamicObjectCollection("indicatorsubentry").stream()
                .filter(indicator -> HRStringUtils.equals("2", indicator.getString("indicatorclassify"))
                        && HRStringUtils.equals("C", indicator.getString("indicatortype")))
                .findFirst().orElse(null);
        if (totalIndicator == null) {
            return null;
        }
        // Only calcmethod "1" weights the scores; every other value, including null, sums them
        // plainly.
        boolean weighted = HRStringUtils.equals("1", content.getString("calcmethod"));
        BigDecimal total = BigDecimal.ZERO;
        // An object with no answer list totals zero, still scaled to scoreaccuracy.
        List<ResultObjectDTO> results = resultMap.get(objId) == null ? Collections.emptyList() : resultMap.get(objId);
        for (ResultObjectDTO result : results) {
            // Each answer is matched to its indicator by id with a linear search; answers whose
            // indicator is not in this content are skipped.
            DynamicObject indicator = content.getDynamicObjectCollection("indicatorsubentry").stream()
                    .filter(ind -> ind.getLong("id") == result.getIndicatorId()).findFirst().orElse(null);
            // Only answers in the scoring area (areacode "0") whose indicator is not classify "2"
            // are added, so the total indicator never counts toward its own value.
            if (indicator == null || !HRStringUtils.equals("0", indicator.getString("areacode"))
                    || HRStringUtils.equals("2", indicator.getString("indicatorclassify"))) {
                continue;
            }
            BigDecimal score = score(content, indicator, result);
            // Weights are percentages: movePointLeft(2) divides by 100. For a score of 80 and a
            // weight of 25, 80 × 25 = 2000 becomes 20.00.
            total = total.add(weighted ? score.multiply(indicator.getBigDecimal("weight")).movePointLeft(2) : score);
        }
        String carryType = content.getString("carrytype");
        // A carrytype of 20 rounds up, 30 rounds down, and any other value rounds half up. With
        // one decimal, 87.44 becomes 87.5, 87.4 and 87.4 respectively.
        RoundingMode rounding = "20".equals(carryType) ? RoundingMode.UP
                : "30".equals(carryType) ? RoundingMode.DOWN : RoundingMode.HALF_UP;
        ResultObjectDTO totalResult = new ResultObjectDTO();
        totalResult.setIndicatorId(totalIndicator.getLong("id"));
        totalResult.setIndicatorType("C");
        totalResult.setIndicatorClassify("2");
        totalResult.setNumerical(total.setScale(content.getInt("scoreaccuracy"), rounding));
        Map<Long, ResultObjectDTO> totalMap = new HashMap<>(1);
        totalMap.put(objId, totalResult);
        return totalMap;
    }

    /**
     * 把总分指标的答案（按答案算出）放入一个被评对象的答案中，并返回它（按被评对象）；评价内容无总分指标时不变，返回空
     */
    public Map<Long, ResultObjectDTO> putTotal(DynamicObject content, long objId, Map<Long, ResultObjectDTO> results) {
        // Runs the same calculation as getTotalScore, but keeps the whole total DTO so it can be
        // stored among the answers.
        Map<Long, ResultObjectDTO> total = calCulTotalScore(content,
                Collections.singletonMap(objId, new ArrayList<>(results.values())), objId);
        if (total != null) {
            // The total is stored under the total indicator's id and overwrites any earlier total.
            // The caller's map is changed in place, so it must be mutable.
            results.put(total.get(objId).getIndicatorId(), total.get(objId));
        }
        return total;
    }

    /**
     * A numeric answer counts its own value, and a missing value counts as zero. For a choice
     * answer, the scores of the options whose optsindicaseq was chosen are summed. For example,
     * multiple choice "1,3" with option scores 2 and 5 gives 7, and no matching option gives 0.
     * Options without an optscore are skipped.
     */
    private static BigDecimal score(DynamicObject content, DynamicObject indicator, ResultObjectDTO result) {
        if (HRStringUtils.equals("C", indicator.getString("indicatortype"))) {
            return result.getNumerical() == null ? BigDecimal.ZERO : result.getNumerical();
        }
        List<String> chosen = new ArrayList<>(10);
        if (result.getSingleChoice() != null) {
            chosen.add(result.getSingleChoice());
        }
        if (result.getMultipleChoice() != null) {
            chosen.addAll(Arrays.asList(result.getMultipleChoice().split(",")));
        }
        return content.getDynamicObjectCollection("optsubentry").stream()
                .filter(option -> option.getLong("indicator") == indicator.getLong("id")
                        && chosen.contains(option.getString("optsindicaseq")) && option.get("optscore") != null)
                .map(option -> option.getBigDecimal("optscore")).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /**
     * 全部提交前：要提交的答案，按被评对象（按对象评价时 dyIdList 为被评对象，按指标评价时为指标），总分指标按答案算出；
     * 未打开的被评对象取保存的答案，如打开的一样缓存于页面（全部提交时读取）
     */
    public Map<Long, List<ResultObjectDTO>> doSubmitAllValid(IFormView view, String responseMode, List<Long> dyIdList,
            LoginParamDTO loginParam, DynamicObject evalTask, DynamicObject content) {
        // Any responseMode other than "1" is treated as evaluation by indicator, and dyIdList is
        // passed on as indicator ids.
        if (!HRStringUtils.equals("1", responseMode)) {
            return mulSaveResDtoMap(view, dyIdList, loginParam, evalTask, content);
        }
        // A LinkedHashMap keeps the objects in dyIdList order.
        Map<Long, List<ResultObjectDTO>> resultMap = new LinkedHashMap<>(16);
        for (Long objId : dyIdList) {
            // The answers are copied so that putTotal inserts into a HashMap owned by this method,
            // not into the map returned by getObjResultMap.
            HashMap<Long, ResultObjectDTO> results = new HashMap<>(evalOnlineMobFormService.getObjResultMap(view, objId, false));
            putTotal(content, objId, results);
            // Writing back means objects never opened (whose answers came from the stored
            // sub-task) and the computed totals are both in the page cache for later reads.
            view.getPageCache().put(String.valueOf(objId), SerializationUtils.serializeToBase64(results));
            resultMap.put(objId, new ArrayList<>(results.values()));
        }
        return resultMap;
    }

    /**
     * 按指标评价全部提交：页面各被评对象（cache_evalobj）对这些指标的答案
     */
    public Map<Long, List<ResultObjectDTO>> mulSaveResDtoMap(IFormView view, List<Long> indicatorIds,
            LoginParamDTO loginParam, DynamicObject evalTask, DynamicObject content) {
        // Relies on the page having cached cache_evalobj; only its keys, the object ids, are used.
        Map<Long, List<String>> evalObjs = SerializationUtils.deSerializeFromBase64(view.getPageCache().get("cache_evalobj"));
        Map<Long, List<ResultObjectDTO>> resultMap = new LinkedHashMap<>(16);
        // The answers are only filtered to the given indicators; the total is not recalculated on
        // this path.
        for (Long objId : evalObjs.keySet()) {
            resultMap.put(objId, evalOnlineMobFormService.getObjResultMap(view, objId, false).values().stream()
                    .filter(result -> indicatorIds.contains(result.getIndicatorId())).collect(Collectors.toList()));
        }
        return resultMap;
    }

    /**
     * 任务不在进行中（确认后）：显示任务状态的错误页面
     */
    public void evalTaskRollback(IFormView view) {
        // showErrorPage is passed to LoginEvalInfoServiceHelper as the callback it uses to show
        // the outcome of the task status check.
        LoginEvalInfoServiceHelper.handleTaskStatusValidate(view, EvalOnlineButtonFormService::showErrorPage);
    }

    /**
     * 已不是评估人（确认后）：显示错误页面
     */
    public void evaluatorDelRollBack(IFormView view) {
        // Reloading the login parameter also rewrites cache_evaluatorenum.
        LoginParamDTO loginParam = evalOnlineMobFormService.getLoginParam(view);
        DynamicObject evalTask = evalViewDomainService.getEvalTaskById(loginParam.getEvalTaskId(), loginParam.getEvalContentId());
        DynamicObject content = evalViewDomainService.getEvalContentById(loginParam.getEvalTaskId(), loginParam.getEvalContentId());
        // Passing 0L skips the object-level status check. Only the evaluator-removed message is
        // used; if that check now passes, the empty string makes showErrorPage restore the
        // content.
        showErrorPage(view, new EvalTaskComValidatorService().evalOnlineComValid(view, loginParam, 0L, evalTask, content)
                .getOrDefault(EvalValidTypeEnum.EVALUATOR_DEL_ENUM.getCode(), ""));
    }

    /**
     * 错误信息显示于错误页面（errorflex，PC 或移动端的），评价布局（contentflex）关闭；无错误时反之
     */
    private static void showErrorPage(IFormView view, String errorMsg) {
        // An empty message means the error no longer applies, so the evaluation layout is shown
        // again.
        if (HRStringUtils.isEmpty(errorMsg)) {
            view.setVisible(Boolean.FALSE, "errorflex");
            view.setVisible(Boolean.TRUE, "contentflex");
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        // Form IDs ending in "_mobile" get the mobile error page; every other form gets the PC
        // one.
        showParameter.setFormId(view.getFormShowParameter().getFormId().endsWith("_mobile") ? "soeem_loginerrorpage_m"
                : "soeem_loginerrorpage_pc");
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        // The error page opens inside the errorflex container rather than as a separate page.
        showParameter.getOpenStyle().setTargetKey("errorflex");
        showParameter.setCustomParam("errorMsg", errorMsg);
        view.showForm(showParameter);
        view.setVisible(Boolean.TRUE, "errorflex");
        view.setVisible(Boolean.FALSE, "contentflex");
    }
}
