/*
 * Drives an indicator edit form of type "C" that has maximum, minimum, default and threshold score
 * fields. If a parametermap parameter is present, it loads an existing indicator and its
 * precision; otherwise it prepares a new custom indicator from istemporary and scoreaccuracy. Both
 * paths then share the same rules. A non-temporary indicator gets its name and description locked.
 * isresrequired is cleared and locked while both threshold scores are empty. The total-evaluation
 * area hides weight and requires the bounds. propertyChanged keeps the isresrequired rule in step
 * with edits. On save, it returns the entity to the parent and closes only if no repeated name is
 * reported and the save succeeded.
 */
package kd.sihc.soeem.formplugin.web.score;

import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sihc.soeem.business.domain.evalindicator.AddevalIndicatorHelper;
import kd.sihc.soeem.common.constants.tpl.EvaluationTplAreaEnum;
import kd.sihc.soeem.formplugin.web.indicators.RadioIndicatorPlugin;

/**
 * @class: NumberValuePopPlugin
 * @desc: 数值指标编辑
 */
public class NumberValuePopPlugin extends AbstractFormPlugin {

    private static final Log LOGGER = LogFactory.getLog(RadioIndicatorPlugin.class);

    @Override
    public void beforeBindData(EventObject e) {
        // 判断是自定义指标还是加载指标
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // A non-null parametermap means an existing indicator is being edited. Its keys differ
        // from the field names (for example, scoreweight fills weight and indicatoroa fills dyid).
        // Each field is set only when its key holds a non-null value, so absent keys leave the
        // model's defaults in place.
        if (formShowParameter.getCustomParam("parametermap") != null) {
            // The parameter must be a Map with String keys for this unchecked cast to work.
            Map<String, Object> parametermap = (Map<String, Object>) formShowParameter.getCustomParam("parametermap");
            // 加载量化指标
            if (!Objects.isNull(parametermap.get("numindicatorname"))) {
                this.getModel().setValue("indicatorname", parametermap.get("numindicatorname"));
            }
            // 权重
            if (!Objects.isNull(parametermap.get("scoreweight"))) {
                this.getModel().setValue("weight", parametermap.get("scoreweight"));
            }
            // 描述
            if (!Objects.isNull(parametermap.get("numindicatordesc"))) {
                this.getModel().setValue("indicatordiscription", parametermap.get("numindicatordesc"));
            }
            // 最大值
            if (!Objects.isNull(parametermap.get("scoremaximum"))) {
                this.getModel().setValue("maximum", parametermap.get("scoremaximum"));
            }
            // 最小值
            if (!Objects.isNull(parametermap.get("scoreminimum"))) {
                this.getModel().setValue("minimum", parametermap.get("scoreminimum"));
            }
            // 默认值
            if (!Objects.isNull(parametermap.get("scoredefault"))) {
                this.getModel().setValue("defaultmum", parametermap.get("scoredefault"));
            }
            //是否必填
            if (!Objects.isNull(parametermap.get("isrequiredrecord"))) {
                this.getModel().setValue("isrequired", parametermap.get("isrequiredrecord"));
            }
            //确认结果是否小于分数值的选项中分数是否需要填写
            if (!Objects.isNull(parametermap.get("scoreneedresscorebelow"))) {
                this.getModel().setValue("needresscorebelow", parametermap.get("scoreneedresscorebelow"));
            }
            //确认结果是否大于分数值的选项中分数是否需要填写
            if (!Objects.isNull(parametermap.get("scoreneedresscorehigh"))) {
                this.getModel().setValue("needresscorehigh", parametermap.get("scoreneedresscorehigh"));
            }
            //列编号
            if (!Objects.isNull(parametermap.get("columindex"))) {
                this.getModel().setValue("columindex", parametermap.get("columindex"));
            }
            //是否暂存量化
            if (!Objects.isNull(parametermap.get("istemporaryrecord"))) {
                this.getModel().setValue("istemporary", parametermap.get("istemporaryrecord"));
            }
            //指标分类
            if (!Objects.isNull(parametermap.get("scindicatorclassify"))) {
                this.getModel().setValue("indicatorclassify", parametermap.get("scindicatorclassify"));
            }
            //确认结果是否需要填
            if (!Objects.isNull(parametermap.get("scoreisresrequired"))) {
                this.getModel().setValue("isresrequired", parametermap.get("scoreisresrequired"));
            }
            //关联组维度
            if (!Objects.isNull(parametermap.get("group"))) {
                this.getModel().setValue("group", parametermap.get("group"));
            }
            //量化指标ID
            if (!Objects.isNull(parametermap.get("indicatoroa"))) {
                this.getModel().setValue("dyid", parametermap.get("indicatoroa"));
            }
            // 获取传过来的精度
            if (!Objects.isNull(parametermap.get("sc"))) {
                // The precision must arrive as an Integer. It is written as {item: {sc: value}}
                // into the metadata of all five score fields, so with sc equal to 2 every one of
                // them gets precision 2.
                int sc = (int) parametermap.get("sc");
                Map<String, Object> fieldMap = new HashMap<>();
                Map<String, Object> itemMap = new HashMap<>();
                itemMap.put("sc", sc);
                fieldMap.put("item", itemMap);
                getView().updateControlMetadata("maximum", fieldMap);
                getView().updateControlMetadata("minimum", fieldMap);
                getView().updateControlMetadata("defaultmum", fieldMap);
                getView().updateControlMetadata("needresscorebelow", fieldMap);
                getView().updateControlMetadata("needresscorehigh", fieldMap);
            }
        } else {
            // 否则就是新增自定义量化指标
            this.getModel().setValue("istemporary", formShowParameter.getCustomParam("istemporary"));
            // A value whose string form is "true" (Boolean true, for instance) gives
            // classification "1"; anything else gives "0".
            String indicatorClassify = this.getModel().getValue("istemporary").toString().equals("true") ? "1" : "0";
            // 指标分类
            this.getModel().setValue("indicatorclassify", indicatorClassify);
            // scoreaccuracy must be passed as an Integer. It is applied to the same five fields
            // that the load branch updates.
            int sc = (int) formShowParameter.getCustomParam("scoreaccuracy");
            Map<String, Object> fieldMap = new HashMap<>();
            Map<String, Object> itemMap = new HashMap<>();
            itemMap.put("sc", sc);
            fieldMap.put("item", itemMap);
            getView().updateControlMetadata("maximum", fieldMap);
            getView().updateControlMetadata("minimum", fieldMap);
            getView().updateControlMetadata("defaultmum", fieldMap);
            getView().updateControlMetadata("needresscorebelow", fieldMap);
            getView().updateControlMetadata("needresscorehigh", fieldMap);
            // A new custom indicator starts with isresrequired false and locked. propertyChanged
            // can unlock it once a threshold score is entered.
            this.getModel().setValue("isresrequired", "false");
            this.getView().setEnable(Boolean.FALSE, "isresrequired");
        }

        // 是否暂存
        if (!HRStringUtils.equals(this.getModel().getValue("istemporary").toString(), "true")) {
            String indicatorClassify = this.getModel().getValue("istemporary").toString().equals("true") ? "1" : "0";
            // 指标分类
            this.getModel().setValue("indicatorclassify", indicatorClassify);
            this.getModel().setValue("istemporary", Boolean.FALSE);
            this.getView().setEnable(Boolean.valueOf(false),"indicatorname");
            this.getView().setEnable(Boolean.valueOf(false),"indicatordiscription");
        }
        //低于/高于选项的分数值都不填写时，确认结果是否需要填值也不可编辑
        if (Objects.isNull(getModel().getValue("needresscorehigh")) && Objects.isNull(getModel().getValue("needresscorebelow"))) {
            this.getView().setEnable(Boolean.FALSE, "isresrequired");
            this.getModel().setValue("isresrequired", Boolean.FALSE);
        }
        // The indicator type is fixed to "C" whichever path opened the form.
        this.getModel().setValue("indicatortype", "C");
        // In the total-evaluation area, weight is hidden and both maximum and minimum become
        // mandatory input.
        if (HRStringUtils.equals((String) formShowParameter.getCustomParam("areacode"),
                EvaluationTplAreaEnum.TOTAL_EVAL.getCode())) {
            getView().setVisible(false, "weight");
            DecimalEdit maxiMum = getView().getControl("maximum");
            DecimalEdit miniMum = getView().getControl("minimum");
            maxiMum.setMustInput(true);
            miniMum.setMustInput(true);
        }
    }

    @Override
    public void afterBindData(final EventObject e) {
        super.afterBindData(e);
        final FormShowParameter parentParam = this.getView().getFormShowParameter();
        // Weight is hidden again after binding, now also when calcmethod is "2"; either condition
        // alone is enough.
        if (HRStringUtils.equals((String) parentParam.getCustomParam("calcmethod"), "2") ||
            HRStringUtils.equals((String) parentParam.getCustomParam("areacode"),
                    EvaluationTplAreaEnum.TOTAL_EVAL.getCode())) {
            this.getView().setVisible(false, "weight");
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String changeProperty = e.getProperty().toString();
        // Reacts only when the changed property's string form equals one of these two values; any
        // other edit leaves isresrequired untouched.
        if (HRStringUtils.equals(changeProperty, "needresscorebelow:") || HRStringUtils.equals(changeProperty, "needresscorehigh:")) {
            //当低于/高于选项的分数值都不填写时，确认结果是否需要填值也不可编辑
            if (Objects.isNull(getModel().getValue("needresscorehigh")) && Objects.isNull(getModel().getValue("needresscorebelow"))) {
                this.getView().setEnable(Boolean.FALSE, "isresrequired");
                this.getModel().setValue("isresrequired", Boolean.FALSE);
            } else {
                // Once either threshold score holds a value, isresrequired becomes editable again,
                // but its current value is kept.
                this.getView().setEnable(Boolean.TRUE, "isresrequired");
            }
        }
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
                // Only save is handled; other operation keys are ignored.
                saveDataToParent(operationResult);
                break;
            default:
                break;
        }
    }

    private void saveDataToParent(OperationResult operationResult) {
        DynamicObject indicatorDy = (DynamicObject) this.getModel().getDataEntity();
        Boolean repeatIndicatorName = this.isRepeatIndicatorName(indicatorDy);
        // A reported repeat ends here, so the form stays open and sends nothing to the parent even
        // if the save itself succeeded.
        if (repeatIndicatorName) {
            return;
        }
        if (operationResult.isSuccess()) {
            this.getView().returnDataToParent(indicatorDy);
            this.getView().close();
        }
    }

    /**
     * 判断是否存在相同的指标名称
     * @param indicatorDy
     * @return boolean
     */
    private Boolean isRepeatIndicatorName(DynamicObject indicatorDy) {
        // 判断存在相同名称的量化指标
        List<DynamicObject> indicatorDys = Lists.newArrayListWithExpectedSize(10);
        indicatorDys.add(indicatorDy);
        // 组装入参
        DynamicObject[] dys = indicatorDys.stream().map(item -> item).toArray(DynamicObject[]::new);
        // The area code is read from the parent view's show parameter, so the opener must supply
        // areacode.
        String area = (String) this.getView().getParentView().getFormShowParameter().getCustomParam("areacode");
        return AddevalIndicatorHelper.RadioIndNameRepeatValidate(this.getView(), dys, area);
    }
}
