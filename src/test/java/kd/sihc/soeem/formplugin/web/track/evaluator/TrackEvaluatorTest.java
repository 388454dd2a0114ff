package kd.sihc.soeem.formplugin.web.track.evaluator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.MessageBoxResult;
import kd.bos.orm.query.QFilter;
import kd.sihc.soeem.formplugin.web.TaskSeed;

import host.DataStore;
import host.FormHost;
import host.HostView;

class TrackEvaluatorTest {

    @BeforeEach
    void seed() throws Exception {
        TaskSeed.startForTracking();
    }

    private static List<Object> progress(HostView list) {
        return list.getListDisplay().stream().map(row -> row.get("evalprogress")).collect(Collectors.toList());
    }

    private static String last(HostView view) {
        return view.getSeen().get(view.getSeen().size() - 1);
    }

    /** Selects rows of a list and runs an operation on them. */
    private static void operate(HostView list, String operation, Object... ids) {
        // The operation acts on the current selection, so the rows are selected first.
        list.selectRows(ids);
        list.operate(operation);
    }

    @Test
    void participationListsTheUsersPendingEvaluationsAndOpensOne() {
        HostView participation = FormHost.open("EvalTaskRealList", Collections.emptyMap());
        // Only the current user's pending evaluations are listed; user 1 has one.
        assertEquals(1, participation.getListRows().size());
        participation.hyperLinkClick("number", 0);
        HostView online = participation.lastOpenChild();
        assertEquals(9521L, (long) online.getFormShowParameter().getCustomParam("evaltaskrealid"));
        assertEquals(2, online.getModel().getEntryEntity("perinfoentity").size());
    }

    @Test
    void anEvaluatorsTotalAveragesHisEvaluationsWhateverTheirSubjects() {
        // Wang Wu evaluates Zhang San as Superior (weight 100) and Li Si as Peer (weight 0)
        DynamicObjectCollection relations = DataStore.rows("soeem_evaltask").get(0).getDynamicObjectCollection("contententryentity")
                .get(0).getDynamicObjectCollection("evaluatorrealsubentry");
        for (long subTask : new long[]{9001L, 9002L}) {
            // Each relation row takes its evaluation's id, and the evaluation points back at it
            // through evaluatorrealentryid.
            DynamicObject relation = relations.addNew();
            relation.set("id", subTask);
            relation.set("evalbody", DataStore.query("soeem_evalbody", new QFilter("id", "=", subTask == 9001L ? 1101L : 1102L)).get(0));
            relation.set("evalbodyweightreal", new BigDecimal(subTask == 9001L ? 100 : 0));
            TaskSeed.subTask(subTask).set("evaluatorrealentryid", subTask);
        }
        // his evaluation of Li Si is given (50 x 40% + Fair 60 x 60% = 56), that of Zhang San (98) he submits now
        DynamicObject liSi = TaskSeed.subTask(9002L);
        liSi.set("taskstatus", "C");
        liSi.getDynamicObjectCollection("entryentity").addNew().set("evalindicatorentryid", 60L);
        // get(0) and get(1) rely on addNew appending in order.
        liSi.getDynamicObjectCollection("entryentity").get(0).set("numerical", new BigDecimal(50));
        liSi.getDynamicObjectCollection("entryentity").addNew().set("evalindicatorentryid", 65L);
        liSi.getDynamicObjectCollection("entryentity").get(1).set("singlechoice", "2");
        HostView online = FormHost.open("soeem_evalonlinepc", Collections.singletonMap("bizCustomParam", "9201"));
        online.operate("dosubmit");
        online.confirm(MessageBoxResult.Yes);
        // (98 + 56) / 2 = 77.00, so the body weights of 100 and 0 do not enter the total.
        assertEquals("77.00", DataStore.query("soeem_trackevaluatorrea", new QFilter("id", "=", 9521L)).get(0)
                .getBigDecimal("totalscore").toPlainString());
    }

    @Test
    void anAnonymousAccountsDetailsCountItsOwnEvaluations() {
        HostView list = TaskSeed.trackingList(1003L, "evaluator35");
        operate(list, "progressdetail", 9532L);
        HostView detail = list.lastOpenChild();
        // The anonymous account 9532 has one evaluation in progress and none complete.
        assertEquals(Arrays.asList("1", "0"), Arrays.asList(detail.getControl("progressnum").getState().get("text"),
                detail.getControl("completenum").getState().get("text")));
    }

    @Test
    void namedEvaluatorsAreRemindedAndReturned() {
        // by the templates of reminder and return, whether or not the content sends notices
        DataStore.rows("soeem_evaltask").get(0).getDynamicObjectCollection("contententryentity").get(0).set("evalnoticemsg", "0");
        HostView list = TaskSeed.trackingList(1001L, "evaluator15");
        // Progress reads completed/total: Zhao Liu's 1/1 becomes 0/1 once his evaluation is
        // returned.
        assertEquals(Arrays.asList("0/2", "1/1"), progress(list));
        operate(list, "opturge", 9521L);
        operate(list, "optreturn", 9522L);
        assertEquals("B", TaskSeed.subTask(9003L).getString("taskstatus"));
        assertEquals(Arrays.asList("0/2", "0/1"), progress(list));
        // Messages still go out with evalnoticemsg set to "0", since the reminder and return
        // templates decide.
        assertEquals(Arrays.asList("Please finish [1]", "Returned [2]"), TaskSeed.messages());
        // Zhang San's result had only Zhao Liu's evaluation
        assertEquals("0.00", TaskSeed.trackingList(1001L, "resultdata15").getListDisplay().get(0).get("totalscore"));
        // Zhao Liu (user 2) finds the returned evaluation among his pending ones
        RequestContext.get().setCurrUserId(2L);
        try {
            assertEquals(1, FormHost.open("EvalTaskRealList", Collections.emptyMap()).getListRows().size());
        } finally {
            // Restores user 1 even when the assertion fails.
            RequestContext.get().setCurrUserId(1L);
        }
    }

    @Test
    void anonymousEvaluatorsAreReturned() {
        HostView list = TaskSeed.trackingList(1003L, "evaluator35");
        assertEquals(Arrays.asList("2/2", "0/1"), progress(list));
        operate(list, "optreturn", 9531L);
        // Both of the anonymous account's given evaluations are returned together.
        assertEquals(Arrays.asList("0/2", "0/1"), progress(list));
    }

    @Test
    void aProxyEvaluationOpensTheEvaluatorsPersons() {
        HostView list = TaskSeed.trackingList(1001L, "evaluator15");
        operate(list, "optproxyrecord", 9521L);
        HostView online = list.lastOpenChild();
        assertEquals("soeem_evalonlinepc", online.getFormShowParameter().getFormId());
        assertEquals(Arrays.asList("Zhang San", "Li Si"), online.getModel().getEntryEntity("perinfoentity").stream()
                .map(row -> row.getString("pernamecard")).collect(Collectors.toList()));
    }

    @Test
    void returnIsRefusedWithNoEvaluatorSelectedOrForOneWithNothingGiven() {
        HostView list = TaskSeed.trackingList(1001L, "evaluator15");
        operate(list, "optreturn", 9521L, 9522L);
        // Wang Wu's refusal does not stop the return of Zhao Liu's evaluation, which is checked
        // next.
        assertEquals("error: Wang Wu(E001)：没有已评价或弃权的评价，无需退回。", last(list));
        assertEquals("B", TaskSeed.subTask(9003L).getString("taskstatus"));
        // a waived evaluation is returned too
        TaskSeed.subTask(9002L).set("taskstatus", "D");
        operate(list, "optreturn", 9521L);
        assertEquals("B", TaskSeed.subTask(9002L).getString("taskstatus"));
    }

    @Test
    void remindIsRefusedWithoutAReminderTemplate() {
        DataStore.rows("soebs_msgtemplate").removeIf(template -> "URGING".equals(template.getString("evalmsgop")));
        HostView list = TaskSeed.trackingList(1001L, "evaluator15");
        operate(list, "opturge", 9521L);
        // Without an URGING template the reminder fails as a tip and no message is sent.
        assertEquals("tip: 催办失败，未找到符合条件的消息模板，请检查消息模板数据。", last(list));
        assertEquals(Collections.emptyList(), TaskSeed.messages());
    }

    @Test
    void returnIsRefusedOnceTheTaskIsNoLongerInProgress() {
        HostView list = TaskSeed.trackingList(1003L, "evaluator35");
        DynamicObject task = TaskSeed.stored("soeem_evaltask", 1003L);
        // The stored task changes after the list has opened, so the check reads the current
        // status.
        task.set("evaltaskstatus", "D");
        operate(list, "optreturn", 9531L);
        assertEquals("error: 只有“进行中”的测评任务允许退回，请刷新查看最新测评任务状态。", last(list));
        assertEquals("C", TaskSeed.subTask(9301L).getString("taskstatus"));
    }

    /** Zhao Liu's progress details, as the named evaluators' list of task 1001 opens them. */
    private static HostView evaluatorDetail() {
        HostView list = TaskSeed.trackingList(1001L, "evaluator15");
        operate(list, "progressdetail", 9522L);
        return list.lastOpenChild();
    }

    @Test
    void evaluatorDetailShowsTheEvaluatedAndReturnsASubmittedEvaluation() {
        HostView detail = evaluatorDetail();
        assertEquals("Zhao Liu", detail.getModel().getValue("name"));
        DynamicObject row = detail.getModel().getEntryEntity("perentryentity").get(0);
        assertEquals("Zhang San C", row.getString("pername") + " " + row.getString("evalstatus"));
        detail.selectEntryRows("perentryentity", 0);
        detail.operate("optreturn");
        assertEquals("B", TaskSeed.subTask(9003L).getString("taskstatus"));
        assertEquals(Collections.singletonList("Returned [2]"), TaskSeed.messages());
    }

    @Test
    void evaluatorDetailViewsItsOwnAnswersOfAnEvaluatedPerson() {
        assertEquals("90", String.valueOf(TaskSeed.viewedScore(evaluatorDetail(), "perentryentity", 0, "vieweval", 60L)));
    }

    @Test
    void evaluatorDetailReturnNeedsARowSelected() {
        HostView detail = evaluatorDetail();
        detail.itemClick("return");
        // Strips the lowercase level prefix such as "error: " or "tip: ", so the check does not
        // depend on the message level.
        assertEquals("请选择要执行的数据。", last(detail).replaceFirst("^[a-z]+: ", ""));
        assertEquals("C", TaskSeed.subTask(9003L).getString("taskstatus"));
    }

    @Test
    void evaluatorResultsByGroupAndIndicatorOpenTheEvaluationsByEvaluatedObject() {
        HostView panel = TaskSeed.resultPanel(evaluatorDetail(), 60L);
        assertEquals("Ability", panel.getParentView().getControl("groupname").getState().get("text"));
        DynamicObject figures = panel.getModel().getEntryEntity("entryentity").get(0);
        // Zhao Liu has one evaluation for indicator 60, and it is submitted.
        assertEquals("1 1", figures.get("totalevalnum9522") + " " + figures.get("reviewednum9522"));
        HostView evaluations = TaskSeed.evaluations(panel, "totalevalnum9522");
        assertEquals("soeem_evaluatordetail", evaluations.getFormShowParameter().getFormId());
        DynamicObject row = evaluations.getModel().getEntryEntity("detailentry").get(0);
        assertEquals("Zhang San 90.00", row.get("pername") + " " + row.get("numerical"));
    }

    @Test
    void aReturnedEvaluationNoLongerShowsItsAnswers() {
        HostView detail = evaluatorDetail();
        detail.selectEntryRows("perentryentity", 0);
        detail.operate("optreturn");
        // A fresh detail view is opened so the panel reads the evaluation after its return.
        HostView evaluations = TaskSeed.evaluations(TaskSeed.resultPanel(evaluatorDetail(), 60L), "totalevalnum9522");
        DynamicObject row = evaluations.getModel().getEntryEntity("detailentry").get(0);
        assertEquals("Zhang San null", row.get("pername") + " " + row.get("numerical"));
    }
}
