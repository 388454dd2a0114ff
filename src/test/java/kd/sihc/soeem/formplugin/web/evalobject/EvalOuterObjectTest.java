/*
 * Checks the phone rules of the outer-person dialog on task 1001. On OK it refuses a phone held by
 * a person with an employment relation, and one repeated among its rows. A phone of a person with
 * no employment relation passes, and the rows come back as a list of maps.
 */
package kd.sihc.soeem.formplugin.web.evalobject;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.sihc.soeem.formplugin.web.TaskSeed;

import host.DataStore;
import host.FormHost;
import host.HostView;

class EvalOuterObjectTest {

    @Test
    @SuppressWarnings("unchecked")
    void outerPersonsNeedPhonesOfNoEmployeeAndUniqueAmongThem() throws Exception {
        TaskSeed.load();
        // Wang Wu (401) has an employment relation; person 402 has a phone but none
        DataStore.loadJson("{\"hrpi_empentrel\": [{\"id\": 601, \"person\": {\"id\": 401}}],"
                + " \"hrpi_percontact\": [{\"id\": 502, \"person\": {\"id\": 402}, \"phone\": \"13800000402\"}]}");
        HostView task = FormHost.open("soeem_evaltask", Collections.singletonMap("pkId", 1001L));
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("soeem_setouterperson");
        task.showForm(parameter);
        HostView outer = task.lastOpenChild();
        outer.operate("newentry");
        outer.edit("name", "Chen", 0);
        outer.edit("telephone", "13800000401", 0);
        outer.click("btnok");
        // Earlier tips stay in getSeen, so the latest one is its last entry.
        assertEquals("tip: 手机号13800000401在内部人员系统中已存在。", outer.getSeen().get(outer.getSeen().size() - 1));

        // Replacing row 0's phone clears the first refusal, so the next one comes only from Lin
        // repeating the number.
        outer.edit("telephone", "13700000001", 0);
        outer.operate("newentry");
        outer.edit("name", "Lin", 1);
        outer.edit("telephone", "13700000001", 1);
        outer.click("btnok");
        assertEquals("tip: 手机号13700000001在外部人员中已存在。", outer.getSeen().get(outer.getSeen().size() - 1));

        // 13800000402 belongs to person 402, who has a contact but no employment relation, so OK
        // now returns both rows.
        outer.edit("telephone", "13800000402", 1);
        outer.click("btnok");
        List<Map<String, String>> returned = (List<Map<String, String>>) outer.getReturnedData();
        assertEquals(2, returned.size());
        assertEquals("Lin", returned.get(1).get("name"));
    }
}
