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
