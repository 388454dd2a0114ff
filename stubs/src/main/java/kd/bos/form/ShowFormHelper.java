// Stand-in for the Cosmic platform's helper that builds the show parameter of a base-data selector list.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {

    /** A selector list ("bos_listf7") of the rows of an entity. */
    public static ListShowParameter createShowListForm(String billFormId, boolean isMultiSelect) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_listf7");
        parameter.setBillFormId(billFormId);
        return parameter;
    }

    public static ListShowParameter createShowListForm(String billFormId, boolean isMultiSelect, int f7Style,
            boolean isShowApproved) {
        return createShowListForm(billFormId, isMultiSelect);
    }
}
