// Stand-in for the evaluation service's evaluated-object helper of a task: persons and organisations read from the store.
package kd.hrmp.bes.business.domain.evalsubtask;

import host.DataStore;
import kd.bos.orm.query.QFilter;

public class EvalTaskSetObHelper {

    /** True when a person of the HR system has this phone number. */
    public static boolean existInnerPerson(String telephone) {
        return !DataStore.query("hrpi_percontact", new QFilter("phone", "=", telephone)).isEmpty();
    }
}
