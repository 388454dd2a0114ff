// Stand-in for the evaluation service's checks of evaluators: whether a phone number is an inner person's.
package kd.hrmp.bes.business.domain.checkservice;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

import host.DataStore;

public class EvaluatorValHelper {

    /**
     * The employment relation (a row of hrpi_empentrel) of the person of the HR system whose phone (hrpi_percontact)
     * this is; the given id when there is none.
     */
    public static Long existInnerPerson(String telephone, Long initEmpentrelId) {
        List<Object> persons = DataStore.query("hrpi_percontact", new QFilter("phone", "=", telephone)).stream()
                .map(contact -> contact.get("person.id")).collect(Collectors.toList());
        if (persons.isEmpty()) {
            return initEmpentrelId;
        }
        return DataStore.query("hrpi_empentrel", new QFilter("person.id", "in", persons)).stream().findFirst()
                .map(DynamicObject::getPkValue).map(id -> ((Number) id).longValue()).orElse(initEmpentrelId);
    }
}
