// Stand-in for the Cosmic platform's item (a link to an operation) of an operation column cell.
package kd.bos.form.operatecol;

public class OperationColItem {

    private String operationKey;
    private boolean visible = true;
    private boolean locked;

    public String getOperationKey() {
        return operationKey;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }
}
