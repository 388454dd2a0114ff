// Stand-in for the Cosmic platform's form control: its key, its click listeners, and what was set on it.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;

public class Control {

    private String key;
    private IFormView view;
    private final List<ClickListener> clickListeners = new ArrayList<>();
    private final Map<String, Object> state = new LinkedHashMap<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    /** The host drops the listeners of the plug-ins of the last request. */
    public void clearListeners() {
        clickListeners.clear();
    }

    /** The host's view of the listeners that a click on this control reaches. */
    public List<ClickListener> getClickListeners() {
        return clickListeners;
    }

    /** The host's view of what was set on this control (text, enable, style, bound data, ...). */
    public Map<String, Object> getState() {
        return state;
    }
}
