// Stand-in for the Cosmic platform's message center: the host sends nothing, it records each message as a row of bos_message.
package kd.bos.servicehelper.workflow;

import host.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.workflow.engine.msg.info.MessageInfo;

public class MessageCenterServiceHelper {

    public static Long sendMessage(MessageInfo message) {
        DynamicObject row = new DynamicObject(new DynamicObjectType("bos_message"));
        row.set("title", message.getTitle());
        row.set("content", message.getContent());
        row.set("notifytype", message.getNotifyType());
        row.set("userids", message.getUserIds() == null ? null : message.getUserIds().toString());
        row.set("receivers", message.getReceivers() == null ? null : message.getReceivers().toString());
        return (Long) DataStore.add("bos_message", row).getPkValue();
    }
}
