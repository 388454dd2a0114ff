/*
 * Supports the online evaluation pages on PC and mobile. It resolves the login parameters and the
 * evaluator kind, which is cached as cache_evaluatorenum. It reads sub-task statuses and answers,
 * and caches answers read from the indicator pages under the object id as a base64 map from
 * indicator id to ResultObjectDTO; for real-name evaluators it also saves those answers as drafts.
 * Loading a mobile tab builds child forms through EvalViewFormService and caches the opened page
 * ids under the tab key. Field handlers show or hide the reason field and check score ranges.
 * Changed answers are pushed into the parent page's cache, and "donothing" is invoked there so the
 * parent can recalculate the total. Many methods call getLoginParam, which rewrites
 * cache_evaluatorenum on every call.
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
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.bill.MobileBillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.bes.business.domain.evalpreview.EvalViewDomainServiceImpl;
import kd.hrmp.bes.business.domain.login.LoginBizParamDomainService;
import kd.hrmp.bes.common.dto.LoginParamDTO;
import kd.hrmp.bes.common.dto.ResultObjectDTO;
import kd.sihc.soeem.common.constants.EvalPreviewConstants;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 在线评价（PC、移动端）：登录参数与评估人身份，评估人子任务的状态与答案，指标页答案的缓存与草稿保存，
 * 移动端页签（被评对象详情、分组指标页，或单个指标的被评对象页），答案字段的显示与校验，总分
 */
public class EvalOnlineMobFormService implements EvalPreviewConstants {

    /**
     * 移动端被评对象详情、分组指标、单个指标的被评对象页面
     */
    private static final String OBJECT_INFO_FORM = "soeem_evalonlinem_objinfo";

    private static final String GROUP_FORM = "soeem_evalonlinem_group";

    private static final String MUL_FORM = "soeem_evalonlinem_mul";

    /**
     * 指标页上的答案字段
     */
    private static final List<String> ANSWER_FIELDS = Arrays.asList("singlechoice", "multiplechoice", "score",
            "shortanswer", "reason");

    private static final String PROJECT = "sihc-soeem-business";

    private final EvalViewDomainServiceImpl evalViewDomainService = new EvalViewDomainServiceImpl();

    /**
     * 页面的登录参数（任务、评价内容、评估人），并缓存评估人身份cache_evaluatorenum：1 模拟评价，2 实名任务的评估人，
     * 7 匿名任务的评估人，8 匿名账号
     */
    public LoginParamDTO getLoginParam(IFormView view) {
        LoginParamDTO loginParam = LoginBizParamDomainService.getInstance().getLoginParam(view.getFormShowParameter());
        // When the "imitate" custom parameter is present, the kind stays "1" and no task is
        // loaded.
        String evaluatorEnum = "1";
        if (view.getFormShowParameter().getCustomParam("imitate") == null) {
            // The task is looked up only when both the task id and the content id are known.
            DynamicObject evalTask = loginParam.getEvalTaskId() == null || loginParam.getEvalContentId() == null ? null
                    : evalViewDomainService.getEvalTaskById(loginParam.getEvalTaskId(), loginParam.getEvalContentId());
            // Evaluator type "3" yields "8" whatever the task's real-name setting.
            if (HRStringUtils.equals("3", loginParam.getEvaluatorType())) {
                evaluatorEnum = "8";
            } else {
                // Only realorcryptonym "1" yields "2"; any other value, or a missing task, yields
                // "7".
                evaluatorEnum = evalTask != null && HRStringUtils.equals("1", evalTask.getString("realorcryptonym")) ? "2" : "7";
            }
        }
        // The value is overwritten on each call; cacheDataOrSave and the button service read it to
        // decide whether to save drafts or write immediately.
        view.getPageCache().put("cache_evaluatorenum", evaluatorEnum);
        return loginParam;
    }

    /**
     * 评估人子任务的状态，按被评对象（无状态的为B 待评价）
     */
    public Map<Long, String> getEvalSubStatusMap(IFormView view, long evalTaskId, long evalContentId,
            String evalObjType, LoginParamDTO loginParam) {
        Map<Long, String> statusMap = new HashMap<>(16);
        for (DynamicObject subTask : evalViewDomainService.getEvalSubTasks(evalTaskId, evalContentId, loginParam)) {
            String status = subTask.getString("taskstatus");
            // Sub-tasks are keyed by the evaluated object id for the given object type; if two
            // sub-tasks share an object, the later one wins.
            statusMap.put(EvalViewDomainServiceImpl.getObjId(subTask, evalObjType), status == null ? "B" : status);
        }
        return statusMap;
    }

    /**
     * 页面所知的子任务状态：已保存的状态，本页面中提交或放弃的（onestatus+被评对象ID）优先
     */
    public Map<Long, String> getSubTaskStatusMap(IFormView view, DynamicObject evalTask) {
        LoginParamDTO loginParam = getLoginParam(view);
        // The content id comes from the login parameter, while the task id and object type come
        // from evalTask.
        Map<Long, String> statusMap = getEvalSubStatusMap(view, evalTask.getLong("id"), loginParam.getEvalContentId(),
                evalTask.getString("evaledobjtype"), loginParam);
        // A status recorded on this page wins over the stored one. For example, a stored {5: B}
        // with onestatus5 = C gives {5: C}; objects that exist only in the cache are not added.
        statusMap.replaceAll((objId, status) -> Objects.toString(view.getPageCache().get("onestatus" + objId), status));
        return statusMap;
    }

    /**
     * 评价答案：按对象评价时为该被评对象的答案（按指标ID），按指标评价时为各被评对象对该指标的答案（按被评对象ID）；
     * 已提交、已放弃的取保存的答案，否则先取页面缓存的答案
     */
    public Map<Long, ResultObjectDTO> getResultObjectDTOMap(IFormView view, String status, long evalTaskId,
            long evalContentId, String evalObjType, String responseMode, DynamicObject dyn) {
        // Submitted and waived answers are always read from the stored sub-task, bypassing any
        // page cache.
        boolean stored = HRStringUtils.equals("C", status) || HRStringUtils.equals("D", status);
        if (HRStringUtils.equals("1", responseMode)) {
            // The answers are copied into a new HashMap, so callers such as putTotal may change
            // the result.
            return new HashMap<>(getObjResultMap(view, dyn.getLong("id"), stored));
        }
        Map<Long, ResultObjectDTO> results = new HashMap<>(16);
        // In indicator mode the object list comes from cache_evalobj; when it is missing, the
        // result is an empty map.
        Map<Long, List<String>> evalObjs = SerializationUtils.deSerializeFromBase64(view.getPageCache().get("cache_evalobj"));
        if (evalObjs != null) {
            for (Long objId : evalObjs.keySet()) {
                // Only this indicator's answer is taken from each object; objects without one are
                // left out. Objects with no cached answers are loaded from the stored sub-tasks
                // one by one.
                ResultObjectDTO result = getObjResultMap(view, objId, stored).get(dyn.getLong("id"));
                if (result != null) {
                    results.put(objId, result);
                }
            }
        }
        return results;
    }

    /**
     * 一个被评对象的答案（按指标ID）：页面缓存的（stored 为否时），否则评估人子任务保存的，都没有时为空
     */
    public Map<Long, ResultObjectDTO> getObjResultMap(IFormView view, long objId, boolean stored) {
        Map<Long, ResultObjectDTO> cached = SerializationUtils.deSerializeFromBase64(view.getPageCache().get(String.valueOf(objId)));
        // Cached answers are used only when stored is false; otherwise, or when nothing is cached,
        // the stored sub-task is read.
        if (!stored && cached != null) {
            return cached;
        }
        LoginParamDTO loginParam = getLoginParam(view);
        DynamicObject evalContent = evalViewDomainService.getEvalContentById(loginParam.getEvalTaskId(),
                loginParam.getEvalContentId());
        // The first sub-task whose object id matches is used; with none, a new empty map is
        // returned.
        return evalViewDomainService.getEvalSubTasks(loginParam.getEvalTaskId(), loginParam.getEvalContentId(), loginParam)
                .stream().filter(subTask -> EvalViewDomainServiceImpl.getObjId(subTask,
                        evalContent.getString("evaledobjtype")) == objId)
                .findFirst().map(evalViewDomainService::getSubTaskResult).orElse(new HashMap<>(1));
    }

    /**
     * 读取指标页（pageIds）的答案，并入被评对象已缓存或已保存的答案，按被评对象缓存于页面（被评对象ID：指标ID到答案）；
     * 实名任务的评估人（逐个保存、提交）同时把待评价子任务的答案保存为草稿
     */
    public void cacheDataOrSave(IFormView view, DynamicObject evalTask, DynamicObject evalContent, List<String> pageIds) {
        // A LinkedHashMap keeps the objects in the order their rows appear on the pages.
        Map<Long, Map<Long, ResultObjectDTO>> pageResults = new LinkedHashMap<>(16);
        for (String pageId : pageIds) {
            IFormView page = view.getView(pageId);
            // Page ids with no open view are skipped.
            if (page == null) {
                continue;
            }
            for (DynamicObject row : page.getModel().getEntryEntity("entryentity")) {
                if (row.get("indicatorid") != null) {
                    // Rows are grouped by evnlonobjid, so a by-indicator page can fill answers for
                    // several objects in one pass. Only rows with an indicatorid are read.
                    pageResults.computeIfAbsent(row.getLong("evnlonobjid"), objId -> new HashMap<>(16))
                            .put(row.getLong("indicatorid"), toResult(row));
                }
            }
        }
        Map<Long, List<ResultObjectDTO>> drafts = new HashMap<>(16);
        for (Map.Entry<Long, Map<Long, ResultObjectDTO>> objResults : pageResults.entrySet()) {
            String key = String.valueOf(objResults.getKey());
            // Cached or stored answers form the base, and page rows override them per indicator.
            // For example, {i1: a, i2: b} merged with a page row i2: b' gives {i1: a, i2: b'}.
            Map<Long, ResultObjectDTO> results = new HashMap<>(getObjResultMap(view, objResults.getKey(), false));
            results.putAll(objResults.getValue());
            view.getPageCache().put(key, SerializationUtils.serializeToBase64(results));
            drafts.put(objResults.getKey(), new ArrayList<>(results.values()));
        }
        LoginParamDTO loginParam = getLoginParam(view);
        String evaluatorEnum = view.getPageCache().get("cache_evaluatorenum");
        // Drafts are saved only for evaluator kind "2", and only when some page row was read.
        if (!HRStringUtils.equals("2", evaluatorEnum) || drafts.isEmpty()) {
            return;
        }
        String evalObjType = evalTask.getString("evaledobjtype");
        Map<Long, String> statusMap = getEvalSubStatusMap(view, evalTask.getLong("id"), evalContent.getLong("id"),
                evalObjType, loginParam);
        Map<Long, String> draftStatus = new HashMap<>(16);
        // Only objects still at status B get a status entry, set to B; objects already submitted
        // or waived are passed without one.
        drafts.keySet().stream().filter(objId -> "B".equals(statusMap.get(objId))).forEach(objId -> draftStatus.put(objId, "B"));
        evalViewDomainService.mulUpdateSubTaskResultEntry(evaluatorEnum, evalObjType, loginParam, drafts, draftStatus,
                evalTask, evalContent);
    }

    /**
     * Blank text fields and a blank score become null, and the short-answer field is stored as the
     * DTO's evaluate value.
     */
    private static ResultObjectDTO toResult(DynamicObject row) {
        ResultObjectDTO result = new ResultObjectDTO();
        result.setIndicatorId(row.getLong("indicatorid"));
        result.setIndicatorType(row.getString("indicatortype"));
        result.setIndicatorClassify(row.getString("indicatorclassify"));
        result.setSingleChoice(emptyToNull(row.getString("singlechoice")));
        result.setMultipleChoice(emptyToNull(row.getString("multiplechoice")));
        result.setNumerical(HRStringUtils.isEmpty(row.getString("score")) ? null : row.getBigDecimal("score"));
        result.setEvaluate(emptyToNull(row.getString("shortanswer")));
        result.setReason(emptyToNull(row.getString("reason")));
        return result;
    }

    private static String emptyToNull(String text) {
        return HRStringUtils.isEmpty(text) ? null : text;
    }

    /**
     * 页签在页签列表中的序号（自1起）
     */
    public int getCurNum(List<String> tabPageIds, String tabKey) {
        // A tab key not in the list gives 0, because indexOf returns -1.
        return tabPageIds.indexOf(tabKey) + 1;
    }

    /**
     * 无总分指标时的总分：各指标答案分值之和，按分值精度
     */
    public String getTotalValue(int scoreAccuracy, Map<Long, ResultObjectDTO> evalSubResultEntry) {
        // Classify-"2" answers and answers without a number are excluded. For example, 3.5 + 4.25
        // at one decimal gives "7.8", and no answers at two decimals gives "0.00".
        return evalSubResultEntry.values().stream()
                .filter(result -> !HRStringUtils.equals("2", result.getIndicatorClassify()) && result.getNumerical() != null)
                .map(ResultObjectDTO::getNumerical).reduce(BigDecimal.ZERO, BigDecimal::add)
                .setScale(scoreAccuracy, RoundingMode.HALF_UP).toPlainString();
    }

    /**
     * 移动端加载页签：按对象评价时显示该被评对象的详情与分组指标页，按指标评价时显示该指标的被评对象页（总分指标页
     * 先缓存各被评对象的总分）
     */
    public void loadCurTabPage(IFormView view, String tabKey, LoginParamDTO loginParam, long evalTaskId,
            long evalContentId, DynamicObject evalTask, DynamicObject evalContent, String evalObjType, String responseMode) {
        String[] tabKeys = tabKey.split("_");
        // A tab key with three "_"-separated parts carries the id in its middle part; for example
        // "tab_123_x" gives 123. Any other key reads the id from the model field tabpageinfoid.
        long dyId = tabKeys.length == 3 ? Long.parseLong(tabKeys[1])
                : view.getModel().getDataEntity().getLong("tabpageinfoid");
        Map<Long, String> statusMap = getEvalSubStatusMap(view, evalTaskId, evalContentId, evalObjType, loginParam);
        List<DynamicObject> evalObjList = evalViewDomainService.getEvalObjByEntryId(evalContent,
                "1".equals(view.getPageCache().get("cache_evaluatorenum")) ? null : statusMap);
        List<Pair<String, List<DynamicObject>>> indList = evalViewDomainService.getEvalIndGroupByContent(evalContent);
        Map<Long, List<DynamicObject>> optionMap = evalViewDomainService.getEvalIndOptionByContent(evalContent);
        Map<Boolean, List<String>> discMap = evalViewDomainService.getEvalDiscByContent(evalContent);
        int scoreAccuracy = evalContent.getInt("scoreaccuracy");
        if (HRStringUtils.equals("1", responseMode)) {
            DynamicObject evalObj = evalObjList.stream().filter(obj -> obj.getLong("id") == dyId).findFirst().orElse(null);
            // If the id matches no listed object, nothing is shown.
            if (evalObj == null) {
                return;
            }
            // A status recorded on this page (onestatus) is preferred to the stored one.
            String status = Objects.toString(view.getPageCache().get("onestatus" + dyId), statusMap.get(dyId));
            Map<Long, ResultObjectDTO> results = getResultObjectDTOMap(view, status, evalTaskId, evalContentId,
                    evalObjType, responseMode, evalObj);
            // 已放弃的评价没有分数合计
            Map<Long, ResultObjectDTO> total = "D".equals(status) ? null
                    : new EvalOnlineButtonFormService().putTotal(evalContent, dyId, results);
            boolean isTotalShow = new EvalViewFormService().isPerTotalShow(responseMode,
                    evalContent.getString("indicatorevaltype"));
            // cache_total is cleared when the per-object total is hidden. Otherwise it holds the
            // total indicator's value, or the plain sum of the answer values when no total result
            // exists.
            view.getPageCache().put("cache_total", !isTotalShow ? null : total != null
                    ? total.get(dyId).getNumerical().toPlainString() : getTotalValue(scoreAccuracy, results));
            // Evaluator kinds in GNETASKANONTYPE keep the buttons as they are; only the other
            // kinds are set up for saving and submitting object by object.
            if (!GNETASKANONTYPE.contains(view.getPageCache().get("cache_evaluatorenum"))) {
                setOneBtnVis(view, evalTask);
            }
            showOnePageInfo(view, tabKey, status, evalObjType, results, evalObj, indList, optionMap, discMap, scoreAccuracy);
        } else {
            // Searches every group for the indicator whose id is dyId; the group name is cached
            // first because setMulPageInfo reads cache_groupname.
            for (Pair<String, List<DynamicObject>> group : indList) {
                for (DynamicObject indicator : group.getValue()) {
                    if (indicator.getLong("id") == dyId) {
                        view.getPageCache().put("cache_groupname", group.getKey());
                        // A status cached as cache_mulstatus is preferred to the one derived from
                        // all sub-task statuses.
                        String status = Objects.toString(view.getPageCache().get("cache_mulstatus"),
                                new EvalViewFormService().getMulStatus(statusMap));
                        Map<Long, ResultObjectDTO> results = getResultObjectDTOMap(view, status, evalTaskId,
                                evalContentId, evalObjType, responseMode, indicator);
                        if (HRStringUtils.equals("2", indicator.getString("indicatorclassify"))
                                && HRStringUtils.equals("C", indicator.getString("indicatortype"))) {
                            // On the total indicator's page, the objects' totals are cached
                            // through EvalViewFormService before the page is built.
                            new EvalViewFormService().putTotalScoreCache(view, indList.stream().flatMap(indGroup ->
                                    indGroup.getValue().stream()).map(ind -> ind.getLong("id")).collect(Collectors.toList()),
                                    evalContent);
                        }
                        setMulPageInfo(view, tabKey, status, results, evalObjList, indicator, optionMap, discMap,
                                scoreAccuracy);
                    }
                }
            }
        }
    }

    /**
     * 移动端按对象评价的页签：被评对象详情页，其后每个指标分组一页，各在页签容器tabconflex的面板“flexpan+页签+序号”中；
     * 页面ID缓存于页签标识。已提交、已放弃的只读，且不可再保存、提交
     */
    public void showOnePageInfo(IFormView view, String tabPageId, String status, String evalObjType,
            Map<Long, ResultObjectDTO> evalSubResultEntry, DynamicObject evalObj,
            List<Pair<String, List<DynamicObject>>> indList, Map<Long, List<DynamicObject>> optionMap,
            Map<Boolean, List<String>> discMap, int scoreAccuracy) {
        OperationStatus operationStatus = pageStatus(status);
        // Submitted and waived evaluations open read-only and hide all four action buttons; other
        // statuses leave the buttons unchanged here.
        if (operationStatus == OperationStatus.VIEW) {
            view.setVisible(false, "btn_save", "btn_submit", "btn_waiver", "btn_annowaiver");
        }
        MobileBillShowParameter objectInfo = new MobileBillShowParameter();
        objectInfo.setFormId(OBJECT_INFO_FORM);
        objectInfo.setStatus(operationStatus);
        objectInfo.setCustomParam("evaledobjtype", evalObjType);
        // A missing status is passed as "B".
        objectInfo.setCustomParam("status", status == null ? "B" : status);
        objectInfo.setCustomParam("paramdyn", SerializationUtils.serializeToBase64(evalObj));
        objectInfo.setCustomParam("discMapStr", discMapParam(discMap));
        // Capacity is one detail page plus one page per indicator group.
        List<FormShowParameter> pages = new ArrayList<>(indList.size() + 1);
        pages.add(objectInfo);
        pages.addAll(EvalViewFormService.groupParameters(MobileBillShowParameter::new, GROUP_FORM, operationStatus,
                indList, optionMap, evalObj.getLong("id"), scoreAccuracy,
                evalSubResultEntry == null || evalSubResultEntry.isEmpty() ? null : evalSubResultEntry));
        // The pages fill panels starting at index 0; the returned page ids are cached as JSON
        // under the tab key.
        List<String> pageIds = EvalViewFormService.showInPanels(view, "tabconflex", "flexpan" + tabPageId, 0, pages);
        view.getPageCache().put(tabPageId, SerializationUtils.toJsonString(pageIds));
    }

    /**
     * 移动端按指标评价的页签：表头显示该指标，面板“flexpan+页签+1”中为该指标的全部被评对象页；页面ID（本页面、被评对象页）
     * 缓存于页签标识
     */
    public void setMulPageInfo(IFormView view, String tabPageId, String status, Map<Long, ResultObjectDTO> evalSubResultEntry,
            List<DynamicObject> evalObjList, DynamicObject indicator, Map<Long, List<DynamicObject>> optionMap,
            Map<Boolean, List<String>> discMap, int scoreAccuracy) {
        // The indicator heading is prefixed with the current number and a dot, for example "3.".
        new EvalViewFormService().setMulIndicatorInfo(view, indicator, view.getModel().getValue("curnum") + ".",
                view.getPageCache().get("cache_groupname"));
        MobileBillShowParameter page = EvalViewFormService.childParameter(new MobileBillShowParameter(), MUL_FORM,
                pageStatus(status), scoreAccuracy,
                evalSubResultEntry == null || evalSubResultEntry.isEmpty() ? null : evalSubResultEntry);
        page.setCustomParam("paramdyn", SerializationUtils.serializeToBase64(new ArrayList<>(evalObjList)));
        page.setCustomParam("indicator", SerializationUtils.serializeToBase64(indicator));
        List<DynamicObject> options = optionMap.get(indicator.getLong("id"));
        // The options parameter is set only when the indicator has options.
        if (options != null) {
            page.setCustomParam("optionmap", SerializationUtils.serializeToBase64(new ArrayList<>(options)));
        }
        page.setCustomParam("discMapStr", discMapParam(discMap));
        List<String> pageIds = new ArrayList<>(2);
        // This page's own id comes first, then the child page, which is shown starting at panel
        // index 1.
        pageIds.add(view.getPageId());
        pageIds.addAll(EvalViewFormService.showInPanels(view, "tabconflex", "flexpan" + tabPageId, 1,
                Collections.singletonList(page)));
        view.getPageCache().put(tabPageId, SerializationUtils.toJsonString(pageIds));
    }

    private static OperationStatus pageStatus(String status) {
        // C and D open as VIEW; every other status, including null, opens as EDIT.
        return HRStringUtils.equals("C", status) || HRStringUtils.equals("D", status) ? OperationStatus.VIEW
                : OperationStatus.EDIT;
    }

    private static String discMapParam(Map<Boolean, List<String>> discMap) {
        // The map and its lists are copied into a HashMap and ArrayLists before being serialised.
        HashMap<Boolean, List<String>> discontent = new HashMap<>(2);
        discMap.forEach((shown, items) -> discontent.put(shown, new ArrayList<>(items)));
        return SerializationUtils.serializeToBase64(discontent);
    }

    /**
     * 移动端逐个评价的按钮：保存、提交，任务允许时放弃
     */
    public void setOneBtnVis(IFormView view, DynamicObject evalTask) {
        view.setVisible(true, "btn_save", "btn_submit");
        // Waiver is shown only when the task's allow value is "1"; otherwise it is hidden.
        view.setVisible(HRStringUtils.equals("1", evalTask.getString("allow")), "btn_waiver");
    }

    /**
     * 指标页各行填入答案（keyField：按对象评价为 indicatorid，按指标评价为 evnlonobjid）
     */
    public void setPageEntryValue(IFormView view, String layout, Map<Long, ResultObjectDTO> evalSubResultEntry,
            String keyField) {
        // With a null map nothing is filled. Rows are matched on keyField, and rows with no answer
        // are left untouched.
        if (evalSubResultEntry == null) {
            return;
        }
        for (int index = 0; index < view.getModel().getEntryRowCount("entryentity"); index++) {
            long key = view.getModel().getEntryRowEntity("entryentity", index).getLong(keyField);
            setPageEntryLineValue(view, layout, evalSubResultEntry.get(key), index);
        }
    }

    /**
     * 指标页一行填入答案：单选、多选（以逗号分隔）的选项，分数，简答，理由；选项按钮的布局（10 通栏）不影响所选
     */
    public void setPageEntryLineValue(IFormView view, String layout, ResultObjectDTO result, int index) {
        if (result == null) {
            return;
        }
        // All five fields are written, so a null value in the DTO clears the matching field on the
        // row.
        view.getModel().setValue("singlechoice", result.getSingleChoice(), index);
        view.getModel().setValue("multiplechoice", result.getMultipleChoice(), index);
        view.getModel().setValue("score", result.getNumerical(), index);
        view.getModel().setValue("shortanswer", result.getEvaluate(), index);
        view.getModel().setValue("reason", result.getReason(), index);
    }

    /**
     * 打开指标页后：分数按分值精度显示，需要理由的行（指标要求、选中需要原因的选项或已填理由）显示评估理由
     */
    public void setAssignInfoVisible(IFormView view, int scoreAccuracy) {
        CardEntry cardEntry = view.getControl("entryentity");
        for (int index = 0; index < view.getModel().getEntryRowCount("entryentity"); index++) {
            DynamicObject row = view.getModel().getEntryRowEntity("entryentity", index);
            if (!HRStringUtils.isEmpty(row.getString("score"))) {
                // Only filled scores are rescaled to scoreaccuracy, rounding half up.
                view.getModel().setValue("score", row.getBigDecimal("score").setScale(scoreAccuracy, RoundingMode.HALF_UP), index);
            }
            if (isReasonShown(row)) {
                // This only ever shows the reason field; rows that need no reason keep their
                // current visibility.
                cardEntry.setChildVisible(true, index, "cardentryreason");
            }
        }
    }

    /**
     * 选中选项后：需要理由时显示评估理由，否则（指标不要求理由时）隐藏
     */
    public void setInfoVisible(IFormView view, PropertyChangedArgs args) {
        String name = args.getProperty().getName();
        if (!"singlechoice".equals(name) && !"multiplechoice".equals(name)) {
            return;
        }
        // Only the first changed row is handled.
        int index = args.getChangeSet()[0].getRowIndex();
        CardEntry cardEntry = view.getControl("entryentity");
        // Unlike setAssignInfoVisible, this call also hides the field when no reason is needed.
        cardEntry.setChildVisible(isReasonShown(view.getModel().getEntryRowEntity("entryentity", index)), index,
                "cardentryreason");
    }

    private static boolean isReasonShown(DynamicObject row) {
        List<String> chosen = new ArrayList<>(10);
        if (!HRStringUtils.isEmpty(row.getString("singlechoice"))) {
            chosen.add(row.getString("singlechoice"));
        }
        if (!HRStringUtils.isEmpty(row.getString("multiplechoice"))) {
            chosen.addAll(Arrays.asList(row.getString("multiplechoice").split(",")));
        }
        String needReason = row.getString("needreasonopts");
        // A reason is needed when the indicator requires one, when a reason is already filled, or
        // when any chosen option is in needreasonopts. For example, needreasonopts "2,4" with
        // multiple choice "1,4" gives true.
        return row.getBoolean("isresrequired") || !HRStringUtils.isEmpty(row.getString("reason"))
                || !HRStringUtils.isEmpty(needReason) && chosen.stream().anyMatch(Arrays.asList(needReason.split(","))::contains);
    }

    /**
     * 分数回传前：超出数值题分值范围的不接受
     */
    public void setFiledMessage(IFormView view, BeforeFieldPostBackEvent event) {
        // Non-score fields and empty values are accepted without a check.
        if (!"score".equals(event.getKey()) || event.getValue() == null || HRStringUtils.isEmpty(event.getValue().toString())) {
            return;
        }
        DynamicObject row = view.getModel().getEntryRowEntity("entryentity", event.getRowIndex());
        // Rows without a minimum have no range check; when a minimum is set, a maximum is expected
        // too.
        if (row == null || row.get("minimum") == null) {
            return;
        }
        BigDecimal score = new BigDecimal(event.getValue().toString());
        // Both bounds are inclusive. With a range of 0 to 10, the value 12 shows "0 - 10" and the
        // postback is cancelled.
        if (score.compareTo(row.getBigDecimal("minimum")) < 0 || score.compareTo(row.getBigDecimal("maximum")) > 0) {
            view.showTipNotification(String.format(ResManager.loadKDString("分值范围：%1$s - %2$s，请重新填写。",
                    "EvalOnlineMobFormService_0", PROJECT), row.getBigDecimal("minimum").toPlainString(),
                    row.getBigDecimal("maximum").toPlainString()));
            event.setCancel(true);
        }
    }

    /**
     * 按对象评价的分组指标页答案变化：更新上级页面缓存的该被评对象答案，并让上级页面重算总分（donothing）
     */
    public void sendParentViewResultDto(PropertyChangedArgs args, IFormView view) {
        IFormView parentView = view.getParentView();
        // Nothing happens without a parent page or for fields other than the answer fields.
        if (parentView == null || !ANSWER_FIELDS.contains(args.getProperty().getName())) {
            return;
        }
        // Only the first changed row is copied to the parent.
        DynamicObject row = args.getChangeSet()[0].getDataEntity();
        String key = String.valueOf(row.getLong("evnlonobjid"));
        Map<Long, ResultObjectDTO> cached = SerializationUtils.deSerializeFromBase64(parentView.getPageCache().get(key));
        // The parent's cache is updated only if it already holds this object. The donothing
        // operation below is invoked in either case.
        if (cached != null) {
            cached.put(row.getLong("indicatorid"), toResult(row));
            parentView.getPageCache().put(key, SerializationUtils.serializeToBase64(cached));
        }
        // The parent's "donothing" operation is the hook that recalculates the total, as the
        // button service's deFocusCalcTotalScore describes.
        parentView.invokeOperation("donothing");
        view.sendFormAction(parentView);
    }

    /**
     * 按指标评价的总分指标页：各被评对象的分数为上级页面缓存的总分（totalscore）
     */
    public void mulPerTotalScoreSetValue(IFormView view) {
        // Only the page of the total indicator (classify "2", type "C") is filled.
        DynamicObject indicator = SerializationUtils.deSerializeFromBase64(view.getFormShowParameter().getCustomParam("indicator"));
        if (!HRStringUtils.equals("2", indicator.getString("indicatorclassify"))
                || !HRStringUtils.equals("C", indicator.getString("indicatortype"))) {
            return;
        }
        // The parent's totalscore map is keyed by object id; objects without an entry keep their
        // current score.
        Map<Long, BigDecimal> totals = SerializationUtils.deSerializeFromBase64(view.getParentView().getPageCache().get("totalscore"));
        for (int index = 0; index < view.getModel().getEntryRowCount("entryentity"); index++) {
            BigDecimal total = totals.get(view.getModel().getEntryRowEntity("entryentity", index).getLong("evnlonobjid"));
            if (total != null) {
                view.getModel().setValue("score", total, index);
            }
        }
    }

    /**
     * 各被评对象的总分指标答案（评价内容有总分指标时）
     */
    public Map<Long, ResultObjectDTO> updateTotalScore(DynamicObject evalContent, Map<Long, List<ResultObjectDTO>> resultMap) {
        Map<Long, ResultObjectDTO> totals = new HashMap<>(16);
        EvalOnlineButtonFormService buttonFormService = new EvalOnlineButtonFormService();
        for (Long objId : resultMap.keySet()) {
            // Each call computes only the given object's total from the full map.
            Map<Long, ResultObjectDTO> total = buttonFormService.calCulTotalScore(evalContent, resultMap, objId);
            // Objects of content with no total indicator are left out, so such content yields an
            // empty map.
            if (total != null) {
                totals.put(objId, total.get(objId));
            }
        }
        return totals;
    }

    /**
     * 各被评对象的答案换上算出的总分指标答案
     */
    public Map<Long, List<ResultObjectDTO>> reInstallSaveResultObjectDTOMap(Map<Long, List<ResultObjectDTO>> resultMap,
            Map<Long, ResultObjectDTO> objIdTotalResultObjectDTOMap) {
        // A new HashMap is returned, so the input's object order is not kept.
        Map<Long, List<ResultObjectDTO>> results = new HashMap<>(16);
        resultMap.forEach((objId, objResults) -> {
            List<ResultObjectDTO> withTotal = new ArrayList<>(objResults);
            ResultObjectDTO total = objIdTotalResultObjectDTOMap.get(objId);
            if (total != null) {
                // Any existing answer for the total indicator is removed and the computed one is
                // appended at the end. Objects without a computed total keep an unchanged copy of
                // their answers.
                withTotal.removeIf(result -> Objects.equals(result.getIndicatorId(), total.getIndicatorId()));
                withTotal.add(total);
            }
            results.put(objId, withTotal);
        });
        return results;
    }
}
