// Stand-in for the evaluation service's tracking rows of anonymous evaluators (bes_trackevaluatoranon: the task, its
// content, evaluatornumber, the account accountanon, evalbodynameanon and evalbodyweightanon).
package kd.hrmp.bes.business.domain.entityservice.evalsubtask.track;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class TrackEvaluatorAnonEntityService extends TrackEntityService {

    public TrackEvaluatorAnonEntityService() {
        super("bes_trackevaluatoranon", "evaluatornumber");
    }

    @Override
    protected QFilter subTaskFilter(DynamicObject row) {
        return new QFilter("accountanon", "=", row.getString("accountanon"));
    }

    public DynamicObject[] queryByPkIds(List<Object> ids) {
        return queryByIds(ids);
    }

    public DynamicObject queryOnById(Object id) {
        return queryById(id);
    }
}
