// Stand-in for the Cosmic platform's custom event sent from the client.
package kd.bos.form.events;

import java.util.EventObject;

public class CustomEventArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    public CustomEventArgs(Object source) {
        super(source);
    }
}
