/*
 * Builds the list-opening parameter for an evaluation task's tracking menu. It loads the task
 * together with one content entry, picks the list form from the menu type, the evaluated-object
 * type and the task's real-name setting, and filters the list to that task and content. It also
 * passes task and content fields to the list as custom parameters.
 */
package kd.sihc.soeem.business.domain.track.menu;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.bes.business.domain.entityservice.evalsubtask.EvalTaskEntityService;

/**
 * <p>测评任务跟踪菜单打开的列表</p>
 * 菜单类型 1 被测评对象维度（人员/组织的跟踪列表），2 评价者维度（实名/匿名评价者列表），3 测评任务结果（人员/组织的结果列表）；
 * 列表只列该任务该评估内容的跟踪行，并带上列表插件所需的任务和评估内容信息。
 */
public class EvalMenuShowFormHelper {

    /**
     * One shared service instance for every call; it holds no state that this class reads or
     * writes.
     */
    private static final EvalTaskEntityService TASK_ENTITY_SERVICE = new EvalTaskEntityService();

    private EvalMenuShowFormHelper() {
    }

    public static ListShowParameter formShowParameterHelper(long taskId, long contentId, String menuType) {
        DynamicObject task = TASK_ENTITY_SERVICE.queryContentByTaskIdAndContentId(taskId, contentId);
        // Only the first content row is read, so the query must return at least one row for the
        // given task and content.
        DynamicObject content = task.getDynamicObjectCollection("contententryentity").get(0);
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        // The form is chosen by getBillFormId from the menu type, the task's realorcryptonym value
        // and the content's evaledobjtype value.
        parameter.setBillFormId(getBillFormId(menuType, task.getString("realorcryptonym"), content.getString("evaledobjtype")));
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        // Together the two filters keep only rows of this task whose taskcontentid equals the
        // given content, so another content of the same task is never listed.
        parameter.getListFilterParameter().getQFilters().add(new QFilter("evaltask.id", "=", taskId));
        parameter.getListFilterParameter().getQFilters().add(new QFilter("taskcontentid", "=", contentId));
        parameter.setCustomParam("taskId", taskId);
        parameter.setCustomParam("contentId", contentId);
        parameter.setCustomParam("contentName", content.getString("contentname"));
        parameter.setCustomParam("captain", content.getString("contentname"));
        parameter.setCustomParam("evaltaskstatus", task.getString("evaltaskstatus"));
        parameter.setCustomParam("specificevaluator", content.getString("specificevaluator"));
        parameter.setCustomParam("evalmainbody", content.getString("evalmainbody"));
        parameter.setCustomParam("anonmode", content.getString("anonmode"));
        return parameter;
    }

    /** 菜单类型对应的列表 */
    private static String getBillFormId(String menuType, String realOrCryptonym, String evaledObjType) {
        // An evaledobjtype of "20" selects the organisation forms for menu types 1 and 3; any
        // other value selects the person forms.
        boolean org = HRStringUtils.equals("20", evaledObjType);
        // menuType must not be null, because switching on a null String throws
        // NullPointerException; any value other than "1" or "2", such as "3", opens the result
        // lists.
        switch (menuType) {
            case "1":
                return org ? "soeem_trackevalobjorg" : "soeem_trackevalobjper";
            case "2":
                // Only realorcryptonym "2" opens the anonymous evaluator list; every other value
                // opens the real-name list, whatever the object type.
                return HRStringUtils.equals("2", realOrCryptonym) ? "soeem_trackevaluatoranon" : "soeem_trackevaluatorrea";
            default:
                return org ? "soeem_evalresultorg" : "soeem_evalresultper";
        }
    }
}
