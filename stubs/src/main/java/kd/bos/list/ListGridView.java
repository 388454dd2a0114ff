// Stand-in for the Cosmic platform's grid of a list: keeps whether it shows the check boxes of its rows.
package kd.bos.list;

import kd.bos.form.control.Control;

public class ListGridView extends Control {

    public void setShowSelCheckbox(boolean show) {
        getState().put("showSelCheckbox", show);
    }
}
