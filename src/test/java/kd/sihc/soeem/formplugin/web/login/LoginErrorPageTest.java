/*
 * Opens the PC and the mobile login error forms, each with an errorMsg parameter, and expects the
 * labelap label to show that text unchanged.
 */
package kd.sihc.soeem.formplugin.web.login;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import host.FormHost;
import host.HostView;

class LoginErrorPageTest {

    @Test
    void pcPageShowsTheMessageItIsOpenedWith() {
        HostView view = FormHost.open("soeem_loginerrorpage_pc", Collections.singletonMap("errorMsg", "Link expired"));
        assertEquals("Link expired", view.getControl("labelap").getState().get("text"));
    }

    @Test
    void mobilePageShowsTheMessageItIsOpenedWith() {
        // The mobile form is checked the same way, with its own message and the same label key.
        HostView view = FormHost.open("soeem_loginerrorpage_m", Collections.singletonMap("errorMsg", "Task ended"));
        assertEquals("Task ended", view.getControl("labelap").getState().get("text"));
    }
}
