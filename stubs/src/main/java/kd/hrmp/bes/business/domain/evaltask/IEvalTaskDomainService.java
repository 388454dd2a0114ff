// Stand-in for the evaluation service's task domain service.
package kd.hrmp.bes.business.domain.evaltask;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public interface IEvalTaskDomainService {

    DynamicObject createEvalTaskByTpl(Long templateId);

    void completedEvalTask(List<Long> evalTaskIds);

    void adjustingEvaluationRelationships(Long evalTaskId);
}
