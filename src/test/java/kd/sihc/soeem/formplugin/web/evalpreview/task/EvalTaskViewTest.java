/*
 * Exercises the task preview and review forms against data that TaskSeed.load sets up before each
 * test. The forms covered are the PC and mobile previews, by person or by indicator, the generated
 * evaluation links and the detailed review of one evaluator. Each test opens a form through
 * FormHost with key/value params, then reads entry columns, control states and the child forms
 * that are still open. Tests that need another layout edit the first stored soeem_evaltask row
 * before opening, so the preview reads the altered data.
 */
package kd.sihc.soeem.formplugin.web.evalpreview.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.hrmp.bes.common.dto.ResultObjectDTO;
import kd.sihc.soeem.formplugin.web.TaskSeed;

import host.DataStore;
import host.FormHost;
import host.HostView;

class EvalTaskViewTest {

    @BeforeEach
    void seed() throws Exception {
        TaskSeed.load();
    }

    /**
     * Reads params as alternating key/value pairs: open("f", "evalTaskId", 1001L, "contentId",
     * 15L) gives {evalTaskId=1001, contentId=15}. An odd count makes params[i + 1] run past the
     * end and throw ArrayIndexOutOfBoundsException, and a key that is not a String fails the cast.
     */
    private static HostView open(String formId, Object... params) {
        Map<String, Object> values = new HashMap<>();
        for (int i = 0; i < params.length; i += 2) {
            values.put((String) params[i], params[i + 1]);
        }
        return FormHost.open(formId, values);
    }

    private static DynamicObject storedTask() {
        // Returns the first stored soeem_evaltask row; tests change it in place before opening a
        // preview.
        return DataStore.rows("soeem_evaltask").get(0);
    }

    private static List<String> column(HostView view, String entry, String field) {
        return view.getModel().getEntryEntity(entry).stream().map(row -> row.getString(field)).collect(Collectors.toList());
    }

    /**
     * Keeps only children that are not closed and whose form id matches, so a child form that has
     * been closed is not counted.
     */
    private static List<HostView> shown(HostView view, String formId) {
        return view.getChildren().stream().filter(child -> !child.isClosed() && formId.equals(child.getFormShowParameter().getFormId()))
                .collect(Collectors.toList());
    }

    @Test
    void pcPreviewByPersonShowsEachPersonsQuestionsByGroup() {
        // Adds seed data before the preview opens; the group list expected below ends with the
        // 总体评价 group.
        TaskSeed.totalIndicator();
        HostView preview = open("soeem_evaltaskview_pc", "evalTaskId", 1001L, "contentId", 15L);
        assertEquals(Arrays.asList("Zhang San", "Li Si"), column(preview, "perinfoentity", "pernamecard"));

        // Selecting the second person (row 1) opens one group form per question group, in the
        // order asserted below; 其他 appears twice in that list.
        preview.selectEntryRows("perinfoentity", 1);
        List<HostView> groups = shown(preview, "soeem_evaltaskpc_group");
        assertEquals(Arrays.asList("其他", "Ability", "其他", "总体评价"), groups.stream().map(group -> group.getModel().getDataEntity()
                .getString("groupname")).collect(Collectors.toList()));
        assertEquals(Arrays.asList("Work quality"), column(groups.get(0), "entryentity", "name"));
    }

    @Test
    void pcPreviewByIndicatorShowsEachIndicatorForEveryOrganisation() {
        // Response mode "2" together with evaluated object type "20" and a single organisation row
        // makes the PC preview list indicators in indinfoentity, numbered "1." to "3.".
        storedTask().set("responsemode", "2");
        DynamicObject content = storedTask().getDynamicObjectCollection("contententryentity").get(0);
        content.set("evaledobjtype", "20");
        DynamicObject org = content.getDynamicObjectCollection("objinfoorgsubentry").addNew();
        org.set("id", 91L);
        org.set("orgname", "HR dept");
        org.set("subcompany", "Head office");
        content.getDynamicObjectCollection("discontent").get(0).set("fbasedataid_id", 20L);

        HostView preview = open("soeem_evaltaskview_pc", "evalTaskId", 1001L, "contentId", 15L);
        assertEquals(Arrays.asList("1.", "2.", "3."), column(preview, "indinfoentity", "num"));
        // Selecting the first indicator opens soeem_evaltaskpcview_mul, whose single entry row
        // describes the one added organisation, including its subcompany text.
        preview.selectEntryRows("indinfoentity", 0);
        HostView indicator = preview.lastOpenChild();
        assertEquals("soeem_evaltaskpcview_mul", indicator.getFormShowParameter().getFormId());
        assertEquals(1, indicator.getModel().getEntryEntity("entryentity").size());
        assertTrue(indicator.getModel().getEntryEntity("entryentity").get(0).getString("orginfos").contains("Head office"));
    }

    @Test
    void mobilePreviewHasATabPerPersonAndAPanelPerGroup() {
        HostView preview = open("soeem_evaltaskview_mobile", "evalTaskId", 1001L, "contentId", 15L);
        // The tab control's state lists one tab page per person, evatabpage0 and evatabpage1, and
        // three soeem_evaltaskview_direm panels stay open.
        assertEquals("[evatabpage0, evatabpage1]", String.valueOf(preview.getControl("tabap").getState().get("controls")));
        assertEquals(3, shown(preview, "soeem_evaltaskview_direm").size());
    }

    @Test
    void mobilePreviewByIndicatorListsEveryPersonUnderTheIndicator() {
        // With response mode "2", the mobile preview's data entity is an indicator (Work quality),
        // and the first open soeem_evaltaskview_mulm child lists both persons.
        storedTask().set("responsemode", "2");
        HostView preview = open("soeem_evaltaskview_mobile", "evalTaskId", 1001L, "contentId", 15L);
        assertEquals("Work quality", preview.getModel().getDataEntity().getString("name"));
        assertEquals(Arrays.asList("Zhang San", "Li Si"), column(shown(preview, "soeem_evaltaskview_mulm").get(0),
                "entryentity", "pernamecard"));
    }

    @Test
    void evaluationLinksPointAtTheConfiguredHost() {
        // host.url is a JVM-wide system property, so it is cleared in finally to keep it from
        // reaching later tests in the same JVM.
        System.setProperty("host.url", "http://eval.test/");
        try {
            HostView links = open("soeem_evalgeneratelink", "contententryentityid", 15L, "evalTaskId", 1001L);
            // The PC hyperlink and the mobile QR code both start from host.url, trailing slash
            // included, and carry userId=Guest, taskId, contentId and imitate=1. They differ in
            // the page (index.html vs mobile.html) and in the parameter naming the form (formId vs
            // form).
            assertEquals("http://eval.test/index.html?userId=Guest&formId=soeem_evalonlinepc&taskId=1001&contentId=15&imitate=1",
                    links.getControl("hyperlinkap").getState().get("url"));
            assertEquals("http://eval.test/mobile.html?userId=Guest&form=soeem_evalonlinepc_mobile&taskId=1001&contentId=15&imitate=1",
                    links.getControl("qrcodeap").getState().get("url"));
        } finally {
            System.clearProperty("host.url");
        }
    }

    @Test
    void detailedReviewShowsTheAnswersOfThatEvaluatorOnly() {
        // The entry, source and evaluator ids are passed as strings, while the task and content
        // ids are Long.
        HostView review = open("soeem_evaldetailreview", "evaluatedentryid", "81", "evaltask", 1001L, "taskcontentid", 15L,
                "evaluatorsource", "10", "evaluatorid", "301");
        List<HostView> groups = shown(review, "soeem_evalonlinepc_group");
        assertEquals(3, groups.size());
        // Each group form gets the evaluator's answers as a Base64-serialized Map from a Long id
        // to ResultObjectDTO; for evaluator 301, key 65 holds single choice "1".
        Map<Long, ResultObjectDTO> answers = SerializationUtils.deSerializeFromBase64(
                groups.get(0).getFormShowParameter().getCustomParam("evalSubResultEntry"));
        assertEquals("1", answers.get(65L).getSingleChoice());

        // Evaluator 302 on the same evaluated entry gets no group form.
        HostView other = open("soeem_evaldetailreview", "evaluatedentryid", "81", "evaltask", 1001L, "taskcontentid", 15L,
                "evaluatorsource", "10", "evaluatorid", "302");
        assertTrue(shown(other, "soeem_evalonlinepc_group").isEmpty());
    }
}
