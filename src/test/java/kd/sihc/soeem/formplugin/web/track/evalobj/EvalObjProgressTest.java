package kd.sihc.soeem.formplugin.web.track.evalobj;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.sihc.soeem.formplugin.web.TaskSeed;

import host.DataStore;
import host.FormHost;
import host.HostView;

class EvalObjProgressTest {

    @BeforeEach
    void seed() throws Exception {
        // Each test starts from a freshly seeded store, so tests that edit stored rows or remove
        // templates do not affect one another.
        TaskSeed.startForTracking();
    }

    /** Zhang San's progress details, as the evaluated persons' list of task 1001 opens them. */
    private static HostView progress() {
        HostView persons = TaskSeed.trackingList(1001L, "evaluated15");
        persons.selectRows(9501L);
        persons.operate("progressdetail");
        return persons.lastOpenChild();
    }

    private static List<String> evaluators(HostView detail) {
        return detail.getModel().getEntryEntity("evaluatorreal").stream()
                .map(row -> row.getString("evaloroutname") + " " + row.getString("evalstatusreal"))
                .collect(Collectors.toList());
    }

    private static String last(HostView view) {
        // Throws IndexOutOfBoundsException when the view has shown nothing yet.
        return view.getSeen().get(view.getSeen().size() - 1);
    }

    @Test
    void progressShowsTheEvaluatorsWithTheirStateAndReturnsASubmittedOne() {
        HostView detail = progress();
        assertEquals("Zhang San", detail.getModel().getValue("pername"));
        // Wang Wu's evaluation is still pending (B) and Zhao Liu's is submitted (C).
        assertEquals(Arrays.asList("Wang Wu B", "Zhao Liu C"), evaluators(detail));
        // with Wang Wu's pending one, which is refused: only Zhao Liu's is returned, and only he is told
        detail.selectEntryRows("evaluatorreal", 0, 1);
        detail.itemClick("return");
        detail.operate("sendback");
        // 9003 is Zhao Liu's evaluation of Zhang San; after the return it is pending again.
        assertEquals("B", TaskSeed.subTask(9003L).getString("taskstatus"));
        assertEquals(Arrays.asList("Returned [2]"), TaskSeed.messages());
        assertEquals(Arrays.asList("Wang Wu B", "Zhao Liu B"), evaluators(detail));
    }

    @Test
    void viewEvaluationShowsTheSelectedEvaluatorsOwnAnswers() {
        assertEquals("90", String.valueOf(TaskSeed.viewedScore(progress(), "evaluatorreal", 1, "viewevaldetail", 60L)));
    }

    @Test
    void resultsByGroupAndIndicator() {
        HostView detail = progress();
        HostView panel = TaskSeed.resultPanel(detail, 60L);
        assertEquals("Ability", panel.getParentView().getControl("groupname").getState().get("text"));
        assertEquals("Attendance score", panel.getModel().getValue("indicatorname"));
        DynamicObject figures = panel.getModel().getEntryEntity("entryentity").get(0);
        // Two evaluations in all, one of them submitted, none waived.
        assertEquals("2 1 0", figures.get("totalevalnum9501") + " " + figures.get("reviewednum9501") + " "
                + figures.get("waiverevalnum9501"));
    }

    @Test
    void evaluationDetailsShowTheSubmittedAnswersByEvaluator() {
        HostView details = TaskSeed.evaluations(TaskSeed.resultPanel(progress(), 60L), "totalevalnum9501");
        assertEquals("soeem_detailevalinfo", details.getFormShowParameter().getFormId());
        List<String> rows = details.getModel().getEntryEntity("entryentity").stream()
                .map(row -> row.getString("evaluatorname") + " " + row.get("numerical")).collect(Collectors.toList());
        // Wang Wu's pending evaluation has no answer, so his score stays null.
        assertEquals(Arrays.asList("Wang Wu null", "Zhao Liu 90.00"), rows);
    }

    @Test
    void aSingleChoiceShowsItsOptionAndScoreAndAWaivedEvaluationCountsApart() {
        // Waiving Wang Wu's evaluation before the details open makes indicator 61 count it apart:
        // 1 waived of 2 is 50%.
        TaskSeed.subTask(9001L).set("taskstatus", "D");
        HostView detail = progress();
        HostView details = TaskSeed.evaluations(TaskSeed.resultPanel(detail, 65L), "totalevalnum9501");
        DynamicObject zhaoLiu = details.getModel().getEntryEntity("entryentity").get(1);
        assertEquals("Fair 60.00 Slow", zhaoLiu.get("choice") + " " + zhaoLiu.get("numerical") + " " + zhaoLiu.get("reason"));
        DynamicObject figures = TaskSeed.resultPanel(detail, 61L).getModel().getEntryEntity("entryentity").get(0);
        assertEquals("1 50%", figures.get("waiverevalnum9501") + " " + figures.get("giveupratio9501"));
    }

    @Test
    void aMultipleChoiceThatAnEvaluatorLeftEmptyShowsNoOption() {
        // Turning indicator 61 into type B and giving Zhao Liu's evaluation an answer the details
        // show as Good.
        DynamicObject content = DataStore.rows("soeem_evaltask").get(0).getDynamicObjectCollection("contententryentity").get(0);
        content.getDynamicObjectCollection("indicatorsubentry").stream().filter(indicator -> indicator.getLong("id") == 61L)
                .forEach(indicator -> indicator.set("indicatortype", "B"));
        DynamicObject good = TaskSeed.subTask(9003L).getDynamicObjectCollection("entryentity").addNew();
        good.set("evalindicatorentryid", 61L);
        good.set("multiplechoice", ",1,");
        // Wang Wu submits without choosing
        HostView online = FormHost.open("soeem_evalonlinepc", Collections.singletonMap("bizCustomParam", "9201"));
        online.operate("dosubmit");
        online.confirm(MessageBoxResult.Yes);
        HostView details = TaskSeed.evaluations(TaskSeed.resultPanel(progress(), 61L), "totalevalnum9501");
        // Objects.toString maps Wang Wu's null choice to "", hence the leading space.
        assertEquals(Arrays.asList(" Wang Wu", "Good Zhao Liu"), details.getModel().getEntryEntity("entryentity").stream()
                .map(row -> Objects.toString(row.get("choice"), "") + " " + row.get("evaluatorname")).collect(Collectors.toList()));
    }

    @Test
    void anAnonymousTaskShowsTheEvaluationsByNumberAndOnlySubmittedAnswers() {
        HostView organisations = TaskSeed.trackingList(1003L, "evaluated35");
        organisations.selectRows(9511L);
        organisations.operate("progressdetail");
        HostView details = TaskSeed.evaluations(TaskSeed.resultPanel(organisations.lastOpenChild(), 371L), "totalevalnum9511");
        List<String> rows = details.getModel().getEntryEntity("entryentity").stream()
                .map(row -> row.getString("sernumber") + " " + row.get("choice")).collect(Collectors.toList());
        // Anonymous evaluations are listed by serial number; 002 is not submitted, so its choice
        // stays null.
        assertEquals(Arrays.asList("001 优秀", "002 null"), rows);
    }

    @Test
    void returnRefusesAPendingEvaluationAndNothingSelected() {
        HostView detail = progress();
        detail.itemClick("return");
        assertTrue(last(detail).contains("请选择要执行的数据"), last(detail));
        detail.selectEntryRows("evaluatorreal", 0);
        detail.operate("sendback");
        // The whole return is refused, so neither evaluation changes and no message is sent.
        assertTrue(last(detail).contains("只有“已评价”或“弃权”的数据允许退回"), last(detail));
        assertEquals("B", TaskSeed.subTask(9001L).getString("taskstatus"));
        assertEquals("C", TaskSeed.subTask(9003L).getString("taskstatus"));
        assertTrue(TaskSeed.messages().isEmpty());
    }

    @Test
    void returnIsRefusedWhenTheTaskIsNoLongerInProgress() {
        HostView detail = progress();
        DynamicObject task = TaskSeed.stored("soeem_evaltask", 1001L);
        // The status is changed on the stored task after the view has opened, so the check has to
        // read the current status when the operation runs.
        task.set("evaltaskstatus", "E");
        detail.selectEntryRows("evaluatorreal", 1);
        detail.operate("sendback");
        assertTrue(last(detail).contains("只有“进行中”的测评任务允许退回"), last(detail));
        assertEquals("C", TaskSeed.subTask(9003L).getString("taskstatus"));
    }
}
