// Stand-in for the HR base app's edit plug-in of a stored bill or base data.
package kd.hr.hbp.formplugin.web;

import kd.bos.form.plugin.AbstractFormPlugin;

public class HRDataBaseEdit extends AbstractFormPlugin {

    /** A field of the form's row as text ("" for none). */
    protected String getModelValStr(String name) {
        Object value = getModel().getValue(name);
        return value == null ? "" : value.toString();
    }
}
