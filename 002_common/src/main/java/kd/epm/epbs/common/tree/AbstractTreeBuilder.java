/*
 * Base for filling a TreeView from a TreeContext. A subclass supplies createTreeNode, and the
 * final buildTree runs a fixed sequence: init, node creation, root fix-up and opening, caching the
 * root in the page cache, then replacing every node in the control. init must run before any
 * context flag is read, and buildTree ensures this. getRootWithCache reads the cached root back
 * under the same page-id and control-key key. nodeClick reuses the root and TreeView kept from the
 * last build.
 */
package kd.epm.epbs.common.tree;

import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.TreeView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.epbs.common.member.f7.F7TreeUtils;
import kd.epm.epbs.common.util.TreeNodeUtils;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * 树构造器基类
 *
 * @param <T>
 */
public abstract class AbstractTreeBuilder<T extends TreeContext> {


    protected final static Log log = LogFactory.getLog(AbstractTreeBuilder.class);

    protected TreeNode root;

    /**
     * 是否只有叶子结点可选，下级全部不可选
     */
    protected boolean isOnlyLeafCheck;

    /**
     * 是否只有非叶子结点可选,下级全部可选
     */
    protected boolean isOnlyNoLeafCheck;

    protected T _cxt;


    private TreeView treeView;

    public AbstractTreeBuilder setContext(T context) {
        this._cxt = context;
        return this;
    }


    /**
     * 在创建树之前执行，检查参数及初始化信息.
     * 故建议参数不足时，抛出异常，阻断树创建
     */
    public void init() {
        // Fails early when no context is set, since every later step reads it.
        if (this._cxt == null) {
            // 请初始化可用参数。
            throw new KDBizException(ResManager.loadKDString("请初始化可用参数。", "AbstractTreeBuilder_0", "epm-epbs-common", new Object[0]));
        }
        // Copies the two checkable flags into fields so subclasses can read them while creating
        // nodes.
        isOnlyLeafCheck = this._cxt.isOnlyLeafCheckAble();
        isOnlyNoLeafCheck = this._cxt.isOnlyNoLeafCheckAble();

    }

    /**
     * 获取跟数据信息
     *
     * @return
     */
    public TreeNode getRoot() {
        return root;
    }

    public void setRoot(TreeNode root) {
        this.root = root;
    }

    /**
     * 将节点及其下 level 层以内的子节点设为展开
     *
     * @param level
     * @param node
     */
    protected void recursionIsOpen(int level, TreeNode node) {
        node.setIsOpened(true);
        // The level counts the node itself: level 1 opens only this node, and level 2 also opens
        // its direct children. A level of 0 or below never reaches zero after decrementing, so the
        // whole subtree opens.
        --level;
        int cur = level;
        if (cur == 0) {
            return;
        }
        node.getChildren().forEach(e -> recursionIsOpen(cur, e));
    }


    private Set<Long> showSelectedIds = null;

    /**
     * 选择必须展示的节点id。
     *
     * @param showSelectedIds
     */
    public AbstractTreeBuilder setShowSelectedIds(Set<Long> showSelectedIds) {
        this.showSelectedIds = showSelectedIds;
        return this;
    }

    public Set<Long> getShowSelectedIds() {
        return showSelectedIds;
    }

    /**
     * 缓存节点数据
     *
     * @param root
     */
    protected void cacheNode(@NotNull TreeView treeView, TreeNode root) {
        F7TreeUtils.cacheTreeNodeData(treeView.getView().getPageCache(),
                treeNodeCacheKey(treeView), root);
    }


    public AbstractTreeBuilder buildTree(@NotNull TreeView treeView) {

        return buildTree(treeView, null);
    }

    protected static String treeNodeCacheKey(@NotNull TreeView treeView) {
        // Combining page id and control key keeps two trees on one page, or one tree on two pages,
        // in separate cache entries.
        return treeView.getView().getPageId() + "&" + treeView.getKey();
    }

    protected void createTreeNodeAfter() {
        // A subclass that returns null still gets an empty placeholder root, so the later steps
        // always have a node.
        if (root == null) {
            root = new TreeNode("", "root", "root");
        }
        // The root is disabled unless the context allows selecting it; the default property bits
        // allow it.
        root.setDisabled(!_cxt.isCanSelectRoot());
        // 展开
        recursionIsOpen(_cxt.getOpenLevel(), root);
    }

    /**
     * 封装创建及初始化树方法
     *
     * @param treeView
     * @return
     */
    public final AbstractTreeBuilder buildTree(@NotNull TreeView treeView, Set<Long> selectNodeIds) {
        log.info("begin-buildTree");
        init();
        if (selectNodeIds != null && !selectNodeIds.isEmpty()) {
            setShowSelectedIds(selectNodeIds);
        }
        this.treeView = treeView;
        try {
            root = createTreeNode();
            createTreeNodeAfter();
            // Caching comes after createTreeNodeAfter so the stored root already carries its
            // disabled and opened flags.
            cacheNode(treeView, root);
            treeView.deleteAllNodes();
            treeView.setRootVisible(_cxt.isShowRoot());
            treeView.setDragEnable(_cxt.isDragEnable());
            treeView.setMulti(_cxt.isMulti());
            treeView.addNode(root);

            // getFocusNode returns the root here, and subclasses may override it; the chosen node
            // is focused as a base clone and expanded by id.
            TreeNode node = getFocusNode(root);
            treeView.focusNode(TreeNodeUtils.getBaseClone(node));
            treeView.expand(node.getId());

        } catch (Exception e) {
            log.error("", e);
            // Any build failure is logged with its stack trace and rethrown as a KDBizException
            // carrying only the message.
            throw new KDBizException(e.getMessage());
        } finally {
            log.info("end-buildTree");
        }
        return this;

    }


    /**
     * 进行基本结构构建
     *
     * @return NULL 或 根节点
     */
    protected abstract TreeNode createTreeNode();

    /**
     * 从缓存中获取树
     *
     * @param treeView
     * @return
     */
    public static TreeNode getRootWithCache(TreeView treeView) {
        return F7TreeUtils.getCacheTreeNodeData(treeView.getView().getPageCache(),
                treeNodeCacheKey(treeView));
    }


    public AbstractTreeBuilder nodeClick() {
        // nodeClick needs an earlier buildTree, which sets root and treeView. An id not found in
        // the tree falls back to the root.
        if (StringUtils.isNotEmpty(_cxt.getFocusTreeId())) {
            TreeNode node = root.getTreeNode(_cxt.getFocusTreeId());
            node = node == null ? root : node;
            treeView.focusNode(node);
            // 触发TreeView树节点点击事件
            treeView.treeNodeClick(node.getParentid(), node.getId());
        }
        return this;
    }

    /**
     * 获取焦点节点
     *
     * @param root
     * @return
     */
    protected TreeNode getFocusNode(TreeNode root) {
        // 返回对象默认返回root
        return root;
    }
}
