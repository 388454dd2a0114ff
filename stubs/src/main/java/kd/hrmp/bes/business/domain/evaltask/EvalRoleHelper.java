// Stand-in for the evaluation service's evaluator role: the inner evaluators of a task become its members (rows of
// bes_evaluatorrole, one an employee), so that the evaluation pages are open to them.
package kd.hrmp.bes.business.domain.evaltask;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

import host.DataStore;

public class EvalRoleHelper {

    public static void addEvaluatorToRole(DynamicObject evalTask) {
        for (DynamicObject content : evalTask.getDynamicObjectCollection("contententryentity")) {
            for (DynamicObject relation : content.getDynamicObjectCollection("evaluatorrealsubentry")) {
                for (DynamicObject evaluator : relation.getDynamicObjectCollection("inevaluator")) {
                    long employee = evaluator.getLong("fbasedataid_id");
                    if (DataStore.query("bes_evaluatorrole", new QFilter("employee", "=", employee)).isEmpty()) {
                        DynamicObject member = new DynamicObject();
                        member.set("employee", employee);
                        DataStore.add("bes_evaluatorrole", member);
                    }
                }
            }
        }
    }
}
