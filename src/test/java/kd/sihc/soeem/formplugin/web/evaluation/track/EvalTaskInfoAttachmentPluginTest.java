/*
 * Checks that the task info form binds to its advconap panel only the attachments of the opened
 * task in that panel. Of three seeded attachments only a.pdf is bound: b.pdf belongs to task 6,
 * and c.pdf sits in another panel.
 */
package kd.sihc.soeem.formplugin.web.evaluation.track;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.DataStore;
import host.FormHost;
import host.HostView;

class EvalTaskInfoAttachmentPluginTest {

    @Test
    @SuppressWarnings("unchecked")
    void taskDetailShowsOnlyTheTasksAttachments() throws Exception {
        // Clearing first means the stores hold only the rows loaded below.
        DataStore.clear();
        DataStore.loadJson("{\"soeem_evaltask\": [{\"id\": 5}, {\"id\": 6}], \"bos_attachment\": ["
                + "{\"formid\": \"soeem_evaltask\", \"interid\": 5, \"attachmentpanel\": \"advconap\", \"name\": \"a.pdf\"},"
                + "{\"formid\": \"soeem_evaltask\", \"interid\": 6, \"attachmentpanel\": \"advconap\", \"name\": \"b.pdf\"},"
                + "{\"formid\": \"soeem_evaltask\", \"interid\": 5, \"attachmentpanel\": \"other\", \"name\": \"c.pdf\"}]}");
        HostView view = FormHost.open("soeem_evaltaskinfo", Collections.singletonMap("pkId", 5L));
        List<Map<String, Object>> bound = (List<Map<String, Object>>) view.getControl("advconap").getState().get("data");
        assertEquals(1, bound.size());
        assertEquals("a.pdf", bound.get(0).get("name"));
    }
}
