// Stand-in for the Cosmic platform's item (a link to an operation) of an operation column cell.
package kd.bos.form.operatecol;

public class OperationColItem {

    private String operationKey;
    private boolean visible = true;
    private boolean locked;

    /** The item of an operation, as the host sends a row's operation column to the client. */
    public OperationColItem(String operationKey) {
        this.operationKey = operationKey;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    /** Whether the user sees the item's link and can click it. */
    public boolean isShown() {
        return visible && !locked;
    }
}
