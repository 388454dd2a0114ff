/*
 * Checks the multi-select F7 over evaluated-object display contents, and the order of that list on
 * its own page, using rows loaded straight into the store. On OK the F7 refuses a choice above its
 * maximum, or an empty one, with a tip and stays open. Otherwise it returns the chosen keys and
 * closes.
 */
package kd.sihc.soeem.formplugin.web.evalobject;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.LongStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.DataStore;
import host.FormHost;
import host.HostView;

class EvalObjectListsTest {

    @BeforeEach
    void seed() throws Exception {
        DataStore.clear();
        // Two preset and two non-preset rows whose creation times make preset-first order differ
        // from plain time order.
        DataStore.loadJson("{\"soeem_evaledobjdiscont\": ["
                + "{\"id\": 1, \"issyspreset\": false, \"createtime\": \"2026-03-02 09:00:00\"},"
                + "{\"id\": 2, \"issyspreset\": true, \"createtime\": \"2026-03-05 09:00:00\"},"
                + "{\"id\": 3, \"issyspreset\": false, \"createtime\": \"2026-03-01 09:00:00\"},"
                + "{\"id\": 4, \"issyspreset\": true, \"createtime\": \"2026-03-03 09:00:00\"}]}");
    }

    private static HostView openF7(Map<String, Object> params) {
        // Copies the parameters because callers pass immutable singleton or empty maps, then adds
        // the list's bill form.
        Map<String, Object> all = new HashMap<>(params);
        all.put("billFormId", "soeem_evaledobjdiscont");
        return FormHost.open("soeem_listf7maxselect", all);
    }

    @Test
    void f7OkRefusesTooManyAndNoneAndReturnsTheRowsWithin() {
        HostView view = openF7(Collections.singletonMap("maxSelectNumber", "2"));
        view.selectRows(1L, 2L, 3L);
        view.click("btnok");
        // Three rows against a maximum of 2 give the tip, return nothing and leave the view open.
        assertEquals(Collections.singletonList("tip: 最多不能超过2个字段。"), view.getSeen());
        assertFalse(view.isClosed());

        view.selectRows();
        view.click("btnok");
        // Tips accumulate in getSeen, so the empty-choice tip is the second entry.
        assertEquals("tip: 最少不能低于1个字段。", view.getSeen().get(1));
        assertNull(view.getReturnedData());

        view.selectRows(2L, 4L);
        view.click("btnok");
        assertEquals("[2, 4]", String.valueOf(view.getReturnedData()));
        assertTrue(view.isClosed());
    }

    @Test
    void f7WithoutMaxSelectNumberAllowsTen() throws Exception {
        // Replaces the seed with eleven bare rows, one more than the limit that applies when no
        // maxSelectNumber is passed.
        DataStore.clear();
        DataStore.loadJson("{\"soeem_evaledobjdiscont\": [" + LongStream.rangeClosed(1, 11)
                .mapToObj(id -> "{\"id\": " + id + "}").collect(Collectors.joining(",")) + "]}");
        HostView view = openF7(Collections.emptyMap());
        view.selectRows(LongStream.rangeClosed(1, 11).boxed().toArray());
        view.click("btnok");
        assertEquals(Collections.singletonList("tip: 最多不能超过10个字段。"), view.getSeen());

        view.selectRows(LongStream.rangeClosed(1, 10).boxed().toArray());
        view.click("btnok");
        assertTrue(view.isClosed());
    }

    @Test
    void contentListShowsPresetRowsFirstThenByCreationTime() {
        HostView view = FormHost.open("soeem_evaledobjdiscont", Collections.emptyMap());
        // Presets come first, 4 ahead of 2 because it was created earlier; then 3 before 1 in the
        // same ascending time order.
        assertEquals(Arrays.asList(4L, 2L, 3L, 1L),
                view.getListRows().stream().map(row -> row.getPkValue()).collect(Collectors.toList()));
    }
}
