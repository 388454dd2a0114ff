// Stand-in for the evaluation service's tracking domain service: the progress of evaluated objects from their sub-tasks.
package kd.hrmp.bes.business.domain.evalsubtask;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hrmp.bes.common.enums.EvalSubTaskStatusEnum;

import host.DataStore;

public class TrackDomainServiceImpl {

    /** The progress of these evaluated persons (object entry ids): "given/all" of their sub-tasks, for those with any. */
    public Map<Long, String> queryEvalProgressPer(List<Long> objInfoPerEntryIds) {
        return queryEvalProgress("objinfoperentryid", objInfoPerEntryIds);
    }

    /** The progress of these evaluated organisations (object entry ids), as for persons. */
    public Map<Long, String> queryEvalProgressOrg(List<Long> objInfoOrgEntryIds) {
        return queryEvalProgress("objinfoorgentryid", objInfoOrgEntryIds);
    }

    /** Given: submitted (C) or waived (D). */
    private static Map<Long, String> queryEvalProgress(String objectField, List<Long> objectIds) {
        Map<Long, int[]> counts = new LinkedHashMap<>();
        for (DynamicObject subTask : DataStore.query("bes_evalsubtask", new QFilter(objectField, "in", objectIds))) {
            int[] count = counts.computeIfAbsent(subTask.getLong(objectField), id -> new int[2]);
            count[0] += EvalSubTaskStatusEnum.isGiven(subTask.getString("taskstatus")) ? 1 : 0;
            count[1]++;
        }
        Map<Long, String> progress = new LinkedHashMap<>();
        counts.forEach((id, count) -> progress.put(id, count[0] + "/" + count[1]));
        return progress;
    }
}
