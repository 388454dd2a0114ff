// Stand-in for the Cosmic platform's metadata of an entry grid's column: its key, caption, field and look.
package kd.bos.metadata.form.control;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.Tips;
import kd.bos.form.control.Control;
import kd.bos.metadata.entity.commonfield.TextField;

public class EntryFieldAp {

    private String id;
    private String key;
    private LocaleString name;
    private boolean hyperlink;
    private Tips ctlTips;
    private TextField field;

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public void setTextAlign(String textAlign) {
        // the column's look
    }

    public void setFireUpdEvt(boolean fireUpdEvt) {
        // a change of the cell goes to the server at once
    }

    public void setHyperlink(boolean hyperlink) {
        this.hyperlink = hyperlink;
    }

    public void setCtlTips(Tips ctlTips) {
        this.ctlTips = ctlTips;
    }

    public void setField(TextField field) {
        this.field = field;
    }

    /** The column as the grid shows it: key, caption, and whether its cells are links or have a tip. */
    public Map<String, Object> createControl() {
        Map<String, Object> column = new LinkedHashMap<>();
        column.put("id", id);
        column.put("key", key);
        column.put("caption", String.valueOf(name));
        column.put("field", field == null ? null : field.getKey());
        if (hyperlink) {
            column.put("hyperlink", true);
        }
        if (ctlTips != null) {
            column.put("tips", String.valueOf(ctlTips.getContent()));
        }
        return column;
    }

    /** The column's control at run time, keeping what the metadata says of it. */
    public Control buildRuntimeControl() {
        Control control = new Control();
        control.setKey(key);
        control.getState().put("caption", String.valueOf(name));
        if (hyperlink) {
            control.getState().put("hyperlink", true);
        }
        return control;
    }
}
