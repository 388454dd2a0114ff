// Stand-in for the Cosmic platform's message: its title, text, channels and receivers.
package kd.bos.workflow.engine.msg.info;

import java.util.List;

public class MessageInfo {

    private String title;
    private String content;
    private String notifyType;
    private List<Long> userIds;
    private List<String> receivers;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getNotifyType() {
        return notifyType;
    }

    /** The channels, as the message template names them ("0" email, "1" SMS, "2" system, comma separated). */
    public void setNotifyType(String notifyType) {
        this.notifyType = notifyType;
    }

    public List<Long> getUserIds() {
        return userIds;
    }

    public void setUserIds(List<Long> userIds) {
        this.userIds = userIds;
    }

    public List<String> getReceivers() {
        return receivers;
    }

    /** The receivers who are no users of the system, by their address on the channels (an e-mail address, a phone). */
    public void setReceivers(List<String> receivers) {
        this.receivers = receivers;
    }
}
