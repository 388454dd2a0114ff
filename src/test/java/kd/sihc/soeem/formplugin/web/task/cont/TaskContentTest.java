/*
 * Drives an evaluation task's content form, seeded by TaskSeed, and the child forms it opens for
 * areas, groups and indicators. Each test opens the content form afresh, acts through child views
 * reached with lastOpenChild, and then checks the content row read by TaskSeed.content: its area,
 * group, indicator and option sub-entries. Area cards are rows of entryentity; selecting one opens
 * the indicator list for that row's area, and the step tabs open the group and indicator panels.
 */
package kd.sihc.soeem.formplugin.web.task.cont;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.sihc.soeem.formplugin.web.TaskSeed;

import host.DataStore;
import host.HostView;

class TaskContentTest {

    private HostView contentForm;

    @BeforeEach
    void open() throws Exception {
        TaskSeed.load();
        contentForm = TaskSeed.openContent();
    }

    private static String last(HostView view) {
        // The newest message is the last entry in the seen log.
        return view.getSeen().get(view.getSeen().size() - 1);
    }

    @Test
    void pickedTemplateGivesTheContentItsAreasGroupsAndIndicators() {
        // Clearing evaltemp first lets the click open the template picker, which lists only
        // template 802.
        contentForm.edit("evaltemp", null, null);
        contentForm.click("evaltemp");
        HostView templates = contentForm.lastOpenChild();
        assertEquals(Collections.singletonList(802L), templates.getListRows().stream().map(DynamicObject::getPkValue)
                .collect(Collectors.toList()));
        templates.selectRows(802L);
        templates.click("btnok");

        DynamicObject content = TaskSeed.content(contentForm);
        // Picking 802 fills areas "0" and "1", and its single indicator, Punctuality, refers by id
        // to the first area row and the first group row of the same content.
        assertEquals(Arrays.asList("0", "1"), content.getDynamicObjectCollection("areasubentry").stream()
                .map(area -> area.getString("acode")).collect(Collectors.toList()));
        DynamicObject indicator = content.getDynamicObjectCollection("indicatorsubentry").get(0);
        assertEquals("Punctuality", indicator.getString("indicatorname"));
        assertEquals(content.getDynamicObjectCollection("areasubentry").get(0).getLong("id"), indicator.getLong("area"));
        assertEquals(content.getDynamicObjectCollection("groupsubentry").get(0).getLong("id"), indicator.getLong("group"));
        assertEquals(1, content.getDynamicObjectCollection("indicatorsubentry").size());
    }

    @Test
    void areaCardsShowTheIndicatorFormsOfTheirArea() {
        contentForm.selectEntryRows("entryentity", 1);
        // Row 1's card opens the indicator list with areacode "1" as its custom parameter.
        assertEquals("soeem_taskindicatorlist", contentForm.lastOpenChild().getFormShowParameter().getFormId());
        assertEquals("1", contentForm.lastOpenChild().getFormShowParameter().getCustomParam("areacode"));
        contentForm.selectTab("steptabap", "setgrouptabpageap");
        assertEquals("soeem_tasksetgroup", contentForm.lastOpenChild().getFormShowParameter().getFormId());
    }

    @Test
    void previewRefusesWeightsNotAddingUpAndAnObjectTypeChangeCanBeTakenBack() {
        // The weight is set directly on the content's first indicator, and preview then refuses
        // because the scored area sums to 90% instead of 100%.
        TaskSeed.content(contentForm).getDynamicObjectCollection("indicatorsubentry").get(0).set("weight", 30);
        contentForm.operate("preview");
        assertEquals("message: 保存失败 - 记分区指标的权重之和为90%，应为100%。", last(contentForm));

        // the type is locked while the content has evaluated-object content; without it, it can change
        contentForm.edit("evaledobjtype", "20", null);
        assertEquals("read-only: evaledobjtype takes no input", last(contentForm));
        // Emptying discontent on the stored task and reopening the form unlocks evaledobjtype;
        // evaltemp is set through the model so that a template exists to be cleared.
        DataStore.rows("soeem_evaltask").get(0).getDynamicObjectCollection("contententryentity").get(0)
                .getDynamicObjectCollection("discontent").clear();
        contentForm = TaskSeed.openContent();
        contentForm.getModel().setValue("evaltemp", 802L);
        contentForm.edit("evaledobjtype", "20", null);
        // The change to "20" only asks for confirmation, and answering No puts "10" back on both
        // the form and the content row.
        assertEquals("confirm (OKCancel): 切换后将清空已有的测评模板与测评内容详细信息，是否确定？", last(contentForm));
        contentForm.confirm(MessageBoxResult.No);
        assertEquals("10", contentForm.getModel().getValue("evaledobjtype"));
        assertEquals("10", TaskSeed.content(contentForm).getString("evaledobjtype"));
    }

    @Test
    void keptAndChosenGroupsGoToTheContent() {
        contentForm.selectTab("steptabap", "setgrouptabpageap");
        HostView setGroup = contentForm.lastOpenChild();
        // baritegroup opens the keep-groups form, which already has rows 0 and 1, so the new entry
        // is row 2, named Attitude.
        setGroup.operate("baritegroup");
        HostView keep = setGroup.lastOpenChild();
        keep.operate("newentry");
        keep.edit("groupname", "Attitude", 2);
        keep.click("btnok");
        DynamicObject content = TaskSeed.content(contentForm);
        // The content then holds four groups with Attitude third, and the score rows' group column
        // reads 2 then 1.
        assertEquals("其他,Ability,Attitude,其他", content.getDynamicObjectCollection("groupsubentry").stream()
                .map(group -> group.getString("groupname")).collect(Collectors.joining(",")));
        assertEquals("2,1", setGroup.getModel().getEntryEntity("scoreentryentity").stream()
                .map(row -> row.getString("group")).collect(Collectors.joining(",")));

        setGroup.selectEntryRows("scoreentryentity", 0);
        // baritemap assigns a group to the selected score row 0; picking the chooser's row 2 makes
        // the first content indicator point at the id of the third content group.
        setGroup.operate("baritemap");
        HostView choose = setGroup.lastOpenChild();
        choose.selectEntryRows("entryentity", 2);
        choose.click("btnok");
        long attitude = content.getDynamicObjectCollection("groupsubentry").get(2).getLong("id");
        assertEquals(attitude, content.getDynamicObjectCollection("indicatorsubentry").get(0).getLong("group"));
    }

    private List<String> contentIndicators(String areaCode) {
        // Returns, in entry order, the names of the content indicators whose areacode equals the
        // given code.
        return TaskSeed.content(contentForm).getDynamicObjectCollection("indicatorsubentry").stream()
                .filter(indicator -> areaCode.equals(indicator.getString("areacode")))
                .map(indicator -> indicator.getString("indicatorname")).collect(Collectors.toList());
    }

    @Test
    void indicatorListAddsEditsReordersAndDeletesTheContentIndicators() {
        contentForm.selectEntryRows("entryentity", 1);
        HostView list = contentForm.lastOpenChild();
        list.itemClick("selectindicator");
        HostView library = list.lastOpenChild();
        // Adding library indicator 604 appends Team spirit after the seeded Work attitude in area
        // "1".
        library.selectRows(604L);
        library.click("btnok");
        assertEquals(Arrays.asList("Work attitude", "Team spirit"), contentIndicators("1"));

        list.selectEntryRows("opendesignentry", 0);
        list.operate("editentry");
        HostView edit = list.lastOpenChild();
        // a library indicator keeps its name; whether it must be answered is the content's
        edit.edit("indicatorname", "Attitude", null);
        // The name edit is ignored for a library indicator, while isrequired false reaches the
        // content's first indicator.
        edit.edit("isrequired", false, null);
        edit.click("btnok");
        assertFalse(TaskSeed.content(contentForm).getDynamicObjectCollection("indicatorsubentry").get(0).getBoolean("isrequired"));
        list.selectEntryRows("opendesignentry", 1);
        // Moving row 1 up swaps the two indicators, so deleting row 0 afterwards removes Team
        // spirit.
        list.operate("moveentryup");
        assertEquals(Arrays.asList("Team spirit", "Work attitude"), contentIndicators("1"));

        list.selectEntryRows("opendesignentry", 0);
        list.operate("deleteentry");
        assertEquals(Collections.singletonList("Work attitude"), contentIndicators("1"));
    }

    @Test
    void numericIndicatorOfTheTotalAreaIsAddedOnlyWithItsRange() {
        contentForm.selectEntryRows("entryentity", 0);
        // guidecode is set on the row and the row is selected again, so the newest child list
        // belongs to area "2"; its number indicator needs a maximum before btnok adds it.
        contentForm.getModel().getEntryEntity("entryentity").get(0).set("guidecode", "2");
        contentForm.selectEntryRows("entryentity", 0);
        HostView list = contentForm.lastOpenChild();
        list.itemClick("numberin");
        HostView edit = list.lastOpenChild();
        edit.edit("indicatorname", "Punctuality", null);
        edit.click("btnok");
        assertEquals("error: Field maximum must be filled in.", last(edit));
        edit.edit("maximum", 10, null);
        edit.edit("minimum", 0, null);
        edit.click("btnok");
        assertEquals(Collections.singletonList("Punctuality"), contentIndicators("2"));
    }

    @Test
    void aCustomNumericIndicatorStaysCustomWhenEdited() {
        // The first content indicator is marked custom before the list opens; after a rename,
        // istemporary and indicatorclassify both stay "1".
        TaskSeed.content(contentForm).getDynamicObjectCollection("indicatorsubentry").get(0).set("istemporary", "1");
        contentForm.selectEntryRows("entryentity", 0);
        HostView list = contentForm.lastOpenChild();
        list.selectEntryRows("recordentry", 0);
        list.operate("editentry");
        HostView edit = list.lastOpenChild();
        edit.edit("indicatorname", "Attendance", null);
        edit.click("btnok");
        DynamicObject edited = TaskSeed.content(contentForm).getDynamicObjectCollection("indicatorsubentry").get(0);
        assertEquals(Arrays.asList("Attendance", "1", "1"), Arrays.asList(edited.getString("indicatorname"),
                edited.getString("istemporary"), edited.getString("indicatorclassify")));
    }

    @Test
    void shortAnswerAndSingleSelectIndicatorsAreCheckedBeforeTheyGoToTheContent() {
        contentForm.selectEntryRows("entryentity", 1);
        HostView list = contentForm.lastOpenChild();
        list.itemClick("shortanswer");
        HostView answer = list.lastOpenChild();
        answer.edit("indicatorname", "Work attitude", null);
        answer.click("btnok");
        // The repeated-name tip is read from the list, not from the short-answer form, and a new
        // form is opened from the list for the next name.
        assertEquals("tip: 指标名称“Work attitude”重复。", last(list));
        list.itemClick("shortanswer");
        answer = list.lastOpenChild();
        answer.edit("indicatorname", "Ideas", null);
        answer.click("btnok");
        assertEquals(Arrays.asList("Work attitude", "Ideas"), contentIndicators("1"));

        contentForm.selectEntryRows("entryentity", 0);
        list = contentForm.lastOpenChild();
        list.itemClick("radionum");
        HostView select = list.lastOpenChild();
        select.edit("indicatorname", "Loyalty", null);
        select.edit("radiogroupfield", "20", null);
        select.edit("optname", "High", 0);
        select.edit("optname", "High", 1);
        select.click("btnok");
        // Repeated option names are refused on the select form; after row 1 is renamed, Loyalty is
        // appended after the two seeded area "0" indicators.
        assertEquals("error: 选项名称”High“重复。", last(select));
        select.edit("optname", "Low", 1);
        select.click("btnok");
        assertEquals(Arrays.asList("Attendance score", "Work quality", "Loyalty"), contentIndicators("0"));
    }
}
