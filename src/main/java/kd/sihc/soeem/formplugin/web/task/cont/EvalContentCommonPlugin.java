/*
 * Default helpers for plugins of a form opened from a task form. They find the row in the parent
 * model's "contententryentity" entry whose id equals the "contententryentityid" parameter, and
 * copy one field from this form's model onto that row.
 */
package kd.sihc.soeem.formplugin.web.task.cont;

import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.mvc.base.BaseModel;
import kd.hr.hbp.common.util.HRStringUtils;

public interface EvalContentCommonPlugin {

    /**
     * 获取当前评价内容的动态对象；
     */
    default Optional<DynamicObject> getCurEvalContDynObj(BaseModel taskModel, String contentEntryEntityId){
        DynamicObjectCollection contentEntryEntity = taskModel.getEntryEntity("contententryentity");
        // Ids are compared as strings. If no row matches, the Optional is empty.
        return contentEntryEntity.stream().filter(contentEntry -> HRStringUtils.equals(contentEntryEntityId,contentEntry.getString("id"))).findFirst();
    }

    default DynamicObject getCurEvalContDynObj(IFormView view){
        BaseModel taskModel = (BaseModel)view.getParentView().getModel();
        String contentEntryEntityId = view.getFormShowParameter().getCustomParam("contententryentityid").toString();
        Optional<DynamicObject> curEvalContDynObj = this.getCurEvalContDynObj(taskModel,contentEntryEntityId);
        // Yields null when no row has the given id.
        return curEvalContDynObj.orElse(null);
    }
    /**
     *  更新评价内容模型字段；
     */
    default void updateContentModel(String propertyName,IFormView view){
        DynamicObject contentEntry = this.getCurEvalContDynObj(view);
        contentEntry.set(propertyName,view.getModel().getValue(propertyName));
        // Refreshes the parent grid, then sends the parent's pending UI updates with this form's
        // response, since the change was made from the child form.
        view.getParentView().updateView("contententryentity");
        view.sendFormAction(view.getParentView());
    }


}
