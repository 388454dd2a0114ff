/*
 * Backs the popup for editing a numeric scoring indicator. beforeBindData fills the model in one
 * of two ways: from the single flags istemporary and scoreaccuracy when no parametermap is passed,
 * or otherwise from the values in that map. It then applies shared locks: a non-temporary
 * indicator has its name and description locked, isresrequired stays disabled unless a score
 * threshold is set, and the total-evaluation area hides weight and makes maximum and minimum
 * mandatory. propertyChanged keeps isresrequired in step with the two thresholds. After a
 * successful save, the model's data entity is returned to the parent and the popup closes.
 */
package kd.sihc.soeem.formplugin.web.task.cont;

import java.util.EventObject;
import java.util.HashMap;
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
import kd.sihc.soeem.common.constants.tpl.EvaluationTplAreaEnum;

/**
 * @Description:数值弹窗插件
 */
public class TaskNumberValuePopPlugin extends AbstractFormPlugin {
    private static final Log LOGGER = LogFactory.getLog(TaskNumberValuePopPlugin.class);

    @Override
    public void beforeBindData(EventObject e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // A missing parametermap means only the istemporary and scoreaccuracy flags are read;
        // otherwise every value comes from the map.
        if(formShowParameter.getCustomParam("parametermap")==null){
            getModel().setValue("istemporary", formShowParameter.getCustomParam("istemporary"));
            // The value is read back from the model and toString is called on it, so the caller
            // must pass istemporary. The text true maps to classify "1", and anything else maps to
            // "0".
            String indicatorClassify = getModel().getValue("istemporary").toString().equals("true")?"1":"0";
            getModel().setValue("indicatorclassify",indicatorClassify);
            // The cast unboxes the value, so scoreaccuracy must be passed as an Integer; a missing
            // value or another number type throws.
            int sc =(int) formShowParameter.getCustomParam("scoreaccuracy");
            HashMap<String, Object> fieldMap = new HashMap<>();
            HashMap<String, Object> itemMap = new HashMap<>();
            itemMap.put("sc", sc);
            fieldMap.put("item",itemMap);
            // The same nested map {item: {sc: value}} is pushed into the metadata of all five
            // score fields, so they share one sc setting.
            this.getView().updateControlMetadata("maximum",fieldMap);
            this.getView().updateControlMetadata("minimum",fieldMap);
            this.getView().updateControlMetadata("defaultmum",fieldMap);
            this.getView().updateControlMetadata("needresscorebelow",fieldMap);
            this.getView().updateControlMetadata("needresscorehigh",fieldMap);
            // In this branch the response-required flag starts as false and cannot be edited.
            getModel().setValue("isresrequired", "false");
            this.getView().setEnable(Boolean.FALSE, "isresrequired");
        }else{
            Map<String, Object> parametermap = (Map<String, Object>)formShowParameter.getCustomParam("parametermap");
            // Each key is copied only when present, so an absent key leaves the field at its model
            // default. Map keys differ from field keys, for example scoremaximum goes to maximum
            // and indicatoroa goes to dyid.
            if(!Objects.isNull(parametermap.get("numindicatorname"))){
                getModel().setValue("indicatorname",parametermap.get("numindicatorname"));
            }
            if(!Objects.isNull(parametermap.get("scoreweight"))){
                getModel().setValue("weight",parametermap.get("scoreweight"));
            }
            if(!Objects.isNull(parametermap.get("numindicatordesc"))){
                getModel().setValue("indicatordiscription",parametermap.get("numindicatordesc"));
            }
            if(!Objects.isNull(parametermap.get("scoremaximum"))){
                getModel().setValue("maximum",parametermap.get("scoremaximum"));
            }
            if(!Objects.isNull(parametermap.get("scoreminimum"))){
                getModel().setValue("minimum",parametermap.get("scoreminimum"));
            }
            if(!Objects.isNull(parametermap.get("scoredefault"))){
                getModel().setValue("defaultmum",parametermap.get("scoredefault"));
            }
            if(!Objects.isNull(parametermap.get("isrequiredrecord"))){
                getModel().setValue("isrequired",parametermap.get("isrequiredrecord"));
            }
            if(!Objects.isNull(parametermap.get("scoreneedresscorebelow"))){
                getModel().setValue("needresscorebelow",parametermap.get("scoreneedresscorebelow"));
            }
            if(!Objects.isNull(parametermap.get("scoreneedresscorehigh"))){
                getModel().setValue("needresscorehigh",parametermap.get("scoreneedresscorehigh"));
            }
            if(!Objects.isNull(parametermap.get("columindex"))){
                getModel().setValue("columindex",parametermap.get("columindex"));
            }
            if(!Objects.isNull(parametermap.get("istemporaryrecord"))){
                getModel().setValue("istemporary",parametermap.get("istemporaryrecord"));
            }
            if(!Objects.isNull(parametermap.get("scindicatorclassify"))){
                getModel().setValue("indicatorclassify",parametermap.get("scindicatorclassify"));
            }
            if(!Objects.isNull(parametermap.get("scoreisresrequired"))){
                getModel().setValue("isresrequired",parametermap.get("scoreisresrequired"));
            }
            if(!Objects.isNull(parametermap.get("group"))){
                getModel().setValue("group",parametermap.get("group"));
            }
            if(!Objects.isNull(parametermap.get("indicatoroa"))){
                getModel().setValue("dyid",parametermap.get("indicatoroa"));
            }
            // This is the same metadata update as in the flag branch, but it applies only when the
            // map carries sc, and that value must be an Integer.
            if(!Objects.isNull(parametermap.get("sc"))){
                int sc =(int) parametermap.get("sc");
                HashMap<String, Object> fieldMap = new HashMap<>();
                HashMap<String, Object> itemMap = new HashMap<>();
                itemMap.put("sc", sc);
                fieldMap.put("item",itemMap);
                this.getView().updateControlMetadata("maximum",fieldMap);
                this.getView().updateControlMetadata("minimum",fieldMap);
                this.getView().updateControlMetadata("defaultmum",fieldMap);
                this.getView().updateControlMetadata("needresscorebelow",fieldMap);
                this.getView().updateControlMetadata("needresscorehigh",fieldMap);
            }
        }
        // Runs after either branch. Any istemporary text other than true counts as non-temporary.
        // In that case classify becomes "0", istemporary is normalised to false, and name and
        // description are locked so that only the scores remain editable.
        if(!HRStringUtils.equals(getModel().getValue("istemporary").toString(),"true")) {
            String indicatorClassify = getModel().getValue("istemporary").toString().equals("true") ? "1" : "0";
            getModel().setValue("indicatorclassify", indicatorClassify);
            getModel().setValue("istemporary", false);
            this.getView().setEnable(Boolean.valueOf(false), new String[]{"indicatorname"});
            this.getView().setEnable(Boolean.valueOf(false), new String[]{"indicatordiscription"});
        }
        // When neither threshold has a value there is nothing that could require a response, so
        // isresrequired is disabled and reset to false; propertyChanged applies the same rule
        // later.
        if (Objects.isNull(getModel().getValue("needresscorehigh")) && Objects.isNull(getModel().getValue("needresscorebelow"))){
            this.getView().setEnable(Boolean.FALSE,"isresrequired");
            getModel().setValue("isresrequired",false);
        }
        // The indicator type is set to C whichever branch filled the model.
        getModel().setValue("indicatortype", "C");
        // areacode is cast to String. In the total-evaluation area, weight is hidden and both
        // maximum and minimum become mandatory inputs.
        if(HRStringUtils.equals((String)formShowParameter.getCustomParam("areacode"), EvaluationTplAreaEnum.TOTAL_EVAL.getCode())){
            this.getView().setVisible(false,"weight");
            DecimalEdit max_I_mum = (DecimalEdit)this.getView().getControl("maximum");
            DecimalEdit min_I_mum = (DecimalEdit)this.getView().getControl("minimum");
            max_I_mum.setMustInput(true);
            min_I_mum.setMustInput(true);
        }
    }

    @Override
    public void afterBindData(EventObject evt) {
        super.afterBindData(evt);
        FormShowParameter parentParam = this.getView().getFormShowParameter();
        // Weight is hidden again after binding when calcmethod is "2" or the area is total
        // evaluation. Both parameters are cast to String, so a value of another type would throw.
        if(HRStringUtils.equals((String)parentParam.getCustomParam("calcmethod"), "2")
                || HRStringUtils.equals((String)parentParam.getCustomParam("areacode"),EvaluationTplAreaEnum.TOTAL_EVAL.getCode())){
            this.getView().setVisible(false,"weight");
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // The changed property's string form is compared with the two threshold keys exactly as
        // written. On a match, isresrequired is enabled if either threshold has a value; otherwise
        // it is locked and reset to false.
        String changeProperty = e.getProperty().toString();
        if (HRStringUtils.equals(changeProperty, "needresscorebelow:")
                || HRStringUtils.equals(changeProperty, "needresscorehigh:")){
            if (Objects.isNull(getModel().getValue("needresscorehigh")) && Objects.isNull(getModel().getValue("needresscorebelow"))){
                this.getView().setEnable(Boolean.FALSE,"isresrequired");
                getModel().setValue("isresrequired",false);
            }else{
                this.getView().setEnable(Boolean.TRUE,"isresrequired");
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        final String key = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        // Only the save operation is handled; every other operation key falls through with no
        // effect.
        switch (key) {
            case "save":
                saveDataToParent(operationResult);
                break;
            default:
                break;
        }
    }

    /**
     * 数值弹窗回传数据到数值型页面
     */
    private void saveDataToParent(OperationResult operationResult) {
        DynamicObject indicatorDy = getModel().getDataEntity();
        // The data is returned and the popup closed only on success. On failure the popup stays
        // open with the user's edits still in the model.
        if (operationResult.isSuccess()) {
            // 给父界面返回数据
            this.getView().returnDataToParent(indicatorDy);
            // 关闭当前界面
            this.getView().close();
        }
    }
}
