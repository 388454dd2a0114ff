/*
 * Tests the weight panel opened on area "0" of the seeded template. Each panel edit is expected to
 * reach the template's indicator rows at once, and labelap32 shows the area's weight total as a
 * percentage.
 */
package kd.sihc.soeem.formplugin.web.setindicators;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.MessageBoxResult;
import kd.sihc.soeem.formplugin.web.TemplateSeed;

import host.HostView;

class SetIndicatorPluginTest {

    /**
     * Reopened in every test after the seed reload, so weights set by one test start over in the
     * next.
     */
    private HostView panel;

    @BeforeEach
    void open() throws Exception {
        TemplateSeed.load();
        panel = TemplateSeed.openOnTemplate("soeem_setindicator", "0");
    }

    private int templateWeight(String name) {
        return TemplateSeed.indicator(panel, name).getInt("weight");
    }

    @Test
    void panelShowsTheAreaIndicatorsAndWritesEditsBackToTheTemplate() {
        assertEquals(1, panel.getModel().getEntryRowCount("scorenumberentryentity"));
        assertEquals("Excellent", panel.getModel().getValue("option0", 0));
        assertEquals("100%", panel.getControl("labelap32").getState().get("text"));

        panel.edit("weight", 30, 0);
        assertEquals(30, templateWeight("Attendance score"));
        // Setting Attendance score to 30 drops the total from 100% to 90%, so the other weights
        // add up to 60.
        assertEquals("90%", panel.getControl("labelap32").getState().get("text"));
    }

    @Test
    void equalWeightsAfterTheUserConfirms() {
        panel.edit("weight", 30, 0);
        panel.click("selectvector");
        // selectvector asks first; on Yes the two indicators split 100 equally, 50 and 50, and the
        // total returns to 100%.
        panel.confirm(MessageBoxResult.Yes);
        assertEquals(50, templateWeight("Attendance score"));
        assertEquals(50, templateWeight("Work quality"));
        assertEquals("100%", panel.getControl("labelap32").getState().get("text"));
    }

    @Test
    void reasonOptionsPickedInTheirFormAreMarkedOnTheTemplateOptions() {
        panel.hyperLinkClick("needreasonoptionss", 0);
        HostView picker = panel.lastOpenChild();
        assertEquals("soeem_selectoptions", picker.getFormShowParameter().getFormId());
        // Returning "Excellent" from the picker sets isneedresopt true on that option of indicator
        // 822 and false on each of its other options.
        picker.returnAndClose("Excellent");
        assertTrue(panel.getParentView().getModel().getEntryEntity("optentryentity").stream()
                .filter(option -> option.getLong("indicator") == 822L)
                .allMatch(option -> option.getBoolean("isneedresopt") == "Excellent".equals(option.getString("optname"))));
    }

    @Test
    void batchSettingNeedsSelectedRowsAndSetsThem() {
        panel.click("batchsetsn");
        // Without selected rows, the batch button only records a tip.
        assertEquals("tip: 请选择要执行的数据。", panel.getSeen().get(0));

        panel.selectEntryRows("scorenumberentryentity", 0);
        panel.click("batchsetsn");
        // With row 0 selected, the map returned by the batch form sets that row's weight to 20.
        panel.lastOpenChild().returnAndClose(Collections.singletonMap("weight", 20));
        assertEquals(20, templateWeight("Attendance score"));
    }
}
