/*
 * Finds tree nodes whose text contains the search text, ignoring case, and moves the tree view's
 * focus to one of them. A caller builds the helper with the text, may pick up or down stepping,
 * then calls search with the root and the view. search collects the matches and picks either the
 * first match or the neighbour of the focused match. It then focuses and clicks that node and
 * expands the path to it, or shows a tip when nothing fits.
 */
package kd.epm.epbs.common.tree;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class TreeSearchHelper {
    protected String searchText;
    /**
     * 0 picks the first match, while -1 and 1 are added to the focused match's index to step up or
     * down.
     */
    protected byte modeType = 0;

    /**
     * The chosen node is kept between calls, so in up/down mode with no focused node a later
     * search reuses the node chosen before, or shows the no-data tip if there is none.
     */
    protected TreeNode searchNode;

    public TreeSearchHelper(String searchText) {
        this.searchText = searchText;
    }

    public TreeSearchHelper setMoveUp() {
        modeType = -1;
        return this;
    }

    public TreeSearchHelper setMoveDown() {
        modeType = 1;
        return this;
    }

    /**
     * Node text and searchText are both lower-cased, so the match ignores case.
     */
    protected boolean isMatcher(TreeNode node) {
        return node.getText().toLowerCase(Locale.ENGLISH).contains(searchText.toLowerCase(Locale.ENGLISH));
    }

    public void search(TreeNode root, TreeView treeView) {
        if (StringUtils.isEmpty(searchText)) {
            treeView.getView().showTipNotification(ResManager.loadKDString("请输入编码或名称后按回车键。", "TreeSearchHelper_1", "epm-epbs-common"));
            return;
        }
        // search all node
        List<TreeNode> list = new ArrayList<>(16);
        // Matches are kept in the order iterate visits them, and up/down stepping moves through
        // that order.
        root.iterate(100, (node) -> {
            if (isMatcher(node)) {
                list.add(node);
            }
        });
        if (CollectionUtils.isEmpty(list)) {
            treeView.getView().showTipNotification(ResManager.loadKDString("暂无相关数据。", "TreeSearchHelper_2", "epm-epbs-common"));
            return;
        }
        if (modeType != -1 && modeType != 1) {
            // search first node
            searchNode = list.get(0);
        } else {
            // try to get focusNode
            String focusNodeId = treeView.getTreeState().getFocusNodeId();
            if (StringUtils.isNotEmpty(focusNodeId)) {
                // check the focusNode is or not the matched node
                TreeNode lastNode = root.getTreeNode(focusNodeId);
                if (lastNode != null && isMatcher(lastNode)) {
                    // find focus node in matched nodes
                    int i = list.indexOf(lastNode) + modeType;
                    // Example: with matches [A, B, C] and B focused, moving down gives index 2,
                    // which is C; moving up from A gives -1, which shows the first-item tip.
                    if (i < 0) {
                        treeView.getView().showTipNotification(ResManager.loadKDString("当前选中的是第一条内容。", "TreeSearchHelper_3", "epm-epbs-common"));
                        return;
                    } else if (i >= list.size()) {
                        treeView.getView().showTipNotification(ResManager.loadKDString("当前选中的是最后一条内容。", "TreeSearchHelper_4", "epm-epbs-common"));
                        return;
                    }
                    searchNode = list.get(i);
                } else {  //当前选中节点不是匹配节点
                    searchNode = list.get(0);
                }
            }
        }
        if (searchNode != null) {
            TreeNode treeNode = searchNode;
            treeView.focusNode(treeNode);
            // After the click, the loop below walks upward by parent id and expands each ancestor.
            // It stops when a node has no parent id or the id no longer resolves in root.
            treeView.treeNodeClick(treeNode.getParentid(), treeNode.getId());
            // expand all ancestors of the found node
            while (treeNode != null && StringUtils.isNotEmpty(treeNode.getParentid())) {
                treeView.expand(treeNode.getParentid());
                treeNode = root.getTreeNode(treeNode.getParentid());
            }
        } else {
            treeView.getView().showTipNotification(ResManager.loadKDString("暂无相关数据。", "TreeSearchHelper_2", "epm-epbs-common"));
        }
    }

}
