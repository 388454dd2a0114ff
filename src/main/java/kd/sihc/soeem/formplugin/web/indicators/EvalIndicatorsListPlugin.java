/*
 * Drives the evaluation indicator list. Before state-changing operations it runs the shared
 * selection count check, and it cancels unaudit when any selected indicator is system preset. Rows
 * are limited by the base data filter for the createorg parameter, and when a sceneId parameter is
 * given each page is reordered so the scene's indicators come first. beforePackageData loads every
 * indicator with a non-zero id into evaList, which packageData scans for each cell to build the
 * evaluoptionstext column, so the load must happen before packaging.
 */
package kd.sihc.soeem.formplugin.web.indicators;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.sihc.soeem.common.constants.indicators.IndicatorsConstants;
import kd.sihc.soeem.formplugin.web.common.ListSelectCountCheck;

/**
 * @description 评估指标列表插件
 */
public class EvalIndicatorsListPlugin extends HRDataBaseList
        implements IndicatorsConstants, ListSelectCountCheck {
    // 评估指标数据(用于拼接评估项目)
    private List<DynamicObject> evaList = new ArrayList<>(10);

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        // These seven operation keys get the selection count check; it receives the same args, and
        // the unaudit preset check below still runs after it.
        if (HRStringUtils.equals(operate.getOperateKey(), "delete")
                || HRStringUtils.equals(operate.getOperateKey(), "submit")
                || HRStringUtils.equals(operate.getOperateKey(), "unsubmit")
                || HRStringUtils.equals(operate.getOperateKey(), "audit")
                || HRStringUtils.equals(operate.getOperateKey(), "unaudit")
                || HRStringUtils.equals(operate.getOperateKey(), "disable")
                || HRStringUtils.equals(operate.getOperateKey(), "enable")) {
            listSelectCountCheck(getView(), args, getSelectedRows());
        }
        switch (operate.getOperateKey()) {
            case "unaudit":
                // 如果系统预置生成数据那么不能反审核
                isSyspreSetAudit(args);
                break;
            default:
                break;
        }
    }

    /**
     * <p>
     * Description:选中数据中有系统预置数据时提示并取消反审核
     * </p>
     */
    private void isSyspreSetAudit(BeforeDoOperationEventArgs args) {
        // Selected primary keys are gathered into a set and issyspreset is queried from
        // bes_evalindicator for those ids in one call.
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        Set<Long> wpIdSet = new HashSet<>(16);
        selectedRows.forEach(row -> {
            Long tempId = (Long) row.getPrimaryKeyValue();
            wpIdSet.add(tempId);
        });
        HRBaseServiceHelper evaltempHelper = new HRBaseServiceHelper("bes_evalindicator");
        DynamicObject[] evaltempDyList = evaltempHelper.query("issyspreset", new QFilter[] {new QFilter("id", "in", wpIdSet)});
        for (DynamicObject evaltemp : evaltempDyList) {
            // Each preset row found shows the tip and cancels the operation, so two preset rows
            // show the tip twice; a single preset row among ten selected is enough to cancel the
            // whole unaudit.
            if ((Boolean) evaltemp.get("issyspreset")) {
                this.getView().showTipNotification(ResManager.loadKDString("系统预置数据不允许反审核。", "EvaluationTplListPlugin_0", "sihc-soeem-formplugin",
                        new Object[0]));
                args.setCancel(true);
            }
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        e.setOrderBy("modifytime desc");
        java.util.List<QFilter> qFilters = e.getQFilters();
        // The org filter is added only when the filter list is not empty; with no createorg
        // parameter a null org id is passed to the base data filter.
        if (!CollectionUtils.isEmpty(qFilters)) {
            String orgId = (String) this.getView().getFormShowParameter().getCustomParam("createorg");
            QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("soeem_evalindicator",
                    orgId != null ? Long.valueOf(orgId) : null);
            qFilters.add(orgFilter);
        }
    }

    /**
     * @description 查询数据
     */
    @Override
    public void beforePackageData(BeforePackageDataEvent e) {
        super.beforePackageData(e);
        HRBaseServiceHelper evaHelper = new HRBaseServiceHelper("soeem_evalindicator");
        // Loads every indicator regardless of the page shown, so packageData can find any row's
        // options.
        DynamicObject[] evaDys = evaHelper
                .loadDynamicObjectArray(new QFilter[] {new QFilter("id", "!=", 0L)});
        evaList = Arrays.asList(evaDys);
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // Without a sceneId parameter the default provider is kept and rows stay in the filter's
        // order.
        Long sceneId = (Long) this.getView().getFormShowParameter().getCustomParam("sceneId");
        if (sceneId != null) {
            args.setListDataProvider(new ListDataProvider() {
                @Override
                public DynamicObjectCollection getData(int start, int limit) {
                    // Reordering works only within the page that super.getData returns, so a scene
                    // indicator on another page is not moved onto this one.
                    DynamicObjectCollection data = super.getData(start, limit);
                    List<DynamicObject> dynamicObjects = new ArrayList<>(data.size());
                    HRBaseServiceHelper serviceHelper = HRBaseServiceHelper.create("soeem_evalscen");
                    DynamicObject dynamicObject = serviceHelper.queryOne(sceneId);
                    // A missing scene, or one with no indicator entries, leaves the page
                    // unchanged.
                    if(HRObjectUtils.isEmpty(dynamicObject)){
                        return data;
                    }
                    DynamicObjectCollection indicatorentity = dynamicObject.getDynamicObjectCollection("indicatorentity");
                    if (CollectionUtils.isEmpty(indicatorentity)) {
                        return data;
                    }
                    // 场景中配置的指标排在前面，其余指标按原顺序排在后面
                    List<Long> idList = indicatorentity.stream().map(dy -> dy.getLong("indicator.id")).collect(Collectors.toList());
                    // Walks the scene ids in entry order, adding this page's matching row when
                    // there is one; for scene ids [5, 3] and page rows [1, 3, 5] the list is [5,
                    // 3] at this point.
                    for (Long indicatorId : idList) {
                        if(data != null){
                            boolean containsId = data.stream().anyMatch(dy -> {
                                Long id = dy.getLong("id");
                                return id != null && id.equals(indicatorId);
                            });
                            if (containsId) {
                                data.stream().filter(dy->dy.getLong("id")== indicatorId).findFirst().ifPresent(dynamicObjects::add);
                            }
                        }
                    }
                    // Rows whose ids are not in the scene follow in their original order, so the
                    // example ends as [5, 3, 1].
                    for(DynamicObject datum : data){
                        if(!idList.contains(datum.getLong("id"))){
                            dynamicObjects.add(datum);
                        }
                    }
                    // The collection from super.getData is refilled in place rather than replaced,
                    // and that same object is returned.
                    data.clear();
                    data.addAll(dynamicObjects);
                    return data;
                }
            });
        }
    }

    // 设置评估项目列的显示内容
    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
        AbstractColumnDesc source = (AbstractColumnDesc) e.getSource();
        String fieldKey = source.getFieldKey();
        DynamicObject rowData = e.getRowData();
        java.util.List<DynamicObject> attDys = this.evaList;
        long id = rowData.getLong("id");
        for (DynamicObject dynamicObject : attDys) {
            long evaId = dynamicObject.getLong("id");
            // Only indicators of type A or B produce option text; other types are skipped.
            if (!dynamicObject.getString("indicatortype").equals("A")
                    && !dynamicObject.getString("indicatortype").equals("B")) {
                continue;
            }
            // Each name is followed by a full-width semicolon, so options X and Y give "X；Y；" with
            // a trailing separator.
            String index = "";
            // 根据是否引用评估组来确定评估项目展示的内容
            if (dynamicObject.getString("radiogroupfield").equals("1")
                    && dynamicObject.getDynamicObject("quotegroupid") != null) {
                // When radiogroupfield is "1" and a quote group is set, names come from that
                // group's optiongroup entries via evaname.
                DynamicObjectCollection optionGroup =
                        dynamicObject.getDynamicObject("quotegroupid").getDynamicObjectCollection("optiongroup");
                for (DynamicObject dot : optionGroup) {
                    String quoteName = dot.getString("evaname");
                    index = index.concat(quoteName).concat("；");
                }
                // The text is built for every type A or B indicator but applied only when its id
                // matches this row and the column is evaluoptionstext.
                if (HRObjectUtils.equals(evaId, id) && HRObjectUtils.equals(fieldKey, "evaluoptionstext")) {
                    e.setFormatValue(index);
                }
            } else {
                // Otherwise, including radiogroupfield "1" with no quote group, names come from
                // the indicator's own manuallyentity entries via entityname.
                DynamicObjectCollection manuallyGroup = dynamicObject.getDynamicObjectCollection("manuallyentity");
                for (DynamicObject dot : manuallyGroup) {
                    String entityName = dot.getString("entityname");
                    index = index.concat(entityName).concat("；");
                }
                if (HRObjectUtils.equals(evaId, id) && HRObjectUtils.equals(fieldKey, "evaluoptionstext")) {
                    e.setFormatValue(index);
                }
            }
        }
    }
}
