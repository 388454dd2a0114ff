// Stand-in for the Cosmic platform's tree node: its parent, id and text.
package kd.bos.entity.tree;

public class TreeNode {

    private final String parentId;
    private final String id;
    private final String text;
    private boolean opened;

    public TreeNode(String parentId, String id, String text) {
        this.parentId = parentId;
        this.id = id;
        this.text = text;
    }

    public String getId() {
        return id;
    }

    public void setIsOpened(boolean opened) {
        this.opened = opened;
    }

    @Override
    public String toString() {
        return parentId + "/" + id + " " + text + (opened ? " (open)" : "");
    }
}
