/*
 * Tests the group step of template editing. The editor for template 801 is moved to the set-group
 * tab, whose child form lists the area's indicators, edits the area's groups through a keep-group
 * dialog and assigns a chosen group to selected indicators. Changes made in the dialogs are
 * checked in the template's groupentryentity and in the indicator rows of the set-group form.
 */
package kd.sihc.soeem.formplugin.web.evaluation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sihc.soeem.formplugin.web.TemplateSeed;

import host.HostView;

class EvalGroupsTest {

    private HostView template;
    private HostView setGroup;

    @BeforeEach
    void open() throws Exception {
        TemplateSeed.load();
        template = TemplateSeed.editTemplate();
        // bar_next leaves the first step, and selecting setgrouptabpageap opens the set-group
        // form, taken as the last open child.
        template.click("bar_next");
        template.selectTab("steptabap", "setgrouptabpageap");
        setGroup = template.lastOpenChild();
    }

    /**
     * Joins, in entry order, the names of the template groups whose groupareacode is "0", such as
     * "其他,Ability" for the seed.
     */
    private String templateGroupsOfScoreArea() {
        return template.getModel().getEntryEntity("groupentryentity").stream()
                .filter(group -> "0".equals(group.getString("groupareacode")))
                .map(group -> group.getString("groupname")).collect(Collectors.joining(","));
    }

    @Test
    void keptGroupsBecomeTheTemplateGroupsOfTheArea() {
        assertEquals(Arrays.asList("Attendance score", "Work quality"), setGroup.getModel()
                .getEntryEntity("scoreentryentity").stream().map(row -> row.getString("indicatorname"))
                .collect(Collectors.toList()));
        setGroup.operate("baritegroup");
        // The keep-group dialog starts with the area's two groups; a third row, Attitude, is added
        // at index 2 before confirming.
        HostView keep = setGroup.lastOpenChild();
        assertEquals(2, keep.getModel().getEntryRowCount("entryentity"));
        keep.operate("newentry");
        keep.edit("groupname", "Attitude", 2);
        keep.click("btnok");
        // After btnok the area's groups read 其他, Ability, Attitude, and both score indicators
        // carry the group value "2".
        assertEquals("其他,Ability,Attitude", templateGroupsOfScoreArea());
        assertEquals("2,2", setGroup.getModel().getEntryEntity("scoreentryentity").stream()
                .map(row -> row.getString("group")).collect(Collectors.joining(",")));
    }

    @Test
    void keepGroupRefusesRemovingOtherAndRepeatedNames() {
        setGroup.operate("baritegroup");
        HostView keep = setGroup.lastOpenChild();
        // Row 0 is the preset 其他 group; deleting it is refused, and the error is the first message
        // seen.
        keep.selectEntryRows("entryentity", 0);
        keep.operate("deleteentry");
        assertEquals("error: 预制分组“其他”不允许删除，请重新选择数据。", keep.getSeen().get(0));
        // Adding a second Ability row makes a duplicate name, so btnok only shows a tip, leaves
        // the dialog open and keeps the template groups unchanged.
        keep.edit("groupname", "Ability", 0);
        keep.operate("newentry");
        keep.edit("groupname", "Ability", 2);
        keep.click("btnok");
        assertEquals("tip: “分组名称”值“Ability”已存在，请输入其他值。", keep.getSeen().get(keep.getSeen().size() - 1));
        assertFalse(keep.isClosed());
        assertEquals("其他,Ability", templateGroupsOfScoreArea());
    }

    @Test
    void chosenGroupIsSetOnTheSelectedIndicators() {
        // Only Work quality (row 1) is selected, so picking the first group in the dialog sets it
        // to 841, while Attendance score keeps 842.
        setGroup.selectEntryRows("scoreentryentity", 1);
        setGroup.operate("baritemap");
        HostView choose = setGroup.lastOpenChild();
        choose.selectEntryRows("entryentity", 0);
        choose.click("btnok");
        DynamicObject workQuality = TemplateSeed.indicator(setGroup, "Work quality");
        assertEquals(841L, workQuality.getLong("group"));
        assertEquals(842L, TemplateSeed.indicator(setGroup, "Attendance score").getLong("group"));
    }
}
