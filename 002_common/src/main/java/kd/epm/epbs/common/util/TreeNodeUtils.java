package kd.epm.epbs.common.util;

import kd.bos.entity.tree.TreeNode;

public class TreeNodeUtils {

    /**
     * A copy of the node itself (parent id, id, text) without its children.
     */
    public static TreeNode getBaseClone(TreeNode node) {
        return new TreeNode(node.getParentid(), node.getId(), node.getText());
    }
}
