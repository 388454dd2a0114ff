// Stand-in for the evaluation service's indicator order in groups: each indicator's place among its group's indicators.
package kd.hrmp.bes.business.domain.setindicator;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;

public class SetIndicatorGroupSeqServiceImpl {

    public void setEvalTempIndicatorGroupSeq(IFormView templateView) {
        Map<Long, Integer> counts = new HashMap<>();
        for (DynamicObject indicator : templateView.getModel().getEntryEntity("indicatorentryentity")) {
            indicator.set("indicgroupseq", counts.merge(indicator.getLong("group"), 1, Integer::sum));
        }
    }
}
