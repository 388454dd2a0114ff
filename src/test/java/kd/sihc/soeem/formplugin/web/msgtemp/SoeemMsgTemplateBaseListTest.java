/*
 * Checks that the message template list's use-scene name filter offers only one scene, while the
 * usescene column itself keeps both rows' values.
 */
package kd.sihc.soeem.formplugin.web.msgtemp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import host.DataStore;
import host.FormHost;
import host.HostView;

class SoeemMsgTemplateBaseListTest {

    @Test
    void useSceneFilterOffersOnlyThisAppsScene() throws Exception {
        // Clearing the store first leaves only the two loaded templates; the one whose scene has
        // busscen 1040 is the only name expected in the filter.
        DataStore.clear();
        DataStore.loadJson("{\"soeem_msgtemplate\": ["
                + "{\"id\": 1, \"usescene\": {\"id\": 7, \"name\": \"Evaluation\", \"busscen\": 1040}},"
                + "{\"id\": 2, \"usescene\": {\"id\": 8, \"name\": \"Payroll\", \"busscen\": 1010}}]}");
        HostView view = FormHost.open("bos_list", Collections.singletonMap("billFormId", "soeem_msgtemplate"));
        assertEquals(Collections.singletonList("Evaluation"), view.filterColumn("usescene.name"));
        assertEquals(2, view.filterColumn("usescene").size());
    }
}
