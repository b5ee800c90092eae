// Stand-in for the host API: a node of a tree control.
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class TreeNode {
    private String parentid;
    private String id;
    private String text;
    private Object data;
    private List<TreeNode> children;
    private boolean isOpened;
    private boolean leaf;
    private boolean checkable = true;

    public TreeNode() {
    }

    public TreeNode(String parentid, String id, String text) {
        this(parentid, id, text, null);
    }

    public TreeNode(String parentid, String id, String text, Object data) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
        this.data = data;
    }

    public String getParentid() {
        return parentid;
    }

    public void setParentid(String parentid) {
        this.parentid = parentid;
    }

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public Object getData() {
        return data;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public void addChild(TreeNode node) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(node);
    }

    public void addChildren(List<TreeNode> nodes) {
        if (nodes != null) {
            nodes.forEach(this::addChild);
        }
    }

    public boolean getIsOpened() {
        return isOpened;
    }

    public void setIsOpened(boolean isOpened) {
        this.isOpened = isOpened;
    }

    public boolean isLeaf() {
        return leaf;
    }

    public void setLeaf(boolean leaf) {
        this.leaf = leaf;
    }

    public boolean isCheckable() {
        return checkable;
    }

    public void setCheckable(boolean checkable) {
        this.checkable = checkable;
    }

    /**
     * Does nothing in this stub, so a node cannot be marked disabled here, unlike the host's tree
     * node, which keeps the flag.
     */
    public void setDisabled(boolean disabled) {
    }

    public TreeNode getTreeNode(String nodeId) {
        return getTreeNode(nodeId, Integer.MAX_VALUE);
    }

    public TreeNode getTreeNode(String nodeId, int depth) {
        if (nodeId == null) {
            return null;
        }
        if (nodeId.equals(id)) {
            return this;
        }
        if (children != null && depth > 0) {
            for (TreeNode c : children) {
                TreeNode n = c.getTreeNode(nodeId, depth - 1);
                if (n != null) {
                    return n;
                }
            }
        }
        return null;
    }

    public void iterate(int depth, Consumer<TreeNode> consumer) {
        consumer.accept(this);
        if (children != null && depth > 0) {
            for (TreeNode c : new ArrayList<>(children)) {
                c.iterate(depth - 1, consumer);
            }
        }
    }
}
