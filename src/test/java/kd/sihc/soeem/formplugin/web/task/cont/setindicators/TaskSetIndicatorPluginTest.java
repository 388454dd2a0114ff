/*
 * Opens the indicator panel from the content form's step tab and checks that it lists the
 * content's indicators and writes weight and score edits straight into the content.
 */
package kd.sihc.soeem.formplugin.web.task.cont.setindicators;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.sihc.soeem.formplugin.web.TaskSeed;

import host.HostView;

class TaskSetIndicatorPluginTest {

    @Test
    void contentPanelShowsTheAreaIndicatorsAndWritesEditsToTheContent() throws Exception {
        TaskSeed.load();
        HostView contentForm = TaskSeed.openContent();
        contentForm.selectTab("steptabap", "setindtabpageap");
        HostView panel = contentForm.lastOpenChild();
        assertEquals("Attendance score", panel.getModel().getValue("indicatorname", 0));
        assertEquals("Fair", panel.getModel().getValue("needreasonoptionss", 0));

        panel.edit("weight", 50, 0);
        // score1 on row 0 lands on optscore of the content's second option row; weight 50 on the
        // first indicator raises the total label to 110%, so the rest weigh 60.
        panel.edit("score1", 70, 0);
        DynamicObjectCollection indicators = TaskSeed.content(contentForm).getDynamicObjectCollection("indicatorsubentry");
        assertEquals(50, indicators.get(0).getInt("weight"));
        assertEquals(70, TaskSeed.content(contentForm).getDynamicObjectCollection("optsubentry").get(1).getInt("optscore"));
        assertEquals("110%", panel.getControl("labelap32").getState().get("text"));
    }
}
