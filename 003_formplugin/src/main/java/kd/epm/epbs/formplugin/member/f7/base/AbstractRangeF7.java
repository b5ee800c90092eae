/*
 * Drives a range-picker form. On creation it builds the member tree from the parameter, caches it
 * in the page cache and shows it, then fills the picked list from subclass data, or from the
 * parameter's preselected members when that leaves it empty. A tree click stores the node id;
 * btn_add reads it back, checks it against the cached tree and cached selection, writes both the
 * selection and a row, and disables the node. The other buttons go to abstract click_ methods.
 */
package kd.epm.epbs.formplugin.member.f7.base;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.constant.F7Constant;
import kd.epm.epbs.common.member.f7.AbstractMemberF7Parameter;
import kd.epm.epbs.formplugin.member.f7.F7CommonUtils;
import kd.epm.epbs.formplugin.member.f7.SelectedMember;
import kd.epm.epbs.formplugin.member.f7.face.ISelectedF7Cache;
import kd.epm.epbs.formplugin.member.f7.face.ITreeCache;

/**
 * 范围F7基类：左侧成员树（lefttree），选中节点后 btn_add 加入右侧已选（entryentity，带范围、层次、排除），
 * 按钮分派到 click_xxx，子类实现具体操作。
 */
public abstract class AbstractRangeF7 extends AbstractFormPlugin implements EntryGridBindDataListener, RowClickEventListener,
        SearchEnterListener, HyperLinkClickListener, TreeNodeClickListener, ITreeCache, ISelectedF7Cache {

    protected static final String BTN_ADD = "btn_add";
    /**
     * Page cache key for the id of the last clicked tree node, which btn_add adds.
     */
    private static final String FOCUS_NODE = "CACHE_TREE_FOCUS";
    /**
     * Columns read for each tree row; number, name and longnumber also go into the node data that
     * click_add reads back.
     */
    private static final String MEMBER_FIELDS = "id,number,name,parent,longnumber,level,isleaf";

    /**
     * Supplies the entity, filters, ranges and preselected members the tree and list are built
     * from; each method that needs it calls it again.
     */
    protected abstract AbstractMemberF7Parameter getF7Parameter();

    protected abstract void initUI(EventObject e);

    protected abstract void showUI();

    /**
     * Runs after the tree is cached; if it leaves the list without rows, the parameter's
     * preselected members are added.
     */
    protected abstract void initData();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(BTN_ADD, F7Constant.BTN_MOVE_UP, F7Constant.BTN_MOVE_DOWN, F7Constant.BTN_REMOVE,
                F7Constant.BTN_CLEAR_SELECTED, F7Constant.BTN_SUBMIT, F7Constant.BTN_CANCEL,
                F7Constant.SEARCH_LIST_UP, F7Constant.SEARCH_LIST_DOWN);
        EntryGrid grid = getControl(F7Constant.RANGE_LIST);
        // Each control is optional: a form without the grid, the search box or the tree simply
        // gets no listener for it.
        if (grid != null) {
            grid.addDataBindListener(this);
            grid.addRowClickListener(this);
            grid.addHyperClickListener(this);
        }
        Search search = getControl(F7Constant.SEARCH_LIST);
        if (search != null) {
            search.addEnterListener(this);
        }
        TreeView tree = getControl(F7Constant.LEAF_TREE);
        if (tree != null) {
            tree.addTreeNodeClickListener(this);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initUI(e);
        // The tree must be cached before addParamSelected, which disables the tree nodes of the
        // members it adds.
        buildTree();
        initData();
        if (getModel().getEntryRowCount(F7Constant.RANGE_LIST) == 0) {
            addParamSelected();
        }
        showUI();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The clicked control's key picks the handler; clicks on any other control fall through
        // with no action.
        switch (((Control) evt.getSource()).getKey()) {
            case BTN_ADD: click_add(evt); break;
            case F7Constant.BTN_MOVE_UP: click_moveUp(evt); break;
            case F7Constant.BTN_MOVE_DOWN: click_moveDown(evt); break;
            case F7Constant.BTN_REMOVE: click_remove(evt); break;
            case F7Constant.BTN_CLEAR_SELECTED: click_clearSelected(evt); break;
            case F7Constant.BTN_SUBMIT: click_submit(evt); break;
            case F7Constant.BTN_CANCEL: click_cancel(evt); break;
            case F7Constant.SEARCH_LIST_UP: click_searchUp(evt); break;
            case F7Constant.SEARCH_LIST_DOWN: click_searchDown(evt); break;
            default: break;
        }
    }

    protected abstract void click_moveUp(EventObject evt);

    protected abstract void click_moveDown(EventObject evt);

    protected abstract void click_remove(EventObject evt);

    protected abstract void click_clearSelected(EventObject evt);

    protected abstract void click_submit(EventObject evt);

    protected abstract void click_cancel(EventObject evt);

    protected abstract void click_searchUp(EventObject evt);

    protected abstract void click_searchDown(EventObject evt);

    /**
     * Adds the focused tree member to the picked list with the default scope; a member outside
     * what may be picked, or one already picked, is refused with a tip.
     */
    protected void click_add(EventObject evt) {
        // Set by treeNodeClick, and null until a node has been clicked.
        String id = getPageCache().get(FOCUS_NODE);
        TreeNode root = getTreeFromCache(getPageCache());
        // A missing focus id or a missing cached tree gives null, which is reported as no member
        // chosen.
        TreeNode node = id == null || root == null ? null : root.getTreeNode(id);
        if (node == null) {
            getView().showTipNotification(ResManager.loadKDString("请选择维度成员。", "AbstractRangeF7_0", "epm-epbs-formplugin"));
        } else if (!node.isCheckable()) {
            getView().showTipNotification(String.format(ResManager.loadKDString("成员%s不可选。", "AbstractRangeF7_1", "epm-epbs-formplugin"), node.getText()));
        } else if (getSelectedIdsFromCache(getPageCache()).containsKey(id)) {
            getView().showTipNotification(String.format(ResManager.loadKDString("成员%s已选。", "AbstractRangeF7_2", "epm-epbs-formplugin"), node.getText()));
        } else {
            Map<String, Object> data = (Map<String, Object>) node.getData();
            String scope = defaultScope();
            addSelected(new SelectedMember(Long.valueOf(id), (String) data.get("number"), (String) data.get("name"),
                    (String) data.get("longnumber"), F7Constant.TYPE_INDEX_MEMBER), scope, isLevelScope(scope) ? 1 : 0, false);
            // The disabled node cannot be picked again until unClearTreeNode or clearMemberRange
            // enables it.
            node.setDisabled(true);
            // showTree writes the changed tree back to the page cache and redraws the tree
            // control.
            F7CommonUtils.get().showTree(getView(), root);
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        // Only the last clicked node is kept; click_add reads it back from the page cache.
        getPageCache().put(FOCUS_NODE, String.valueOf(e.getNodeId()));
    }

    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
    }

    @Override
    public void search(SearchEnterEvent evt) {
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
    }

    /** Scopes 170 and 180 take a number of levels. */
    protected static boolean isLevelScope(String scope) {
        return "170".equals(scope) || "180".equals(scope);
    }

    protected String defaultScope() {
        AbstractMemberF7Parameter p = getF7Parameter();
        // A non-empty default range from the parameter wins; otherwise the first range item is
        // used, and null when there are none.
        if (p.getDefRangeValue() != null && !p.getDefRangeValue().isEmpty()) {
            return p.getDefRangeValue();
        }
        List<ComboItem> items = p.getRangeItems();
        return items == null || items.isEmpty() ? null : items.get(0).getValue();
    }

    /** Puts the member into the cached selection and appends its row. */
    protected void addSelected(SelectedMember member, String scope, int level, boolean exclude) {
        member.setScope(scope);
        member.setLevel(level);
        member.setExclude(exclude);
        // The selection map is read, changed and written back whole, so the cache stays in step
        // with the row appended below.
        LinkedHashMap<String, List<String>> selected = getSelectedIdsFromCache(getPageCache());
        putSelectedMember(selected, member);
        cacheSelectMember(getPageCache(), selected);
        int row = getModel().createNewEntryRow(F7Constant.RANGE_LIST);
        getModel().setValue(F7Constant.DEFAULT_FIELD_MEMBER_ID, String.valueOf(member.getId()), row);
        getModel().setValue(F7Constant.DEFAULT_FIELD_NUMBER, member.getNumber(), row);
        getModel().setValue(F7Constant.DEFAULT_FIELD_NAME, member.getName(), row);
        getModel().setValue(F7Constant.DEFAULT_FIELD_TYPE, member.getType(), row);
        getModel().setValue(F7Constant.DEFAULT_FIELD_LONG_NUMBER, member.getLongNumber(), row);
        getModel().setValue(F7Constant.DEFAULT_FIELD_SCOPE, scope, row);
        // A level of 0 or less leaves the level field empty; level 2, for example, is stored as
        // "2".
        getModel().setValue(F7Constant.COMBO_SHOW_LEVEL, level > 0 ? String.valueOf(level) : null, row);
        getModel().setValue(F7Constant.DEFAULT_FIELD_EXCLUDE, exclude, row);
        getView().updateView(F7Constant.RANGE_LIST);
    }

    /**
     * The member tree of the parameter's model and dimension; members the list filter leaves out
     * (root, non-leaves, outside the range or permission) are shown but cannot be picked.
     */
    protected void buildTree() {
        AbstractMemberF7Parameter p = getF7Parameter();
        // The first query gets every member the tree filters admit, in the parameter's order. The
        // second gets the ids the list filter admits, and only those become checkable.
        DynamicObjectCollection rows = QueryServiceHelper.query(p.baseEntityNumber(), MEMBER_FIELDS,
                p.filters(true).toArray(), p.getOrderBy());
        Set<Long> pickable = new HashSet<>();
        QueryServiceHelper.query(p.baseEntityNumber(), "id", p.listFilter().toArray()).forEach(d -> pickable.add(d.getLong("id")));
        // Keyed by id and kept in query order, so children are attached in that order.
        Map<String, TreeNode> nodes = new LinkedHashMap<>();
        for (DynamicObject r : rows) {
            Map<String, Object> data = new HashMap<>();
            data.put("number", r.getString("number"));
            data.put("name", r.getString("name"));
            data.put("longnumber", r.getString("longnumber"));
            TreeNode n = new TreeNode(r.getString("parent"), r.getString("id"), r.getString("number") + " " + r.getString("name"), data);
            n.setCheckable(pickable.contains(r.getLong("id")));
            n.setLeaf(r.getBoolean("isleaf"));
            nodes.put(n.getId(), n);
        }
        // Placeholder root with id 0, titled with the dimension name; it can never be picked.
        TreeNode root = new TreeNode("", "0", p.getDimensionName());
        root.setCheckable(false);
        root.setIsOpened(true);
        // Parents are linked only after every node exists, so row order does not matter. A node
        // whose parent is not among the rows, such as a top member, hangs under the root.
        for (TreeNode n : nodes.values()) {
            TreeNode parent = nodes.get(n.getParentid());
            (parent == null ? root : parent).addChild(n);
            n.setIsOpened(true);
        }
        F7CommonUtils.get().showTree(getView(), root);
    }

    /** Members the parameter comes with (id@scope), with their levels and exclude flags. */
    protected void addParamSelected() {
        AbstractMemberF7Parameter p = getF7Parameter();
        // Maps member id to its scope number; the scope is passed on as text, so 170 becomes
        // "170".
        Map<Long, Integer> ids = p.getSelectedData();
        if (ids == null || ids.isEmpty()) {
            return;
        }
        Map<Long, DynamicObject> members = new HashMap<>();
        QueryServiceHelper.query(p.baseEntityNumber(), "id,number,name,longnumber", new QFilter("id", "in", new ArrayList<>(ids.keySet())).toArray())
                .forEach(d -> members.put(d.getLong("id"), d));
        TreeNode root = getTreeFromCache(getPageCache());
        for (Map.Entry<Long, Integer> e : ids.entrySet()) {
            DynamicObject m = members.get(e.getKey());
            // Ids with no member row are skipped, so they never reach the list.
            if (m == null) {
                continue;
            }
            // A level missing from the parameter's range levels counts as 0, which leaves the
            // row's level empty.
            Integer level = p.getRangeLevel() == null ? null : p.getRangeLevel().get(e.getKey());
            addSelected(new SelectedMember(e.getKey(), m.getString("number"), m.getString("name"), m.getString("longnumber"),
                    F7Constant.TYPE_INDEX_MEMBER), String.valueOf(e.getValue()), level == null ? 0 : level,
                    p.getExcludeMemberIds() != null && p.getExcludeMemberIds().contains(e.getKey()));
            // Members not in the tree, or with no tree cached, still get their row; only no node
            // is disabled.
            TreeNode n = root == null ? null : root.getTreeNode(String.valueOf(e.getKey()));
            if (n != null) {
                n.setDisabled(true);
            }
        }
        // The tree is shown again once, after all nodes are disabled, rather than once per member.
        if (root != null) {
            F7CommonUtils.get().showTree(getView(), root);
        }
    }
}
