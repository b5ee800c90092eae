/*
 * Builds a tree from one flat query. queryTreeNode groups rows by parent id, then hangs each group
 * under its parent node, leaving in the map only the groups whose parent row was not returned.
 * createTreeNode turns that single leftover group into the root, or attaches it under a root set
 * beforehand. Leaf and checkable flags come from the base class's context flags.
 */
package kd.epm.epbs.common.tree;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 动态树结构基础结构
 */
public class SimpleDynamicTreeBuilder<T extends DynamicTreeContext> extends AbstractTreeBuilder<DynamicTreeContext> {

    public SimpleDynamicTreeBuilder(T cxt) {
        this._cxt = cxt;
    }

    @Override
    protected TreeNode createTreeNode() {
        Map<String, List<TreeNode>> map = queryTreeNode();
        TreeNode root = getRoot();
        // More than one leftover group means rows hang under several parents the query did not
        // return, for example children of ids 1 and 2 without rows 1 and 2, so no single root
        // exists.
        if (map.size() > 1) {
            // 构建树存在多个根节点
            throw new KDBizException(ResManager.loadKDString("构建树存在多个根节点", "SimpleDynamicTreeBuilder_0", "epm-epbs-common", new Object[0]));
        }
        // A preset root takes only the group keyed by its own id.
        if (root != null) {
            root.addChildren(map.get(root.getId()));
        } else if (map.size() == 1) {
            String parentId = map.keySet().iterator().next();
            List<TreeNode> treeNodes = map.getOrDefault(parentId, Collections.emptyList());
            // A single top node becomes the root itself with an empty parent. Several top nodes
            // get a synthetic root whose id is their shared parent id and whose text is empty.
            if (treeNodes.size() == 1) {
                root = treeNodes.get(0);
                // 前端只认定 parentId  = null || ""
                root.setParentid("");
            } else {
                root = new TreeNode("", parentId, "");
                root.addChildren(treeNodes);
            }
        }
        return root;
    }

    protected Map<String, List<TreeNode>> queryTreeNode() {
        Map<String, List<TreeNode>> map = new LinkedHashMap<>();

        try (DataSet ds = QueryServiceHelper.queryDataSet("queryTreeData", _cxt.getBaseEntityId(),
                _cxt.getSelectFields(), _cxt.getqFilters(), _cxt.getOrderby())) {
            ds.iterator().forEachRemaining(row -> {
                String parent = row.getString("parent");
                map.computeIfAbsent(parent, k -> new ArrayList<>()).add(newTreeNode(row));
            });
        }
        if (!map.isEmpty()) {
            // The keys are copied because recursionTree removes entries while this loop runs; a
            // key removed earlier yields null, which recursionTree ignores.
            ArrayList<String> keyList = new ArrayList<>(map.keySet());
            keyList.forEach(p -> recursionTree(map.get(p), map));
        }

        return map;
    }

    protected TreeNode newTreeNode(Row row) {
        return new TreeNode(row.getString("parent"), row.getString("id"),
            TreeBuilderUtils.getShowText(_cxt.getShowTypeEnum(), row));
    }

    protected void recursionTree(List<TreeNode> childs, Map<String, List<TreeNode>> map) {
        if (CollectionUtils.isNotEmpty(childs)) {
            childs.forEach(node -> {
                // Removing each group as it is attached means it is attached once. Example: rows 1
                // (parent 0), 2 and 3 (parent 1) give {0:[1], 1:[2,3]}; the pass over key 0 hangs
                // [2,3] under node 1 and removes key 1, leaving {0:[1]}.
                List<TreeNode> children = map.remove(node.getId());
                if (children != null) {
                    // Nodes with children are checkable only in only-non-leaf mode, and leaves
                    // only in only-leaf mode.
                    node.setCheckable(isOnlyNoLeafCheck);
                    node.addChildren(children);
                    recursionTree(children, map);
                } else if (CollectionUtils.isEmpty(node.getChildren())) {
                    // A node whose group an earlier pass already hung under it is no leaf.
                    node.setLeaf(true);
                    node.setCheckable(isOnlyLeafCheck);
                }
            });

        }
    }


    @Override
    protected TreeNode getFocusNode(TreeNode root) {
        // 返回对象默认返回root
        TreeNode treeNode = null;
        // Focus falls back to the root when no focus id is set or the id is not in the tree.
        if (StringUtils.isNotEmpty(_cxt.getFocusTreeId())) {
            treeNode = root.getTreeNode(_cxt.getFocusTreeId());
        }
        treeNode = treeNode == null ? root : treeNode;
        return treeNode;
    }


}
