package kd.sihc.soeem.formplugin.web;

import java.nio.file.Paths;
import java.util.Collections;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;

import host.DataStore;
import host.FormHost;
import host.HostView;

/**
 * The evaluation task and template of src/test/resources/task.json, and the task's content form.
 */
public final class TaskSeed {

    private TaskSeed() {
    }

    public static void load() throws Exception {
        DataStore.clear();
        DataStore.load(Paths.get("src/test/resources/task.json"));
    }

    /**
     * Task 1001 in progress, its content 15 evaluated by employee 301, who has a sub-task for each person (9001 for
     * Zhang San with answers, 9002 for Li Si) and the link of a message (login params 9201).
     */
    public static void startForEvaluator() throws Exception {
        load();
        DynamicObject task = DataStore.rows("soeem_evaltask").get(0);
        task.set("evaltaskstatus", "C");
        DynamicObject relation = task.getDynamicObjectCollection("contententryentity").get(0)
                .getDynamicObjectCollection("evaluatorrealsubentry").addNew();
        relation.getDynamicObjectCollection("inevaluator").addNew().set("fbasedataid_id", 301L);
    }

    /** The stored sub-task with this id. */
    public static DynamicObject subTask(long id) {
        return DataStore.rows("soeem_evalsubtask").stream().filter(row -> row.getLong("id") == id).findFirst().orElse(null);
    }

        /** Opens task 1001 and in it the form of its content 15, as the task bill shows it. */
    public static HostView openContent() {
        HostView task = FormHost.open("soeem_evaltask", Collections.singletonMap("pkId", 1001L));
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("soeem_evalcontent");
        parameter.setStatus(OperationStatus.EDIT);
        parameter.setCustomParam("contententryentityid", 15L);
        parameter.setCustomParam("evalTaskId", 1001L);
        task.showForm(parameter);
        return task.lastOpenChild();
    }

    /** The content row of the task that shows this content form. */
    public static DynamicObject content(HostView contentForm) {
        return contentForm.getParentView().getModel().getEntryEntity("contententryentity").get(0);
    }
}
