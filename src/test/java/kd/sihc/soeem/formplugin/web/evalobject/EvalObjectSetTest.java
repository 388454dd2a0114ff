/*
 * Exercises the form that sets a content's evaluated objects, opened as a child of task 1001's
 * view for content row 15. Each test acts on that child, then reads the task view's model rather
 * than the store. The assertions therefore see what the child wrote into its parent's content row:
 * inner persons from an employment F7, outer persons from their own dialog, and organisations from
 * an organisation F7.
 */
package kd.sihc.soeem.formplugin.web.evalobject;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.sihc.soeem.formplugin.web.TaskSeed;

import host.FormHost;
import host.HostView;

class EvalObjectSetTest {

    /**
     * The task view, reopened for each test; objects() and content() both go through it.
     */
    private HostView task;

    @BeforeEach
    void open() throws Exception {
        TaskSeed.load();
        task = FormHost.open("soeem_evaltask", Collections.singletonMap("pkId", 1001L));
    }

    /**
     * Each call opens a new evaluated-objects child for content 15 and returns it.
     */
    private HostView objects() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("soeem_setbyevalobject");
        parameter.setCustomParam("contententryentityid", 15L);
        task.showForm(parameter);
        return task.lastOpenChild();
    }

    /**
     * The first content row of the task view's model, where the child forms write their results.
     */
    private DynamicObject content() {
        return task.getModel().getEntryEntity("contententryentity").get(0);
    }

    private List<String> persons(String field) {
        return content().getDynamicObjectCollection("objinfopersubentry").stream().map(row -> row.getString(field))
                .collect(Collectors.toList());
    }

    @Test
    void personsComeFromTheEmploymentF7WithTheirPostsAndOuterPersonsByHand() {
        // Clearing the display contents lets the test see the three defaults the form fills in
        // when it opens.
        content().getDynamicObjectCollection("discontent").clear();
        HostView objects = objects();
        assertEquals(Arrays.asList("pername", "percompany", "peradminorg"), content().getDynamicObjectCollection("discontent")
                .stream().map(row -> row.getString("fbasedataid.identifying")).collect(Collectors.toList()));

        objects.operate("addinnerperson");
        HostView employments = objects.lastOpenChild();
        // Zhang San and Li Si are already objects; once 3103 is chosen it drops out, and the
        // second F7 offers only 3101.
        assertEquals(Arrays.asList(3101L, 3103L), employments.getListRows().stream().map(DynamicObject::getPkValue)
                .collect(Collectors.toList()));
        employments.selectRows(3103L);
        employments.click("btnok");
        assertEquals(Arrays.asList("Zhang San", "Li Si", "Sun Qi"), persons("pername"));
        DynamicObject added = content().getDynamicObjectCollection("objinfopersubentry").get(2);
        // The new row takes its administrative organisation and cadre category from the chosen
        // employment.
        assertEquals("Finance dept", added.getString("peradminorg"));
        assertEquals("Reserve cadre", added.getString("cadrecategory"));
        objects.operate("addinnerperson");
        assertEquals(Collections.singletonList(3101L), objects.lastOpenChild().getListRows().stream()
                .map(DynamicObject::getPkValue).collect(Collectors.toList()));
        // Closes the unused second F7 so the next operation starts from the evaluated-objects
        // form.
        objects.lastOpenChild().close();

        TaskSeed.addOuterPerson(objects, "13700000001");
        // The three inner persons carry data source "1" and the hand-added outer person "2".
        assertEquals(Arrays.asList("1", "1", "1", "2"), persons("perdatasource"));

        objects.selectEntryRows("personentryentity", 0);
        objects.operate("deleteentry");
        // Deleting row 0 removes Zhang San and keeps the rest in their order.
        assertEquals(Arrays.asList("Li Si", "Sun Qi", "Chen"), persons("pername"));
    }

    @Test
    void outerPersonsRemovedInTheirDialogLeaveTheOthersInTheirOrder() {
        HostView objects = objects();
        objects.operate("setouterperson");
        HostView outer = objects.lastOpenChild();
        String[] names = {"Chen", "Lin", "Wu"};
        // Each row gets a distinct phone, 13700000000 to 13700000002, because outer persons with a
        // repeated phone are refused.
        for (int row = 0; row < names.length; row++) {
            outer.operate("newentry");
            outer.edit("name", names[row], row);
            outer.edit("telephone", "1370000000" + row, row);
        }
        outer.click("btnok");
        objects.operate("addinnerperson");
        objects.lastOpenChild().selectRows(3103L);
        objects.lastOpenChild().click("btnok");

        objects.operate("setouterperson");
        outer = objects.lastOpenChild();
        // Row 0 is selected twice: once Chen is deleted, Lin moves up to row 0.
        outer.selectEntryRows("entryentity", 0);
        outer.operate("deleteentry");
        outer.selectEntryRows("entryentity", 0);
        outer.operate("deleteentry");
        outer.click("btnok");
        // Wu keeps its place ahead of Sun Qi, who was added after the outer persons, rather than
        // being moved to the end.
        assertEquals(Arrays.asList("Zhang San", "Li Si", "Wu", "Sun Qi"), persons("pername"));
    }

    @Test
    void organisationsComeFromTheOrganisationF7WithTheirFacts() {
        // Type "20" makes the content evaluate organisations, and the cleared sub-entry starts the
        // list empty.
        content().set("evaledobjtype", "20");
        content().getDynamicObjectCollection("objinfoorgsubentry").clear();
        HostView objects = objects();
        objects.operate("add");
        objects.lastOpenChild().selectRows(6001L);
        objects.lastOpenChild().click("btnok");
        // a second choice, one of which is deleted again
        objects.operate("add");
        objects.lastOpenChild().selectRows(6002L, 6000L);
        objects.lastOpenChild().click("btnok");
        // Row 2 is the third organisation, 6000 from the second choice.
        objects.selectEntryRows("orgentryentity", 2);
        objects.operate("delete");

        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("soeem_evaluatorreal");
        parameter.setCustomParam("contententryentityid", 15L);
        task.showForm(parameter);
        // The evaluator-relation form of the same content lists the organisations kept, 6001 then
        // 6002, in the order they were added.
        assertEquals(Arrays.asList("HR dept", "Finance dept"), task.lastOpenChild().getModel().getEntryEntity("entryentityorg")
                .stream().map(row -> row.getString("orgname")).collect(Collectors.toList()));
        DynamicObject org = content().getDynamicObjectCollection("objinfoorgsubentry").get(0);
        assertEquals("HR dept", org.getString("orgname"));
        assertEquals("Head office", org.getString("parmanageorg"));
        assertEquals("Department", org.getString("institutionaltype"));
        // The organisation reference and the separate id field both hold 6001.
        assertEquals(Arrays.asList(6001L, 6001L), Arrays.asList(org.getLong("admorg.id"), org.getLong("admorgfid")));
    }
}
