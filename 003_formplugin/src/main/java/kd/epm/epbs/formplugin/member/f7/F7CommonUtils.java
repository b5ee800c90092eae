package kd.epm.epbs.formplugin.member.f7;

import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.epm.epbs.common.constant.F7Constant;
import kd.epm.epbs.formplugin.member.f7.face.ISelectedF7Cache;
import kd.epm.epbs.formplugin.member.f7.face.ITreeCache;

/**
 * 范围F7公共操作：树上已选节点的恢复、清空已选
 */
public class F7CommonUtils implements ITreeCache, ISelectedF7Cache {
    private static final F7CommonUtils INSTANCE = new F7CommonUtils();

    private F7CommonUtils() {
    }

    public static F7CommonUtils get() {
        return INSTANCE;
    }

    /**
     * Makes the tree nodes of these members pickable again (those still in the selection).
     */
    public void unClearTreeNode(IFormView view, List<String> memberIds, Map<String, List<String>> selectData) {
        TreeNode root = getTreeFromCache(view.getPageCache());
        if (root == null) {
            return;
        }
        for (String id : memberIds) {
            TreeNode node = selectData != null && selectData.containsKey(id) ? root.getTreeNode(id) : null;
            if (node != null) {
                node.setDisabled(false);
            }
        }
        showTree(view, root);
    }

    /** Caches the tree and shows it in the member tree control, if the form has one. */
    public void showTree(IFormView view, TreeNode root) {
        cacheTree(view.getPageCache(), root);
        TreeView tree = view.getControl(F7Constant.LEAF_TREE);
        if (tree != null) {
            tree.deleteAllNodes();
            tree.addNode(root);
            view.updateView(F7Constant.LEAF_TREE);
        }
    }

    /**
     * Empties the picked list: its rows, the cached selection and search position; every tree
     * node becomes pickable again.
     */
    public void clearMemberRange(IFormView view, IDataModel model, IPageCache pageCache) {
        model.deleteEntryData(F7Constant.RANGE_LIST);
        cacheSelectMember(pageCache, null);
        pageCache.remove(F7Constant.CACHE_LIST_ROW_INDEX);
        TreeNode root = getTreeFromCache(pageCache);
        if (root != null) {
            root.iterate(Integer.MAX_VALUE, n -> n.setDisabled(false));
            showTree(view, root);
        }
        view.updateView(F7Constant.RANGE_LIST);
    }
}
