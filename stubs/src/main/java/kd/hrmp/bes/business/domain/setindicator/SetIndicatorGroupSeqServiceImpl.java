// Stand-in for the evaluation service's indicator order in groups: each indicator's place among its group's indicators.
package kd.hrmp.bes.business.domain.setindicator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;

public class SetIndicatorGroupSeqServiceImpl implements ISetIndicatorGroupSeqService {

    public void setEvalTempIndicatorGroupSeq(IFormView templateView) {
        number(templateView.getModel().getEntryEntity("indicatorentryentity"));
    }

    @Override
    public void setEvalTaskIndicatorGroupSeq(IFormView taskView) {
        for (DynamicObject content : taskView.getModel().getEntryEntity("contententryentity")) {
            number(content.getDynamicObjectCollection("indicatorsubentry"));
        }
    }

    private static void number(List<DynamicObject> indicators) {
        Map<Long, Integer> counts = new HashMap<>();
        for (DynamicObject indicator : indicators) {
            indicator.set("indicgroupseq", counts.merge(indicator.getLong("group"), 1, Integer::sum));
        }
    }
}
