// Stand-in for the HR export's event before it asks the user: the page exported, and the params a plug-in passes on to the writing.
package kd.hr.expt.common.plugin;

public class BeforeShowConfirmMessageEventArgs {

    private final String pageId;
    private String extParams;

    public BeforeShowConfirmMessageEventArgs(String pageId) {
        this.pageId = pageId;
    }

    public String getPageId() {
        return pageId;
    }

    public String getExtParams() {
        return extParams;
    }

    public void setExtParams(String extParams) {
        this.extParams = extParams;
    }
}
