/*
 * Exercises the template popups that add or edit scored indicators: number indicators with a
 * range, and single-select indicators whose options carry scores. Each test reloads TemplateSeed
 * and opens an area form; area "0" holds seeded scored indicators and area "2" holds the total
 * row. Results are read back through TemplateSeed.indicator on the area form, or from the parent
 * template's option entry.
 */
package kd.sihc.soeem.formplugin.web.score;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sihc.soeem.formplugin.web.TemplateSeed;

import host.HostView;

class ScorePopupsTest {

    @BeforeEach
    void seed() throws Exception {
        TemplateSeed.load();
    }

    @Test
    void numberIndicatorOfTheTotalAreaIsAddedOnlyWithItsRange() {
        HostView area = TemplateSeed.openOnTemplate("soeem_addindicatorlist", "2");
        area.itemClick("numberin");
        HostView edit = area.lastOpenChild();
        edit.edit("indicatorname", "Punctuality", null);
        edit.click("btnok");
        // Without a maximum, btnok records a required-field error and leaves the form open; once
        // the maximum is 10 and the minimum 0, it adds the indicator.
        assertEquals("error: Field maximum must be filled in.", edit.getSeen().get(0));
        assertFalse(edit.isClosed());

        edit.edit("maximum", new BigDecimal("10"), null);
        edit.edit("minimum", BigDecimal.ZERO, null);
        edit.click("btnok");
        DynamicObject added = TemplateSeed.indicator(area, "Punctuality");
        assertEquals("2", added.getString("areacode"));
        assertEquals("C", added.getString("indicatortype"));
        // The stored maximum comes back at two decimals, so 10 reads as 10.00.
        assertEquals(new BigDecimal("10.00"), added.getBigDecimal("maximum"));
        // the total stays first: its row shows no link to move it
        area.selectEntryRows("allevalentry", 0);
        // Row 0 of allevalentry is the total, so the move-down operation is refused as unusable
        // and the total's name stays in row 0.
        area.operate("moveallentrydown");
        assertEquals("unusable: moveallentrydown takes no click", area.getSeen().get(area.getSeen().size() - 1));
        assertEquals("总分", area.getModel().getEntryEntity("allevalentry").get(0).getString("allindicatorname"));
    }

    @Test
    void customNumberIndicatorStaysCustomWhenEdited() {
        HostView edit = TemplateSeed.editFirstIndicator("0", "recordentry");
        HostView area = edit.getParentView();
        assertEquals("Attendance score", edit.getModel().getValue("indicatorname"));
        edit.edit("indicatorname", "Attendance", null);
        // at the template's two decimals
        edit.edit("maximum", new BigDecimal("119.996"), null);
        edit.click("btnok");
        DynamicObject edited = TemplateSeed.indicator(area, "Attendance");
        assertEquals(new BigDecimal("120.00"), edited.getBigDecimal("maximum"));
        // After the rename, istemporary is still "1", so the edited row stays a custom indicator.
        assertEquals("1", edited.getString("istemporary"));
    }

    @Test
    void scoredSingleSelectIndicatorRefusesRepeatedOptionsAndKeepsScores() {
        HostView area = TemplateSeed.openOnTemplate("soeem_addindicatorlist", "0");
        area.itemClick("radionum");
        HostView edit = area.lastOpenChild();
        edit.edit("indicatorname", "Loyalty", null);
        edit.edit("radiogroupfield", "20", null);
        edit.edit("optname", "High", 0);
        edit.edit("optname", "High", 1);
        edit.click("btnok");
        // Naming both rows High makes btnok record an error quoting the repeated name, and the
        // form stays open.
        assertEquals("error: 选项名称”High“重复。", edit.getSeen().get(0));
        assertFalse(edit.isClosed());

        edit.edit("optname", "Low", 1);
        edit.edit("optscore", new BigDecimal("10"), 0);
        edit.edit("optscore", new BigDecimal("5"), 1);
        // "1,2" picks both options as needing a reason, so each option row gets isneedresopt true;
        // the scores come back as entered, 10 and 5, without added decimals.
        edit.edit("needreasonoption", "1,2", null);
        edit.click("btnok");
        long id = TemplateSeed.indicator(area, "Loyalty").getLong("id");
        List<String> options = area.getParentView().getModel().getEntryEntity("optentryentity").stream()
                .filter(option -> option.getLong("indicator") == id)
                .map(option -> option.getString("optname") + "=" + option.getBigDecimal("optscore") + " "
                        + option.getBoolean("isneedresopt"))
                .collect(Collectors.toList());
        // both options chosen as needing a reason
        assertEquals(Arrays.asList("High=10 true", "Low=5 true"), options);
    }
}
