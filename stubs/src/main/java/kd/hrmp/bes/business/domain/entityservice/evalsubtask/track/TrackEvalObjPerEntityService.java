// Stand-in for the evaluation service's tracking rows of evaluated persons (bes_trackevalobjper: the task, its content,
// the person's row objinfoperentryid, pername, pernumber, perdatasource, telephone; the results totalscore and
// noscoreentry, the votes of the options of the overall evaluation).
package kd.hrmp.bes.business.domain.entityservice.evalsubtask.track;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class TrackEvalObjPerEntityService extends TrackEntityService {

    public TrackEvalObjPerEntityService() {
        super("bes_trackevalobjper", "pernumber");
    }

    @Override
    protected QFilter subTaskFilter(DynamicObject row) {
        return new QFilter("objinfoperentryid", "=", row.getLong("objinfoperentryid"));
    }

    /** The task content's evaluated persons of these rows of its objects. */
    public DynamicObject[] queryByObjEntryId(java.util.List<Long> objEntryIds, Object taskId, Object contentId) {
        return query(new QFilter("evaltask.id", "=", taskId), new QFilter("taskcontentid", "=", contentId),
                new QFilter("objinfoperentryid", "in", objEntryIds)).toArray(new DynamicObject[0]);
    }

    public DynamicObject queryOnById(Object id) {
        return queryById(id);
    }
}
