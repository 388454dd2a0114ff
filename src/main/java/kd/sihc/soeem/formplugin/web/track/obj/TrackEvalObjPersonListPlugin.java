/*
 * Backs a paged list of evaluated persons that shows each row's evaluation progress and opens a
 * progress-detail tab for one person. beforePackageData runs once per page: it queries that page's
 * records by id and caches a "completed/total" text per id. packageData then reads that cache for
 * each cell, so it relies on the page hook having run first for the same page. The progressdetail
 * operation uses the successful primary key to open the detail form, passing task context taken
 * from this list's own show parameters.
 */
package kd.sihc.soeem.formplugin.web.track.obj;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hrmp.bes.business.domain.entityservice.evalsubtask.track.TrackEvalObjPerEntityService;

public class TrackEvalObjPersonListPlugin extends HRDataBaseList {



    /**
     * Replaced wholesale for every page, so it holds only the current page's rows; a record with
     * completeevalnum 3 and totalevalnum 5 is stored as "3/5".
     */
    private Map<Object, String> PROGRESS_MAP = new HashMap<>(16);
    TrackEvalObjPerEntityService trackEvalObjPerEntityService = new TrackEvalObjPerEntityService();

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // Sorting by id keeps row order, and thus paging, stable between loads.
        e.setOrderBy("id asc");
    }
    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        this.getView().setVisible(Boolean.FALSE, "completeevalnum");
        // The captain custom parameter must be present, because toString is called on it directly;
        // the "%s" resource string only wraps that value.
        this.getModel().setValue("captain", ResManager.loadKDString("%s","TrackEvalObjPersonListPlugin_1", "sihc-soeem-formplugin",
                new Object[]{formShowParameter.getCustomParam("captain").toString()}));
    }

    @Override
    public void beforePackageData(BeforePackageDataEvent evt) {
        super.beforePackageData(evt);
        DynamicObjectCollection pageData = evt.getPageData();
        // Collects the ids of the rows on the page being packaged, so the service query is limited
        // to this page.
        List<Object> evalObjPerPkIds = new ArrayList<>(pageData.size());
        for (DynamicObject pageDatum : pageData) {
            evalObjPerPkIds.add(pageDatum.get("id"));
        }
        DynamicObject[] dynamicObjects = trackEvalObjPerEntityService.queryByIds(evalObjPerPkIds);
        // Keys are the records' long ids, with one entry per returned record; Collectors.toMap
        // throws if two records share an id.
        PROGRESS_MAP = Arrays.stream(dynamicObjects)
                .collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy.getString("completeevalnum") + "/" + dy.getString("totalevalnum")));
    }

    @Override
    public void packageData(PackageDataEvent evt) {
        super.packageData(evt);
        // The lookup runs for every cell, but its result is used only for the evalprogress column;
        // a row missing from the map yields null as the formatted value.
        String progress = PROGRESS_MAP.get(evt.getRowData().get("id"));
        AbstractColumnDesc source = (AbstractColumnDesc) evt.getSource();
        String fieldKey = source.getFieldKey();
        if (HRStringUtils.equals(fieldKey, "evalprogress")) {
            evt.setFormatValue(progress);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        switch (operateKey) {
            case "progressdetail":
                showProgressDetail(args);
                break;
            default:
                break;
        }
    }

    private void showProgressDetail(AfterDoOperationEventArgs args) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        OperationResult operationResult = args.getOperationResult();
        List<Object> successPkIds = operationResult.getSuccessPkIds();
        // Takes the first successfully processed key; an empty success list makes get(0) throw.
        Object personId = successPkIds.get(0);
        DynamicObject evalObjPerDy = trackEvalObjPerEntityService.queryOnById(personId);
        DynamicObject allPropById = trackEvalObjPerEntityService.queryAllPropById(Long.valueOf(personId.toString()));
        Object objInfoPerEntryId = evalObjPerDy.get("objinfoperentryid");
        FormShowParameter param = new FormShowParameter();
        param.setFormId("soeem_evalobjprodetail");
        // Combining the parent page id with the person id gives each person one detail page id
        // under that parent.
        param.setPageId(getView().getParentView().getPageId() + "_" + personId);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        param.setCaption(ResManager.loadKDString("进度详情-","TrackEvalObjPersonListPlugin_0", "sihc-soeem-formplugin",
                new Object[0]) + allPropById.getString("pername"));
        // The evaluated-object type passed to the detail form is fixed at "10".
        param.setCustomParam("evaledobjtype", "10");
        param.setCustomParam("taskId", formShowParameter.getCustomParam("taskId"));
        param.setCustomParam("contentId", formShowParameter.getCustomParam("contentId"));
        param.setCustomParam("tasksource", formShowParameter.getCustomParam("tasksource"));
        param.setCustomParam("objinfoperentryid", objInfoPerEntryId);
        param.setCustomParam("id", personId);

        this.getView().showForm(param);
    }
}
