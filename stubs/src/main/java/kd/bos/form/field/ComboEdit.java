// Stand-in for the Cosmic platform's drop-down field editor: keeps the items set on it.
package kd.bos.form.field;

import java.util.List;

public class ComboEdit extends FieldEdit {

    public void setComboItems(List<ComboItem> comboItems) {
        getState().put("comboItems", comboItems);
    }
}
