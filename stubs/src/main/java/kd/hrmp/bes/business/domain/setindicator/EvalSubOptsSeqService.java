// Stand-in for the evaluation service's option order: each option's place among its indicator's options.
package kd.hrmp.bes.business.domain.setindicator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;

public class EvalSubOptsSeqService {

    public void refreshEvalTempOptsSeq(IFormView templateView) {
        number(templateView.getModel().getEntryEntity("optentryentity"));
    }

    /** The same, for the options of each content of a task. */
    public void refreshEvalContentOptsSeq(IFormView taskView) {
        for (DynamicObject content : taskView.getModel().getEntryEntity("contententryentity")) {
            number(content.getDynamicObjectCollection("optsubentry"));
        }
    }

    private static void number(List<DynamicObject> options) {
        Map<Long, Integer> counts = new HashMap<>();
        for (DynamicObject option : options) {
            option.set("optsindicaseq", counts.merge(option.getLong("indicator"), 1, Integer::sum));
        }
    }
}
