// Stand-in for the evaluation service's indicator domain service: the stored indicators.
package kd.hrmp.bes.business.domain.indicators;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

import host.DataStore;

public class IndicatorsDomainServiceImpl {

    /** The stored indicator with this id, with its entries, or none. */
    public DynamicObject queryById(Long id) {
        return DataStore.query("bes_evalindicator", new QFilter("id", "=", id)).stream().findFirst().orElse(null);
    }
}
