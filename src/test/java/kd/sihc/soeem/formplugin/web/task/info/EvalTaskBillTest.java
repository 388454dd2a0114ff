/*
 * Drives the evaluation task bill of task 1001 through its guide steps and checks what is stored
 * and shown. Each test reloads the seed data, opens the bill and switches it to edit mode. It then
 * clicks next through the content, evaluated-objects, evaluators and preview forms, each shown as
 * the bill's newest child. The evaluators step is filled by setting employee 301 on every
 * evaluator relation of the first content. The tests then save or finish the task and read the
 * stored row back. One test goes on to evaluate online and reads the tracking lists and results
 * that the start produced.
 */
package kd.sihc.soeem.formplugin.web.task.info;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.orm.query.QFilter;
import kd.sihc.soeem.formplugin.web.TaskSeed;

import host.DataStore;
import host.FormHost;
import host.HostView;

class EvalTaskBillTest {

    private HostView task;

    /**
     * Reloading the seed before each test keeps one test's edits and started tasks out of the
     * next. Clicking modify puts the stored bill in edit mode so that its steps and fields can be
     * changed.
     */
    @BeforeEach
    void open() throws Exception {
        TaskSeed.load();
        task = FormHost.open("soeem_evaltask", Collections.singletonMap("pkId", 1001L));
        task.click("btn_modify");
    }

    /**
     * Returns the newest entry the host recorded for this view, such as a message or error text.
     * Tests compare it whole or pass it as the assertion message, so a failure shows what was
     * recorded.
     */
    private String last() {
        return task.getSeen().get(task.getSeen().size() - 1);
    }

    /**
     * Reads task 1001 back from the data store, so assertions see what was saved rather than the
     * bill's model. The first match is taken without checking for an empty result.
     */
    private DynamicObject stored() {
        return DataStore.query("soeem_evaltask", new QFilter("id", "=", 1001L)).get(0);
    }

    /** Employee 301 evaluates every person of the content (as the evaluators step sets it); returns the content. */
    private DynamicObject evaluatedBy301() {
        // Only the first content row is touched. For each of its relation rows the content row is
        // made current, and 301 is set at that relation's index under parent row 0. Calling this
        // twice sets the same evaluator again and returns the same row.
        DynamicObject content = task.getModel().getEntryEntity("contententryentity").get(0);
        for (DynamicObject relation : content.getDynamicObjectCollection("evaluatorrealsubentry")) {
            task.getModel().setEntryCurrentRowIndex("contententryentity", 0);
            task.getModel().setValue("inevaluator", new Long[]{301L},
                    content.getDynamicObjectCollection("evaluatorrealsubentry").indexOf(relation), 0);
        }
        return content;
    }

    @Test
    void saveAtTheLastStepStoresTheBillWithItsCountsAndShowsItInViewMode() {
        // Three next clicks pass the content and evaluated-objects steps and land on the
        // evaluators step. The next click, after the evaluators are filled, reaches the preview,
        // where save is pressed.
        for (int step = 0; step < 3; step++) {
            task.click("btn_nextstep");
        }
        evaluatedBy301();
        task.click("btn_nextstep");
        task.click("btn_save");
        // Two evaluated persons and one distinct evaluator (301 on both relations) give the counts
        // 2 and 1.
        assertEquals(Arrays.asList(2, 1), Arrays.asList(stored().getInt("evalobjnum"), stored().getInt("evalnum")));
        // Modify shown and save hidden after saving is what the test takes as view mode.
        assertEquals(Arrays.asList(true, false), Arrays.asList(task.getControl("btn_modify").getState().get("visible"),
                task.getControl("btn_save").getState().get("visible")));
    }

    @Test
    void aStartedTaskIsEvaluatedOnlineAndItsResultsComeFromTheAnswers() {
        // a task on hold has no evaluations yet
        DataStore.rows("soeem_evalsubtask").clear();
        // The seeded sub-tasks were cleared just before this, so the total of 2 checked after
        // finishing comes only from this start: two persons, each with evaluator 301.
        for (int step = 0; step < 3; step++) {
            task.click("btn_nextstep");
        }
        // by a subject that has no weight (subjects without weights count alike)
        evaluatedBy301().getDynamicObjectCollection("evaluatorrealsubentry").forEach(relation -> relation.set("evalbody",
                DataStore.query("soeem_evalbody", new QFilter("id", "=", 1101L)).get(0)));
        // This second call sets evaluator 301 on the same rows again and returns the same content,
        // whose area sub-entry then gets a row with code "2".
        evaluatedBy301().getDynamicObjectCollection("areasubentry").addNew().set("acode", "2");
        task.click("btn_nextstep");
        // Finish asks for confirmation, and answering Yes starts the task.
        task.click("btn_finish");
        task.confirm(MessageBoxResult.Yes);
        assertEquals(2, stored().getInt("totalsubtask"));

        // Wang Wu (user 1) finds the task in his participation list and evaluates Zhang San
        HostView participation = FormHost.open("EvalTaskRealList", Collections.emptyMap());
        // Clicking the number link on row 0 of the participation list opens the online evaluation
        // form as the list's newest child. Its panels are children 0 to 2. Panels 0 and 2 are
        // answered by picking their first entry row, and panel 1 gets a score of 80 in row 0
        // before submit and its confirmation.
        participation.hyperLinkClick("number", 0);
        HostView online = participation.lastOpenChild();
        online.openChild(0).selectEntryRows("entryentity", 0);
        online.openChild(0).click("sin_selectboxdire0");
        online.openChild(1).edit("score", "80", 0);
        online.openChild(2).selectEntryRows("entryentity", 0);
        online.openChild(2).click("sin_selectboxdire0");
        online.operate("dosubmit");
        online.confirm(MessageBoxResult.Yes);

        // Tracking lists are looked up by task and by a tree-node key for content 15. Totals are
        // expected as two-decimal text, including 0.00 for the person with no answers yet.
        HostView results = TaskSeed.trackingList(1001L, "resultdata15");
        assertEquals(Arrays.asList("92.00", "0.00"), results.getListDisplay().stream().map(row -> String.valueOf(row.get("totalscore")))
                .collect(java.util.stream.Collectors.toList()));
        // Progress reads answered over expected evaluations. In the score rows that follow, a
        // single answer of 80 makes the weighted average, highest and lowest all 80. For indicator
        // 65 the average is expected at two decimals while highest and lowest have none. One vote
        // out of one evaluation gives a ratio of 1.0000 at four decimals.
        assertEquals(Arrays.asList("1/1", "0/1"), TaskSeed.trackingList(1001L, "evaluated15").getListDisplay().stream()
                .map(row -> row.get("evalprogress")).collect(java.util.stream.Collectors.toList()));
        // Zhang San's scores by indicator: weighted average, highest, lowest
        assertEquals(Arrays.asList("60: 80.00 80.00 80.00", "65: 100.00 100 100"), DataStore.query("soeem_trackevalobjper",
                new QFilter("objinfoperentryid", "=", 81L)).get(0).getDynamicObjectCollection("scoreentry").stream()
                .map(score -> score.get("scoreevalindientryid") + ": " + score.getBigDecimal("weightedavgscore").toPlainString() + " "
                        + score.getBigDecimal("maxval").toPlainString() + " " + score.getBigDecimal("minval").toPlainString())
                .collect(java.util.stream.Collectors.toList()));
        // and the votes of the options without scores ("Good" of "Work attitude")
        assertEquals(Arrays.asList("61: 1 1.0000", "61: 0 0.0000"), DataStore.query("soeem_trackevalobjper",
                new QFilter("objinfoperentryid", "=", 81L)).get(0).getDynamicObjectCollection("noscoreentry").stream()
                .map(vote -> vote.get("indicator") + ": " + vote.get("optvotes") + " " + vote.getBigDecimal("optratio").toPlainString())
                .collect(java.util.stream.Collectors.toList()));
        // Zhang San's progress page shows him as the content gives him
        HostView persons = TaskSeed.trackingList(1001L, "evaluated15");
        // The row's primary key both selects the row and, appended to "totalevalnum", names the
        // control whose evaluations are opened.
        Object zhangSan = persons.getListRows().get(0).getPkValue();
        persons.selectRows(zhangSan);
        persons.operate("progressdetail");
        assertEquals("Head office", persons.lastOpenChild().getModel().getValue("percompany"));
        // and the evaluations of an indicator that has no description: Wang Wu's
        DynamicObject given = TaskSeed.evaluations(TaskSeed.resultPanel(persons.lastOpenChild(), 65L), "totalevalnum" + zhangSan)
                .getModel().getEntryEntity("entryentity").get(0);
        assertEquals("Wang Wu Excellent", given.get("evaluatorname") + " " + given.get("choice"));
        // Wang Wu's evaluations of an indicator: Zhang San's answer, Li Si's still to come
        Object wangWu = DataStore.query("soeem_trackevaluatorrea", new QFilter("evalinternalper.id", "=", 301L)).get(0).getPkValue();
        HostView evaluators = TaskSeed.trackingList(1001L, "evaluator15");
        evaluators.selectRows(wangWu);
        evaluators.operate("progressdetail");
        HostView evaluations = TaskSeed.evaluations(TaskSeed.resultPanel(evaluators.lastOpenChild(), 60L), "totalevalnum" + wangWu);
        // Each detail row gives an evaluated person and the numeric answer, which is null where no
        // answer was given yet.
        assertEquals(Arrays.asList("Zhang San 80.00", "Li Si null"), evaluations.getModel().getEntryEntity("detailentry").stream()
                .map(row -> row.get("pername") + " " + row.get("numerical")).collect(java.util.stream.Collectors.toList()));
    }

    /** A new named task filled up to its evaluators' step: a content from template 802, two persons. */
    private static HostView newTaskUpToItsEvaluators() {
        // A bill opened without pkId is new, and header fields are edited with a null row index.
        // Each step's form must be taken from lastOpenChild right after the click that showed it.
        HostView bill = FormHost.open("soeem_evaltask", Collections.emptyMap());
        bill.edit("name", "New review", null);
        bill.edit("number", "NT-1", null);
        bill.edit("evalscen", 701L, null);
        bill.edit("planenddate", "2099-12-31", null);
        bill.edit("realorcryptonym", "1", null);
        bill.click("btn_nextstep");
        HostView content = bill.lastOpenChild();
        // The template field opens a picker as the content form's child; selecting 802 and
        // clicking OK fills it.
        content.click("evaltemp");
        content.lastOpenChild().selectRows(802L);
        content.lastOpenChild().click("btnok");
        bill.click("btn_nextstep");
        HostView objects = bill.lastOpenChild();
        // Inner persons 3101 and 3103 become the two evaluated objects.
        objects.operate("addinnerperson");
        objects.lastOpenChild().selectRows(3101L, 3103L);
        objects.lastOpenChild().click("btnok");
        // The last click leaves the bill on the evaluators step, whose form the caller takes as
        // the bill's newest child.
        bill.click("btn_nextstep");
        return bill;
    }

    @Test
    void aNewTaskIsFilledStepByStepAndStarted() {
        HostView bill = newTaskUpToItsEvaluators();
        HostView evaluators = bill.lastOpenChild();
        // Selecting both person rows before opening the inner-evaluator picker gives employee 301
        // to both at once.
        evaluators.selectEntryRows("entryentity", 0, 1);
        evaluators.operate("selectinner");
        evaluators.lastOpenChild().selectRows(301L);
        evaluators.lastOpenChild().click("btnok");
        bill.click("btn_nextstep");
        bill.click("btn_finish");
        bill.confirm(MessageBoxResult.Yes);
        DynamicObject started = DataStore.query("soeem_evaltask", new QFilter("number", "=", "NT-1")).get(0);
        // Expects status "C", two sub-tasks for two persons with one evaluator, and response mode
        // "1".
        assertEquals(Arrays.asList("C", 2, "1"), Arrays.asList(started.getString("evaltaskstatus"), started.getInt("totalsubtask"),
                started.getString("responsemode")));
    }

    @Test
    void guideStepsEachShowTheirFormInTheBill() {
        List<String> shown = new ArrayList<>();
        // Each next click must show a different guide form, and going back from the preview shows
        // the evaluators form again.
        for (int step = 0; step < 4; step++) {
            task.click("btn_nextstep");
            shown.add(task.lastOpenChild().getFormShowParameter().getFormId());
        }
        assertEquals(Arrays.asList("soeem_evalcontent", "soeem_setbyevalobject", "soeem_evaluatorreal", "soeem_evaltaskpreview"), shown);
        task.click("btn_prevstep");
        assertEquals("soeem_evaluatorreal", task.lastOpenChild().getFormShowParameter().getFormId());
    }

    @Test
    void aCopiedContentKeepsItsTemplateAndItsCalculationMethod() {
        task.click("btn_nextstep");
        // The copy is appended at index 1 and must carry template 802 and calculation method "1".
        task.operate("copycardentry");
        DynamicObject copy = task.getModel().getEntryEntity("contententryentity").get(1);
        assertEquals(Arrays.asList(802L, "1"), Arrays.asList(copy.getDynamicObject("evaltemp").getPkValue(),
                copy.getString("calcmethod")));
    }

    @Test
    void contentStepRefusesWeightsThatDoNotAddUpOrAContentWithoutItsTemplate() {
        task.click("btn_nextstep");
        // A weight of 30 on the first indicator makes the weights not add up. Next is then refused
        // and the content form stays shown.
        task.getModel().getEntryEntity("contententryentity").get(0).getDynamicObjectCollection("indicatorsubentry").get(0)
                .set("weight", 30);
        task.click("btn_nextstep");
        assertTrue(last().startsWith("message: 下一步失败"), last());
        assertEquals("soeem_evalcontent", task.lastOpenChild().getFormShowParameter().getFormId());

        // With the template cleared, the step is refused again and the message names the content.
        task.getModel().getEntryEntity("contententryentity").get(0).set("evaltemp", null);
        task.click("btn_nextstep");
        assertEquals("soeem_evalcontent", task.lastOpenChild().getFormShowParameter().getFormId());
        assertTrue(last().contains("测评内容“Cadre content”请选择测评模板。"), last());
    }

    @Test
    void finishIsRefusedWithoutEvaluatorsThenStartsTheTaskAndSendsItsNotice() {
        // Four next clicks reach the preview with no evaluators set, so the confirmed finish is
        // refused with an error.
        for (int step = 0; step < 3; step++) {
            task.click("btn_nextstep");
        }
        task.click("btn_nextstep");
        task.click("btn_finish");
        task.confirm(MessageBoxResult.Yes);
        assertEquals("error: 测评内容“Cadre content”存在未设置评价者的被测评对象。", last());

        DynamicObject content = evaluatedBy301();
        content.set("evalnoticemsg", "1");
        content.set("sendchannel", "1,2");
        content.set("systemplate", "Your evaluation is open.");
        // an outer evaluator of Zhang San gets it by SMS
        DynamicObject outer = content.getDynamicObjectCollection("realoutsidersubentry").addNew();
        outer.set("id", 4701L);
        outer.set("evaloroutname", "Chen");
        outer.set("evalorouttel", "13700000001");
        content.getDynamicObjectCollection("evaluatorrealsubentry").get(0).set("outevaluator_tag", "4701");
        task.click("btn_finish");
        task.confirm(MessageBoxResult.Yes);

        // After the confirmed finish, the status is "C" and the bill is closed. One message per
        // recipient is expected: the template text followed by the inner evaluator's user id or
        // the outer evaluator's phone in brackets.
        assertEquals("C", stored().getString("evaltaskstatus"));
        assertTrue(task.isClosed());
        assertEquals(Arrays.asList("Your evaluation is open. [1]", "Your evaluation is open. [13700000001]"), TaskSeed.messages());
    }
}
