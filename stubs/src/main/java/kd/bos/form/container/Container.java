// Stand-in for the Cosmic platform's container control: keeps the keys of the controls added to it.
package kd.bos.form.container;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.form.control.Control;

public class Container extends Control {

    private final List<Control> items = new java.util.ArrayList<>();

    /** The controls inside the container (those built at run time). */
    public List<Control> getItems() {
        return items;
    }

    /** The model whose data the container's fields show (the host's controls read it through their view). */
    public void setModel(kd.bos.entity.datamodel.IDataModel model) {
        // a control of the host reaches the model through its view
    }

    /** Adds controls described by their metadata (each map has the control's "key"). */
    public void addControls(List<Map<String, Object>> controls) {
        controls().addAll(controls.stream().map(control -> (String) control.get("key")).collect(Collectors.toList()));
    }

    /** Whether the panel is folded. */
    public void setCollapse(Boolean collapse) {
        getState().put("collapse", collapse);
    }

    public void deleteControls(String... keys) {
        controls().removeAll(java.util.Arrays.asList(keys));
        if (getView() instanceof host.HostView) {
            ((host.HostView) getView()).removePanels(java.util.Arrays.asList(keys));
        }
    }

    @SuppressWarnings("unchecked")
    private List<String> controls() {
        return (List<String>) getState().computeIfAbsent("controls", k -> new java.util.ArrayList<String>());
    }
}
