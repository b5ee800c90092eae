package kd.epm.epbs.common.member.f7;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;

public class F7TreeUtils {

    /**
     * Keeps the whole tree, as JSON, in the page cache under key.
     */
    public static void cacheTreeNodeData(IPageCache pageCache, String key, TreeNode root) {
        pageCache.put(key, SerializationUtils.toJsonString(root));
    }

    /**
     * Null when nothing is cached under key.
     */
    public static TreeNode getCacheTreeNodeData(IPageCache pageCache, String key) {
        String json = pageCache.get(key);
        return json == null ? null : SerializationUtils.fromJsonString(json, TreeNode.class);
    }
}
