/*
 * Carries tree-building settings: display type, focused node id, open depth, and an int of boolean
 * property bits that TreePropEnum reads and writes. Builders read it through the is-methods.
 * addTreeBooleanProp turns several properties on or off in one call.
 */
package kd.epm.epbs.common.tree;

import kd.epm.epbs.common.enums.ShowTypeEnum;

/**
 * 构建树的基本参
 */
public class TreeContext {


    /**
     * 节点展示类型
     */
    private ShowTypeEnum showTypeEnum = ShowTypeEnum.NAME;

    /**
     * 选区的id
     */
    private String focusTreeId;

    /**
     * 树展开层次
     */
    private int openLevel = 1;


    /**
     * 树配置属性值
     */
    private int treePropBit = TreeBuilderUtils.DEFAULT_TREE_PROP_VALUE;

    public TreeContext() {

    }

    public TreeContext(String focusTreeId) {
        this.focusTreeId = focusTreeId;
    }


    /**
     * Protected, yet read by AbstractTreeBuilder because both share a package.
     */
    protected boolean isShowRoot() {
        return TreePropEnum.TREEVIEW_RootVisible.computeBoolean(treePropBit);
    }


    public boolean isDragEnable() {
        return TreePropEnum.TREEVIEW_DragEnable.computeBoolean(treePropBit);
    }

    public boolean isMulti() {
        return TreePropEnum.TREEVIEW_Multi.computeBoolean(treePropBit);
    }

    public void addTreeBooleanProp(boolean flag, TreePropEnum... props) {
        // On the default bits 9, adding TREEVIEW_Multi gives 11; then removing
        // TREENODE_CanSelectRoot gives 3.
        treePropBit = TreePropEnum.computeValue(treePropBit, flag, props);
    }

    public boolean isOnlyLeafCheckAble() {
        return TreePropEnum.TREENODE_ONLY_LEAF_Checkable.computeBoolean(treePropBit);
    }

    public boolean isOnlyNoLeafCheckAble() {
        return TreePropEnum.TREENODE_ONLY_NOLEAF_Checkable.computeBoolean(treePropBit);
    }

    public boolean isCanSelectRoot() {
        return TreePropEnum.TREENODE_CanSelectRoot.computeBoolean(treePropBit);
    }


    public ShowTypeEnum getShowTypeEnum() {
        return showTypeEnum;
    }

    public void setShowTypeEnum(ShowTypeEnum showTypeEnum) {
        this.showTypeEnum = showTypeEnum;
    }

    public String getFocusTreeId() {
        return focusTreeId;
    }

    public void setFocusTreeId(String focusTreeId) {
        this.focusTreeId = focusTreeId;
    }

    public int getOpenLevel() {
        return openLevel;
    }

    /**
     * The default of 1 opens only the root, and 0 or less opens the whole tree.
     */
    public void setOpenLevel(int openLevel) {
        this.openLevel = openLevel;
    }
}
