/*
 * Fills a drawer by reading values that were put in the soeem_evalinfodrawer app cache under keys
 * ending in the current global session id, then showing a detail form inside the flexpanelap
 * container. A type of "1" opens the evaluator review form with the task, content, source,
 * evaluated entry and evaluator ids. A type of "2" opens one of two indicator detail forms, chosen
 * by the evaluator source, and passes a wider set of ids. Any custom event refreshes the view. The
 * cache values must be written before this form creates its data, or the drawer stays empty.
 */
package kd.sihc.soeem.formplugin.web.evaluation.track;

import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.CustomEventArgs;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hrmp.bes.common.enums.EvalDataSourceEnum;

/**
 * @description 评估明细抽屉插件
 * soeem_evalinfodrawer 插件
 */
public class EvalInfoDrawerPlugin extends HRDynamicFormBasePlugin {
    /**
     * Cache region read in afterCreateNewData; code that writes the values must use this same
     * region name.
     */
    public static final String SOEEM_EVALINFODRAWER = "soeem_evalinfodrawer";

    /**
     * Any custom event, whatever its key or arguments, runs the view's refresh operation; the
     * arguments are never inspected.
     */
    public void customEvent(CustomEventArgs customEventArgs) {
        //收到自定义事件时刷新界面
        getView().invokeOperation("refresh");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        //获取传进来的type
        IAppCache iAppCache = AppCache.get(SOEEM_EVALINFODRAWER);
        // Every cache key is a fixed prefix plus the global session id, so values written under
        // one session are not read in another; for example prefix "type" and session "abc" give
        // the key "typeabc".
        String type = (String) iAppCache.get("type" + RequestContext.get().getGlobalSessionId(), String.class);
        // No type means no drill-down was requested, so nothing is shown.
        if(HRStringUtils.isEmpty(type)){
            return;
        }
        //取主键id
        Long pkValue = (Long) iAppCache.get("id" + RequestContext.get().getGlobalSessionId(), Long.class);
        //获取被评估人id
        Long objinfoentryid = (Long) iAppCache.get("objinfoentryid" + RequestContext.get().getGlobalSessionId(), Long.class);
        //获取评估任务id
        Long taskId = (Long) iAppCache.get("evaltask" + RequestContext.get().getGlobalSessionId(), Long.class);
        //获取任务内容id
        Long contentId = (Long) iAppCache.get("taskcontentid" + RequestContext.get().getGlobalSessionId(), Long.class);
        //获取评估人来源
        String source = (String) iAppCache.get("evaluatorsource" + RequestContext.get().getGlobalSessionId(), String.class);
        // A task or content id that is missing or zero, or a blank source, stops here before any
        // form opens; type values other than "1" or "2" pass this check but also show nothing.
        if (taskId ==null || taskId == 0L || contentId ==null || contentId == 0L || HRStringUtils.isEmpty(source)) {
            return;
        }
        //点击评估明细下钻
        if(HRStringUtils.equals("1",type)){
            //获取被评估人分录id
            String evaluatedId = (String) iAppCache.get("evaluatedentryid" + RequestContext.get().getGlobalSessionId(), String.class);
            //获取评估人id
            String evaluatorId = (String) iAppCache.get("evaluatorid" + RequestContext.get().getGlobalSessionId(), String.class);
            //评估人评估内容
            FormShowParameter parameter = new FormShowParameter();
            // The review form opens inside this drawer's flexpanelap panel, not as a separate
            // window, and its close callback key equals its form id.
            parameter.setFormId("soeem_evaldetailreview");
            parameter.getOpenStyle().setShowType(ShowType.InContainer);
            parameter.getOpenStyle().setTargetKey("flexpanelap");
            CloseCallBack callBack = new CloseCallBack(this, "soeem_evaldetailreview");
            parameter.setCloseCallBack(callBack);
            parameter.setCustomParam("evaltask", taskId);
            parameter.setCustomParam("taskcontentid", contentId);
            parameter.setCustomParam("evaluatorsource", source);
            parameter.setCustomParam("evaluatedentryid", evaluatedId);
            parameter.setCustomParam("evaluatorid", evaluatorId);
            getView().showForm(parameter);
        }else if(HRStringUtils.equals("2",type)){
            //获取评估指标分录id
            Long indicatorId = (Long) iAppCache.get("evalindicatorentryid"  + RequestContext.get().getGlobalSessionId(), Long.class);
            //获取评估人id
            String evaluatorId = (String) iAppCache.get("evaluatorid" + RequestContext.get().getGlobalSessionId(), String.class);
            //评估人详细评估内容
            FormShowParameter parameter = new FormShowParameter();
            // The source compared with the EVALUATED_ENTRYID code picks the form; every other
            // source value opens soeem_detailevalinfo. Each branch registers a close callback
            // keyed by the chosen form id.
            if (HRStringUtils.equals(EvalDataSourceEnum.EVALUATED_ENTRYID.getCode(), source)) {
                //评估人来源为被评估人分录
                parameter.setFormId("soeem_evaluatordetail");
                CloseCallBack callBack2 = new CloseCallBack(this, "soeem_evaluatordetail");
                parameter.setCloseCallBack(callBack2);
            } else {
                parameter.setFormId("soeem_detailevalinfo");
                CloseCallBack callBack2 = new CloseCallBack(this, "soeem_detailevalinfo");
                parameter.setCloseCallBack(callBack2);
            }
            parameter.getOpenStyle().setShowType(ShowType.InContainer);
            parameter.getOpenStyle().setTargetKey("flexpanelap");
            parameter.setCustomParam("id", pkValue);
            parameter.setCustomParam("objinfoentryid", objinfoentryid);
            parameter.setCustomParam("evaltask", taskId);
            parameter.setCustomParam("taskcontentid", contentId);
            parameter.setCustomParam("evalindicatorentryid", indicatorId);
            parameter.setCustomParam("evaluatorsource", source);
            parameter.setCustomParam("evaluatorid", evaluatorId);
            // The real-name or anonymous setting is read from the cache here and passed on
            // unchanged; unlike the task and content ids it is not checked before use.
            parameter.setCustomParam("realorcryptonym", iAppCache.get("realorcryptonym" + RequestContext.get().getGlobalSessionId(), String.class));
            getView().showForm(parameter);
        }

    }
}
