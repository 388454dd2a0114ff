// Stand-in for the evaluation service's evaluated-object helper of a task: persons and organisations read from the store.
package kd.hrmp.bes.business.domain.evalsubtask;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import host.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.hrmp.bes.business.domain.checkservice.EvaluatorValHelper;
import kd.hrmp.bes.common.dto.CheckValidateMsg;

public class EvalTaskSetObHelper {

    /** True when this phone number is an inner person's, by the rule of the evaluators' check. */
    public static boolean existInnerPerson(String telephone) {
        return EvaluatorValHelper.existInnerPerson(telephone, null) != null;
    }

    /** The evaluated objects of a content: its persons or its organisations, by its object type. */
    private static List<DynamicObject> objects(DynamicObject content) {
        return content.getDynamicObjectCollection("20".equals(content.getString("evaledobjtype"))
                ? "objinfoorgsubentry" : "objinfopersubentry");
    }

    /** Each content of the task has evaluated objects. */
    public static CheckValidateMsg setObInfoIsEmpty(DynamicObject evalTask) {
        CheckValidateMsg msg = new CheckValidateMsg();
        for (DynamicObject content : evalTask.getDynamicObjectCollection("contententryentity")) {
            if (objects(content).isEmpty()) {
                msg.setPass(false);
                msg.getMsgList().add(String.format("请设置测评内容“%s”的被测评对象。", content.getString("contentname")));
            }
        }
        return msg;
    }

    /** The task's number of evaluated objects, over all its contents. */
    public static void setEvalObjNum(IFormView taskView) {
        int count = taskView.getModel().getEntryEntity("contententryentity").stream().mapToInt(content -> objects(content).size()).sum();
        taskView.getModel().setValue("evalobjnum", count);
    }

    /** The position relations of these employments (their depemp). */
    public static List<DynamicObject> getEmpposorgrelsByDepId(List<Long> depEmpIds) {
        return DataStore.query("hrpi_empposorgrel", new QFilter("depemp.id", "in", depEmpIds));
    }

    /** The fields of these persons, by person id. */
    public static Map<Long, Map<String, Object>> getPersonInfos(List<Long> personIds) {
        return DataStore.query("hrpi_person", new QFilter("id", "in", personIds)).stream()
                .collect(Collectors.toMap(person -> person.getLong("id"), person -> new LinkedHashMap<>(person.toMap()), (a, b) -> a));
    }

    /** The data-permission filter on a field: the host grants all data, so there is none. */
    public static QFilter matchDataRule(String field) {
        return null;
    }

    /** The source version of each of these employments, by employment id. */
    public static Map<Long, Object> getSourcevids(List<Long> depEmpIds) {
        Map<Long, Object> sourceVids = new LinkedHashMap<>();
        DataStore.query("hrpi_depemp", new QFilter("id", "in", depEmpIds))
                .forEach(depEmp -> sourceVids.put(depEmp.getLong("id"), depEmp.get("sourcevid")));
        return sourceVids;
    }

    /** The cadre category (its name) of each of these position relations that has an appointment, by relation id. */
    public static Map<Long, Object> getAppointRemoveRelDyn(List<Long> empPosOrgRelIds) {
        Map<Long, Object> categories = new LinkedHashMap<>();
        DataStore.query("hrpi_appointremoverel", new QFilter("empposorgrel.id", "in", empPosOrgRelIds))
                .forEach(rel -> categories.put(rel.getLong("empposorgrel.id"), rel.getString("cadrecategory.name")));
        return categories;
    }

    /** The contact row of each of these persons, by person id. */
    public static Map<Long, DynamicObject> getPerContact(List<Long> personIds) {
        return DataStore.query("hrpi_percontact", new QFilter("person.id", "in", personIds)).stream()
                .collect(Collectors.toMap(contact -> contact.getLong("person.id"), Function.identity(), (a, b) -> a));
    }
}
