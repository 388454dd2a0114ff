// Stand-in for the Cosmic platform's event that loads a form's controls made at run time: their metadata by control.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

public class LoadCustomControlMetasArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    private final List<Map<String, Object>> items = new ArrayList<>();

    /** The source is the form's show parameter. */
    public LoadCustomControlMetasArgs(Object source) {
        super(source);
    }

    /** The controls' metadata: each map has the control's "id". */
    public List<Map<String, Object>> getItems() {
        return items;
    }
}
