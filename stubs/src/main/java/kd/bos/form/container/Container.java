// Stand-in for the Cosmic platform's container control: keeps the keys of the controls added to it.
package kd.bos.form.container;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.form.control.Control;

public class Container extends Control {

    @SuppressWarnings("unchecked")
    public void addControls(List<Control> controls) {
        ((List<String>) getState().computeIfAbsent("controls", k -> new java.util.ArrayList<String>()))
                .addAll(controls.stream().map(Control::getKey).collect(Collectors.toList()));
    }
}
