/*
 * Drives the PC online-evaluation form against the seed of TaskSeed.startForEvaluator: evaluator
 * 301 on content 15, with sub-task 9001 for Zhang San and 9002 for Li Si. Each test may first
 * change the stored task, content or sub-tasks, then opens the form by bizCustomParam 9201 or by
 * anonymous login parameters. Its children are one page per indicator of the selected person, or,
 * in response mode "2", one page per indicator listing all persons. Results are read back from the
 * store: "B" after a save or a refused submit, "C" after a submit, "D" after a waiver.
 */
package kd.sihc.soeem.formplugin.web.evalpreview.online;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.MessageBoxResult;
import kd.sihc.soeem.formplugin.web.TaskSeed;

import host.DataStore;
import host.FormHost;
import host.HostView;

class EvalOnlineTest {

    @BeforeEach
    void seed() throws Exception {
        TaskSeed.startForEvaluator();
    }

    /**
     * Takes alternating keys and values; an odd count fails with an index out of bounds on the
     * missing value.
     */
    private static HostView open(String... params) {
        Map<String, Object> values = new HashMap<>();
        for (int i = 0; i < params.length; i += 2) {
            values.put(params[i], params[i + 1]);
        }
        return FormHost.open("soeem_evalonlinepc", values);
    }

    /**
     * The stored content row, so settings changed here before opening are what the form loads.
     */
    private static DynamicObject content() {
        return DataStore.rows("soeem_evaltask").get(0).getDynamicObjectCollection("contententryentity").get(0);
    }

    /**
     * The stored answer row of a sub-task for one indicator, matched on evalindicatorentryid, or
     * null when there is none.
     */
    private static DynamicObject answer(long subTaskId, long indicatorId) {
        return TaskSeed.subTask(subTaskId).getDynamicObjectCollection("entryentity").stream()
                .filter(row -> row.getLong("evalindicatorentryid") == indicatorId).findFirst().orElse(null);
    }

    private static List<String> persons(HostView online) {
        return online.getModel().getEntryEntity("perinfoentity").stream().map(row -> row.getString("pernamecard"))
                .collect(Collectors.toList());
    }

    /** The evaluator of the message's link opens a person and chooses "Fair" (an option that needs a reason) for "Work quality". */
    private static HostView chooseFair(int person) {
        HostView online = open("bizCustomParam", "9201");
        online.selectEntryRows("perinfoentity", person);
        // Child 0 is the Work quality page; sin_selectboxdire1 is its second option, which a save
        // stores as singlechoice "2".
        HostView quality = online.openChild(0);
        quality.selectEntryRows("entryentity", 0);
        quality.click("sin_selectboxdire1");
        return online;
    }

    @Test
    void evaluatorSavesADraftThenSubmitsAPerson() {
        HostView online = chooseFair(0);
        online.openChild(0).edit("reason", "Late twice", 0);
        online.openChild(1).edit("score", "80", 0);
        // The save stores the answers but leaves the sub-task at "B".
        online.operate("dosave");
        assertEquals("2", answer(9001, 65).getString("singlechoice"));
        assertEquals("B", TaskSeed.subTask(9001).getString("taskstatus"));

        online.operate("dosubmit");
        online.confirm(MessageBoxResult.Yes);
        assertEquals("C", TaskSeed.subTask(9001).getString("taskstatus"));
        assertEquals("Late twice", answer(9001, 65).getString("reason"));
        assertEquals(0, new BigDecimal(80).compareTo(answer(9001, 60).getBigDecimal("numerical")));
        assertEquals("已提交", online.getModel().getEntryEntity("perinfoentity").get(0).getString("perstatus"));
        // the page goes on to Li Si; Zhang San's submitted answers come back read-only
        assertEquals(2, online.getModel().getDataEntity().getInt("curnum"));
        online.selectEntryRows("perinfoentity", 0);
        // The score field rejects the edit and still shows the submitted 80.
        online.openChild(1).edit("score", "50", 0);
        assertTrue(online.openChild(1).getSeen().contains("read-only: score takes no input"));
        assertEquals(0, new BigDecimal(80).compareTo(online.openChild(1).getModel().getEntryEntity("entryentity").get(0)
                .getBigDecimal("score")));
        HostView quality = online.openChild(0);
        quality.selectEntryRows("entryentity", 0);
        // Clicking the first option on the submitted page leaves the stored choice at "2".
        quality.click("sin_selectboxdire0");
        assertEquals("2", quality.getModel().getValue("singlechoice", 0));
        // submitting all on Li Si's page submits him, shows his answers read-only and leaves Zhang San's as given
        online.selectEntryRows("perinfoentity", 1);
        online.operate("dosubmitall");
        online.confirm(MessageBoxResult.Yes);
        assertEquals(Arrays.asList("C", "C"), Arrays.asList(TaskSeed.subTask(9001).getString("taskstatus"),
                TaskSeed.subTask(9002).getString("taskstatus")));
        // Submit-all does not rewrite Zhang San's already submitted answers, so his reason is
        // unchanged.
        assertEquals("Late twice", answer(9001, 65).getString("reason"));
        online.openChild(1).edit("score", "50", 0);
        assertTrue(online.openChild(1).getSeen().contains("read-only: score takes no input"));
    }

    @Test
    void theFirstPersonsPagesShowOnOpeningAndNextAndPreviousMoveThem() {
        HostView online = open("bizCustomParam", "9201");
        // Each person's page carries that person's object id as evnlonobjid: 81 for the first
        // person, 82 for the second.
        assertEquals((Object) 81L, online.openChild(0).getFormShowParameter().getCustomParam("evnlonobjid"));
        online.operate("donext");
        assertEquals((Object) 82L, online.openChild(0).getFormShowParameter().getCustomParam("evnlonobjid"));
        online.operate("doprevious");
        assertEquals((Object) 81L, online.openChild(0).getFormShowParameter().getCustomParam("evnlonobjid"));
        // Previous also moves curnum back to 1, the first person's position.
        assertEquals(1, online.getModel().getDataEntity().getInt("curnum"));
    }

    @Test
    void submitWithoutARequiredAnswerIsRefused() {
        // Index 1 of the indicator list is Work quality, made required; Li Si, selected as row 1,
        // has no answer to it.
        content().getDynamicObjectCollection("indicatorsubentry").get(1).set("isrequired", true);
        HostView online = open("bizCustomParam", "9201");
        online.selectEntryRows("perinfoentity", 1);
        online.operate("dosubmit");
        // The refusal names the person and the indicator, and the sub-task stays at "B".
        assertTrue(online.getSeen().contains("message: 提交失败 - Li Si：“Work quality”评价信息不完整。"));
        assertEquals("B", TaskSeed.subTask(9002).getString("taskstatus"));
    }

    @Test
    void aReasonIsAskedForOnlyBelowAScoreLineOrForAReasonOption() {
        DynamicObjectCollection indicators = content().getDynamicObjectCollection("indicatorsubentry");
        // Indicator 0, Attendance score, needs a reason only below 60; indicator 1, Work quality,
        // needs one only for an option that asks for it.
        indicators.get(0).set("isresrequired", true);
        indicators.get(0).set("needresscorebelow", new BigDecimal(60));
        indicators.get(1).set("isresrequired", true);
        HostView online = chooseFair(0);
        // Excellent instead of Fair, which needs a reason, and no reason
        online.openChild(0).click("sin_selectboxdire0");
        online.openChild(0).edit("reason", "", 0);
        // 50 is below 60 and has no reason, so only Attendance score is named; Excellent needs no
        // reason.
        online.openChild(1).edit("score", "50", 0);
        online.operate("dosubmit");
        assertTrue(online.getSeen().contains("message: 提交失败 - Zhang San：“Attendance score”评价信息不完整。"));
        // 80 is not below 60, so no reason is needed and the submit goes through.
        online.openChild(1).edit("score", "80", 0);
        online.operate("dosubmit");
        online.confirm(MessageBoxResult.Yes);
        assertEquals("C", TaskSeed.subTask(9001).getString("taskstatus"));
    }

    @Test
    void aWaivedPersonIsStoredWaivedAndShowsNoTotalWhenOpenedAgain() {
        // Adds indicator 66, so the waived sub-task must also hold a row for the total.
        TaskSeed.totalIndicator();
        HostView online = open("bizCustomParam", "9201");
        online.selectEntryRows("perinfoentity", 1);
        online.operate("dowaiver");
        online.confirm(MessageBoxResult.Yes);
        assertEquals("D", TaskSeed.subTask(9002).getString("taskstatus"));
        // it keeps a row for each indicator, with no answer
        DynamicObjectCollection answers = TaskSeed.subTask(9002).getDynamicObjectCollection("entryentity");
        assertEquals(content().getDynamicObjectCollection("indicatorsubentry").size(), answers.size());
        // An empty singlechoice and a null numerical mark each row as unanswered.
        assertTrue(answers.stream().allMatch(answer -> "".equals(answer.get("singlechoice")) && answer.get("numerical") == null));

        HostView again = open("bizCustomParam", "9201");
        again.selectEntryRows("perinfoentity", 1);
        // On reopening, Li Si's card shows the waived status read from the stored "D".
        assertEquals("已放弃", again.getModel().getEntryEntity("perinfoentity").get(1).getString("perstatus"));
        // no total: the card keeps the default, as one not yet evaluated, and hides it
        assertEquals("0.00分", again.getModel().getEntryEntity("perinfoentity").get(1).getString("perscore"));
        assertEquals(false, again.getControl("perinfoentity").getState().get("visible[1].perscore"));
    }

    @Test
    void anAnswerOutsideWhatTheIndicatorOffersIsNotTaken() {
        TaskSeed.totalIndicator();
        HostView online = open("bizCustomParam", "9201");
        online.selectEntryRows("perinfoentity", 1);
        HostView ability = online.openChild(1);
        // 120 is outside this indicator's 0 to 100 range, so a tip is shown and the cell stays
        // empty.
        ability.edit("score", "120", 0);
        assertTrue(ability.getSeen().contains("tip: 分值范围：0 - 100，请重新填写。"));
        assertEquals(null, ability.getModel().getEntryEntity("entryentity").get(0).get("score"));
        // the total is worked out, not entered
        HostView total = online.openChild(3);
        total.edit("score", "50", 0);
        assertTrue(total.getSeen().contains("read-only: score takes no input"));
        // "Work quality" shows two options: a fifth is not there to click
        HostView quality = online.openChild(0);
        quality.selectEntryRows("entryentity", 0);
        quality.click("sin_selectboxdire4");
        assertTrue(quality.getSeen().contains("unusable: sin_selectboxdire4 takes no click"));
    }

    @Test
    void perIndicatorEvaluationSubmitsEveryPersonAtOnce() {
        // Mode "2" gives one page per indicator; 9001 is reset to "B" so Zhang San's row loads his
        // stored answers and can still be edited.
        DataStore.rows("soeem_evaltask").get(0).set("responsemode", "2");
        TaskSeed.subTask(9001).set("taskstatus", "B");
        HostView online = open("bizCustomParam", "9201");
        // Row 1 of the indicator list opens the attendance page, which lastOpenChild returns.
        online.selectEntryRows("indinfoentity", 1);
        HostView attendance = online.lastOpenChild();
        // Zhang San's stored attendance is kept when the first indicator's page is left
        assertEquals(0, new BigDecimal(95).compareTo(attendance.getModel().getEntryEntity("entryentity").get(0)
                .getBigDecimal("score")));
        // Row 0 is Zhang San and row 1 is Li Si.
        attendance.edit("score", "70", 0);
        attendance.edit("score", "90", 1);
        online.operate("dosubmitall");
        online.confirm(MessageBoxResult.Yes);
        assertEquals(Arrays.asList("C", "C"), Arrays.asList(TaskSeed.subTask(9001).getString("taskstatus"),
                TaskSeed.subTask(9002).getString("taskstatus")));
        // Li Si's stored attendance is the 90 entered on the shared page.
        assertEquals(0, new BigDecimal(90).compareTo(answer(9002, 60).getBigDecimal("numerical")));
    }

    @Test
    void aPausedTaskShowsTheErrorPageInsteadOfTheEvaluation() {
        // Task status "D" makes the form open the error page as a child and hide its content area.
        DataStore.rows("soeem_evaltask").get(0).set("evaltaskstatus", "D");
        HostView online = open("bizCustomParam", "9201");
        assertEquals("抱歉，当前测评任务已暂停，您暂时不能进行评价。", online.lastOpenChild().getFormShowParameter().getCustomParam("errorMsg"));
        assertEquals(false, online.getControl("contentflex").getState().get("visible"));
    }

    @Test
    void anAnonymousAccountSubmitsAllWithAPersonNeverOpened() {
        // Both sub-tasks belong to the account, and only Zhang San's attendance is entered, so Li
        // Si is submitted without ever being opened.
        TaskSeed.anonymousAccount(9001, 9002);
        TaskSeed.totalIndicator();
        // Opens by login parameters instead of bizCustomParam.
        HostView online = open("taskId", "1001", "contentId", "15", "account", "CPRW000001", "password", "pw0001#");
        online.openChild(1).edit("score", "80", 0);
        online.operate("dosubmitall");
        online.confirm(MessageBoxResult.Yes);
        assertEquals(Arrays.asList("C", "C"), Arrays.asList(TaskSeed.subTask(9001).getString("taskstatus"),
                TaskSeed.subTask(9002).getString("taskstatus")));
        assertEquals(0, new BigDecimal(80).compareTo(answer(9001, 60).getBigDecimal("numerical")));
        // the total worked out from the answers given: Excellent (100) x 60% + 80 x 40%
        assertEquals(0, new BigDecimal(92).compareTo(answer(9001, 66).getBigDecimal("numerical")));
    }

    @Test
    void anAnonymousAccountSignsInWithItsPasswordAndSeesItsOwnPersonsOnly() {
        // Only 9002 is assigned to the account, so Zhang San must not appear.
        TaskSeed.anonymousAccount(9002);

        // A wrong password opens the error page and loads no persons.
        HostView refused = open("taskId", "1001", "contentId", "15", "account", "CPRW000001", "password", "pw0002#");
        assertEquals("账号或密码错误。", refused.lastOpenChild().getFormShowParameter().getCustomParam("errorMsg"));
        assertTrue(persons(refused).isEmpty());

        HostView online = open("taskId", "1001", "contentId", "15", "account", "CPRW000001", "password", "pw0001#");
        assertEquals(Arrays.asList("Li Si"), persons(online));
        // With the right password, no login error page is among the children.
        assertFalse(online.getChildren().stream().anyMatch(child -> child.getFormShowParameter().getFormId()
                .startsWith("soeem_loginerrorpage")));
    }
}
