/*
 * Computes progress strings for the task tracking menu and opens the evaluation info drawer.
 * Progress counts rows from the object or evaluator track services, chosen by the content's
 * evaluated object type or the task's real-or-anonymous mode, and reports completed rows over
 * total rows. Drawer parameters are written to the soeem_evalinfodrawer application cache under
 * keys ending in the global session id, and the drawer form opens only after all keys are written.
 * setEvaluationInfoDrawer resets the type key so that a newly opened details page does not reuse
 * earlier values.
 */
package kd.sihc.soeem.business.domain.track;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.bes.business.domain.entityservice.evalsubtask.EvalTaskEntityService;
import kd.hrmp.bes.business.domain.entityservice.evalsubtask.track.TrackEvalObjOrgEntityService;
import kd.hrmp.bes.business.domain.entityservice.evalsubtask.track.TrackEvalObjPerEntityService;
import kd.hrmp.bes.business.domain.entityservice.evalsubtask.track.TrackEvaluatorAnonEntityService;
import kd.hrmp.bes.business.domain.entityservice.evalsubtask.track.TrackEvaluatorRealEntityService;

/**
 * <p>测评任务跟踪</p>
 * 跟踪菜单上各维度的评价进度：（评价全部完成的数量/总数），被测评对象按评估内容的被测评对象类型（10 人员，20 组织），
 * 评价者按任务的评价方式（1 实名，2 匿名）。
 */
public class EvalTrackListHelper {

    private static final String SOEEM_EVALINFODRAWER = "soeem_evalinfodrawer";

    /**
     * One shared task entity service, whereas the track services are created on each call.
     */
    private static final EvalTaskEntityService TASK_ENTITY_SERVICE = new EvalTaskEntityService();

    private EvalTrackListHelper() {
    }

    /**
     * 被测评对象维度的评价进度
     */
    public static String getEvalProgressByEvaluated(long taskId, long contentId) {
        // Reads the first contententryentity row of the queried task data to get the evaluated
        // object type.
        DynamicObject content = TASK_ENTITY_SERVICE.queryContentByTaskIdAndContentId(taskId, contentId)
                .getDynamicObjectCollection("contententryentity").get(0);
        // Type 20 selects organization track rows; any other value, including an empty one,
        // selects person track rows.
        return getProgress(HRStringUtils.equals("20", content.getString("evaledobjtype"))
                ? new TrackEvalObjOrgEntityService().queryByTaskIdAndContentId(taskId, contentId)
                : new TrackEvalObjPerEntityService().queryByTaskIdAndContentId(taskId, contentId));
    }

    /**
     * 评价者维度的评价进度
     */
    public static String getEvalProgressByEvaluator(long taskId, long contentId) {
        DynamicObject task = TASK_ENTITY_SERVICE.queryOneById(taskId);
        // Mode 2 selects anonymous evaluator track rows; any other value selects real-name rows.
        return getProgress(HRStringUtils.equals("2", task.getString("realorcryptonym"))
                ? new TrackEvaluatorAnonEntityService().queryByTaskIdAndContentId(taskId, contentId)
                : new TrackEvaluatorRealEntityService().queryByTaskIdAndContentId(taskId, contentId));
    }

    /** 评价全部完成（有评价且都已完成：已提交或已弃权）的跟踪行数/跟踪行数，已移除的评价者不计 */
    private static String getProgress(DynamicObject[] trackRows) {
        // Rows flagged removemark are left out of both the completed count and the total.
        List<DynamicObject> rows = Arrays.stream(trackRows).filter(row -> !row.getBoolean("removemark"))
                .collect(Collectors.toList());
        // A row is complete when it has at least one evaluation and all of them are done. Among
        // three remaining rows with 2/2, 1/3 and 0/0, only the first counts, giving "(1/3)".
        long completed = rows.stream().filter(row -> row.getLong("totalevalnum") > 0
                && row.getLong("completeevalnum") == row.getLong("totalevalnum")).count();
        return "(" + completed + "/" + rows.size() + ")";
    }

    /**
     * 详情页打开时清空评价信息抽屉的缓存，抽屉打开时不展示上一次的评价信息
     */
    public static void setEvaluationInfoDrawer(IFormView view) {
        // Only the type key is reset to null; the other keys keep their old values until the next
        // open overwrites them.
        AppCache.get(SOEEM_EVALINFODRAWER).put("type" + RequestContext.get().getGlobalSessionId(), null);
    }

    /**
     * 按评估人打开评价信息抽屉：抽屉读取缓存中的任务、内容、被评估对象分录、评估人来源及评估人，展示评估明细
     */
    public static void showEvaluationInfoDrawerByEvaluator(IFormView view, Map<String, Object> paramMap) {
        IAppCache appCache = AppCache.get(SOEEM_EVALINFODRAWER);
        // Every key ends with the global session id, so users in different sessions do not read
        // each other's entries.
        String sessionId = RequestContext.get().getGlobalSessionId();
        // Type 1 marks the cached entry as the by-evaluator view.
        appCache.put("type" + sessionId, "1");
        appCache.put("id" + sessionId, paramMap.get("id"));
        appCache.put("evaltask" + sessionId, paramMap.get("evaltask"));
        appCache.put("taskcontentid" + sessionId, paramMap.get("taskcontentid"));
        appCache.put("evaluatorsource" + sessionId, paramMap.get("evaluatorsource"));
        // The evaluated entry id is stored as text, while the other values are stored as passed
        // in.
        appCache.put("evaluatedentryid" + sessionId, String.valueOf(paramMap.get("evaluatedentryid")));
        appCache.put("evaluatorid" + sessionId, paramMap.get("evaluatorid"));
        showEvaluationInfoDrawer(view);
    }

    /**
     * 按指标打开评价信息抽屉：抽屉读取缓存中的任务、内容、跟踪行及其分录、评估人来源、评估人、指标及实名/匿名，展示该指标的评价明细
     */
    public static void showEvaluationInfoDrawerByIndicator(IFormView view, Map<String, Object> paramMap) {
        IAppCache appCache = AppCache.get(SOEEM_EVALINFODRAWER);
        String sessionId = RequestContext.get().getGlobalSessionId();
        appCache.put("type" + sessionId, "2");
        // Unlike the by-evaluator variant, ids are turned into Long here; a non-numeric value
        // makes Long.valueOf throw NumberFormatException before the drawer opens.
        appCache.put("id" + sessionId, toLong(paramMap.get("id")));
        appCache.put("objinfoentryid" + sessionId, toLong(paramMap.get("objinfoentryid")));
        appCache.put("evaltask" + sessionId, toLong(paramMap.get("evaltask")));
        appCache.put("taskcontentid" + sessionId, toLong(paramMap.get("taskcontentid")));
        appCache.put("evalindicatorentryid" + sessionId, toLong(paramMap.get("evalindicatorentryid")));
        appCache.put("evaluatorsource" + sessionId, paramMap.get("evaluatorsource"));
        Object evaluatorId = paramMap.get("evaluatorid");
        // The evaluator id is stored as text, or as null when absent, so that it never becomes the
        // string null.
        appCache.put("evaluatorid" + sessionId, evaluatorId == null ? null : String.valueOf(evaluatorId));
        appCache.put("realorcryptonym" + sessionId, paramMap.get("realorcryptonym"));
        showEvaluationInfoDrawer(view);
    }

    /** 页面缓存中的 id 为文本，抽屉按长整型读取 */
    private static Long toLong(Object value) {
        // Going through String accepts both numeric and text input, so Integer 5 and "5" both give
        // 5L.
        return value == null ? null : Long.valueOf(String.valueOf(value));
    }

    private static void showEvaluationInfoDrawer(IFormView view) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(SOEEM_EVALINFODRAWER);
        // Opens as a modal form. Callers fill the cache first because the drawer reads its
        // parameters from there, not from this show parameter.
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(parameter);
    }
}
