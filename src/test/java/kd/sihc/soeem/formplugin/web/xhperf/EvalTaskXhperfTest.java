/*
 * Drives the evaluation task form the way a user would, after loading the seed data: it fills in a
 * count, a template, objects and an evaluator, then clicks to create tasks. It then checks each
 * created task's content rows and the store, acts on both tasks with two more clicks, and checks
 * their status and tracking list.
 */
package kd.sihc.soeem.formplugin.web.xhperf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.sihc.soeem.formplugin.web.TaskSeed;

import host.DataStore;
import host.FormHost;
import host.HostView;

class EvalTaskXhperfTest {

    @Test
    void tasksFilledFromATemplateGetTheirInnerObjectsAndStartAndPause() throws Exception {
        TaskSeed.load();
        HostView form = FormHost.open("soeem_evaltaskxhperf", Collections.emptyMap());
        form.edit("num", 2, null);
        form.edit("evaltemp", 802L, null);
        form.edit("evalobj", "3101,3103", null);
        form.edit("evaluator", "302", null);
        form.click("buttonap");

        // The filter leaves out the task with id 1001, so the count covers only the tasks that the
        // click made.
        List<DynamicObject> created = DataStore.query("soeem_evaltask", new QFilter("id", "!=", 1001L));
        assertEquals(2, created.size());
        // The query returns deep copies, so reading these rows cannot change the stored ones.
        DynamicObject content = created.get(0).getDynamicObjectCollection("contententryentity").get(0);
        assertEquals(Arrays.asList("Wang Wu", "Sun Qi"), content.getDynamicObjectCollection("objinfopersubentry").stream()
                .map(row -> row.getString("pername")).collect(Collectors.toList()));
        assertNotEquals(0L, content.getLong("id"));
        DynamicObject indicator = content.getDynamicObjectCollection("indicatorsubentry").get(0);
        DynamicObject area = content.getDynamicObjectCollection("areasubentry").get(0);
        // The indicator row points to an area of the task's own content, not to one of the
        // template's.
        assertEquals(area.getLong("id"), indicator.getLong("area"));
        // The content's area differs in id from the template's first area row, so it is a new row
        // rather than the template's row shared.
        assertNotEquals(DataStore.query("soeem_evaltemp", new QFilter("id", "=", 802L)).get(0)
                .getDynamicObjectCollection("areaentryentity").get(0).getLong("id"), area.getLong("id"));
        assertEquals(302L, content.getDynamicObjectCollection("evaluatorrealsubentry").get(0)
                .getDynamicObjectCollection("inevaluator").get(0).getLong("fbasedataid_id"));

        form.edit("evaltask", created.get(0).getPkValue() + "," + created.get(1).getPkValue(), null);
        form.click("buttonap1");
        form.click("buttonap11");
        // The tasks are queried again because the rows in created are copies taken before the
        // clicks, so they keep their old status.
        assertEquals(Arrays.asList("D", "D"), DataStore.query("soeem_evaltask", new QFilter("id", "!=", 1001L)).stream()
                .map(task -> task.getString("evaltaskstatus")).collect(Collectors.toList()));
        // a started task's results list its persons (its content's template is the template's row)
        assertEquals(Arrays.asList("Wang Wu", "Sun Qi"), TaskSeed.trackingList((Long) created.get(0).getPkValue(),
                "resultdata" + content.getLong("id")).getListDisplay().stream().map(row -> row.get("pername"))
                .collect(Collectors.toList()));
    }
}
