// Stand-in for the Cosmic platform's before-F7-select event: the selector list about to open, which a listener may change or cancel.
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;

public class BeforeF7SelectEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final FormShowParameter formShowParameter;
    private boolean cancel;
    private final List<QFilter> customQFilters = new ArrayList<>();

    public BeforeF7SelectEvent(Object source, FormShowParameter formShowParameter) {
        super(source);
        this.formShowParameter = formShowParameter;
    }

    /** The base-data field whose selector opens. */
    public IDataEntityProperty getProperty() {
        String key = ((kd.bos.form.control.Control) getSource()).getKey();
        return () -> key;
    }

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    /** Filters a listener adds to the selector's list. */
    public List<QFilter> getCustomQFilters() {
        return customQFilters;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
