/*
 * Drives a picker form for choosing a range of dimension members. The parameter object and a map
 * of per-member settings are both held in the page cache. The map is keyed by member id, and each
 * value list stores the scope, level and exclude choices at fixed index slots. Edits to the entry
 * grid pass through propertyChanged to one handler per field; each handler reads the cached map,
 * updates one slot and writes the map back. Remove and clear also prune the parameter's selected
 * ids and re-cache it. Submit rebuilds the map in grid row order, and search moves a cached cursor
 * row through the grid.
 */
package kd.epm.epbs.formplugin.member.f7;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.field.ComboEdit;
import kd.epm.epbs.common.constant.F7Constant;
import kd.epm.epbs.common.member.f7.AbstractMemberF7Parameter;
import kd.epm.epbs.formplugin.member.f7.base.AbstractRangeF7;
import kd.epm.epbs.formplugin.member.f7.face.IMemberF7Parameter;
import kd.epm.epbs.formplugin.member.f7.face.ISelectedF7Cache;
import kd.epm.epbs.formplugin.member.f7.face.ITreeCache;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * 维度成员范围F7
 */
public class MemberRangeF7 extends AbstractRangeF7 implements IMemberF7Parameter, ITreeCache, ISelectedF7Cache {

    /**
     * f7参数,
     */
    private AbstractMemberF7Parameter f7Parameter = null;

    /**
     * Reuses the held parameter unless the page cache reports a different version; for example,
     * held version 5 with cached "6" forces a reload. A null version string keeps the held object.
     * A freshly loaded parameter runs check() and loadData() once, while a reused one skips both.
     * A missing cache entry throws instead of returning null, so callers never null-check the
     * result.
     */
    protected AbstractMemberF7Parameter getF7Parameter() {
        if (f7Parameter != null) { // 如果参数已改变，加载新的
            String version = getF7ParamVersion(getPageCache());
            if (version != null && Long.valueOf(version).compareTo(f7Parameter.getVersion()) != 0) {
                f7Parameter = null;
            }
        }
        if (f7Parameter == null) {
            f7Parameter = getF7FromCache(getPageCache());
            if (f7Parameter == null) {
                throw new KDBizException(ResManager.loadKDString("初始化参数异常,请退出页面后重试", "MemberRangeF7_0",
                    "epm-epbs-formplugin"));
            }
            f7Parameter.check();
            f7Parameter.loadData();
        }
        return f7Parameter;
    }

    @Override
    public void initialize() {
        super.initialize();
        // The loaded value may be null here, which is why the caption is only set when both the
        // label and the parameter exist.
        this.f7Parameter = loadF7Parameter(this.getView(), this.getPageCache());

        final Label caption = this.getControl("caption");
        if (caption != null && f7Parameter != null) {
            // The dimension name fills the %1 placeholder of the localized caption.
            caption.setText(ResManager.loadResFormat(ResManager.loadKDString("%1维度成员", "MemberRangeF7_1",
                            "epm-epbs-formplugin"), "MemberListF7_3", "epm-eb-formplugin",
                    f7Parameter.getDimensionName()));
        }
    }

    @Override
    protected void initUI(final EventObject e) {
        // Runs through getF7Parameter, so a missing cached parameter aborts form setup with the
        // KDBizException.
        AbstractMemberF7Parameter f7Param = this.getF7Parameter();

        ComboEdit comboEdit = this.getControl("scope");
        comboEdit.setComboItems(f7Param.getRangeItems());

        //层次是否显示
        this.getView().setVisible(f7Param.isShowLevel(), new String[]{"level"});

        //排除是否显示
        this.getView()
                .setVisible(f7Param.isShowExclude(), new String[]{"exclude"});
    }

    @Override
    protected void showUI() {

    }

    @Override
    protected void initData() {
        //把参数的选择结果设置到cache中
        AbstractMemberF7Parameter f7Param = this.getF7Parameter();

        // addMember has an empty body in this class, so grid rows and cache entries for
        // preselected ids are only filled by an overriding subclass.
        if (f7Param != null && CollectionUtils.isNotEmpty(f7Param.getSelectIds())) {
            this.addMember(this.getView(), this.getModel(), this.getPageCache(),
                    "entryentity", f7Param);
        }
    }

    //添加已选成员, 由子类实现
    protected void addMember(@NotNull IFormView view, @NotNull IDataModel dataModel,
                             @NotNull IPageCache pageCache, @NotNull String controlKey,
                             @NotNull AbstractMemberF7Parameter f7Param) {

    }

    //分录绑定数据时, 设置行控件是否可编辑
    @Override
    public void entryGridBindData(final EntryGridBindDataEvent e) {
        super.entryGridBindData(e);

        AbstractMemberF7Parameter f7Param = this.getF7Parameter();

        // When the whole range is locked, every row's scope cell is disabled; otherwise only rows
        // whose type equals TYPE_INDEX_PROPERTY are disabled.
        boolean isLockRange = f7Param.isLockRangeSelect();
        //是否锁定范围
        boolean isShowLevel = f7Param.isShowLevel(); //层次是否显示

        // When neither flag is set, no row can need locking, so the loop is skipped entirely.
        if ((isLockRange || isShowLevel) && e.getRows() != null) {
            for (RowDataEntity entity : e.getRows()) {

                int rowIndex = entity.getRowIndex();
                //成员选则结果
                DynamicObject selected = entity.getDataEntity();
                if (selected == null) {
                    continue;
                }

                boolean lockScope = false;
                boolean lockLevel = false;

                if (isLockRange || F7Constant.TYPE_INDEX_PROPERTY.equals(selected.get("type"))) {
                    lockScope = true;
                }

                // The level cell stays editable only for scope "170" or "180", or when scope is
                // null. For example, scope "100" disables level, while "170" leaves it enabled.
                // This method only disables cells and never re-enables them.
                if (isShowLevel) {
                    String scope = (String) selected.get("scope");
                    if (scope != null && !"170".equals(scope) && !"180".equals(scope)) {
                        lockLevel = true;
                    }
                }

                if (lockScope && lockLevel) {
                    this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"scope", "level"});
                } else if (lockScope) {
                    this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"scope"});
                } else if (lockLevel) {
                    this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"level"});
                }
            }

        }
    }

    //属性变更监听
    @Override
    public void propertyChanged(final PropertyChangedArgs e) {
        super.propertyChanged(e);

        // Each field routes to its own handler; any other property is ignored after the base class
        // handling.
        String propertyKey = e.getProperty().getName();
        switch (propertyKey) {
            case "scope":
                this.propertyChanged_scope(e);
                break;
            case "level":
                this.propertyChanged_level(e);
                break;
            case "exclude":
                this.propertyChanged_exclude(e);
                break;
            default:
                break;
        }
    }

    //范围变更
    protected void propertyChanged_scope(final PropertyChangedArgs e) {
        // For each changed row whose member id is in the cached map, the new scope goes into the
        // scope slot. Rows whose member has no cache entry are skipped, so they never gain one
        // here. An empty new scope updates only that slot and leaves level alone.
        ChangeData[] changeDatas = e.getChangeSet();
        if (changeDatas == null || changeDatas.length == 0) {
            return;
        }

        // Holds this instance's monitor across the read, modify and write-back of the cached map,
        // so handlers running on the same plugin object cannot overwrite each other's changes.
        synchronized (this) {
            Map<String, List<String>> selectedMembers = this.getSelectedIdsFromCache(this.getPageCache());

            for (ChangeData changeData : changeDatas) {
                DynamicObject member = changeData.getDataEntity();

                List<String> memberData = selectedMembers.get(member.getString("memberid"));

                if (memberData == null) {
                    continue;
                }

                String scopeIndex = (String) changeData.getNewValue();
                // List.set needs a mutable list with more than SCOPE_INDEX entries, or it throws.
                memberData.set(F7Constant.SCOPE_INDEX, scopeIndex);

                if (StringUtils.isNotEmpty(scopeIndex)) {
                    Integer _rangeLevel = null;

                    // Worked case: new scope "180" enables level, sets the model value to 1 and
                    // stores "1". Any other non-empty scope disables level, clears the model value
                    // to null and stores "0".
                    if ("170".equals(scopeIndex) || "180".equals(scopeIndex)) {
                        this.getView().setEnable(Boolean.TRUE, changeData.getRowIndex(),
                                new String[]{"level"});

                        _rangeLevel = 1;
                    } else {
                        this.getView().setEnable(Boolean.FALSE, changeData.getRowIndex(),
                                new String[]{"level"});
                    }

                    this.getModel().setValue("level", _rangeLevel, changeData.getRowIndex());
                    // The level slot is written into this map after setValue, and the map is
                    // cached once at the end, so this map's content is what remains in the cache.
                    memberData.set(F7Constant.LEVEL_INDEX, _rangeLevel != null ? String.valueOf(_rangeLevel) : "0");
                }
            }

            this.cacheSelectMember(this.getPageCache(), selectedMembers);
        }
    }

    //层次变更
    protected void propertyChanged_level(final PropertyChangedArgs e) {
        // Same read, modify and write-back pattern as the scope handler, but only the level slot
        // changes, and the new value is stored as the grid gives it.
        ChangeData[] changeDatas = e.getChangeSet();
        if (changeDatas == null || changeDatas.length == 0) {
            return;
        }

        synchronized (this) {
            Map<String, List<String>> selectedMembers = this.getSelectedIdsFromCache(this.getPageCache());

            for (ChangeData changeData : changeDatas) {
                DynamicObject member = changeData.getDataEntity();

                List<String> memberData = selectedMembers.get(member.getString("memberid"));

                if (memberData == null) {
                    continue;
                }

                String newLevel = (String) changeData.getNewValue();
                memberData.set(F7Constant.LEVEL_INDEX, newLevel);
            }

            this.cacheSelectMember(this.getPageCache(), selectedMembers);
        }
    }

    //不包含明细变更
    protected void propertyChanged_exclude(final PropertyChangedArgs e) {
        // Stores the flag as "1" for true and "0" for false in the exclude slot of each affected
        // member's cached list.
        ChangeData[] changeDatas = e.getChangeSet();
        if (changeDatas == null || changeDatas.length == 0) {
            return;
        }

        synchronized (this) {
            Map<String, List<String>> selectedMembers = this.getSelectedIdsFromCache(this.getPageCache());

            for (ChangeData changeData : changeDatas) {
                DynamicObject member = changeData.getDataEntity();

                List<String> memberData = selectedMembers.get(member.getString("memberid"));

                if (memberData == null) {
                    continue;
                }

                Boolean exclude = (Boolean) changeData.getNewValue();
                memberData.set(F7Constant.EXCLUDE_INDEX, exclude ? "1" : "0");
            }

            this.cacheSelectMember(this.getPageCache(), selectedMembers);
        }
    }

    //成员上移一行
    @Override
    protected void click_moveUp(final EventObject evt) {
        // The whole move is refused if any selected row is already first. For example, with rows
        // {0,3} selected, nothing moves. An empty selection shows a hint instead, and a missing
        // grid does nothing.
        EntryGrid entryGrid = this.getControl("entryentity");
        if (entryGrid != null) {
            int[] rows = entryGrid.getSelectRows();
            if (rows != null && rows.length != 0) {
                if (Arrays.stream(rows).anyMatch(rowIndex -> rowIndex == 0)) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("数据已经处于第一行，无法继续上移",
                                    "MemberRangeF7_3", "epm-epbs-formplugin"));
                    return;
                }
                this.getModel().moveEntryRowsUp("entryentity", rows);
            } else {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请选择维度成员。", "MemberRangeF7_2",
                                "epm-epbs-formplugin"));
            }
        }
    }

    //成员下移
    @Override
    protected void click_moveDown(final EventObject evt) {
        EntryGrid entryGrid = this.getControl("entryentity");
        if (entryGrid != null) {
            int[] rows = entryGrid.getSelectRows();
            if (rows != null && rows.length != 0) {
                // The last valid index is count - 1. With 5 rows and rows {2,4} selected, row 4 is
                // last, so the move is refused.
                int count = this.getModel().getEntryRowCount("entryentity");

                if (Arrays.stream(rows).anyMatch(rowIndex -> rowIndex == count - 1)) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("数据已经处于最后一行，无法继续下移",
                                    "MemberRangeF7_4", "epm-epbs-formplugin"));
                    return;
                }
                this.getModel().moveEntryRowsDown("entryentity", rows);
            } else {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请选择维度成员。", "MemberRangeF7_2",
                                "epm-epbs-formplugin"));
            }
        }
    }

    //移除选中成员
    @Override
    protected void click_remove(final EventObject evt) {
        // Member ids of the selected rows are collected into a set, so duplicate ids collapse to
        // one entry.
        EntryGrid entryGrid = this.getControl("entryentity");
        if (entryGrid != null) {
            int[] rows = entryGrid.getSelectRows();
            if (rows != null && rows.length != 0) {
                Set<String> unCheckedIds = new HashSet(rows.length);
                for (int row : rows) {
                    DynamicObject member = this.getModel()
                            .getEntryRowEntity("entryentity", row);
                    if (member != null) {
                        unCheckedIds.add(member.getString("memberid"));
                    }
                }

                synchronized (this) {
                    Map<String, List<String>> selectData = this.getSelectedIdsFromCache(this.getPageCache());
                    // The tree helper is called while selectData still holds the removed ids; only
                    // afterwards are the grid rows deleted and the ids dropped from the map and
                    // re-cached.
                    F7CommonUtils.get().unClearTreeNode(this.getView(), new ArrayList(unCheckedIds), selectData);
                    this.getModel().deleteEntryRows("entryentity", rows);
                    unCheckedIds.forEach(selectData::remove);
                    this.cacheSelectMember(this.getPageCache(), selectData);
                }
                // Selected ids in the parameter are pruned as well, so removed members do not
                // reappear when the parameter is reloaded from cache.
                AbstractMemberF7Parameter f7Param = this.getF7Parameter();
                List<String> selectIds = f7Param.getSelectIds();
                if (selectIds != null) {
                    Set<String> removes = new HashSet(selectIds.size());
                    for (String selectId : selectIds) {
                        for (String unCheckedId : unCheckedIds) {
                            // The "@" suffix stops prefix clashes. Removing "12" drops "12@x" but
                            // keeps "123@y".
                            if (selectId.startsWith(unCheckedId + "@")) { //选中项以成员id+@开头
                                removes.add(selectId);
                                break;
                            }
                        }
                    }
                    // The parameter is written back to the cache only when at least one id was
                    // actually pruned.
                    if (!removes.isEmpty()) {
                        selectIds.removeAll(removes);
                        this.cacheF7Parameter(this.getPageCache(), f7Param);
                    }
                }
            } else {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请选择维度成员。", "MemberRangeF7_2",
                                "epm-epbs-formplugin"));
            }

        }
    }

    //清空成员
    @Override
    protected void click_clearSelected(final EventObject evt) {
        // The parameter's selection is emptied and re-cached before the shared helper clears the
        // grid, model and cache state.
        AbstractMemberF7Parameter f7Param = this.getF7Parameter();
        f7Param.setSelectIds(new ArrayList());
        this.cacheF7Parameter(this.getPageCache(), f7Param);

        F7CommonUtils.get().clearMemberRange(this.getView(), this.getModel(), this.getPageCache());
    }

    //确认提交
    @Override
    protected void click_submit(final EventObject evt) {
        // The submitted map follows the current grid order and carries the optional flags from
        // getDataParams.
        AbstractMemberF7Parameter f7Param = this.getF7Parameter();

        Map<String, List<String>> selectData = this.getSelectedData();
        this.returnSelectedData(this.getView(), f7Param, selectData, this.getDataParams());
    }

    @SuppressWarnings("unchecked")
    protected Map<String, List<String>> getSelectedData() {
        Map<String, List<String>> cacheSelected = this.getSelectedIdsFromCache(this.getPageCache());
        Map<String, List<String>> selectDatas = Maps.newLinkedHashMapWithExpectedSize(cacheSelected.size());

        DynamicObjectCollection selectedObj = this.getModel().getEntryEntity("entryentity");
        for (DynamicObject selected : selectedObj) {
            String memberId = selected.getString("memberid");
            List<String> selectData = cacheSelected.get(memberId);
            if (selectData != null) {
                selectDatas.put(memberId, selectData);
            }
        }

        return selectDatas;
    }

    /**
     * Each of the three optional fields is added only if the model defines it and its value has
     * the expected type. A form without chkaddnew therefore yields no key, not a null entry.
     */
    protected Map<String, Object> getDataParams() {
        Map<String, Object> dataParams = Maps.newHashMap();

        IDataEntityProperty property = this.getModel().getProperty("chkfloat");
        if (property != null) {
            Object isFloat = this.getModel().getValue("chkfloat");
            if (isFloat instanceof Boolean) {
                dataParams.put("chkfloat", isFloat);
            }
        }

        property = this.getModel().getProperty("chkaddnew");
        if (property != null) {
            Object isAddNew = this.getModel().getValue("chkaddnew");
            if (isAddNew instanceof Boolean) {
                dataParams.put("chkaddnew", isAddNew);
            }
        }

        property = this.getModel().getProperty("parent");
        if (property != null) {
            Object parent = this.getModel().getValue("parent");
            if (parent instanceof DynamicObject) {
                dataParams.put("parent", parent);
            }
        }

        return dataParams;
    }

    @Override
    protected void click_cancel(final EventObject evt) {
        // Returns null to the parent before closing, so the caller receives no selection.
        this.getView().returnDataToParent(null);
        this.getView().close();
    }

    //搜索过滤
    @Override
    public void search(final SearchEnterEvent evt) {
        super.search(evt);

        // An empty search text does nothing; otherwise the search moves downward from the cached
        // cursor.
        String searchTxt = evt.getText();
        if (StringUtils.isNotEmpty(searchTxt)) {
            this.searchList(searchTxt, true);
        }
    }

    //查找定位
    protected void searchList(@NotNull String searchTxt, boolean isDown) {
        // The cursor is read from CACHE_LIST_ROW_INDEX; a missing or unparsable value counts as
        // -1, meaning no current hit. The search stops at the first match, stores its row as the
        // new cursor and does not wrap around the grid.
        DynamicObjectCollection selMembers = this.getModel().getEntryEntity("entryentity");
        List<Integer> selectRows = new ArrayList();
        if (selMembers != null && !selMembers.isEmpty()) {
            int selRowIndex = -1;

            //当前的查找结果
            String _selRowIndex = this.getPageCache().get("CACHE_LIST_ROW_INDEX");
            if (StringUtils.isNotEmpty(_selRowIndex)) {
                try {
                    selRowIndex = Integer.parseInt(_selRowIndex);
                } catch (Exception e) {
                    // ignore this
                }
            }

            int rowIndex;
            DynamicObject selMember;
            if (isDown) {
                // With 10 rows and cursor 9, the downward search starts at 10, the loop never
                // runs, and "not found" is shown with the cursor unchanged.
                rowIndex = selRowIndex != -1 ? selRowIndex + 1 : 0;

                for (int i = rowIndex; i < selMembers.size(); ++i) {
                    selMember = selMembers.get(i);
                    if (selMember != null && this.equalsSearchText(selMember, searchTxt)) {
                        this.getPageCache().put("CACHE_LIST_ROW_INDEX", String.valueOf(i));
                        selectRows.add(i);
                        break;
                    }
                }
            } else {
                // Going up starts one row above the cursor, or at the last row when there is none.
                // The clamp guards against a cursor left behind after rows were deleted; with
                // cursor 0 the start is -1 and nothing is searched.
                rowIndex = selRowIndex != -1 ? selRowIndex - 1 : selMembers.size() - 1;
                //缓存的行号可能超出当前行数
                rowIndex = Math.min(rowIndex, selMembers.size() - 1);

                for (int i = rowIndex; i >= 0; --i) {
                    selMember = selMembers.get(i);
                    if (selMember != null && this.equalsSearchText(selMember, searchTxt)) {
                        this.getPageCache().put("CACHE_LIST_ROW_INDEX", String.valueOf(i));
                        selectRows.add(i);
                        break;
                    }
                }
            }
        }

        // The not-found hint is shown for 1000 ms.
        if (selectRows.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("未找到匹配项",
                    "MemberRangeF7_5", "epm-epbs-formplugin"), 1000);
        } else {
            EntryGrid entry = this.getControl("entryentity");
            if (entry != null) {
                int[] rows = selectRows.stream().mapToInt((x) -> {
                    return x;
                }).toArray();
                entry.selectRows(rows, 0);
            }
        }
    }

    //名称或编码是否包含搜索文本
    private boolean equalsSearchText(@NotNull DynamicObject member, @NotNull String searchTxt) {
        // The name match is case-sensitive, while the number match ignores case, because && binds
        // tighter than ||. For example, "ab" matches number "AB01" but not name "AB".
        String name = member.getString("name");
        String number = member.getString("number");
        String _searchTxt = searchTxt.toLowerCase();
        return StringUtils.isNotEmpty(name) && name.contains(searchTxt)
                || StringUtils.isNotEmpty(number)
                && number.toLowerCase().contains(_searchTxt);
    }

    //向上定位
    @Override
    protected void click_searchUp(final EventObject evt) {
        // Both arrow buttons reuse the text currently in the searchlist control and do nothing
        // when it is empty.
        Search search = this.getControl("searchlist");
        if (search != null && StringUtils.isNotEmpty(search.getSearchKey())) {
            this.searchList(search.getSearchKey(), false);
        }
    }

    //向下定位
    @Override
    protected void click_searchDown(final EventObject evt) {
        Search search = this.getControl("searchlist");
        if (search != null && StringUtils.isNotEmpty(search.getSearchKey())) {
            this.searchList(search.getSearchKey(), true);
        }
    }

    @Override
    public void entryRowClick(final RowClickEvent evt) {
        // Clicking a row moves the search cursor there, so the next find continues from the
        // clicked row.
        this.getPageCache().put("CACHE_LIST_ROW_INDEX", String.valueOf(evt.getRow()));
    }

    //链接点击事件
    @Override
    public void hyperLinkClick(final HyperLinkClickEvent event) {
        super.hyperLinkClick(event);
    }
}
