// Stand-in for the Cosmic platform's attachment panel: keeps the attachments bound to it.
package kd.bos.form.control;

import java.util.List;
import java.util.Map;

public class AttachmentPanel extends Control {

    public void bindData(List<Map<String, Object>> attachments) {
        getState().put("data", attachments);
    }
}
