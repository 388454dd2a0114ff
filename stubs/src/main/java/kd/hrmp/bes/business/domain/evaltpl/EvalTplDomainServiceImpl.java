// Stand-in for the evaluation service's template domain service: the stored evaluation templates.
package kd.hrmp.bes.business.domain.evaltpl;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

import host.DataStore;

public class EvalTplDomainServiceImpl {

    /** The templates that use any of these library indicators in their indicator entry. */
    public DynamicObject[] queryByIndicatorIds(List<Long> indicatorIds) {
        return DataStore.query("bes_evaltemp", new QFilter("indicatorentryentity.indicatorbase.id", "in", indicatorIds))
                .toArray(new DynamicObject[0]);
    }

    /** The stored template with this id, with its entries, or none. */
    public DynamicObject queryDynamicObjById(Long id) {
        return DataStore.query("bes_evaltemp", new QFilter("id", "=", id)).stream().findFirst().orElse(null);
    }
}
