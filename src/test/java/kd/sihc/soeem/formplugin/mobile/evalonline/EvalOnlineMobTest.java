/*
 * Drives the mobile online-evaluation form through the host harness against the task that
 * TaskSeed.startForEvaluator prepares, then reads the outcome back from the stored sub-tasks. The
 * form opens either by bizCustomParam 9201 or by an anonymous account's task, content, account and
 * password. Its children are the pages of the person or indicator shown. Every submit passes a Yes
 * confirmation before the stored status is checked.
 */
package kd.sihc.soeem.formplugin.mobile.evalonline;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.sihc.soeem.formplugin.web.TaskSeed;

import host.DataStore;
import host.FormHost;
import host.HostView;

class EvalOnlineMobTest {

    @BeforeEach
    void seed() throws Exception {
        // Reloads the seed before each test, so one test's changes to sub-tasks 9001 and 9002
        // never reach the next.
        TaskSeed.startForEvaluator();
    }

    @Test
    void evaluatorAnswersOnThePersonsTabAndSubmits() {
        HostView mobile = FormHost.open("soeem_evalonlinepc_mobile", Collections.singletonMap("bizCustomParam", "9201"));
        // Child 0 is the person card page; with Zhang San's seeded answers its running score reads
        // 95.00分.
        HostView info = mobile.openChild(0);
        assertEquals("Zhang San", info.getControl("pernamecard").getState().get("text"));
        assertEquals("95.00分", info.getControl("perscore").getState().get("text"));

        // Editing the score on child 2 recomputes the card on child 0 at once, without a save.
        mobile.openChild(2).edit("score", "80", 0);
        assertEquals("80.00分", info.getControl("perscore").getState().get("text"));
        mobile.click("btn_submit");
        mobile.confirm(MessageBoxResult.Yes);
        DynamicObject subTask = TaskSeed.subTask(9001);
        assertEquals("C", subTask.getString("taskstatus"));
        assertEquals(0, new BigDecimal(80).compareTo(subTask.getDynamicObjectCollection("entryentity").stream()
                .filter(row -> row.getLong("evalindicatorentryid") == 60).findFirst().get().getBigDecimal("numerical")));
        // A submit moves the form to the next person's tab, so child 0 is fetched again to find Li
        // Si on the card.
        assertEquals("evatabpage_82_1", ((Tab) mobile.getControl("tabap")).getCurrentTab());
        assertEquals("Li Si", mobile.openChild(0).getControl("pernamecard").getState().get("text"));
    }

    @Test
    void anAnonymousAccountSubmitsAllWithAPersonNeverOpened() {
        // Both sub-tasks are moved to the anonymous account, so submit-all has to cover Li Si
        // although no page of his is opened.
        TaskSeed.anonymousAccount(9001, 9002);
        Map<String, Object> params = new HashMap<>();
        params.put("taskId", "1001");
        params.put("contentId", "15");
        params.put("account", "CPRW000001");
        params.put("password", "pw0001#");
        HostView mobile = FormHost.open("soeem_evalonlinepc_mobile", params);
        mobile.click("btn_submitall");
        mobile.confirm(MessageBoxResult.Yes);
        assertEquals(Arrays.asList("C", "C"), Arrays.asList(TaskSeed.subTask(9001).getString("taskstatus"),
                TaskSeed.subTask(9002).getString("taskstatus")));
    }

    @Test
    void byIndicatorEveryPersonIsAnsweredTheTotalsShowAndSubmitAllSubmitsThem() {
        // Response mode "2" shows one tab per indicator, each listing every person as a row: row 0
        // Zhang San, row 1 Li Si.
        DataStore.rows("soeem_evaltask").get(0).set("responsemode", "2");
        TaskSeed.totalIndicator();
        HostView mobile = FormHost.open("soeem_evalonlinepc_mobile", Collections.singletonMap("bizCustomParam", "9201"));
        HostView quality = mobile.lastOpenChild();
        // Only Li Si's row is answered; Zhang San's keeps the seeded choice that the expected
        // totals rely on.
        quality.selectEntryRows("entryentity", 1);
        quality.click("sin_selectbox0");
        mobile.click("btn_next");
        HostView attendance = mobile.lastOpenChild();
        attendance.edit("score", "80", 0);
        attendance.edit("score", "90", 1);
        mobile.click("btn_next");
        // The second next reaches the last tab, the total indicator's, which lastOpenChild
        // returns.
        mobile.click("btn_next");
        // the total indicator's tab before the submit: Excellent (100) x 60% + 80 x 40%, Excellent x 60% + 90 x 40%
        assertEquals(Arrays.asList("92.00", "96.00"), mobile.lastOpenChild().getModel().getEntryEntity("entryentity").stream()
                .map(row -> row.getBigDecimal("score").toPlainString()).collect(Collectors.toList()));

        mobile.click("btn_submitall");
        mobile.confirm(MessageBoxResult.Yes);
        assertEquals(Arrays.asList("C", "C"), Arrays.asList(TaskSeed.subTask(9001).getString("taskstatus"),
                TaskSeed.subTask(9002).getString("taskstatus")));
    }
}
