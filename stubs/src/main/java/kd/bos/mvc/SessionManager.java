// Stand-in for the Cosmic platform's session: the forms shown on its pages.
package kd.bos.mvc;

import kd.bos.form.IFormView;

import host.HostView;

public class SessionManager {

    private static final SessionManager CURRENT = new SessionManager();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    /** The form shown on a page, without its plug-ins (the host's view of the page). */
    public IFormView getViewNoPlugin(String pageId) {
        return HostView.page(pageId);
    }
}
