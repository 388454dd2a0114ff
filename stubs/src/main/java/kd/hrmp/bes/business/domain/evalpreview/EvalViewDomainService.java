// Stand-in for the evaluation service's view service of a task: the task, its content, indicators, options, content
// items and evaluated objects, as the evaluation pages show them.
package kd.hrmp.bes.business.domain.evalpreview;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;

import kd.bos.dataentity.entity.DynamicObject;

public interface EvalViewDomainService {

    DynamicObject getEvalTaskById(long evalTaskId, long evalContentId);

    DynamicObject getEvalContentById(long evalTaskId, long evalContentId);

    List<Pair<String, List<DynamicObject>>> getEvalIndGroupByContent(DynamicObject evalContent);

    Map<Long, List<DynamicObject>> getEvalIndOptionByContent(DynamicObject evalContent);

    Map<Boolean, List<String>> getEvalDiscByContent(DynamicObject evalContent);

    List<DynamicObject> getEvalObjByEntryId(DynamicObject evalContent, Map<Long, String> evalSubStatusMap);
}
