/*
 * Works on a running task's evaluated persons and organisations, in the form the task bill shows
 * for one content, and on the QR-code links of the tracking page. Seed data starts the tracked
 * tasks before each test. A base URL is set as a system property for the links to be built from,
 * and it is cleared after each test so it does not reach other tests. Deleting an evaluated object
 * is checked against its evaluation progress. An outer person added by hand is checked against
 * HR-system phones and against phones already entered.
 */
package kd.sihc.soeem.formplugin.web.track.button;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.sihc.soeem.formplugin.web.TaskSeed;

import host.DataStore;
import host.FormHost;
import host.HostView;

class TrackObjectLinkTest {

    @BeforeEach
    void seed() throws Exception {
        TaskSeed.startForTracking();
        System.setProperty("host.url", "http://eval.example/ierp/");
    }

    @AfterEach
    void clearSetting() {
        System.clearProperty("host.url");
    }

    /** The evaluated objects of a content of a running task, shown in the task bill as the adjust-relations form does. */
    private static HostView objects(long taskId, long contentId) {
        // The evaluated-object form is shown inside the opened task bill, with the content's entry
        // id as a custom parameter, so it reads and changes that content row of the bill.
        HostView task = FormHost.open("soeem_evaltask", Collections.singletonMap("pkId", taskId));
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("soeem_evalobject");
        parameter.setCustomParam("contententryentityid", contentId);
        task.showForm(parameter);
        return task.lastOpenChild();
    }

    /** A field of the content's evaluated objects (an entry of the content row in the task bill). */
    private static List<Object> content(HostView objects, String entry, String field) {
        // Reads the named field from each row of a sub-entry of the content row, in row order.
        return TaskSeed.content(objects).getDynamicObjectCollection(entry).stream().map(row -> row.get(field))
                .collect(Collectors.toList());
    }

    private static String last(HostView view) {
        return view.getSeen().get(view.getSeen().size() - 1);
    }

    /** The QR codes of the task's content, from its tracking page. */
    private static HostView qrCodes(long taskId) {
        // The QR-code operation on the tracking page shows the QR form as the page's newest child.
        HostView track = TaskSeed.openTracking(taskId);
        track.operate("evalqrcode");
        return track.lastOpenChild();
    }

    private static Object state(HostView view, String control, String key) {
        return view.getControl(control).getState().get(key);
    }

    @Test
    void personsOfARunningTaskAreRemovedAndAddedFromTheF7AndByHand() {
        HostView objects = objects(1001L, 15L);
        // Row 1 has no evaluation progress, so its deletion goes through after the confirm.
        objects.selectEntryRows("personentryentity", 1);
        objects.operate("deleteentry");
        objects.confirm(MessageBoxResult.Yes);
        assertEquals("success: 删除成功。", last(objects));

        objects.operate("addinnerperson");
        HostView employments = objects.lastOpenChild();
        employments.selectRows(3103L);
        employments.click("btnok");
        // Opening the picker again checks that the person just added is no longer offered. The
        // picker is closed before an outer person is added by phone.
        objects.operate("addinnerperson");
        // the F7 no longer offers the persons chosen
        assertEquals(Collections.singletonList(3101L), objects.lastOpenChild().getListRows().stream()
                .map(DynamicObject::getPkValue).collect(Collectors.toList()));
        objects.lastOpenChild().close();
        TaskSeed.addOuterPerson(objects, "13700000001");

        // Kept rows come first, then the picked person, then the outer one. The kept person keeps
        // entry id 81, and the new persons show progress "0" rather than a ratio.
        assertEquals(Arrays.asList("Zhang San", "Sun Qi", "Chen"), content(objects, "objinfopersubentry", "pername"));
        assertEquals("81", String.valueOf(content(objects, "objinfopersubentry", "id").get(0)));
        assertEquals(Arrays.asList("1/2", "0", "0"), objects.getModel().getEntryEntity("personentryentity").stream()
                .map(row -> row.getString("evalprogress")).collect(Collectors.toList()));
    }

    @Test
    void linksOfNamedAndAnonymousEvaluatorsAreShownWithTheirQrCodes() {
        // the first content of the page, though another task's tracking page opened since
        HostView page = TaskSeed.openTracking(1001L);
        // The page of task 1001 is opened before the QR form of task 1003. Its own QR operation
        // must still give content 15 of task 1001, with evaluator type 1 and the panel hidden.
        HostView anonymous = qrCodes(1003L);
        page.operate("evalqrcode");
        HostView named = page.lastOpenChild();
        assertEquals("http://eval.example/ierp/mobile.html?form=soeem_evalonlinepc_mobile&loginConfig=soeem_eval&taskId=1001"
                + "&contentId=15&hasEvaluator=true&openFormType=2&urlSource=1&evaluatorType=1", state(named, "qrcodeap1", "url"));
        assertEquals(false, state(named, "flexpanelap2", "visible"));
        // with a second content, those of the content the page is on
        DynamicObject second = DataStore.rows("soeem_evaltask").get(0).getDynamicObjectCollection("contententryentity").addNew();
        // Content 16 is added to the stored task. Clicking its tree node makes the QR form carry
        // 16, so the content follows the node that was clicked.
        second.set("id", 16L);
        second.set("contentname", "Second content");
        second.set("specificevaluator", "10");
        HostView track = TaskSeed.openTracking(1001L);
        track.treeNodeClick("treeview", "evaluated16");
        track.operate("evalqrcode");
        assertEquals(16L, (long) track.lastOpenChild().getFormShowParameter().getCustomParam("contententryentityid"));

        // The anonymous task's labels are its evaluation subjects. Its link carries the subject
        // and a login requirement in place of an evaluator type.
        assertEquals(Arrays.asList("Superior", "Peer"), Arrays.asList(state(anonymous, "labelap1", "text"),
                state(anonymous, "labelap2", "text")));
        assertEquals("http://eval.example/ierp/mobile.html?form=soeem_evalonlinepc_mobile&loginConfig=soeem_eval&taskId=1003"
                + "&contentId=35&hasEvaluator=true&openFormType=2&urlSource=1&evalBodyId=Peer&needLogin=true",
                state(anonymous, "qrcodeap2", "url"));
    }

    @Test
    void objectsWithEvaluationsGivenAreKeptAndANewOrganisationIsRemovedAfterTheConfirm() {
        HostView persons = objects(1001L, 15L);
        // Row 0 already has evaluations, so its deletion is refused with a tip and no confirm.
        persons.selectEntryRows("personentryentity", 0);
        persons.operate("deleteentry");
        assertEquals("tip: 只有评价进度为0的被测评对象允许删除。", last(persons));

        HostView orgs = objects(1003L, 35L);
        // Picking organisation 6002 appends it after the two existing organisations. The rows are
        // rebuilt but keep org ids 391 and 392.
        orgs.operate("add");
        HostView organisations = orgs.lastOpenChild();
        organisations.selectRows(6002L);
        organisations.click("btnok");
        assertEquals(Arrays.asList("Head office", "Branch", "Finance dept"), content(orgs, "objinfoorgsubentry", "orgname"));
        // the rows made again keep their objects, which the removal's checks go by
        assertEquals(Arrays.asList(391L, 392L), orgs.getModel().getEntryEntity("orgentryentity").stream().limit(2)
                .map(row -> row.getLong("orgid")).collect(Collectors.toList()));
        // The second organisation has progress and is refused. The new third row is deleted after
        // the confirm, which leaves only the two original ids.
        orgs.selectEntryRows("orgentryentity", 1);
        orgs.operate("delete");
        assertEquals("tip: 只有评价进度为0的被测评对象允许删除。", last(orgs));
        orgs.selectEntryRows("orgentryentity", 2);
        orgs.operate("delete");
        orgs.confirm(MessageBoxResult.Yes);
        assertEquals(Arrays.asList(391L, 392L), content(orgs, "objinfoorgsubentry", "id"));
    }

    @Test
    void outerObjectsByHandRefuseAPhoneOfTheHrSystemAndRepeatedPhones() {
        HostView objects = objects(1001L, 15L);
        // The helper returns the outer-person form, which stays open after a refusal so its rows
        // can be edited again.
        HostView outer = TaskSeed.addOuterPerson(objects, "13800000401");
        assertEquals("tip: 手机号13800000401在内部人员系统中已存在。", last(outer));

        outer.edit("telephone", "13700000001", 0);
        // A second row with the phone just given to row 0 is refused as a repeat, and the content
        // keeps only its two persons.
        outer.operate("newentry");
        outer.edit("name", "Lin", 1);
        outer.edit("telephone", "13700000001", 1);
        outer.edit("email", "lin@example.com", 1);
        outer.click("btnok");
        assertEquals("tip: 手机号13700000001在外部人员中已存在。", last(outer));
        assertEquals(Arrays.asList("Zhang San", "Li Si"), content(objects, "objinfopersubentry", "pername"));
    }
}
