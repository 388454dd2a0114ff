// Stand-in for the evaluation service's data service of evaluation tasks (bes_evaltask) on the host's store.
package kd.hrmp.bes.business.domain.entityservice.evalsubtask;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class EvalTaskEntityService extends HRBaseServiceHelper {

    public EvalTaskEntityService() {
        super("bes_evaltask");
    }

    public DynamicObject queryOneById(Long id) {
        return queryOne(id);
    }

    /**
     * The task with its evaluation kind (realorcryptonym), and the anonymous mode (anonmode) and kind of evaluated
     * objects (evaledobjtype: 10 persons, 20 organisations) of the content.
     */
    public java.util.List<DynamicObject> queryOriginEvalTaskTypeByContentId(Long taskId, Long contentId) {
        DynamicObject task = queryContentByTaskIdAndContentId(taskId, contentId);
        if (task == null || task.getDynamicObjectCollection("contententryentity").isEmpty()) {
            return java.util.Collections.emptyList();
        }
        DynamicObject content = task.getDynamicObjectCollection("contententryentity").get(0);
        task.set("anonmode", content.getString("anonmode"));
        task.set("evaledobjtype", content.getString("evaledobjtype"));
        return java.util.Collections.singletonList(task);
    }

    /** The task with only this content in its contents. */
    public DynamicObject queryContentByTaskIdAndContentId(Long taskId, Long contentId) {
        DynamicObject task = loadDynamicObject(new QFilter("id", "=", taskId));
        task.getDynamicObjectCollection("contententryentity").removeIf(content -> content.getLong("id") != contentId);
        return task;
    }
}
