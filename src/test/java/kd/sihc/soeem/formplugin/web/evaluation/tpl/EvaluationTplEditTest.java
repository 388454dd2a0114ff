/*
 * Covers the template editor soeem_evaltemp: stepping through the design tabs and saving, copying
 * a template, filling a new template from its evaluation type, and the checks that refuse a save.
 * Tests open the editor through TemplateSeed.editTemplate for template 801, or through FormHost
 * with explicit params. They then press buttons and set fields, and check the model, the form
 * status, the stored rows and the last message shown.
 */
package kd.sihc.soeem.formplugin.web.evaluation.tpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.sihc.soeem.formplugin.web.TemplateSeed;

import host.DataStore;
import host.FormHost;
import host.HostView;

class EvaluationTplEditTest {

    @BeforeEach
    void seed() throws Exception {
        TemplateSeed.load();
    }

    private static String lastSeen(HostView view) {
        return view.getSeen().get(view.getSeen().size() - 1);
    }

    @Test
    void designStepsShowTheAreaFormsAndTheTemplateIsSaved() {
        HostView template = TemplateSeed.editTemplate();
        assertEquals(OperationStatus.EDIT, template.getFormShowParameter().getStatus());
        template.click("bar_next");
        // bar_next first opens the indicator list form for area code "0"; switching to
        // setindtabpageap opens soeem_setindicator.
        assertEquals("soeem_addindicatorlist", template.lastOpenChild().getFormShowParameter().getFormId());
        assertEquals("0", template.lastOpenChild().getFormShowParameter().getCustomParam("areacode"));
        template.selectTab("steptabap", "setindtabpageap");
        assertEquals("soeem_setindicator", template.lastOpenChild().getFormShowParameter().getFormId());

        template.edit("name", "Cadre template 2026", null);
        template.click("bar_save");
        // After bar_save the stored row 801 has the new name, and the form switches from EDIT to
        // VIEW status.
        assertEquals("Cadre template 2026", DataStore.query("soeem_evaltemp", new QFilter("id", "=", 801L)).get(0)
                .getString("name"));
        assertEquals(OperationStatus.VIEW, template.getFormShowParameter().getStatus());
    }

    @Test
    void aCopiedTemplatesAreaCardsTakeTheNewAreaIdsThatItsIndicatorsReference() {
        // iscopy "1" with ADDNEW status opens 801 as a copy. The area rows get new ids (811 is not
        // among them), the cards in entryentity take the same ids in the same order, and every
        // indicator's area points at one of them.
        Map<String, Object> copy = new HashMap<>();
        copy.put("pkId", 801L);
        copy.put("status", "ADDNEW");
        copy.put("iscopy", "1");
        HostView template = FormHost.open("soeem_evaltemp", copy);
        List<Long> areas = template.getModel().getEntryEntity("areaentryentity").stream()
                .map(area -> area.getLong("id")).collect(Collectors.toList());
        assertFalse(areas.contains(811L));
        assertEquals(areas, template.getModel().getEntryEntity("entryentity").stream().map(card -> card.getLong("id"))
                .collect(Collectors.toList()));
        assertTrue(template.getModel().getEntryEntity("indicatorentryentity").stream()
                .allMatch(row -> areas.contains(row.getLong("area"))));
    }

    @Test
    void newTemplateGetsTheAreasAndPresetIndicatorsOfItsEvaluationType() {
        HostView template = FormHost.open("soeem_evaltemp", Collections.emptyMap());
        // Choosing evaluation type "10" fills in areas with codes 1 and 2, the two preset
        // indicators and four options.
        template.edit("indicatorevaltype", "10", null);
        assertEquals(Arrays.asList("1", "2"), template.getModel().getEntryEntity("areaentryentity").stream()
                .map(area -> area.getString("acode")).collect(Collectors.toList()));
        assertEquals(Arrays.asList("总体评价", "总体评价建议"), template.getModel().getEntryEntity("indicatorentryentity")
                .stream().map(row -> row.getString("indicatorname")).collect(Collectors.toList()));
        assertEquals(Arrays.asList("优秀", "称职", "基本称职", "不称职"), template.getModel().getEntryEntity("optentryentity")
                .stream().map(row -> row.getString("optname")).collect(Collectors.toList()));
    }

    @Test
    void aSaveOfATemplateWithoutIndicatorsIsRefused() {
        HostView template = FormHost.open("soeem_evaltemp", Collections.emptyMap());
        template.click("bar_save");
        assertEquals("tip: 请先添加指标。", lastSeen(template));
        // Only template 801 may remain stored: a row with a null or different pk fails the check,
        // which shows that the refused save wrote nothing.
        assertTrue(DataStore.query("soeem_evaltemp").stream().noneMatch(row -> row.getPkValue() == null
                || (Long) row.getPkValue() != 801L));
    }

    @Test
    void saveIsRefusedWhenScoreWeightsDoNotAddUpOrARangeIsEmpty() {
        HostView template = TemplateSeed.editTemplate();
        DynamicObject attendance = template.getModel().getEntryEntity("indicatorentryentity").get(0);
        // Lowering the first indicator's weight to 30 brings the score area's total to 90%, so the
        // save is refused with a message giving that sum.
        attendance.set("weight", 30);
        template.click("bar_save");
        assertEquals("message: 保存失败 - 记分区指标的权重之和为90%，应为100%。", lastSeen(template));

        attendance.set("weight", 40);
        // With the weight back at 40, a maximum of 0 is not above the minimum, so the save is
        // refused again and the form does not reach VIEW status.
        attendance.set("maximum", 0);
        template.click("bar_save");
        assertEquals("tip: 指标“Attendance score”的最大值应大于最小值。", lastSeen(template));
        assertFalse(template.getFormShowParameter().getStatus() == OperationStatus.VIEW);
    }
}
