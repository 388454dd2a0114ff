package kd.sihc.soeem.formplugin.web;

import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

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

    /**
     * Static helpers only.
     */
    private TaskSeed() {
    }

    /**
     * Clears the store first, so each test starts from the file alone. Every other seed here
     * builds on this.
     */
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
        // "C" is the in-progress status.
        task.set("evaltaskstatus", "C");
        // An evaluator relation on content 15 with employee 301 as an inner evaluator. Without it,
        // 301 sees nothing to evaluate.
        DynamicObject relation = task.getDynamicObjectCollection("contententryentity").get(0)
                .getDynamicObjectCollection("evaluatorrealsubentry").addNew();
        relation.getDynamicObjectCollection("inevaluator").addNew().set("fbasedataid_id", 301L);
    }

    /**
     * Task 1001 in progress for evaluator 301 (startForEvaluator), tracked as src/test/resources/track.json adds: Zhao
     * Liu (302) evaluates Zhang San too and has submitted (Wang Wu's is pending), the content has a total area and
     * notifies its evaluators, message templates of
     * pause, reminder and return; and task 1003, anonymous, in progress, with two organisations and accounts A1, A2.
     */
    public static void startForTracking() throws Exception {
        startForEvaluator();
        // Loaded without clearing, so track.json adds to the rows startForEvaluator made.
        DataStore.load(Paths.get("src/test/resources/track.json"));
        DynamicObject content = DataStore.rows("soeem_evaltask").get(0).getDynamicObjectCollection("contententryentity").get(0);
        content.set("evalnoticemsg", "1");
        DynamicObject totalArea = content.getDynamicObjectCollection("areasubentry").addNew();
        totalArea.set("id", 53L);
        totalArea.set("acode", "2");
        // Sub-task 9001 is put back to status "B", with its evaluator and person sources set to
        // "1".
        DynamicObject pending = subTask(9001L);
        pending.set("evaluatorsource", "1");
        pending.set("taskstatus", "B");
        pending.set("perdatasource", "1");
        // Employee 302 joins the same relation row as a second inner evaluator.
        content.getDynamicObjectCollection("evaluatorrealsubentry").get(0).getDynamicObjectCollection("inevaluator")
                .addNew().set("fbasedataid_id", 302L);
    }

    /** The result panel of an indicator on a tracking detail page (in the panel of its group or area). */
    public static HostView resultPanel(HostView detail, long indicatorId) {
        // Searches two levels deep, groups and then their panels. The custom param must be a Long
        // to match. A missing panel throws here instead of failing later on null.
        return detail.getChildren().stream().flatMap(group -> group.getChildren().stream())
                .filter(panel -> Long.valueOf(indicatorId).equals(panel.getFormShowParameter().getCustomParam("indicatorId")))
                .findFirst().orElseThrow(() -> new IllegalStateException("No result panel of indicator " + indicatorId));
    }

    /** The evaluations of a result panel's indicator: its total's link opens them in the evaluation info drawer. */
    public static HostView evaluations(HostView panel, String totalField) {
        panel.hyperLinkClick(totalField, 0);
        // The link opens a drawer, and the info page is the drawer's own child.
        return panel.lastOpenChild().lastOpenChild();
    }

    /**
     * Views the evaluation of a row of a tracking detail page's entry (its "view evaluation" operation) and gives the
     * score of an indicator that the evaluation info drawer shows.
     */
    public static Object viewedScore(HostView detail, String entry, int row, String operation, long indicatorId) {
        detail.selectEntryRows(entry, row);
        detail.operate(operation);
        // Returns null when no group of the drawer shows this indicator.
        return detail.lastOpenChild().lastOpenChild().getChildren().stream()
                .flatMap(group -> group.getModel().getEntryEntity("entryentity").stream())
                .filter(answer -> answer.getLong("indicatorid") == indicatorId).map(answer -> answer.get("score"))
                .findFirst().orElse(null);
    }

    /** The tracking page of a task, as the task bill shows it. */
    public static HostView openTracking(long taskId) {
        Map<String, Object> params = new HashMap<>();
        // Task source "1" is the value the task bill passes.
        params.put("taskid", taskId);
        params.put("tasksource", "1");
        return FormHost.open("soeem_evaltracklist", params);
    }

    /** The list that the tracking page of a task shows for a node of its menu. */
    public static HostView trackingList(long taskId, String node) {
        HostView track = openTracking(taskId);
        track.treeNodeClick("treeview", node);
        return track.lastOpenChild();
    }

    /** The messages sent, each as its text and receivers (users, or the addresses of outer persons). */
    public static List<String> messages() {
        // Inner receivers are stored as user ids. When userids is null, Objects.toString falls
        // back to the receivers field.
        return DataStore.query("bos_message").stream().map(message -> message.getString("content") + " "
                + Objects.toString(message.getString("userids"), message.getString("receivers"))).collect(Collectors.toList());
    }

    /** The stored row of an entity with this id. */
    public static DynamicObject stored(String entity, long id) {
        // Returns null when no row has the id.
        return DataStore.rows(entity).stream().filter(row -> row.getLong("id") == id).findFirst().orElse(null);
    }

    /** The stored sub-task with this id. */
    public static DynamicObject subTask(long id) {
        return stored("soeem_evalsubtask", id);
    }

    /** A total indicator (66, a number in a total area) on content 15: the weighted total of the scoring area's answers. */
    public static void totalIndicator() {
        DynamicObject content = DataStore.rows("soeem_evaltask").get(0).getDynamicObjectCollection("contententryentity").get(0);
        // This only adds the total area (id 53, code "2") and indicator 66. The weighted total
        // itself is worked out by the evaluation forms.
        DynamicObject totalArea = content.getDynamicObjectCollection("areasubentry").addNew();
        totalArea.set("id", 53L);
        totalArea.set("acode", "2");
        totalArea.set("areaname", "总评区");
        DynamicObject total = content.getDynamicObjectCollection("indicatorsubentry").addNew();
        total.set("id", 66L);
        total.set("area", 53L);
        total.set("areacode", "2");
        total.set("indicatorname", "Total");
        total.set("indicatortype", "C");
        total.set("indicatorclassify", "2");
    }

    /** The anonymous account CPRW000001 (password pw0001#) of content 15, which evaluates in these sub-tasks. */
    public static void anonymousAccount(long... subTaskIds) {
        DynamicObject account = DataStore.rows("soeem_evaltask").get(0).getDynamicObjectCollection("contententryentity").get(0)
                .getDynamicObjectCollection("evaluatoranonsubentry").addNew();
        account.set("id", 95L);
        account.set("accountanon", "CPRW000001");
        account.set("passwordanon", "pw0001#");
        // subTask returns null for an unknown id, so each id must exist in the store.
        for (long subTaskId : subTaskIds) {
            // Clearing the inner evaluator leaves the sub-task to the account alone.
            subTask(subTaskId).set("evalinternalper", null);
            subTask(subTaskId).set("accountanon", "CPRW000001");
        }
    }

    /** Opens task 1001 and in it the form of its content 15, as the task bill shows it. */
    public static HostView openContent() {
        HostView task = FormHost.open("soeem_evaltask", Collections.singletonMap("pkId", 1001L));
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("soeem_evalcontent");
        parameter.setStatus(OperationStatus.EDIT);
        // The content entry id and task id tell the child form which content row of the task it
        // edits.
        parameter.setCustomParam("contententryentityid", 15L);
        parameter.setCustomParam("evalTaskId", 1001L);
        task.showForm(parameter);
        return task.lastOpenChild();
    }

    /** The content row of the task that shows this content form. */
    public static DynamicObject content(HostView contentForm) {
        // Takes row 0, so it assumes content 15 is the task's first content row.
        return contentForm.getParentView().getModel().getEntryEntity("contententryentity").get(0);
    }

    /** Adds by hand the outer person Chen with this phone on an evaluated-objects form; gives the outer persons' form. */
    public static HostView addOuterPerson(HostView objects, String phone) {
        objects.operate("setouterperson");
        HostView outer = objects.lastOpenChild();
        // The new person is edited at row 0, so the dialog is expected to start with no rows.
        outer.operate("newentry");
        outer.edit("name", "Chen", 0);
        outer.edit("telephone", phone, 0);
        outer.click("btnok");
        return outer;
    }
}
