// Stand-in for the Cosmic platform's list view (an interface here, which the host's view implements): its focused row.
package kd.bos.mvc.list;

import kd.bos.form.IFormView;

public interface ListView extends IFormView {

    /** The primary key of the row the user's last click was on. */
    Object getFocusRowPkId();
}
