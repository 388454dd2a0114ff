// Stand-in for the Cosmic platform's field editor: keeps whether the field must be input.
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class FieldEdit extends Control {

    public void setMustInput(boolean mustInput) {
        getState().put("mustInput", mustInput);
    }
}
