/*
 * Drives the evaluation-indicator list and bill and a template's indicator area through the
 * FormHost test host. It checks what each form displays, the messages in its seen log, and what
 * reaches DataStore or the template model. Each test starts from TemplateSeed.load, which supplies
 * indicators 601 to 604 and the template row 823. Child forms are reached with lastOpenChild and
 * their results are read on the parent view, so the steps in each test must run in the order
 * shown.
 */
package kd.sihc.soeem.formplugin.web.indicators;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.sihc.soeem.formplugin.web.TemplateSeed;

import host.DataStore;
import host.FormHost;
import host.HostView;

class IndicatorsTest {

    @BeforeEach
    void seed() throws Exception {
        TemplateSeed.load();
    }

    private static DynamicObject stored(long id) {
        // Reads the saved row rather than the form model, so assertions see only what an operation
        // stored; get(0) throws IndexOutOfBoundsException if no row has the id.
        return DataStore.query("soeem_evalindicator", new QFilter("id", "=", id)).get(0);
    }

    @Test
    void indicatorListShowsOptionsAndChecksItsOperations() {
        HostView list = FormHost.open("bos_list", Collections.singletonMap("billFormId", "soeem_evalindicator"));
        assertEquals(Arrays.asList(604L, 602L, 603L, 601L), list.getListRows().stream()
                .map(DynamicObject::getPkValue).collect(Collectors.toList()));
        // Rows are expected in the order 604, 602, 603, 601, so index 0 is 604 and index 3 is 601;
        // every option text ends in a full-width semicolon, the last one included.
        assertEquals("Strong；Weak；", list.getListDisplay().get(0).get("evaluoptionstext"));
        assertEquals("Good；Poor；", list.getListDisplay().get(3).get("evaluoptionstext"));

        list.operate("delete");
        // With nothing selected, delete only records a tip, and the count shows that all four rows
        // remain.
        assertEquals("tip: 请选择要执行的数据。", list.getSeen().get(0));
        assertEquals(4, DataStore.query("soeem_evalindicator").size());

        list.selectRows(604L);
        list.operate("unaudit");
        // Indicator 604 is preset data, so unaudit is refused with a tip and its stored status
        // stays "C".
        assertEquals("tip: 系统预置数据不允许反审核。", list.getSeen().get(1));
        assertEquals("C", stored(604).getString("status"));

        // an indicator made in the bill (not preset) is audited, then un-audited
        HostView bill = FormHost.open("soeem_evalindicator", Collections.emptyMap());
        bill.edit("number", "N1", null);
        bill.edit("name", "Remarks", null);
        bill.edit("indicatortype", "D", null);
        for (String operation : Arrays.asList("save", "submit", "audit")) {
            bill.operate(operation);
        }
        // The bill's primary key is read after save, submit and audit have run in that order, and
        // a new list view is opened to select it.
        long made = (Long) bill.getModel().getDataEntity().getPkValue();
        list = FormHost.open("bos_list", Collections.singletonMap("billFormId", "soeem_evalindicator"));
        list.selectRows(made);
        list.operate("unaudit");
        // Because this indicator was made in the bill rather than preset, it is expected to drop
        // to status "A" on unaudit.
        assertEquals("A", stored(made).getString("status"));
    }

    @Test
    void indicatorBillSavesAnUnreferencedIndicator() {
        HostView bill = FormHost.open("soeem_evalindicator", Collections.singletonMap("pkId", 602L));
        bill.edit("name", "Strong points", null);
        for (String option : Arrays.asList("Good", "Fair", "Poor")) {
            bill.itemClick("addbank");
            // addbank appends a row and rowCount - 1 points the edit at it, so three clicks leave
            // Good, Fair and Poor in click order, which is also the stored order.
            bill.edit("entityname", option, bill.getModel().getEntryRowCount("manuallyentity") - 1);
        }
        assertTrue(bill.operate("save").isSuccess());
        assertEquals("Strong points", stored(602).getString("name"));
        assertEquals(Arrays.asList("Good", "Fair", "Poor"), stored(602).getDynamicObjectCollection("manuallyentity").stream()
                .map(row -> row.getString("entityname")).collect(Collectors.toList()));
    }

    @Test
    void indicatorBillRefusesNewOptionsOnAnIndicatorATemplateUses() {
        HostView bill = FormHost.open("soeem_evalindicator", Collections.singletonMap("pkId", 601L));
        bill.edit("radiogroupfield", "2", null);
        // Only the option-source choice changes, yet save fails with an error naming the template
        // that uses 601, and the stored value stays "1".
        assertFalse(bill.operate("save").isSuccess());
        assertEquals("error: 当前测评指标已被测评模板:Cadre template引用，不允许修改指标的评价选项。", bill.getSeen().get(0));
        assertEquals("1", stored(601).getString("radiogroupfield"));
    }

    @Test
    void choosingLibraryIndicatorsAddsThemToTheTemplateArea() {
        HostView area = TemplateSeed.openOnTemplate("soeem_addindicatorlist", "1");
        area.itemClick("selectindicator");
        HostView f7 = area.lastOpenChild();
        // already used (601) and count indicators (603) are not offered; the scene's indicators come first
        assertEquals(Arrays.asList(604L, 602L), f7.getListRows().stream().map(DynamicObject::getPkValue)
                .collect(Collectors.toList()));
        f7.selectRows(604L);
        f7.click("btnok");

        DynamicObject added = TemplateSeed.indicator(area, "Team spirit");
        // The added row refers back to library indicator 604 through indicatorbase but has its own
        // id, and its options on the parent template view point at that id.
        assertEquals(604L, added.getLong("indicatorbase.id"));
        assertEquals("1", added.getString("areacode"));
        List<String> options = area.getParentView().getModel().getEntryEntity("optentryentity").stream()
                .filter(option -> option.getLong("indicator") == added.getLong("id"))
                .map(option -> option.getString("optname")).collect(Collectors.toList());
        // The copied options are Strong and Weak, the same ones the list showed for 604; the two
        // seeded rows plus this one make three.
        assertEquals(Arrays.asList("Strong", "Weak"), options);
        assertEquals(3, area.getModel().getEntryRowCount("opendesignentry"));
    }

    @Test
    void deletingAnIndicatorRemovesItAndItsOptionsFromTheTemplate() {
        HostView area = TemplateSeed.openOnTemplate("soeem_addindicatorlist", "1");
        // Row 0 is the seeded Work attitude, template row 823, whose options must also leave the
        // parent's optentryentity.
        area.selectEntryRows("opendesignentry", 0);
        area.operate("deleteentry");
        assertNull(TemplateSeed.indicator(area, "Work attitude"));
        assertTrue(area.getParentView().getModel().getEntryEntity("optentryentity").stream()
                .noneMatch(option -> option.getLong("indicator") == 823L));
        assertEquals(1, area.getModel().getEntryRowCount("opendesignentry"));
    }

    @Test
    void editedSingleChoiceIndicatorGoesBackToTheTemplate() {
        HostView edit = TemplateSeed.editFirstIndicator("1", "opendesignentry");
        HostView area = edit.getParentView();
        assertEquals("Work attitude", edit.getModel().getValue("indicatorname"));
        // a library indicator keeps its name; whether it must be answered is the template's
        edit.edit("indicatorname", "Attitude", null);
        // The name edit is refused as read-only and shows only as the last seen entry, while the
        // isrequired change is accepted.
        assertEquals("read-only: indicatorname takes no input", edit.getSeen().get(edit.getSeen().size() - 1));
        edit.edit("isrequired", false, null);
        edit.click("btnok");
        assertTrue(edit.isClosed());
        assertFalse(TemplateSeed.indicator(area, "Work attitude").getBoolean("isrequired"));
        // The template keeps row id 823 after btnok, so the edit updates the existing row instead
        // of adding a new one.
        assertEquals(823L, TemplateSeed.indicator(area, "Work attitude").getLong("id"));
    }

    /** A new single-choice indicator "Honesty" of area 1, its options quoted (10) or its own (20). */
    private static HostView newSingleChoice(String options) {
        HostView area = TemplateSeed.openOnTemplate("soeem_addindicatorlist", "1");
        area.itemClick("radio");
        HostView edit = area.lastOpenChild();
        edit.edit("indicatorname", "Honesty", null);
        edit.edit("radiogroupfield", options, null);
        return edit;
    }

    @Test
    void newSingleChoiceIndicatorNeedsTwoOptions() {
        HostView edit = newSingleChoice("20");
        HostView area = edit.getParentView();
        // Own options ("20") start with at least two rows; renaming row 0 and deleting row 1
        // leaves one, so btnok keeps the form open and adds nothing.
        edit.edit("optname", "Yes", 0);
        edit.selectEntryRows("entryentity", 1);
        edit.operate("deleteentry");
        edit.click("btnok");
        assertEquals("tip: 最少需要包含2个选项。", edit.getSeen().get(edit.getSeen().size() - 1));
        assertFalse(edit.isClosed());
        assertNull(TemplateSeed.indicator(area, "Honesty"));
    }

    @Test
    void singleChoiceIndicatorTakesTheOptionsOfAQuotedGroupAsTheyAre() {
        HostView edit = newSingleChoice("10");
        // quote opens the group picker, and group 501 then fills the options, which take no input,
        // so the rename of row 0 leaves Good and Poor in place.
        edit.click("quote");
        HostView groups = edit.lastOpenChild();
        groups.selectRows(501L);
        groups.click("btnok");
        edit.edit("optname", "Changed", 0);
        assertEquals("read-only: optname takes no input", edit.getSeen().get(edit.getSeen().size() - 1));
        edit.click("btnok");
        assertTrue(edit.isClosed());
        assertEquals(Arrays.asList("Good", "Poor"), edit.getModel().getEntryEntity("entryentity").stream()
                .map(option -> option.getString("optname")).collect(Collectors.toList()));
    }

    @Test
    void shortAnswerIndicatorIsAddedUnlessItsNameIsTaken() {
        HostView area = TemplateSeed.openOnTemplate("soeem_addindicatorlist", "1");
        area.itemClick("shortanswer");
        HostView edit = area.lastOpenChild();
        edit.edit("indicatorname", "Comments", null);
        edit.click("btnok");
        // The repeated-name tip comes at btnok and the form stays open; a new name lets it add a
        // row of type "D".
        assertEquals("tip: 指标名称“Comments”重复。", edit.getSeen().get(0));
        assertFalse(edit.isClosed());

        edit.edit("indicatorname", "Ideas", null);
        edit.click("btnok");
        assertEquals("D", TemplateSeed.indicator(area, "Ideas").getString("indicatortype"));
    }
}
