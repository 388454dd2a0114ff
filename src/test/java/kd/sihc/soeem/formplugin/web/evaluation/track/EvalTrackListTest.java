/*
 * Tests the task tracking page after TaskSeed.startForTracking runs before each test. It covers
 * the menu tree with progress counts and the list each node opens, and the suspend, start,
 * complete and end operations with their confirms, messages and status changes. It also covers the
 * refusals for a missing message template, a past planned end, an unevaluated object and a denied
 * permission. The stored status reads C before these operations, D after suspending, E after
 * completing and F after ending.
 */
package kd.sihc.soeem.formplugin.web.evaluation.track;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.form.MessageBoxResult;
import kd.bos.list.ListShowParameter;
import kd.sihc.soeem.formplugin.web.TaskSeed;

import host.DataStore;
import host.FormHost;
import host.HostView;

class EvalTrackListTest {

    @BeforeEach
    void seed() throws Exception {
        TaskSeed.startForTracking();
    }

    private static String status(long taskId) {
        return TaskSeed.stored("soeem_evaltask", taskId).getString("evaltaskstatus");
    }

    private static String last(HostView view) {
        return view.getSeen().get(view.getSeen().size() - 1);
    }

    private static String listed(HostView view) {
        // Casts to ListShowParameter, so the last open child must be a list; the allEvalTask node
        // opens a plain form and is checked by form id instead.
        return ((ListShowParameter) view.lastOpenChild().getFormShowParameter()).getBillFormId();
    }

    @Test
    void menuTreeShowsTheProgressAndOpensEachList() {
        HostView track = TaskSeed.openTracking(1001L);
        @SuppressWarnings("unchecked")
        List<String> nodes = (List<String>) track.getControl("treeview").getState().get("nodes");
        // Node texts carry progress counts: 0 of 2 on the evaluated-object node and 1 of 2 on the
        // evaluator node. On opening, the evaluated-object list is shown.
        assertTrue(nodes.contains("trackinfo/evaluated15 被测评对象维度(0/2)"), nodes.toString());
        assertTrue(nodes.contains("trackinfo/evaluator15 评价者维度(1/2)"), nodes.toString());
        assertEquals("soeem_trackevalobjper", listed(track));

        track.treeNodeClick("treeview", "evaluator15");
        assertEquals("soeem_trackevaluatorrea", listed(track));
        track.treeNodeClick("treeview", "resultdata15");
        assertEquals("soeem_evalresultper", listed(track));
        track.treeNodeClick("treeview", "allEvalTask");
        assertEquals("soeem_evaltaskinfo", track.lastOpenChild().getFormShowParameter().getFormId());
    }

    @Test
    void suspendAndStartATaskAfterTheirConfirmsNotifyingTheEvaluators() {
        // With send channels "1,2" on message template 2003 and an outsider phone added to the
        // first content row, the pause produces two messages, the second addressed to that phone
        // number.
        TaskSeed.stored("soebs_msgtemplate", 2003L).set("sendchannel", "1,2");
        DynamicObject outer = DataStore.rows("soeem_evaltask").get(0).getDynamicObjectCollection("contententryentity").get(0)
                .getDynamicObjectCollection("realoutsidersubentry").addNew();
        outer.set("evalorouttel", "13700000001");
        HostView track = TaskSeed.openTracking(1001L);
        track.operate("suspend");
        // Suspend waits for the Yes confirm; only then does the status move from C to D.
        track.confirm(MessageBoxResult.Yes);
        assertEquals("D", status(1001L));
        // the outer evaluator gets it by SMS
        assertEquals(Arrays.asList("Paused [1, 2]", "Paused [13700000001]"), TaskSeed.messages());
        track.operate("start");
        track.confirm(MessageBoxResult.Yes);
        assertEquals("C", status(1001L));
        assertEquals("success: 启动成功。", last(track));
    }

    @Test
    void completeEndsATaskAndWaivesTheEvaluationsNotGiven() {
        HostView track = TaskSeed.openTracking(1003L);
        // The confirm warns that evaluators who took no part are treated as waived. After Yes the
        // task becomes E, autoend is cleared, sub-task 9303 becomes D and tracking row 9532 counts
        // one waiver.
        track.operate("complete");
        assertTrue(last(track).contains("未参与评价者将按照弃权处理"), last(track));
        track.confirm(MessageBoxResult.Yes);
        assertEquals("E", status(1003L));
        // no longer ended by schedule, as the confirm said
        assertEquals("0", TaskSeed.stored("soeem_evaltask", 1003L).getString("autoend"));
        assertEquals("D", TaskSeed.subTask(9303L).getString("taskstatus"));
        // account A2's tracking row counts it waived
        assertEquals(1L, TaskSeed.stored("soeem_trackevaluatoranon", 9532L).getLong("waiverevalnum"));
    }

    @Test
    void aTaskIsEndedForTheReasonGiven() {
        HostView track = TaskSeed.openTracking(1001L);
        track.operate("endevaltask");
        HostView end = track.lastOpenChild();
        // btnok with an empty terminatersn only shows a tip. Once a reason is filled in, the task
        // becomes F, the reason is stored and the tracking page shows the success message.
        end.click("btnok");
        assertEquals("tip: 请填写“终止原因”。", last(end));
        end.edit("terminatersn", "Budget", null);
        end.click("btnok");
        assertEquals("F", status(1001L));
        assertEquals("Budget", TaskSeed.stored("soeem_evaltask", 1001L).getString("terminatersn"));
        assertTrue(track.getSeen().contains("success: 终止成功。"), track.getSeen().toString());
    }

    @Test
    void suspendIsRefusedWithoutAPauseTemplateWhenEvaluatorsAreNotified() {
        // Once every message template with evalmsgop SUSPEND is removed, suspend fails with an
        // error without a confirm being answered, and the status stays C.
        DataStore.rows("soebs_msgtemplate").removeIf(template -> "SUSPEND".equals(template.getString("evalmsgop")));
        HostView track = TaskSeed.openTracking(1001L);
        track.operate("suspend");
        assertEquals("error: 暂停失败，未找到符合条件的消息模板，请检查消息模板数据。", last(track));
        assertEquals("C", status(1001L));
    }

    /** The tracking page of task 1003, paused, asked to start it. */
    private static HostView startPausedTask() {
        // Forces task 1003 to paused "D" so that start runs its checks; each caller then answers
        // or inspects what start shows.
        TaskSeed.stored("soeem_evaltask", 1003L).set("evaltaskstatus", "D");
        HostView track = TaskSeed.openTracking(1003L);
        track.operate("start");
        return track;
    }

    @Test
    void startIsRefusedPastThePlannedEndDate() {
        // The planned end date set here has already passed, so start shows a tip and the task
        // stays D.
        TaskSeed.stored("soeem_evaltask", 1003L).set("planenddate", "2020-01-31");
        HostView track = startPausedTask();
        assertEquals("tip: 已超过计划结束日期，请调整后再进行启动。", last(track));
        assertEquals("D", status(1003L));
    }

    @Test
    void completeIsRefusedWhileAnObjectIsNotEvaluatedAndTheRefusalIsLogged() {
        HostView track = TaskSeed.openTracking(1001L);
        track.operate("complete");
        track.confirm(MessageBoxResult.Yes);
        // Li Si(P082) has not been evaluated, so complete is refused even after Yes and the status
        // stays C; the refused operation is still logged in bos_applog with opname 完成.
        assertEquals("tip: 被测评对象“Li Si(P082)”未被评价，不允许操作完成。", last(track));
        assertEquals("C", status(1001L));
        assertEquals("完成", DataStore.query("bos_applog").get(0).getString("opname"));
    }

    @Test
    void startWithoutThePermissionIsRefused() throws Exception {
        // Denies user 1 a permission item on soeem_evaltask in app soeem; start then fails after
        // Yes with a no-permission error and leaves the task at D.
        DataStore.loadJson("{\"bos_deniedperm\": [{\"user\": 1, \"app\": \"soeem\", \"entity\": \"soeem_evaltask\","
                + " \"permitem\": \"1//K7E3YE3D6\"}]}");
        HostView track = startPausedTask();
        track.confirm(MessageBoxResult.Yes);
        assertEquals("error: 无权限执行该操作。", last(track));
        assertEquals("D", status(1003L));
    }

    @Test
    void drawerShowsTheEvaluationsOfAnEvaluatorForAnObject() {
        // The drawer reads its inputs from the app cache under keys suffixed with the global
        // session id, not from show params; with type "2" it opens soeem_evaluatordetail in
        // flexpanelap.
        IAppCache cache = AppCache.get("soeem_evalinfodrawer");
        String session = RequestContext.get().getGlobalSessionId();
        cache.put("type" + session, "2");
        cache.put("evaltask" + session, 1001L);
        cache.put("taskcontentid" + session, 15L);
        cache.put("evaluatorsource" + session, "31");
        cache.put("evaluatorid" + session, "9522");
        cache.put("evalindicatorentryid" + session, 60L);
        cache.put("realorcryptonym" + session, "1");
        HostView drawer = FormHost.open("soeem_evalinfodrawer", new HashMap<>());
        assertEquals("soeem_evaluatordetail", drawer.lastOpenChild().getFormShowParameter().getFormId());
        assertEquals("flexpanelap", drawer.lastOpenChild().getFormShowParameter().getOpenStyle().getTargetKey());
        // Only the type key is reset afterwards; the other cache keys set above keep their values.
        cache.put("type" + session, null);
    }
}
