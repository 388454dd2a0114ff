// Stand-in for the Cosmic platform's request context: the current user that the host is told.
package kd.bos.context;

public class RequestContext {

    private static final RequestContext CONTEXT = new RequestContext();

    private long currUserId = 1L;
    private final long orgId = 1L;

    public static RequestContext get() {
        return CONTEXT;
    }

    public String getGlobalSessionId() {
        return "host-session";
    }

    public String getLang() {
        return "zh_CN";
    }

    public long getOrgId() {
        return orgId;
    }

    public String getUserId() {
        return String.valueOf(currUserId);
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }
}
