/*
 * Lists organization evaluation objects for a task and shows each one's progress as completed over
 * total evaluations. beforePackageData loads the objects behind the current page's rows and fills
 * PROGRESS_MAP, which packageData reads to fill the evalprogress cells, so the map covers only the
 * page being packaged. The progressdetail operation opens a detail form for the first organization
 * it succeeded on.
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
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hrmp.bes.business.domain.entityservice.evalsubtask.track.TrackEvalObjOrgEntityService;

/**
 * @desc  : 测评对象-组织 list事件.
 */
public class TrackEvalObjOrgListPlugin extends HRDataBaseList {

    /**
     * Maps row id to "completed/total" text; it is replaced as a whole each time a page is
     * packaged.
     */
    private Map<Object, String> PROGRESS_MAP = new HashMap<>(16);

    TrackEvalObjOrgEntityService trackEvalObjOrgEntityService = new TrackEvalObjOrgEntityService();


    private static final Log LOG = LogFactory.getLog(TrackEvalObjOrgListPlugin.class);

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // 排序
        e.setOrderBy("id asc");
    }

    @Override
    public void beforeBindData(final EventObject evt) {
        super.beforeBindData(evt);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        // completeevalnum stays hidden; its count appears inside the evalprogress text.
        getView().setVisible(Boolean.FALSE, "completeevalnum");
        // The opener must pass a captain param; calling toString on a missing one throws.
        getModel().setValue("captain", ResManager.loadKDString("%s", "TrackEvalObjOrgListPlugin_1", "sihc-soeem-formplugin", formShowParameter.getCustomParam("captain").toString()));
    }

    @Override
    public void beforePackageData(final BeforePackageDataEvent evt) {
        super.beforePackageData(evt);
        DynamicObjectCollection pageData = evt.getPageData();
        List<Object> pkIds = new ArrayList<>(pageData.size());
        for (DynamicObject pageDatum : pageData) {
            pkIds.add(pageDatum.get("id"));
        }
        // A single query loads all rows on the page instead of one query per row.
        DynamicObject[] evalObjs = trackEvalObjOrgEntityService.queryByIds(pkIds);

        // For example, completeevalnum 3 and totalevalnum 5 give "3/5"; toMap throws if two
        // objects share an id.
        PROGRESS_MAP = Arrays.stream(evalObjs).collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy.getString("completeevalnum") + "/" + dy.getString("totalevalnum")));
    }

    @Override
    public void packageData(final PackageDataEvent evt) {
        super.packageData(evt);
        // Looked up for every cell but used only in the evalprogress column; a row missing from
        // the map gets null there.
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

    /**
     * Takes the first successful pk as the organization id; an empty list makes get(0) throw. The
     * page id joins the parent page id, "_" and objinfoorgentryid, and the params mark an
     * organization object ("20") and pass tasksource on.
     */
    private void showProgressDetail(AfterDoOperationEventArgs args) {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        OperationResult operationResult = args.getOperationResult();
        List<Object> successPkIds = operationResult.getSuccessPkIds();
        Object orgId = successPkIds.get(0);
        DynamicObject evalObjPerDy = trackEvalObjOrgEntityService.queryOneById(orgId);
        DynamicObject allPropById = trackEvalObjOrgEntityService.queryAllPropById(Long.valueOf(orgId.toString()));
        Object objInfoPerEntryId = evalObjPerDy.get("objinfoorgentryid");

        FormShowParameter param = new FormShowParameter();
        param.setFormId("soeem_evalobjprodetail");
        param.setPageId(this.getView().getParentView().getPageId() + "_" + objInfoPerEntryId);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        param.setCaption(ResManager.loadKDString("进度详情-","TrackEvalObjOrgListPlugin_0", "sihc-soeem-formplugin") + allPropById.getString("orgname"));
        param.setCustomParam("evaledobjtype","20");
        param.setCustomParam("taskId", formShowParameter.getCustomParam("taskId"));
        param.setCustomParam("contentId", formShowParameter.getCustomParam("contentId"));
        param.setCustomParam("tasksource", formShowParameter.getCustomParam("tasksource"));
        param.setCustomParam("objinfoorgentryid",objInfoPerEntryId);
        param.setCustomParam("id", orgId);
        LOG.info("TrackEvaluatorReaListPlugin.afterDoOperation.showProgressDetail operationResult:{}, allPropById:{}, orgname:{}",
                operationResult, allPropById, allPropById.getString("orgname"));
        getView().showForm(param);
    }

}
