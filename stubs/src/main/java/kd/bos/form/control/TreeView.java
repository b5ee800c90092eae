// Stand-in for the host API: a tree control.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;

public class TreeView extends Control {
    private final List<TreeNode> nodes = new ArrayList<>();
    private final Set<String> expanded = new LinkedHashSet<>();
    private final TreeState treeState = new TreeState();
    private final List<TreeNodeClickListener> listeners = new ArrayList<>();
    private boolean rootVisible = true;

    public static class TreeState {
        private Map<String, Object> focusNode;

        public Map<String, Object> getFocusNode() {
            return focusNode;
        }

        public String getFocusNodeId() {
            return focusNode == null ? null : (String) focusNode.get("id");
        }
    }

    public TreeState getTreeState() {
        return treeState;
    }

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        listeners.add(listener);
    }

    public void addNode(TreeNode node) {
        nodes.add(node);
    }

    public void deleteAllNodes() {
        nodes.clear();
        expanded.clear();
    }

    public void setRootVisible(boolean rootVisible) {
        this.rootVisible = rootVisible;
    }

    /**
     * This setter and setMulti ignore their arguments in this stub, while the host tree keeps both
     * settings.
     */
    public void setDragEnable(boolean dragEnable) {
    }

    public void setMulti(boolean multi) {
    }

    public void expand(String nodeId) {
        expanded.add(nodeId);
    }

    public void focusNode(TreeNode node) {
        Map<String, Object> m = new HashMap<>();
        m.put("id", node.getId());
        m.put("parentid", node.getParentid());
        m.put("text", node.getText());
        treeState.focusNode = m;
    }

    public void treeNodeClick(String parentId, String nodeId) {
        TreeNodeEvent e = new TreeNodeEvent(this, nodeId);
        new ArrayList<>(listeners).forEach(l -> l.treeNodeClick(e));
    }

    public TreeNode findNode(String nodeId) {
        for (TreeNode n : nodes) {
            TreeNode f = n.getTreeNode(nodeId);
            if (f != null) {
                return f;
            }
        }
        return null;
    }

    @Override
    public String show() {
        StringBuilder sb = new StringBuilder();
        String focus = treeState.getFocusNodeId();
        for (TreeNode n : nodes) {
            append(sb, n, 0, focus);
        }
        return sb.toString();
    }

    private void append(StringBuilder sb, TreeNode n, int depth, String focus) {
        if (depth > 0 || rootVisible) {
            sb.append("\n    ");
            for (int i = 0; i < depth; i++) {
                sb.append("  ");
            }
            sb.append(n.getId().equals(focus) ? "* " : "- ").append(n.getId()).append(" ").append(n.getText());
        }
        if (n.getChildren() != null && (depth == 0 || n.getIsOpened() || expanded.contains(n.getId()))) {
            for (TreeNode c : n.getChildren()) {
                append(sb, c, depth + 1, focus);
            }
        }
    }
}
