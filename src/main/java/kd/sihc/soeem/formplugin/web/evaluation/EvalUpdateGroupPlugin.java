/*
 * Reuses the task select-group plug-in and changes only where its group rows come from.
 */
package kd.sihc.soeem.formplugin.web.evaluation;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.sihc.soeem.formplugin.web.task.cont.EvalTaskUpdateGroupPlugin;

/**
 * 测评模板的选择分组界面：分组取自测评模板（设置分组界面的上级界面）
 */
public class EvalUpdateGroupPlugin extends EvalTaskUpdateGroupPlugin {

    @Override
    protected DynamicObjectCollection groupEntry() {
        // The grandparent view is the template form above the set-group page; its groupentryentity
        // rows become this page's groups.
        return this.getView().getParentView().getParentView().getModel().getEntryEntity("groupentryentity");
    }
}
