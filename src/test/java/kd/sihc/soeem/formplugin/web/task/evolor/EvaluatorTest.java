/*
 * Drives the evaluator settings of evaluation task 1001 through a form host, with the test acting
 * as the user. Each test reloads the seed and reopens the task. It then opens child forms for
 * content 15, runs operations, edits and row picks in them, and reads the results back from the
 * task's first content entry. The tests cover inner evaluators per person and subject, revoking
 * them, outer evaluators keyed by phone, notice settings and anonymous accounts. One test saves
 * the task and re-reads it from the data store.
 */
package kd.sihc.soeem.formplugin.web.task.evolor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.orm.query.QFilter;
import kd.sihc.soeem.formplugin.web.TaskSeed;

import host.DataStore;
import host.FormHost;
import host.HostView;

class EvaluatorTest {

    /**
     * The task view that open() rebuilds before each test; every child form is shown from it, and
     * content() reads its model.
     */
    private HostView task;

    @BeforeEach
    void open() throws Exception {
        // The seed is loaded before the task is opened by its primary key 1001.
        TaskSeed.load();
        task = FormHost.open("soeem_evaltask", Collections.singletonMap("pkId", 1001L));
    }

    /**
     * Callers pass either the single id 15 or a singleton list, depending on the parameter name
     * the target form reads; evalTaskId is always 1001.
     */
    private HostView show(String formId, String contentParam, Object contentIds) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setCustomParam(contentParam, contentIds);
        parameter.setCustomParam("evalTaskId", 1001L);
        task.showForm(parameter);
        // The host's last opened child is read right after showForm, so this is the form just
        // shown.
        return task.lastOpenChild();
    }

    /**
     * Messages are recorded as "kind: text", such as "tip: ..." or "success: ...". Calling this on
     * a view that has shown nothing makes get(-1) throw.
     */
    private static String last(HostView view) {
        return view.getSeen().get(view.getSeen().size() - 1);
    }

    /**
     * Child forms are opened for content 15, but results are read from row 0 of the task, so the
     * seed's task is expected to hold that content first.
     */
    private DynamicObject content() {
        return task.getModel().getEntryEntity("contententryentity").get(0);
    }

    /** The ids of the inner evaluators of the content's relation row. */
    private List<Long> evaluators(int relation) {
        // The relation index is the row of the evaluators form's entryentity; picking on grid row
        // 0 fills evaluators(0). The ids come back in the order they were chosen.
        return content().getDynamicObjectCollection("evaluatorrealsubentry").get(relation).getDynamicObjectCollection("inevaluator")
                .stream().map(row -> row.getLong("fbasedataid_id")).collect(Collectors.toList());
    }

    /** The named evaluators form with the subjects Superior (60) and Peer (40) set on every evaluated person. */
    private HostView evaluatorsWithSubjects() {
        // Subject settings open from the evaluators form through setevaluatorbody, as its last
        // child.
        HostView evaluators = show("soeem_evaluatorreal", "contententryentityid", 15L);
        evaluators.operate("setevaluatorbody");
        HostView subjects = evaluators.lastOpenChild();
        // Each edit's row index must be the row that the preceding newentry created: 0 for subject
        // 1101 (weight 60), 1 for subject 1102 (weight 40).
        subjects.operate("newentry");
        subjects.edit("evalbody", 1101L, 0);
        subjects.edit("evalbodyweightreal", 60, 0);
        subjects.operate("newentry");
        subjects.edit("evalbody", 1102L, 1);
        subjects.edit("evalbodyweightreal", 40, 1);
        // Returning the subject rows and closing hands them to the evaluators form, which then
        // lays out one grid row per evaluated person and subject.
        subjects.returnAndClose(subjects.getModel().getEntryEntity("entryentity"));
        return evaluators;
    }

    /**
     * Selects one grid row, opens the inner picker through selectinner, selects the given employee
     * ids and confirms. Ids that already serve the same person under another subject are dropped
     * by the form.
     */
    private static void pick(HostView evaluators, int row, Object... employees) {
        evaluators.selectEntryRows("entryentity", row);
        evaluators.operate("selectinner");
        HostView persons = evaluators.lastOpenChild();
        persons.selectRows(employees);
        persons.click("btnok");
    }

    @Test
    void namedEvaluatorsAreChosenForEachEvaluatedPersonAndSubject() {
        HostView evaluators = evaluatorsWithSubjects();
        // With 2 persons and 2 subjects the grid has 4 rows, ordered by person and then by subject
        // in entry order.
        assertEquals(Arrays.asList("Zhang San/Superior", "Zhang San/Peer", "Li Si/Superior", "Li Si/Peer"),
                evaluators.getModel().getEntryEntity("entryentity").stream()
                        .map(row -> row.getString("pername") + "/" + row.getString("evalbody.name")).collect(Collectors.toList()));

        evaluators.selectEntryRows("entryentity", 0);
        evaluators.operate("selectinner");
        HostView persons = evaluators.lastOpenChild();
        // The picker lists employees 301 and 302 in that order.
        assertEquals(Arrays.asList(301L, 302L), persons.getListRows().stream().map(DynamicObject::getPkValue)
                .collect(Collectors.toList()));
        persons.selectRows(301L, 302L);
        persons.click("btnok");

        assertEquals(Arrays.asList(301L, 302L), evaluators(0));
        // The tag joins the chosen names, each one followed by a full-width semicolon.
        assertEquals("Wang Wu；Zhao Liu；", evaluators.getModel().getEntryEntity("entryentity").get(0).getString("evaluator_tag"));

        // edited on two rows at once, each row takes the chosen evaluators
        evaluators.selectEntryRows("entryentity", 0, 2);
        // editinner replaces rather than appends, so row 0 loses 301. Row 2 is the second person's
        // first subject.
        evaluators.operate("editinner");
        persons = evaluators.lastOpenChild();
        persons.selectRows(302L);
        persons.click("btnok");
        assertEquals(Collections.singletonList(302L), evaluators(0));
        assertEquals(Collections.singletonList(302L), evaluators(2));
    }

    @Test
    void evaluatorsNeedASubjectAndServeOnePersonUnderOneSubjectOnly() {
        HostView evaluators = show("soeem_evaluatorreal", "contententryentityid", 15L);
        // clearing with no row selected leaves the form as it is
        evaluators.operate("empty");
        // With no subject set, selectinner only shows a tip and opens nothing, so asking for a
        // child throws.
        evaluators.selectEntryRows("entryentity", 0);
        evaluators.operate("selectinner");
        assertEquals("tip: 请设置评价主体。", last(evaluators));
        assertThrows(IllegalStateException.class, evaluators::lastOpenChild);

        evaluators = evaluatorsWithSubjects();
        // Worked case: 301 is placed on row 0, the first person's first subject. Picking 301 and
        // 302 for row 1, the same person's second subject, refuses 301 with a tip naming person,
        // subject and evaluator, and keeps only 302.
        pick(evaluators, 0, 301L);
        pick(evaluators, 1, 301L, 302L);
        assertEquals("tip: Zhang San:【Superior】已有评价者“Wang Wu”，不再重复添加。", last(evaluators));
        assertEquals(Collections.singletonList(302L), evaluators(1));
    }

    @Test
    void revokedRelationsAreGoneFromTheTask() {
        // the content has an outer evaluated person too
        TaskSeed.addOuterPerson(show("soeem_setbyevalobject", "contententryentityid", 15L), "13700000001");
        HostView evaluators = evaluatorsWithSubjects();
        // Row 2 has no evaluators yet, so delevaluator shows a tip and opens no list.
        evaluators.selectEntryRows("entryentity", 2);
        evaluators.operate("delevaluator");
        assertEquals("tip: 请设置评价者。", last(evaluators));

        pick(evaluators, 0, 301L, 302L);
        // pick left row 0 selected, so delevaluator lists its two evaluators. Revoking the first
        // removes 301 and keeps 302.
        evaluators.operate("delevaluator");
        HostView revoke = evaluators.lastOpenChild();
        assertEquals(Arrays.asList("Wang Wu", "Zhao Liu"), revoke.getModel().getEntryEntity("entryentity").stream()
                .map(row -> row.getString("evaluator")).collect(Collectors.toList()));
        revoke.selectEntryRows("entryentity", 0);
        revoke.click("btnok");

        assertEquals(Collections.singletonList(302L), evaluators(0));

        // a content that names no specific evaluators lists them the same way
        content().set("specificevaluator", "20");
        evaluators.operate("delevaluator");
        assertEquals(Collections.singletonList("Zhao Liu"), evaluators.lastOpenChild().getModel().getEntryEntity("entryentity")
                .stream().map(row -> row.getString("evaluator")).collect(Collectors.toList()));
    }

    /** The names of the content's outer evaluators. */
    private List<String> outerEvaluators() {
        // Each outer evaluator becomes "name phone", e.g. "Chen 13700000001", in sub-entry order.
        return content().getDynamicObjectCollection("realoutsidersubentry").stream()
                .map(row -> row.getString("evaloroutname") + " " + row.getString("evalorouttel")).collect(Collectors.toList());
    }

    private static String tag(HostView evaluators, int row) {
        return evaluators.getModel().getEntryEntity("entryentity").get(row).getString("evaluator_tag");
    }

    /**
     * The row index must be the row that newentry just added.
     */
    private static void enterOuter(HostView form, int row, String name, String phone) {
        form.operate("newentry");
        form.edit("evaloroutname", name, row);
        form.edit("evalorouttel", phone, row);
    }

    @Test
    void outerEvaluatorsWithARepeatedPhoneAreRefusedThenGivenBackToTheGrid() {
        HostView evaluators = evaluatorsWithSubjects();
        evaluators.selectEntryRows("entryentity", 0);
        evaluators.operate("selectouter");
        HostView outer = evaluators.lastOpenChild();
        enterOuter(outer, 0, "Chen", "13700000001");
        // Two entries share one phone, so the first confirm is refused and the form stays open.
        // Changing row 1's phone lets the second confirm close it.
        enterOuter(outer, 1, "Lin", "13700000001");
        outer.click("btnok");
        assertEquals("tip: 手机号13700000001在外部评价者中已存在。", last(outer));
        outer.edit("evalorouttel", "13700000002", 1);
        outer.click("btnok");

        assertTrue(outer.isClosed());
        assertEquals("Chen；Lin；", tag(evaluators, 0));
        assertEquals(Arrays.asList("Chen 13700000001", "Lin 13700000002"), outerEvaluators());

        // Chen's phone again, without a name, for the next person
        evaluators.selectEntryRows("entryentity", 1);
        evaluators.operate("selectouter");
        outer = evaluators.lastOpenChild();
        outer.operate("newentry");
        outer.edit("evalorouttel", "13700000001", 0);
        // The phone is refused for another person even though the row has no name, so it is
        // checked against the outer evaluators already stored on the content.
        outer.click("btnok");
        assertEquals("tip: 手机号13700000001在外部评价者中已存在。", last(outer));

        // a third for the first person, beside Chen and Lin
        outer.close();
        evaluators.selectEntryRows("entryentity", 0);
        evaluators.operate("selectouter");
        // The new entry goes in at row 0, so the reopened form starts with an empty grid. The tag
        // still keeps Chen and Lin, so confirming adds to the stored outer evaluators instead of
        // replacing them.
        enterOuter(evaluators.lastOpenChild(), 0, "Wu", "13700000003");
        evaluators.lastOpenChild().click("btnok");
        assertEquals("Chen；Lin；Wu；", tag(evaluators, 0));
    }

    @Test
    void innerAndOuterEvaluatorsAreChosenTogetherAndEditedAgain() {
        HostView evaluators = evaluatorsWithSubjects();
        // Set on the header (no row). After this, selectinner opens a form that holds an inner
        // evaluator field and an outer grid together.
        evaluators.edit("setouterevaluator", "10", null);
        evaluators.selectEntryRows("entryentity", 0);
        evaluators.operate("selectinner");
        HostView both = evaluators.lastOpenChild();
        // The inner evaluator is given as the string "302", not as a Long.
        both.edit("inevaluator", "302", null);
        enterOuter(both, 0, "Chen", "13700000001");
        both.click("btnok");
        // Inner names come before outer names in the tag.
        assertEquals("Zhao Liu；Chen；", tag(evaluators, 0));

        // editouter loads the stored outer row. Changing only the phone leaves the tag and the
        // inner evaluator as they were and updates the stored phone.
        evaluators.operate("editouter");
        HostView edit = evaluators.lastOpenChild();
        assertEquals("Chen", edit.getModel().getValue("evaloroutname", 0));
        edit.edit("evalorouttel", "13700000002", 0);
        edit.click("btnok");
        assertEquals("Zhao Liu；Chen；", tag(evaluators, 0));
        assertEquals(Collections.singletonList(302L), evaluators(0));
        assertEquals(Collections.singletonList("Chen 13700000002"), outerEvaluators());
    }

    @Test
    void evaluationNoticeNeedsATemplateAndTakesItsChannelsAndTexts() {
        HostView evaluators = show("soeem_evaluatorreal", "contententryentityid", 15L);
        evaluators.operate("setmsg");
        HostView notice = evaluators.lastOpenChild();
        // Turning the notice on makes the message template required, so saving without one gives a
        // tip on the notice form itself.
        notice.edit("evalnoticemsg", true, null);
        notice.operate("save");
        assertEquals("tip: 请按要求填写“消息模板”。", last(notice));

        notice.edit("msgtemplate", 2001L, null);
        notice.operate("save");
        // Once a template is chosen, the success tip is recorded on the evaluators form. The
        // content receives the flag "1" and the channels, email subject and rich text that these
        // assertions expect for template 2001.
        assertEquals("success: 设置评价通知成功。", last(evaluators));
        assertEquals("1", content().getString("evalnoticemsg"));
        assertEquals(",0,2", content().getString("sendchannel"));
        assertEquals("Please evaluate", content().getString("emailtheme"));
        assertEquals("<p>Please evaluate.</p>", content().getString("emailrichtext_tag"));
        assertEquals(2001L, content().getDynamicObject("msgtemplate").getPkValue());
    }

    @Test
    @Timeout(value = 10, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void anonymousReviewersGetAccountsWithinTheirDigitsAndAreSavedWithTheTask() {
        HostView anonymous = show("soeem_setanonyevaluator", "contententryentityids", Collections.singletonList(15L));
        anonymous.edit("evalmainbody", "20", null);
        // Without evaluatornummax, generateaccount only gives a tip. With a value set, it asks for
        // confirmation first, and the count is checked after Yes.
        anonymous.operate("generateaccount");
        assertEquals("tip: 请按要求填写“评价者人数上限”。", last(anonymous));
        anonymous.edit("evaluatornummax", -1, null);
        anonymous.operate("generateaccount");
        anonymous.confirm(MessageBoxResult.Yes);
        assertEquals("tip: 评价者人数不能为负数。", last(anonymous));
        anonymous.edit("accountnumdigit", 1, null);
        anonymous.edit("evaluatornummax", 11, null);
        anonymous.operate("generateaccount");
        anonymous.confirm(MessageBoxResult.Yes);
        // Worked limit: one random digit allows at most 10 distinct accounts. That is fewer than
        // 11 evaluators, so generation is refused.
        assertEquals("tip: 账号生成方式的“随机数”为1位，至多生成10个不重复的账号，少于评价者人数11，请增加位数。", last(anonymous));

        // Six digits give room for 3 accounts, so this run generates 3 rows.
        anonymous.edit("accountnumdigit", 6, null);
        anonymous.edit("evaluatornummax", 3, null);
        anonymous.operate("generateaccount");
        anonymous.confirm(MessageBoxResult.Yes);
        // changing the way accounts are made, then cancelling, keeps them as they were
        anonymous.edit("anonmode", "20", null);
        // Cancelling the confirmation that follows the anonmode change keeps the 3 generated rows.
        anonymous.confirm(MessageBoxResult.Cancel);
        assertEquals(3, anonymous.getModel().getEntryEntity("entryentity").size());
        // Saving through the task persists the content edited by the child form, which is then
        // re-read by id 1001 from the data store.
        task.operate("save");

        DynamicObject saved = DataStore.query("soeem_evaltask", new QFilter("id", "=", 1001L)).get(0)
                .getDynamicObjectCollection("contententryentity").get(0);
        assertEquals("20", saved.getString("evalmainbody"));
        assertEquals(3, saved.getInt("evaluatornummax"));
        List<String> accounts = saved.getDynamicObjectCollection("evaluatoranonsubentry").stream()
                .map(row -> row.getString("accountanon")).collect(Collectors.toList());
        assertEquals(3, accounts.size());
        // The account's digit count matches accountnumdigit 6. The account list is the failure
        // message.
        assertTrue(accounts.stream().allMatch(account -> account.matches("CPRW\\d{6}")), accounts.toString());
        assertTrue(saved.getDynamicObjectCollection("evaluatoranonsubentry").stream()
                .allMatch(row -> row.getString("passwordanon").matches("pw#\\d{4}")));
    }

    @Test
    void anonymousSubjectsGiveEachParticipantAnAccountAndRuleFieldsRefuseOtherCharacters() {
        HostView anonymous = show("soeem_setanonyevaluator", "contententryentityids", Collections.singletonList(15L));
        anonymous.operate("setevaluatorbody");
        HostView subjects = anonymous.lastOpenChild();
        subjects.operate("newentry");
        subjects.edit("evalbodynameanon", "Superior", 0);
        subjects.edit("participantnumber", 2, 0);
        subjects.operate("newentry");
        subjects.edit("evalbodynameanon", "Peer", 1);
        subjects.edit("participantnumber", 1, 1);
        subjects.returnAndClose(subjects.getModel().getEntryEntity("entryentity"));
        // Each subject is repeated by its participant count, in entry order: Superior 2 plus Peer
        // 1 gives 3 account rows.
        assertEquals(Arrays.asList("Superior", "Superior", "Peer"), content().getDynamicObjectCollection("evaluatoranonsubentry")
                .stream().map(row -> row.getString("evalbodynameanon")).collect(Collectors.toList()));

        // Both values contain characters the rule fields refuse, so neither reaches the content
        // and both stay null.
        anonymous.edit("accountletter", "AB1", null);
        anonymous.edit("pwdspecialsymbol", "#a", null);
        assertNull(content().get("accountletter"));
        assertNull(content().get("pwdspecialsymbol"));
    }
}
