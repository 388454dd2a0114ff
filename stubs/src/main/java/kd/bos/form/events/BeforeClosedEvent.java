// Stand-in for the Cosmic platform's event before a form closes.
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeClosedEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    public BeforeClosedEvent(Object source) {
        super(source);
    }

    /** Whether the platform asks the user about unsaved changes: the host never asks. */
    public void setCheckDataChange(boolean checkDataChange) {
        // the host does not ask the user about unsaved changes
    }
}
