/*
 * Reuses the task keep-group plug-in and changes only where its group rows come from.
 */
package kd.sihc.soeem.formplugin.web.evaluation;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.sihc.soeem.formplugin.web.task.cont.EvalTaskKeepGroupPlugin;

/**
 * 测评模板的保留分组界面：分组取自测评模板（设置分组界面的上级界面）
 */
public class EvalKeepGroupPlugin extends EvalTaskKeepGroupPlugin {

    @Override
    protected DynamicObjectCollection groupEntry() {
        // Two steps up the view chain, past the set-group page, reach the template form whose
        // groupentryentity rows are returned.
        return this.getView().getParentView().getParentView().getModel().getEntryEntity("groupentryentity");
    }
}
