// Stand-in for the evaluation service's tracking rows of evaluated organisations (bes_trackevalobjorg: the task, its
// content, the organisation's row objinfoorgentryid, orgname, orgnumber; the results totalscore and noscoreentry).
package kd.hrmp.bes.business.domain.entityservice.evalsubtask.track;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class TrackEvalObjOrgEntityService extends TrackEntityService {

    public TrackEvalObjOrgEntityService() {
        super("bes_trackevalobjorg", "orgnumber");
    }

    @Override
    protected QFilter subTaskFilter(DynamicObject row) {
        return new QFilter("objinfoorgentryid", "=", row.getLong("objinfoorgentryid"));
    }

    public DynamicObject queryOneById(Object id) {
        return queryById(id);
    }

    /** The task content's evaluated organisations of these rows of its objects. */
    public DynamicObject[] queryOrgByObjEntryId(java.util.List<Long> objEntryIds, Object taskId, Object contentId) {
        return query(new QFilter("evaltask.id", "=", taskId), new QFilter("taskcontentid", "=", contentId),
                new QFilter("objinfoorgentryid", "in", objEntryIds)).toArray(new DynamicObject[0]);
    }
}
