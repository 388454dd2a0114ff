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
}
