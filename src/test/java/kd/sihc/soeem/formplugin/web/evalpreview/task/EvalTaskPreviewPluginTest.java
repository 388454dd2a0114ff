/*
 * Tests that opening soeem_evaltaskpreview with a task id and a content entry id embeds two child
 * forms: a PC view in the pcflex container and a mobile view in the mobflex container, each
 * getting the ids as Long custom parameters. With the task id alone, no child opens.
 */
package kd.sihc.soeem.formplugin.web.evalpreview.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.FormHost;
import host.HostView;
import kd.bos.form.FormShowParameter;

class EvalTaskPreviewPluginTest {

    @Test
    void opensPcAndMobilePreviewsInTheirContainers() {
        Map<String, Object> params = new HashMap<>();
        // Both ids are passed as strings, while the children are checked for 9L and 3L, so the
        // preview converts them to Long and passes the content entry id on to the PC view as
        // contentId.
        params.put("evalTaskId", "9");
        params.put("contententryentityid", "3");
        HostView view = FormHost.open("soeem_evaltaskpreview", params);
        assertEquals(2, view.getChildren().size());
        FormShowParameter pc = view.getChildren().get(0).getFormShowParameter();
        FormShowParameter mobile = view.getChildren().get(1).getFormShowParameter();
        assertEquals("soeem_evaltaskview_pc/pcflex", pc.getFormId() + "/" + pc.getOpenStyle().getTargetKey());
        assertEquals("soeem_evaltaskview_mobile/mobflex", mobile.getFormId() + "/" + mobile.getOpenStyle().getTargetKey());
        assertEquals(9L, (Long) mobile.getCustomParam("evalTaskId"));
        assertEquals(3L, (Long) pc.getCustomParam("contentId"));
    }

    @Test
    void opensNothingWithoutTheTaskOrTheContent() {
        // Only evalTaskId is given; without contententryentityid the preview opens no child at
        // all.
        HostView view = FormHost.open("soeem_evaltaskpreview", Collections.singletonMap("evalTaskId", "9"));
        assertTrue(view.getChildren().isEmpty());
    }
}
