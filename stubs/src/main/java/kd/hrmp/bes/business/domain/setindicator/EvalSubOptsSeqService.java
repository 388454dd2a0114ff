// Stand-in for the evaluation service's option order: each option's place among its indicator's options.
package kd.hrmp.bes.business.domain.setindicator;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;

public class EvalSubOptsSeqService {

    public void refreshEvalTempOptsSeq(IFormView templateView) {
        Map<Long, Integer> counts = new HashMap<>();
        for (DynamicObject option : templateView.getModel().getEntryEntity("optentryentity")) {
            option.set("optsindicaseq", counts.merge(option.getLong("indicator"), 1, Integer::sum));
        }
    }
}
