// Stand-in for the Cosmic platform's attachment service: attachments are rows of "bos_attachment" in the host's store.
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;

import host.DataStore;

public class AttachmentServiceHelper {

    /** The attachments of one attachment panel of a stored row, by the row's form and id. */
    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachKey) {
        return DataStore.query("bos_attachment", new QFilter("formid", "=", formId),
                        new QFilter("interid", "=", pkId), new QFilter("attachmentpanel", "=", attachKey))
                .stream().map(row -> new LinkedHashMap<>(row.toMap())).collect(Collectors.toList());
    }
}
