/*
 * Fills in and saves a short indicator edit form that is opened from a parent page. Before
 * binding, it sets istemporary and indicatorclassify from custom parameters. In edit status,
 * afterBindData then overwrites the model with the matching row of indicatorentryentity, which it
 * reads from the view two levels up. After the save operation, it checks the indicator name for
 * repeats through AddevalIndicatorHelper, using the parent's areacode. Only when no repeat is
 * reported and the save succeeded does it return the data entity to the parent and close.
 */
package kd.sihc.soeem.formplugin.web.indicators;

import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.sihc.soeem.business.domain.evalindicator.AddevalIndicatorHelper;

/**
 * @class: ShortIndicatorPlugin
 * @desc: 简略指标编辑页面插件
 */
public class ShortIndicatorPlugin extends AbstractFormPlugin {

    @Override
    public void beforeBindData(EventObject e) {
        // 判断是自定义指标还是加载指标
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // The caller must pass istemporary. Both "1" and any value whose string form is "true"
        // (such as Boolean true) store "1"; every other value stores "0".
        String istemporary = formShowParameter.getCustomParam("istemporary").toString();
        // 是否暂存
        if (istemporary.equals("1") || istemporary.equals("true")) {
            this.getModel().setValue("istemporary", "1");

        } else {
            this.getModel().setValue("istemporary", "0");
        }
        // The classification is copied exactly as the caller passed it. In edit status,
        // afterBindData may later replace it with the loaded row's value.
        Object indicatorclassify = getView().getFormShowParameter().getCustomParam("indicatorclassify");
        // 指标分类
        this.getModel().setValue("indicatorclassify", indicatorclassify);
    }

    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs args) {
        String key = args.getOperateKey();
        // 首先判断该操作是否成功，成功再关闭
        OperationResult operationResult = args.getOperationResult();
        // 操作之保存之暂存，带着暂存指标、子项子属性是新增或修改或删除带到投放页面
        switch (key) {
            // 保存
            case "save":
                // Only the save operation is handled; every other operation key falls through
                // without effect.
                saveDataToParent(operationResult);
                break;
            default:
                break;
        }
    }

    private void saveDataToParent(OperationResult operationResult) {
        DynamicObject indicatorDy = (DynamicObject) this.getModel().getDataEntity();
        // 判断是否存在相同名称的指标
        Boolean repeatIndicatorName = this.isRepeatIndicatorName(indicatorDy);
        // The name check runs before the success check, so a reported repeat keeps the form open
        // and sends nothing back, even after a successful save.
        if (repeatIndicatorName) {
            return;
        }
        if (operationResult.isSuccess()) {
            this.getView().returnDataToParent(indicatorDy);
            this.getView().close();
        }
    }

    /**
     * 判断是否重复指标名称
     * @param indicatorDy 指标实体
     *
     * @return boolean
     */
    private Boolean isRepeatIndicatorName(DynamicObject indicatorDy) {
        // 判断存在相同名称的指标
        List<DynamicObject> indicatorDys = Lists.newArrayListWithExpectedSize(10);
        indicatorDys.add(indicatorDy);
        // 组装入参
        DynamicObject[] dys = indicatorDys.stream().map(item -> item).toArray(DynamicObject[]::new);
        // The area code comes from the parent view's show parameter, not this form's, so the
        // opener must supply areacode.
        String area = (String) this.getView().getParentView().getFormShowParameter().getCustomParam("areacode");
        return AddevalIndicatorHelper.RadioIndNameRepeatValidate(this.getView(), dys, area);
    }

    @Override
    public void afterBindData(EventObject e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // Only in edit status does the form reload its values from the row whose id matches
        // indicatorid.
        if (formShowParameter.getStatus().equals(OperationStatus.EDIT)) {
            // indicatorid must arrive as a Long, both for this cast and for the equals match
            // inside getIndicatorById.
            Long indicator = (Long) formShowParameter.getCustomParam("indicatorid");
            DynamicObject evalIndicator = this.getIndicatorById(indicator);
            IDataModel model = this.getModel();
            if (evalIndicator != null) {
                model.setValue("indicatortype", evalIndicator.getString("indicatortype"));
                model.setValue("indicatorname", evalIndicator.getString("indicatorname"));
                model.setValue("indicatordescription", evalIndicator.getString("indicatordescription"));
                model.setValue("istemporary", evalIndicator.get("istemporary"));
                model.setValue("isrequired", evalIndicator.getBoolean("isrequired"));
                model.setValue("indicatorclassify", evalIndicator.get("indicatorclassify"));
                model.setValue("dyid", evalIndicator.get("id"));
                model.setValue("group", evalIndicator.getLong("group"));
            }
            // 是否自定义
            Boolean istemporary = evalIndicator.getBoolean("istemporary");
            // A loaded indicator whose istemporary is false gets the flexpanelap panel disabled,
            // so its values cannot be edited here.
            if (!istemporary) {
                this.getView().setEnable(Boolean.FALSE, "flexpanelap");
            }
            // isrequired is refreshed on the view after every value above has been set.
            this.getView().updateView("isrequired");
        }
    }

    private DynamicObject getIndicatorById(Long indicator) {
        // Rows are read from the model two views up, so this form must be opened two levels below
        // the page that holds indicatorentryentity.
        DynamicObjectCollection indicatorEntity =
                this.getView().getParentView().getParentView().getModel().getEntryEntity("indicatorentryentity");
        // When no row matches, this new empty object is returned instead of null.
        DynamicObject evalIndicator = new DynamicObject();
        for (DynamicObject dynamicObject : indicatorEntity) {
            Long indicatorId = (Long) dynamicObject.get("id");
            // Rows without an id are skipped, and the loop stops at the first row whose id equals
            // the requested one.
            if (indicatorId != null) {
                if (indicatorId.equals(indicator)) {
                    evalIndicator = dynamicObject;
                    break;
                }
            }
        }
        return evalIndicator;
    }

}
