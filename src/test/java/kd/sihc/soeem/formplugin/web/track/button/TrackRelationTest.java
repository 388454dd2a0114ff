package kd.sihc.soeem.formplugin.web.track.button;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.MessageBoxResult;
import kd.bos.orm.query.QFilter;
import kd.sihc.soeem.formplugin.web.TaskSeed;

import host.DataStore;
import host.FormHost;
import host.HostView;

/**
 * The evaluation relations of task 1001 in progress, adjusted from its tracking page: Zhang San (81) is evaluated by
 * Wang Wu (301, pending) and Zhao Liu (302, submitted), Li Si (82) by Wang Wu (pending), all as Superior; the content
 * notifies by SMS and in the system.
 */
class TrackRelationTest {

    private HostView adjust;

    @BeforeEach
    void open() throws Exception {
        TaskSeed.startForTracking();
        DynamicObject content = DataStore.rows("soeem_evaltask").get(0).getDynamicObjectCollection("contententryentity").get(0);
        content.set("systemplate", "Please evaluate");
        content.set("sendchannel", "1,2");
        DynamicObjectCollection relations = content.getDynamicObjectCollection("evaluatorrealsubentry");
        relations.clear();
        relation(relations, 2101L, 81L, 301L, 302L);
        relation(relations, 2102L, 82L, 301L);
        TaskSeed.subTask(9001L).set("evaluatorrealentryid", 2101L);
        TaskSeed.subTask(9003L).set("evaluatorrealentryid", 2101L);
        TaskSeed.subTask(9002L).set("evaluatorrealentryid", 2102L);
        HostView track = TaskSeed.openTracking(1001L);
        track.operate("adjustevalrelation");
        adjust = track.lastOpenChild();
    }

    private static void relation(DynamicObjectCollection relations, long id, long person, Long... evaluators) {
        DynamicObject relation = relations.addNew();
        relation.set("id", id);
        relation.set("evaledobj", person);
        relation.set("evalbody", DataStore.query("soeem_evalbody", new QFilter("id", "=", 1101L)).get(0));
        relation.set("outevaluator_tag", "");
        Arrays.stream(evaluators).forEach(evaluator -> relation.getDynamicObjectCollection("inevaluator").addNew()
                .set("fbasedataid_id", evaluator));
    }

    /** The evaluators' tab of the adjusting form, with these rows (a person under a subject) selected. */
    private HostView evaluators(int... rows) {
        adjust.selectTab("tabap", "evaluator");
        HostView evaluators = adjust.lastOpenChild();
        evaluators.selectEntryRows("entryentity", rows);
        return evaluators;
    }

    private static void pick(HostView evaluators, String operation, Object... employees) {
        evaluators.operate(operation);
        HostView persons = evaluators.lastOpenChild();
        persons.selectRows(employees);
        persons.click("btnok");
    }

    /** Adds the outer evaluator Chen with this phone to the selected rows; the outer evaluators' form. */
    private static HostView outer(HostView evaluators, String phone) {
        evaluators.operate("selectouter");
        HostView outer = evaluators.lastOpenChild();
        outer.operate("newentry");
        outer.edit("evaloroutname", "Chen", 0);
        outer.edit("evalorouttel", phone, 0);
        outer.click("btnok");
        return outer;
    }

    private static String last(HostView view) {
        return view.getSeen().get(view.getSeen().size() - 1);
    }

    /** The adjusting form's last tip, as it goes back to a tab after the check. */
    private String tip() {
        List<String> tips = adjust.getSeen().stream().filter(seen -> seen.startsWith("tip: ")).collect(Collectors.toList());
        return tips.isEmpty() ? null : tips.get(tips.size() - 1);
    }

    /** The stored sub-tasks of the task, each as "person/evaluator/status" (an outer evaluator by its name). */
    private static List<String> subTasks() {
        DynamicObject content = TaskSeed.stored("soeem_evaltask", 1001L).getDynamicObjectCollection("contententryentity").get(0);
        return DataStore.query("soeem_evalsubtask", new QFilter("evaltask.id", "=", 1001L)).stream()
                .map(subTask -> subTask.getLong("objinfoperentryid") + "/" + ("2".equals(subTask.getString("evaluatorsource"))
                        ? content.getDynamicObjectCollection("realoutsidersubentry").get(0).getString("evaloroutname")
                        : subTask.getLong("evalinternalper")) + "/" + subTask.getString("taskstatus"))
                .sorted().collect(Collectors.toList());
    }

    @Test
    void anOrganisationAddedToARunningAnonymousTaskAndRemovedAgainLeavesTheAccountsTheirOwnEvaluations() {
        for (boolean add : new boolean[] {true, false}) {
            HostView track = TaskSeed.openTracking(1003L);
            track.operate("adjustevalrelation");
            HostView adjusting = track.lastOpenChild();
            adjusting.selectTab("tabap", "evalobject");
            HostView orgs = adjusting.lastOpenChild();
            if (add) {
                orgs.operate("add");
                orgs.lastOpenChild().selectRows(6002L);
                orgs.lastOpenChild().click("btnok");
            } else {
                orgs.selectEntryRows("orgentryentity", 2);
                orgs.operate("delete");
                orgs.confirm(MessageBoxResult.Yes);
            }
            adjusting.operate("adjustsave");
            // each account evaluates each organisation
            assertEquals(add ? Arrays.asList("2/3", "0/3") : Arrays.asList("2/2", "0/2"), TaskSeed.trackingList(1003L,
                    "evaluator35").getListDisplay().stream().map(row -> row.get("evalprogress")).collect(Collectors.toList()));
        }
    }

    @Test
    void anInnerEvaluatorAddedToARunningTaskGetsHisEvaluationAndTheNotice() {
        HostView evaluators = evaluators();
        evaluators.operate("editinner");
        assertEquals("tip: 请选择要执行的数据。", last(evaluators));
        pick(evaluators(1), "selectinner", 302L);
        adjust.operate("adjustsave");

        assertEquals("success: save done", last(adjust));
        assertEquals(Arrays.asList("81/301/B", "81/302/C", "82/301/B", "82/302/B"), subTasks());
        assertEquals(Collections.singletonList("Please evaluate [2]"), TaskSeed.messages());
    }

    @Test
    void anOuterEvaluatorAddedToARunningTaskIsTrackedAndGetsTheNoticeBySms() {
        // the notice's SMS text goes by SMS (its system text to the users)
        adjust.getModel().getEntryEntity("contententryentity").get(0).set("smstemplate", "Evaluate now");
        HostView evaluators = evaluators(1);
        outer(evaluators, "13700000001");
        assertEquals("Wang Wu；Chen；", evaluators.getModel().getEntryEntity("entryentity").get(1).getString("evaluator_tag"));
        adjust.operate("adjustsave");

        assertEquals(Arrays.asList("81/301/B", "81/302/C", "82/301/B", "82/Chen/B"), subTasks());
        assertEquals(Collections.singletonList("Chen"), DataStore.query("soeem_trackevaluatorrea",
                new QFilter("evaluatorsource", "=", "2")).stream().map(row -> row.getString("evaloroutname")).collect(Collectors.toList()));
        assertEquals(Collections.singletonList("Evaluate now [13700000001]"), TaskSeed.messages());
    }

    @Test
    void anOuterEvaluatorIsListedForEditingAndKeptByOk() {
        HostView evaluators = evaluators(1);
        outer(evaluators, "13700000001");
        adjust.operate("adjustsave");
        evaluators.selectEntryRows("entryentity", 1);
        evaluators.operate("editouter");
        HostView edit = evaluators.lastOpenChild();
        assertEquals("Chen 13700000001", edit.getModel().getValue("evaloroutname", 0) + " "
                + edit.getModel().getValue("evalorouttel", 0));
        edit.edit("evalorouttel", "13700000002", 0);
        edit.click("btnok");
        assertEquals("Wang Wu；Chen；", evaluators.getModel().getEntryEntity("entryentity").get(1).getString("evaluator_tag"));
        adjust.operate("adjustsave");

        assertEquals(Arrays.asList("81/301/B", "81/302/C", "82/301/B", "82/Chen/B"), subTasks());
        // Chen, kept with his new phone, keeps his one tracking row
        assertEquals(Collections.singletonList("Chen 13700000002 false"), DataStore.query("soeem_trackevaluatorrea",
                new QFilter("evaluatorsource", "=", "2")).stream().map(row -> row.getString("evaloroutname") + " "
                + row.getString("evaloroutnumber") + " " + row.getBoolean("removemark")).collect(Collectors.toList()));
    }

    @Test
    void anEvaluatorRemovedFromARunningTaskLosesHisPendingEvaluation() {
        HostView evaluators = evaluators(0);
        evaluators.operate("delevaluator");
        HostView remove = evaluators.lastOpenChild();
        assertEquals(Arrays.asList("Wang Wu", "Zhao Liu"), remove.getModel().getEntryEntity("entryentity").stream()
                .map(row -> row.getString("evaluator")).collect(Collectors.toList()));
        remove.selectEntryRows("entryentity", 0);
        remove.click("btnok");
        adjust.operate("adjustsave");

        assertEquals(Arrays.asList("81/302/C", "82/301/B"), subTasks());
        assertFalse(TaskSeed.stored("soeem_trackevaluatorrea", 9521L).getBoolean("removemark"));

        // a content that names no specific evaluators lists them the same way
        adjust.getModel().getEntryEntity("contententryentity").get(0).set("specificevaluator", "20");
        evaluators.selectEntryRows("entryentity", 0);
        evaluators.operate("delevaluator");
        assertEquals(Collections.singletonList("Zhao Liu"), evaluators.lastOpenChild().getModel().getEntryEntity("entryentity")
                .stream().map(row -> row.getString("evaluator")).collect(Collectors.toList()));
    }

    @Test
    void innerEvaluatorsEditedOnSeveralRowsReplaceEachRowsOwn() {
        pick(evaluators(0, 1), "editinner", 302L);
        adjust.operate("adjustsave");

        assertEquals(Arrays.asList("81/302/C", "82/302/B"), subTasks());
    }

    @Test
    void anEvaluatorRemovedFromEveryRelationNoLongerCounts() {
        HostView evaluators = evaluators(1);
        evaluators.operate("empty");
        evaluators.confirm(MessageBoxResult.Yes);
        pick(evaluators, "editinner", 302L);
        evaluators.selectEntryRows("entryentity", 0);
        evaluators.operate("delevaluator");
        HostView remove = evaluators.lastOpenChild();
        remove.selectEntryRows("entryentity", 0);
        remove.click("btnok");
        adjust.operate("adjustsave");

        assertTrue(TaskSeed.stored("soeem_trackevaluatorrea", 9521L).getBoolean("removemark"));
        @SuppressWarnings("unchecked")
        List<String> nodes = (List<String>) TaskSeed.openTracking(1001L).getControl("treeview").getState().get("nodes");
        assertTrue(nodes.contains("trackinfo/evaluator15 评价者维度(0/1)"), nodes.toString());
    }

    @Test
    void anOuterEvaluatorLeavesAPersonHeHasNotEvaluatedYet() {
        // Chen evaluates both persons: Zhang San's evaluation is given, Li Si's not yet
        DynamicObject content = DataStore.rows("soeem_evaltask").get(0).getDynamicObjectCollection("contententryentity").get(0);
        DynamicObject chen = content.getDynamicObjectCollection("realoutsidersubentry").addNew();
        chen.set("id", 2201L);
        chen.set("evaloroutname", "Chen");
        chen.set("evalorouttel", "13700000001");
        for (DynamicObject relation : content.getDynamicObjectCollection("evaluatorrealsubentry")) {
            relation.set("outevaluator_tag", "2201,");
            DynamicObject subTask = DataStore.query("soeem_evalsubtask", new QFilter("id", "=", 9002L)).get(0);
            subTask.set("id", relation.getLong("id") + 7000L);
            subTask.set("evalinternalper", null);
            subTask.set("evaluatorsource", "2");
            subTask.set("evaloutsiderentryid", 2201L);
            subTask.set("evaluatorrealentryid", relation.getLong("id"));
            subTask.set("objinfoperentryid", relation.getLong("evaledobj"));
            subTask.set("taskstatus", relation.getLong("id") == 2101L ? "C" : "B");
            DataStore.add("soeem_evalsubtask", subTask);
        }
        HostView track = TaskSeed.openTracking(1001L);
        track.operate("adjustevalrelation");
        adjust = track.lastOpenChild();
        // he stays with Zhang San, whom he has evaluated, and is kept once
        HostView evaluators = evaluators(0);
        evaluators.operate("editouter");
        HostView outer = evaluators.lastOpenChild();
        outer.selectEntryRows("entryentity", 0);
        outer.operate("deleteentry");
        outer.click("btnok");
        adjust.operate("adjustsave");
        assertEquals("tip: Cadre content：评价者Chen已经进行了评价，不能删除。", tip());
        assertEquals(1, adjust.getModel().getEntryEntity("contententryentity").get(0)
                .getDynamicObjectCollection("realoutsidersubentry").size());

        // but leaves Li Si
        evaluators = evaluators(1);
        evaluators.operate("empty");
        evaluators.confirm(MessageBoxResult.Yes);
        pick(evaluators, "selectinner", 301L);
        adjust.operate("adjustsave");
        assertEquals("success: save done", last(adjust));
    }

    @Test
    void anEvaluatorWhoHasEvaluatedStays() {
        HostView evaluators = evaluators(0);
        evaluators.operate("delevaluator");
        HostView remove = evaluators.lastOpenChild();
        remove.selectEntryRows("entryentity", 1);
        remove.click("btnok");
        assertEquals("tip: 评价者“Zhao Liu”已经进行了评价，不能删除。", last(remove));

        remove.selectEntryRows("entryentity", 0);
        remove.click("btnok");
        evaluators.operate("empty");
        evaluators.confirm(MessageBoxResult.Yes);
        pick(evaluators, "selectinner", 301L);
        adjust.operate("adjustsave");
        assertEquals("tip: Cadre content：评价者Zhao Liu已经进行了评价，不能删除。", tip());
        assertEquals(Arrays.asList(301L, 302L), adjust.getModel().getEntryEntity("contententryentity").get(0)
                .getDynamicObjectCollection("evaluatorrealsubentry").get(0).getDynamicObjectCollection("inevaluator").stream()
                .map(row -> row.getLong("fbasedataid_id")).sorted().collect(Collectors.toList()));
        assertEquals(Arrays.asList("81/301/B", "81/302/C", "82/301/B"), subTasks());
    }

    @Test
    void aPersonRemovedOnTheObjectsTabLeavesWithHisPendingEvaluation() {
        adjust.selectTab("tabap", "evalobject");
        HostView objects = adjust.lastOpenChild();
        objects.selectEntryRows("personentryentity", 1);
        objects.operate("deleteentry");
        objects.confirm(MessageBoxResult.Yes);
        adjust.operate("adjustsave");

        assertEquals("success: save done", last(adjust));
        assertEquals(Arrays.asList("81/301/B", "81/302/C"), subTasks());
        assertEquals(Collections.singletonList("Zhang San"), DataStore.query("soeem_trackevalobjper",
                new QFilter("evaltask.id", "=", 1001L)).stream().map(row -> row.getString("pername")).collect(Collectors.toList()));
    }

    @Test
    void aPersonWhoseEvaluatorHasEvaluatedIsKept() {
        // Wang Wu submits his evaluation of Zhang San; Li Si, whom he has still to evaluate, stays
        HostView online = FormHost.open("soeem_evalonlinepc", Collections.singletonMap("bizCustomParam", "9201"));
        online.operate("dosubmit");
        online.confirm(MessageBoxResult.Yes);
        adjust.selectTab("tabap", "evalobject");
        HostView objects = adjust.lastOpenChild();
        objects.selectEntryRows("personentryentity", 1);
        objects.operate("deleteentry");
        objects.confirm(MessageBoxResult.Yes);
        assertEquals("tip: Li Si：评价者“Wang Wu”已有评价信息，不允许删除。", last(objects));
    }

    @Test
    void everyPersonKeepsAnEvaluatorAndAnEvaluatedPersonStays() {
        HostView evaluators = evaluators(1);
        evaluators.operate("empty");
        evaluators.confirm(MessageBoxResult.Yes);
        adjust.operate("adjustsave");
        assertEquals("tip: 测评内容“Cadre content”存在未设置评价者的被测评对象。", tip());

        pick(evaluators, "selectinner", 302L);
        // Zhang San taken off the content (the evaluated objects' tab itself refuses it before the save)
        adjust.getModel().getEntryEntity("contententryentity").get(0).getDynamicObjectCollection("objinfopersubentry").remove(0);
        adjust.operate("adjustsave");
        assertEquals("tip: Cadre content：被测评对象“Zhang San”已被评价，不允许删除。", tip());
        assertEquals(2, adjust.getModel().getEntryEntity("contententryentity").get(0)
                .getDynamicObjectCollection("objinfopersubentry").size());
    }

    @Test
    void aPendingPersonRemovedTogetherWithAnEvaluatedOneLeaves() {
        // Sun Qi, evaluated by Zhao Liu, takes the place of Zhang San (evaluated) and Li Si (pending)
        DynamicObject content = adjust.getModel().getEntryEntity("contententryentity").get(0);
        DynamicObjectCollection persons = content.getDynamicObjectCollection("objinfopersubentry");
        persons.clear();
        persons.addNew().set("id", 83L);
        persons.get(0).set("pername", "Sun Qi");
        relation(content.getDynamicObjectCollection("evaluatorrealsubentry"), 2103L, 83L, 302L);
        adjust.operate("adjustsave");
        assertEquals("tip: Cadre content：被测评对象“Zhang San”已被评价，不允许删除。", tip());
        assertEquals(Collections.singletonList("Zhang San"), adjust.getModel().getEntryEntity("contententryentity").get(0)
                .getDynamicObjectCollection("objinfopersubentry").stream().map(row -> row.getString("pername"))
                .collect(Collectors.toList()));
    }

    @Test
    void onlyATaskInProgressOrPausedIsAdjustedAndARefusalIsLogged() {
        TaskSeed.stored("soeem_evaltask", 1001L).set("evaltaskstatus", "E");
        TaskSeed.stored("soeem_evaltask", 1001L).set("enddate", new java.util.Date());
        adjust.operate("adjustsave");
        assertEquals("tip: 只有”进行中“、”暂停中“的测评任务允许调整评价关系。", tip());
        assertEquals(Collections.singletonList("soeem_adjustevalrelation 确定: 只有”进行中“、”暂停中“的测评任务允许调整评价关系。"),
                DataStore.query("bos_applog").stream().map(log -> log.getString("bizobjid") + " " + log.getString("opname")
                        + ": " + log.getString("opdescription")).collect(Collectors.toList()));
    }

    @Test
    void anOuterEvaluatorsPhoneIsNotAnInnerPersons() {
        HostView outer = outer(evaluators(1), "13800000401");
        assertEquals("tip: 手机号13800000401在内部人员系统中已存在。", last(outer));
        assertFalse(outer.isClosed());
    }
}
