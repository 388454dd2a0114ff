// Stand-in for the Cosmic platform's tree view: keeps the nodes and the focus set on it; a click on a node reaches its listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;

public class TreeView extends Control {

    private final List<TreeNodeClickListener> treeNodeClickListeners = new ArrayList<>();
    private final List<TreeNode> nodes = new ArrayList<>();

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        treeNodeClickListeners.add(listener);
    }

    public void deleteAllNodes() {
        nodes.clear();
        getState().remove("nodes");
    }

    public void addNodes(List<TreeNode> added) {
        nodes.addAll(added);
        getState().put("nodes", nodes.stream().map(TreeNode::toString).collect(Collectors.toList()));
    }

    public void focusNode(TreeNode node) {
        getState().put("focus", node.getId());
    }

    public void setRootVisible(boolean visible) {
        getState().put("rootVisible", visible);
    }

    /** The host's click on a node: the listeners hear of it. */
    public void click(String nodeId) {
        TreeNodeEvent event = new TreeNodeEvent(this, nodeId);
        new ArrayList<>(treeNodeClickListeners).forEach(listener -> listener.treeNodeClick(event));
    }

    @Override
    public void clearListeners() {
        super.clearListeners();
        treeNodeClickListeners.clear();
    }
}
