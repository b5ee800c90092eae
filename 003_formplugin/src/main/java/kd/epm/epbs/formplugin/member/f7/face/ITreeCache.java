/*
 * Default methods that store and read the whole member tree in a form's page cache under one fixed
 * key, through F7TreeUtils.
 */
package kd.epm.epbs.formplugin.member.f7.face;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.epm.epbs.common.constant.F7Constant;
import kd.epm.epbs.common.member.f7.F7TreeUtils;

/**
 * 成员树缓存：整棵树存放在页面缓存中
 */
public interface ITreeCache {

    /**
     * The key is shared, so the tree showTree caches is the one click_add reads.
     */
    default void cacheTree(IPageCache pageCache, TreeNode root) {
        F7TreeUtils.cacheTreeNodeData(pageCache, F7Constant.CACHE_TREE_ALL, root);
    }

    /** Null when no tree was cached. */
    default TreeNode getTreeFromCache(IPageCache pageCache) {
        return F7TreeUtils.getCacheTreeNodeData(pageCache, F7Constant.CACHE_TREE_ALL);
    }
}
