/*
 * Backs the popup for viewing or editing a short indicator. beforeBindData normalises the
 * istemporary flag to "1" or "0" and copies indicatorclassify from the show parameters. In EDIT
 * status, afterBindData looks up the indicator row and copies its fields into the model, disabling
 * the main panel for a non-temporary indicator. The lookup matches the content id and indicator id
 * against the entries of the view three levels up. After a successful save, the data entity is
 * returned to the parent and the popup closes.
 */
package kd.sihc.soeem.formplugin.web.task.cont;

import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.sihc.soeem.business.domain.evalindicator.TaskAddevalIndicatorHelper;

/** 备注:查看或编辑 短指标 弹出框 点击保存回传父页面的确定按钮后显示数据
 *
 */
public class TaskShortIndicatorPlugin extends AbstractFormPlugin {
    @Override
    public void beforeBindData(EventObject e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // 是否为临时指标
        Object obj = formShowParameter.getCustomParam("istemporary");
        // toString requires istemporary to be passed. Both "1" and "true" count as temporary; any
        // other text is stored as "0".
        String istemporary = obj.toString();
        if(istemporary.equals("1")||istemporary.equals("true")){
            getModel().setValue("istemporary","1");
        }else{
            getModel().setValue("istemporary","0");
        }

        // 指标分类取自传入参数
        getModel().setValue("indicatorclassify",this.getView().getFormShowParameter().getCustomParam("indicatorclassify"));
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        final String key = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        // Only the save operation leads to returning data; other operations are ignored.
        if ("save".equals(key)) {
            saveDataToParent(operationResult);
        }
    }


    /**
     * 短指标弹窗回传数据到短指标界面
     */
    private void saveDataToParent(OperationResult operationResult) {
        DynamicObject indicatorDy = getModel().getDataEntity();
        // When the save fails, the popup stays open and nothing is sent back.
        if (operationResult.isSuccess()) {
            // 给父界面返回数据
            this.getView().returnDataToParent(indicatorDy);
            // 关闭当前界面
            this.getView().close();
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // 判断此页面的的操作状态是否为EDIT
        if (formShowParameter.getStatus().equals(OperationStatus.EDIT)){
            // 取出传过来的指标id
            Long indicator=(Long)formShowParameter.getCustomParam("indicatorid");
            // Both ids are cast to Long, so callers must pass them as Long, not Integer.
            Long contentId = (Long)formShowParameter.getCustomParam("contententryentityid");
            // getIndicatorById returns an empty DynamicObject rather than null when no sub-entry
            // id matches.
            DynamicObject evalIndicator = getIndicatorById(indicator,contentId);
            // 把取出的指标id对应的指标内容添加到页面上
            IDataModel model = this.getModel();
            if (evalIndicator != null){
                model.setValue("indicatortype",evalIndicator.getString("indicatortype"));
                model.setValue("indicatorname",evalIndicator.getString("indicatorname"));// 指标名称
                model.setValue("indicatordescription",evalIndicator.getString("indicatordescription"));//指标说明
                model.setValue("istemporary",evalIndicator.get("istemporary"));// 是否临时
                model.setValue("isrequired",evalIndicator.getBoolean("isrequired"));// 是否必填项
                model.setValue("indicatorclassify",evalIndicator.get("indicatorclassify"));//指标分类
                model.setValue("dyid",evalIndicator.get("id"));// 指标的id
                model.setValue("group",evalIndicator.getLong("group"));// 指标分组
            }
            assert evalIndicator != null;
            // The flag is read as a boolean from the located row. A false value disables the whole
            // flexpanelap panel, which leaves the popup read-only.
            boolean istemporary = evalIndicator.getBoolean("istemporary");
            //非临时指标不可编辑
            if(!istemporary){
                this.getView().setEnable(Boolean.FALSE,  "flexpanelap");
            }
            // The isrequired control is refreshed on its own after the model values above have
            // been set.
            this.getView().updateView("isrequired");
        }
    }



    // 通过内容ID和指标ID锁定指标数据
    private DynamicObject getIndicatorById( Long indicator,Long contentId){
        // 获取上三级父界面的数据模型
        IDataModel model = this.getView().getParentView().getParentView().getParentView().getModel();
        // 获取指标内容分录
        DynamicObjectCollection contentCol = model.getEntryEntity("contententryentity");
        // 根据内容Id定位内容dy
        DynamicObject contentDy = TaskAddevalIndicatorHelper.getContentDy(contentCol,contentId);
        // 取得指标子分录集合
        DynamicObjectCollection indicatorEntity = contentDy.getDynamicObjectCollection("indicatorsubentry");
        // Rows come from the contententryentity of the model three parent views up, so this popup
        // must be opened at exactly that nesting depth. The empty object is what gets returned on
        // a miss.
        DynamicObject evalIndicator = new DynamicObject();
        // The scan runs linearly over the content's indicatorsubentry rows. Rows with a null id
        // are skipped, and the first row whose id equals the requested id is returned.
        for (DynamicObject dynamicObject : indicatorEntity) {
            Long indicatorId = (Long)dynamicObject.get("id");
            // 查找指标id相等的数据
            if (indicatorId != null && indicatorId.equals(indicator)) {
                evalIndicator = dynamicObject;
                break;
            }
        }
        return evalIndicator;
    }

}
