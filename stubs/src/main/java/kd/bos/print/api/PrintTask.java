// Stand-in for the Cosmic platform's print task: a print template and the rows to print with it.
package kd.bos.print.api;

import java.util.ArrayList;
import java.util.List;

public class PrintTask {

    private String tplId;
    private List<Object> pkIds = new ArrayList<>();

    public String getTplId() {
        return tplId;
    }

    public void setTplId(String tplId) {
        this.tplId = tplId;
    }

    public List<Object> getPkIds() {
        return pkIds;
    }

    public void setPkIds(List<Object> pkIds) {
        this.pkIds = pkIds;
    }
}
