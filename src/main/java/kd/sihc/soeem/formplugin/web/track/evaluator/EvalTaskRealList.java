/*
 * Lists the current user's evaluation-task participation rows and opens the online evaluation page
 * for the row whose number link is clicked. The evalstatus common filter is preset to "A". The
 * query is restricted to the signed-in user's rows whose removemark is false. The link handler
 * checks that the soeem_trackevaluatorrea record still exists before loading it and passing its id
 * and task id to the new tab.
 */
package kd.sihc.soeem.formplugin.web.track.evaluator;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

/**
 * @description:评价任务参与明细列表插件
 */
public class EvalTaskRealList extends HRDataBaseList {

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        // Only the evalstatus column gets a default; every other common filter keeps what the
        // parent set up.
        commonFilterColumns.forEach(filterColumn -> {
            String fieldName = filterColumn.getFieldName();
            if (HRStringUtils.equals("evalstatus", fieldName)) {
                filterColumn.setDefaultValues(new Object[]{"A"});
            }
        });
    }


    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // Rows sort by task start date, newest first, and rows of the same task sort by newest
        // creation time.
        e.setOrderBy("evaltask.startdate desc,createtime desc");
        List<QFilter> qFilters = e.getQFilters();
        // Both conditions are appended after super.setFilter, so they sit alongside whatever
        // filters the parent already placed in the list.
        QFilter userFilter = new QFilter("user.id", "=", RequestContext.get().getCurrUserId());
        QFilter removeFilter = new QFilter("removemark", "=", false);
        qFilters.add(userFilter);
        qFilters.add(removeFilter);
    }

    /**
     * 单据列表超链接点击事件
     *
     * @param args 参数
     */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // The default hyperlink handling is cancelled for every field, so any link other than
        // number does nothing in this list.
        args.setCancel(true);
        String fieldKey = args.getHyperLinkClickEvent().getFieldName();
        // 评估任务参与人链接
        if (HRStringUtils.equals("number", fieldKey)) {
            FormShowParameter formParam = new FormShowParameter();
            // The focused row's primary key is the participation record id; it is parsed from its
            // string form, so a non-numeric key throws NumberFormatException.
            long pkId = Long.parseLong(((ListView) this.getView()).getFocusRowPkId().toString());
            // 判断评价任务是否仍存在
            HRBaseServiceHelper trackService = new HRBaseServiceHelper("soeem_trackevaluatorrea");
            if (!trackService.isExists(pkId)) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("抱歉，您的评价任务已失效。", "EvalTaskRealList_0", "sihc-soeem-formplugin", new Object[0]));
                return;
            }

            DynamicObject track = trackService.queryOne(pkId);
            // 传参
            formParam.setCustomParam("evaltaskrealid", pkId);
            formParam.setCustomParam("formevaltaskreal", "true");
            formParam.setCustomParam("listView", "true");
            formParam.setCustomParam("taskId", track.getString("evaltask.id"));
            formParam.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            formParam.setFormId("soeem_evalonlinepc");
            // The page id joins the form id, this list's page id and the record id, so each record
            // opened from this list gets its own distinct page id.
            formParam.setPageId("soeem_evalonlinepc" + "_" + this.getView().getPageId() + "_" + pkId);
            formParam.setCaption(track.getString("name"));
            this.getView().showForm(formParam);
        }
    }


}
