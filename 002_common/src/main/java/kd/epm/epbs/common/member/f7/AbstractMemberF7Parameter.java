/*
 * Holds the settings for a member selection dialog over one model and dimension, and turns them
 * into query filters for its tree and list views. Callers build it with a model and a dimension,
 * or set the ids and call loadData, then read filters() for the tree or listFilter() for the list.
 * Subclasses supply the permission ids, the dimension lookup, the select-range filter, the form
 * ids and whether a view is in use. Permission sets and both filter builders are computed on first
 * use and then reused, so filter settings should be in place before the first filters() call.
 * Selected members are stored as "id@scope" strings in selectIds and converted to and from maps
 * when read, written or turned into list rows.
 */
package kd.epm.epbs.common.member.f7;

import com.alibaba.fastjson.annotation.JSONField;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.ComboItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.QFBuilder;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public abstract class AbstractMemberF7Parameter implements Serializable, ITreeBuilder {
    protected final static Log log = LogFactory.getLog(AbstractMemberF7Parameter.class);
    private static final long serialVersionUID = 1L;
    //--------------界面调用参数----------------
    public static final int DEFAULT_SHOW = 0;
    public static final int SHOW_RANGE = 1;
    /**
     * Either DEFAULT_SHOW or SHOW_RANGE; SHOW_RANGE makes isStepLoad return true whatever stepLoad
     * holds, and initF8 sets it.
     */
    private int functionType = DEFAULT_SHOW;

    public void setFunctionType(int functionType) {
        this.functionType = functionType;
    }

    public int getFunctionType() {
        return functionType;
    }


    // ------------------过滤参数----------------
    private boolean verifyPermission = true;

    /**
     * When true, which is the default, the non-tree filter limits pkField to the loaded permission
     * ids, and filterSelectedData drops selected members that are outside those ids.
     */
    public void setVerifyPermission(boolean verifyPermission) {
        this.verifyPermission = verifyPermission;
    }

    public boolean isVerifyPermission() {
        return verifyPermission;
    }

    /**
     * Records that loadPermission has already run, so a null result (no restriction) is also
     * cached instead of being loaded again on every call.
     */
    @JSONField(serialize = false, deserialize = false)
    private boolean checkPermission = false;
    @JSONField(serialize = false, deserialize = false)
    private transient Set<Long> permissionIds = null;

    /**
     * Reads through the same cache as $loadPermission, so this can trigger the first load.
     */
    public Set<Long> getPermissionIds() {
        return $loadPermission();
    }


    @JSONField(serialize = false, deserialize = false)
    private boolean checkManagerPermission = false;
    @JSONField(serialize = false, deserialize = false)
    private transient Set<Long> managerPermissionIds = null;

    /**
     * Calls loadPermission once for this instance while checkPermission stays true; later calls
     * return the same set, even if it is null.
     */
    public Set<Long> $loadPermission() {
        if (!checkPermission) {
            permissionIds = loadPermission();
            checkPermission = true;
        }
        return permissionIds;
    }

    /**
     * The result is read this way by $filters and filterSelectedData: null means no restriction
     * (logged as model manager), an empty set means no member is allowed, and otherwise only these
     * ids are allowed.
     */
    protected abstract Set<Long> loadPermission();

    /**
     * Default false; when true, $filters also applies loadManagerPermission, which returns null
     * (no restriction) in this class unless a subclass overrides it.
     */
    private boolean verifyManagerPermission = false;

    public void setVerifyManagerPermission(boolean verifyManagerPermission) {
        this.verifyManagerPermission = verifyManagerPermission;
    }

    public boolean isVerifyManagerPermission() {
        return verifyManagerPermission;
    }

    private boolean showLeaf = false;

    public void setShowLeaf(boolean showLeaf) {
        this.showLeaf = showLeaf;
    }

    public boolean isShowLeaf() {
        return showLeaf;
    }


    private boolean cutTree = true;

    public void setCutTree(boolean cutTree) {
        this.cutTree = cutTree;
    }

    public boolean isCutTree() {
        return cutTree;
    }

    /**
     * Maps member id to range code; when it is non-empty, listFilter uses getSelectRangeFilter and
     * ignores selectRangeIds; the add methods create a LinkedHashMap so insertion order is kept.
     */
    private Map<Long, Integer> selectRange = null;

    public void setSelectRange(Map<Long, Integer> selectRange) {
        this.selectRange = selectRange;
    }

    public Map<Long, Integer> getSelectRange() {
        return selectRange;
    }

    /**
     * Null ids, as judged by IDUtils.isNull, are ignored; adding an id a second time replaces its
     * earlier range.
     */
    public void addSelectRange(@NotNull Long memberId, int range) {
        if (IDUtils.isNull(memberId)) {
            return;
        }
        if (selectRange == null) {
            selectRange = Maps.newLinkedHashMap();
        }
        selectRange.put(memberId, range);
    }

    public void addSelectRange(Map<Long, Integer> ranges) {
        if (ranges == null || ranges.isEmpty()) {
            return;
        }
        if (selectRange == null) {
            selectRange = Maps.newLinkedHashMap();
        }
        selectRange.putAll(ranges);
    }

    private Map<Long, Integer> rangeLevel = null;

    public void setRangeLevel(Map<Long, Integer> rangeLevel) {
        this.rangeLevel = rangeLevel;
    }

    public Map<Long, Integer> getRangeLevel() {
        return rangeLevel;
    }

    /**
     * Ignores null ids and levels of zero or below, so every level stored through this method is
     * at least 1.
     */
    public void addRangeLevel(Long memberId, int level) {
        if (IDUtils.isNull(memberId) || level <= 0) {
            return;
        }
        if (rangeLevel == null) {
            rangeLevel = Maps.newLinkedHashMap();
        }
        rangeLevel.put(memberId, level);
    }

    public void addRangeLevel(Map<Long, Integer> rangeLevels) {
        if (rangeLevels == null || rangeLevels.isEmpty()) {
            return;
        }
        if (rangeLevel == null) {
            rangeLevel = Maps.newLinkedHashMap();
        }
        rangeLevel.putAll(rangeLevels);
    }

    /**
     * Null means no id restriction; an empty set is turned into a filter on id 0 in both the tree
     * builder and listFilter, rather than into an empty in-list.
     */
    private Set<Long> selectRangeIds = null;

    public void setSelectRangeIds(Set<Long> selectRangeIds) {
        this.selectRangeIds = selectRangeIds;
    }

    public Set<Long> getSelectRangeIds() {
        return selectRangeIds;
    }


    private boolean mustSelected = true;

    public void setMustSelected(boolean mustSelected) {
        this.mustSelected = mustSelected;
    }

    public boolean isMustSelected() {
        return mustSelected;
    }

    private boolean showDisableVisible = true;

    public void setShowDisableVisible(boolean showDisableVisible) {
        this.showDisableVisible = showDisableVisible;
    }

    public boolean isShowDisableVisible() {
        return showDisableVisible;
    }

    private boolean showDisable = false;

    public void setShowDisable(boolean showDisable) {
        this.showDisable = showDisable;
    }

    public boolean isShowDisable() {
        return showDisable;
    }

    private boolean showNotEnable = false;

    public boolean isShowNotEnable() {
        return showNotEnable;
    }

    public void setShowNotEnable(boolean showNotEnable) {
        this.showNotEnable = showNotEnable;
    }

    private String fields = null;

    public void setFields(String fields) {
        this.fields = fields;
    }

    public String getFields() {
        return fields;
    }

    /**
     * Returns the same value as getFields.
     */
    public String fields() {
        return fields;
    }


    /**
     * Cached builders for the tree and non-tree cases; each is built once by $filters, so settings
     * changed after the first filters() call are not reflected in it.
     */
    private transient QFBuilder treeBuilder = null;
    private transient QFBuilder noTreeBuilder = null;

    public QFBuilder filters() {
        return filters(false);
    }

    /**
     * Keeps a separate cached builder per mode, because the tree builder uses selectRangeIds while
     * the list builder uses permissions and the root-level rule.
     */
    public QFBuilder filters(boolean isBuildTree) {
        if (isBuildTree) {

            if (treeBuilder == null) {
                treeBuilder = $filters(true);
            }
            return treeBuilder;
        } else {
            if (noTreeBuilder == null) {
                noTreeBuilder = $filters(false);
            }
            return noTreeBuilder;
        }
    }

    /**
     * Built from the current modelId on every call; the "model" field name matches the one used in
     * loadData.
     */
    public QFilter getModelFilter() {
        return new QFilter("model", "=", modelId);
    }

    public QFilter getDimensionFilter() {
        return new QFilter("dimension", "=", dimensionId);
    }

    /**
     * When true, the non-tree builder skips both permission checks and keeps only the common
     * conditions.
     */
    private boolean isFillParent = false;

    public void setFillParent(boolean fillParent) {
        isFillParent = fillParent;
    }

    /**
     * Common conditions come first: model, dimension, enable = "1" unless disabled members are
     * shown, level > 1 for the list when the root cannot be picked, and the stored common custom
     * filter; the mode-specific conditions follow.
     */
    protected QFBuilder $filters(boolean isBuildTree) {
        log.info("begin-filters.");
        QFBuilder builder = new QFBuilder();
        builder.add(getModelFilter());
        builder.add(getDimensionFilter());
        if (!isShowNotEnable()) {
            builder.add("enable", "=", "1");
        }
        // Only the list excludes level 1; the tree keeps it so the hierarchy still has its top
        // node.
        if (!isCanSelectRoot() && !isBuildTree) {
            builder.add("level", ">", 1);
        }
        if (getCustomCommFilters() != null) {
            builder.add(customCommFilter());
        }

        if (isBuildTree) {
            if (getSelectRangeIds() != null) {
                // A copy is made so that adding 0 for the empty case does not change the set held
                // by the caller.
                Set<Long> tmpIds = new HashSet<>(getSelectRangeIds());
                if (tmpIds.isEmpty()) {
                    tmpIds.add(0L);
                }
                builder.add(pkField(), "in", tmpIds);
            }
        } else if (!isFillParent) {
            if (isVerifyPermission()) {
                Set<Long> _permissionIds = $loadPermission();
                if (_permissionIds != null) {
                    // An empty permission set becomes pk = 0 rather than an empty in-list.
                    if (_permissionIds.isEmpty()) {
                        log.info("f7-permission-is-null");
                        builder.add(pkField(), "=", 0L);
                    } else {
                        builder.add(pkField(), "in", _permissionIds);
                    }
                } else {
                    log.info("f7-is-model-manager");
                }
            } else {
                log.info("f7-not-verifyPermission");
            }

            // Manager permission is cached the same way as $loadPermission, with its own flag, so
            // loadManagerPermission also runs at most once.
            if (isVerifyManagerPermission()) {
                if (!checkManagerPermission) {
                    managerPermissionIds = loadManagerPermission();
                    checkManagerPermission = true;
                }
                if (managerPermissionIds != null) {
                    if (managerPermissionIds.isEmpty()) {
                        log.info("f7-managerPermission-is-null");
                        builder.add(pkField(), "=", 0L);
                    } else {
                        builder.add(pkField(), "in", managerPermissionIds);
                    }
                } else {
                    log.info("f7-is-model-manager");
                }
            } else {
                log.info("f7-not-verifyManagerPermission");
            }
        }
        log.info(builder.toString());
        log.info("end-filters.");
        return builder;
    }

    protected abstract QFilter getSelectRangeFilter();

    /**
     * Adds list-only conditions to the builder returned by filters(), which is the cached non-tree
     * instance rather than a new one.
     */
    public QFBuilder listFilter() {
        QFBuilder builder = filters();

        // A non-empty selectRange takes priority; only when it is null or empty is selectRangeIds
        // used, and an empty id set becomes pk = 0.
        if (getSelectRange() == null || getSelectRange().isEmpty()) {
            if (getSelectRangeIds() != null) {
                Set<Long> _selectRangeIds = new HashSet<>(getSelectRangeIds());
                if (_selectRangeIds.isEmpty()) {
                    builder.add(pkField(), "=", 0L);
                } else {
                    builder.add(pkField(), "in", _selectRangeIds);
                }
            }
        } else {
            QFilter selectRangeFilter = getSelectRangeFilter();
            if (selectRangeFilter != null) {
                builder.add(selectRangeFilter);
            }
        }

        // Leaf-only selection and the per-list customFilters apply only here, never to the tree
        // builder.
        if (isOnlySelLeaf()) {
            builder.add("isleaf", "=", "1");
        }
        if (getCustomFilters() != null) {
            builder.add(customFilter());
        }
        return builder;
    }

    protected QFilter getBusinessFilter() {
        return null;
    }


    /**
     * View members are matched on the memberid column and ordinary members on id; every permission
     * and range condition in this class goes through this name.
     */
    @JSONField(serialize = false, deserialize = false)
    public String pkField() {
        return isView() ? "memberid" : "id";
    }

    /**
     * Default returns null, which $filters treats as no manager restriction.
     */
    public Set<Long> loadManagerPermission() {
        return null;
    }

    private boolean canSelectRoot = true;

    public void setCanSelectRoot(boolean canSelectRoot) {
        this.canSelectRoot = canSelectRoot;
    }

    public boolean isCanSelectRoot() {
        return canSelectRoot;
    }


    private String customCommFilters = null;

    public void setCustomCommFilters(String customCommFilters) {
        this.customCommFilters = customCommFilters;
    }

    public String getCustomCommFilters() {
        return customCommFilters;
    }

    /**
     * Builds a new QFilter from the stored string on each call; $filters adds it to both the tree
     * and the list builders.
     */
    public QFilter customCommFilter() {
        if (customCommFilters != null) {
            return QFilter.fromSerializedString(customCommFilters);
        }
        return null;
    }

    public void addCustomCommFilter(List<QFilter> filters) {
        if (filters == null || filters.isEmpty()) {
            return;
        }
        QFilter filter;
        // A stored filter is the base, so every new filter is added to it; otherwise the first new
        // filter is the base.
        int start = 1;
        if (StringUtils.isNotEmpty(customCommFilters)) {
            filter = QFilter.fromSerializedString(customCommFilters);
            start = 0;
        } else {
            filter = filters.get(0);
        }
        // Example: stored A with new [B, C] starts at 0 and gives A and B and C; nothing stored
        // with [B, C] starts at 1 and gives B and C.
        int size = filters.size();
        for (int i = start; i < size; i++) {
            filter.and(filters.get(i));
        }
        // The result is serialized back, so the string stays the only stored form and survives
        // JSON transfer.
        customCommFilters = filter.toSerializedString();
    }

    public void addCustomCommFilter(QFilter filter) {
        if (filter == null) {
            return;
        }
        addCustomCommFilter(Collections.singletonList(filter));
    }

    private boolean onlySelLeaf = false;

    public void setOnlySelLeaf(boolean onlySelLeaf) {
        this.onlySelLeaf = onlySelLeaf;
    }

    public boolean isOnlySelLeaf() {
        return onlySelLeaf;
    }

    /**
     * Serialized filter applied only by listFilter; unlike the common filters it does not restrict
     * the tree.
     */
    public String customFilters = null;
    private Long modelId;
    private Long dimensionId;
    private String dimensionNumber;
    private String dimensionName = null;
    private boolean stepLoad = false;
    private String orderBy;
    private boolean multiSelect = true;
    private List<String> selectIds = null;
    private String entityNumber = null;


    private boolean showView = true;

    public boolean isShowView() {
        return showView;
    }

    public void setShowView(boolean showView) {
        this.showView = showView;
    }


    private String showScope;

    public String getShowScope() {
        return showScope;
    }

    public void setShowScope(String showScope) {
        this.showScope = showScope;
    }

    private String showType;

    public String getShowType() {
        return showType;
    }

    public void setShowType(String showType) {
        this.showType = showType;
    }

    private boolean showCustomProperty;

    /**
     * Encodes each entry as "id@scope", for example {101=10} becomes ["101@10"]; it returns null,
     * not an empty list, for empty input.
     */
    @JSONField(serialize = false, deserialize = false)
    protected List<String> toArrays(Map<Long, Integer> selectIds) {
        if (selectIds == null || selectIds.isEmpty()) {
            return null;
        }
        List<String> _selectIds = Lists.newArrayListWithExpectedSize(selectIds.size());
        for (Map.Entry<Long, Integer> entry : selectIds.entrySet()) {
            _selectIds.add(entry.getKey() + "@" + entry.getValue());
        }
        return _selectIds;
    }


    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getDimensionId() {
        return dimensionId;
    }

    /**
     * Clears entityNumber and dimensionNumber so they do not describe the previous dimension;
     * loadData or initBaseParam fills them again.
     */
    public void setDimensionId(Long dimensionId) {
        this.dimensionId = dimensionId;
        this.entityNumber = null;
        this.dimensionNumber = null;
    }

    private transient DynamicObject dimension = null;

    public DynamicObject getDimension() {
            return dimension;
        }

    private void setDimension(@NotNull DynamicObject dimension) {
            this.dimension = dimension;
        }

    private transient DynamicObject rootMember = null;

    private static final String DEFAULT_ORDER = "longnumber";

    public void setRootMember(DynamicObject rootMember) {
        this.rootMember = rootMember;
    }

    public DynamicObject getRootMember() {
        return rootMember;
    }

    public String getDimensionNumber() {
        return dimensionNumber;
    }

    public void setDimensionNumber(String dimensionNumber) {
        this.dimensionNumber = dimensionNumber;
    }

    public String getDimensionName() {
        return dimensionName;
    }

    public void setDimensionName(String dimensionName) {
        this.dimensionName = dimensionName;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    /**
     * For views the id comes from getViewMemberFormId, which returns an empty string unless a
     * subclass overrides it; otherwise the stored entityNumber is returned.
     */
    public String getEntityNumber() {
        if (isView()) {
            return getViewMemberFormId();
        } else {
            return baseEntityNumber();
        }
    }

    public String baseEntityNumber() {
        return entityNumber;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setStepLoad(boolean stepLoad) {
        this.stepLoad = stepLoad;
    }

    public boolean isStepLoad() {
        return stepLoad || getFunctionType() == SHOW_RANGE;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    /**
     * An empty value is replaced by "longnumber" in the field itself on first read, so later reads
     * return the stored default.
     */
    public String getOrderBy() {
        if (StringUtils.isEmpty(orderBy)) {
            orderBy = DEFAULT_ORDER;
        }
        return orderBy;
    }

    public void setSelectIds(List<String> selectIds) {
        this.selectIds = selectIds;
    }

    public List<String> getSelectIds() {
        return selectIds;
    }

    /**
     * Returns null when nothing is selected, because toMap returns null for an empty list.
     */
    @JSONField(serialize = false, deserialize = false)
    public Map<Long, Integer> getSelectedData() {
        return toMap(getSelectIds());
    }

    /**
     * Runs the permission filter before encoding; when every entry is removed or the map is empty,
     * toArrays returns null and selectIds becomes null.
     */
    @JSONField(serialize = false, deserialize = false)
    public void setSelectIds(Map<Long, Integer> selectIds) {
        Map<Long, Integer> _selectIds = filterSelectedData(selectIds);
        this.selectIds = toArrays(_selectIds);
    }

    /**
     * Returns the input map itself when permissions are off or unrestricted. Otherwise it keeps
     * entries that isMember rejects and member entries in the permission set; for example, with
     * permissions {5}, members 5 and 7 and a non-member 9 give {5, 9}.
     */
    protected Map<Long, Integer> filterSelectedData(Map<Long, Integer> selectIds) {
        if (selectIds == null || selectIds.isEmpty()) {
            return Collections.emptyMap();
        }

        if (!isVerifyPermission()) {
            return selectIds;
        }

        Set<Long> _permissionIds = $loadPermission();

        if (_permissionIds == null) {
            return selectIds;
        }

        Map<Long, Integer> _selectIds = Maps.newLinkedHashMapWithExpectedSize(selectIds.size());

        for (Map.Entry<Long, Integer> entry : selectIds.entrySet()) {
            if (isMember(entry.getKey())) {
                //是成员，看权限
                if (_permissionIds.contains(entry.getKey())) {
                    _selectIds.put(entry.getKey(), entry.getValue());
                }
            } else {
                _selectIds.put(entry.getKey(), entry.getValue());
            }
        }

        return _selectIds;
    }

    protected abstract boolean isMember(Long memberId);


    /**
     * Each id gets scope 10; for example {5, 7} is stored as "5@10" and "7@10" if both pass the
     * permission filter.
     */
    @JSONField(serialize = false, deserialize = false)
    public void setSelectIds(Set<Long> selectIds) {
        if (selectIds == null) {
            this.selectIds = null;
        } else {
            Map<Long, Integer> _selectIds = Maps.newLinkedHashMapWithExpectedSize(selectIds.size());
            for (Long selectId : selectIds) {
                _selectIds.put(selectId, 10);
            }
            setSelectIds(_selectIds);
        }
    }

    /**
     * A null id leaves the current selection as it is instead of clearing it.
     */
    @JSONField(serialize = false, deserialize = false)
    public void setSelectId(Long selectId) {
        if (IDUtils.isNull(selectId)) {
            return;
        } else {
            setSelectIds(Collections.singleton(selectId));
        }
    }


    /**
     * Splits each entry on "@": "101@10" becomes 101=10; entries that do not split into exactly
     * two parts are skipped, and entries whose parts do not parse are logged and skipped.
     */
    @JSONField(serialize = false, deserialize = false)
    private Map<Long, Integer> toMap(List<String> selectIds) {
        if (selectIds == null || selectIds.isEmpty()) {
            return null;
        }
        Map<Long, Integer> selectIdMap = Maps.newLinkedHashMapWithExpectedSize(selectIds.size());
        for (String entry : selectIds) {
            String[] parts = entry.split("@");
            if (parts.length == 2) {
                try {
                    Long memberId = Long.valueOf(parts[0]);
                    Integer scope = Integer.valueOf(parts[1]);
                    selectIdMap.put(memberId, scope);
                } catch (Exception ex) {
                    log.error("selectedIds-trans-error:", entry);
                }
            }
        }
        return selectIdMap;
    }


    public void setCustomFilters(String customFilters) {
        this.customFilters = customFilters;
    }

    public String getCustomFilters() {
        return customFilters;
    }

    public QFilter customFilter() {
        if (customFilters != null) {
            return QFilter.fromSerializedString(customFilters);
        }
        return null;
    }

    public boolean isShowCustomProperty() {
        return showCustomProperty;
    }

    public void setShowCustomProperty(boolean showCustomProperty) {
        this.showCustomProperty = showCustomProperty;
    }

    public abstract boolean canShowCustomProperty();

    private Long version = 0L;

    public void setVersion(Long version) {
        this.version = version;
    }

    public Long getVersion() {
        return version;
    }

    /**
     * Throws KDBizException when the model or dimension id is null according to IDUtils.isNull;
     * the dimension is checked only after the model.
     */
    public void check() {
        if (IDUtils.isNull(getModelId())) {
            throw new KDBizException(ResManager.loadKDString("体系不能为空", "AbstractMemberF7Parameter_0", "epm-epbs-common"));
        }

        if (IDUtils.isNull(getDimensionId())) {
            throw new KDBizException(ResManager.loadKDString("维度不能为空", "AbstractMemberF7Parameter_1", "epm-epbs-common"));
        }
    }

    /**
     * Reloads only when a dimension id is set and no dimension is cached or the cached one has a
     * different id. It then copies the entity number, number and name from the dimension and looks
     * up the root member: the member of that entity whose number equals the dimension number
     * within the same model and dimension.
     */
    public void loadData() {
        if (IDUtils.isNotNull(getDimensionId())
                && (getDimension() == null || !getDimensionId().equals(getDimension().getLong("id")))) {
            setDimension(getDimension(getDimensionId()));

            this.entityNumber = getDimension().getString("membermodel");

            this.dimensionNumber = getDimension().getString("number");

            this.dimensionName = getDimension().getString("name");

            QFBuilder builder = new QFBuilder();
            builder.add("model", "=", getModelId());
            builder.add("dimension", "=", getDimensionId());
            builder.add("number", "=", this.getDimensionNumber());

            // Only the id is selected, so rootMember holds just that field.
            rootMember = BusinessDataServiceHelper.loadSingleFromCache(this.entityNumber,
                    "id",
                    builder.toArray());
            // When no root member is found, rootMemberId keeps its earlier value.
            if (rootMember != null) {
                this.rootMemberId = rootMember.getLong("id");
            }
        }
    }

    private List<String> cusRange = null;

    public void setCusRange(List<String> cusRange) {
        this.cusRange = cusRange;
    }

    public List<String> getCusRange() {
        return cusRange;
    }

    @JSONField(serialize = false, deserialize = false)
    public abstract List<ComboItem> getRangeItems();

    private boolean lockRangeSelect = false;

    public void setLockRangeSelect(boolean lockRangeSelect) {
        this.lockRangeSelect = lockRangeSelect;
    }

    public boolean isLockRangeSelect() {
        return lockRangeSelect;
    }

    private boolean showLevel = false;

    public void setShowLevel(boolean showLevel) {
        this.showLevel = showLevel;
    }

    public boolean isShowLevel() {
        return showLevel;
    }

    private boolean showExclude = false;

    public void setShowExclude(boolean showExclude) {
        this.showExclude = showExclude;
    }

    public boolean isShowExclude() {
        return showExclude;
    }

    private Set<Long> excludeMemberIds = null;

    public void setExcludeMemberIds(Set<Long> excludeMemberIds) {
        this.excludeMemberIds = excludeMemberIds;
    }

    public Set<Long> getExcludeMemberIds() {
        return excludeMemberIds;
    }

    /**
     * Null ids are ignored; the set is created on first use and duplicates merge.
     */
    public void addExcludeMemberId(Long memberId) {
        if (IDUtils.isNull(memberId)) {
            return;
        }
        if (excludeMemberIds == null) {
            excludeMemberIds = new HashSet<>();
        }
        excludeMemberIds.add(memberId);
    }

    private boolean showChildren = true;

    public void setShowChildren(boolean showChildren) {
        this.showChildren = showChildren;
    }

    public boolean isShowChildren() {
        return showChildren;
    }

    private boolean includeChildren = true;

    public void setIncludeChildren(boolean includeChildren) {
        this.includeChildren = includeChildren;
    }

    /**
     * Returns false whenever children are hidden, whatever includeChildren holds.
     */
    public boolean isIncludeChildren() {
        if (!isShowChildren()) {
            return false;
        }
        return includeChildren;
    }

    private Long rootMemberId = null;

    public void setRootMemberId(Long rootMemberId) {
        this.rootMemberId = rootMemberId;
    }

    public Long getRootMemberId() {
        return rootMemberId;
    }

    private boolean showCustomPropertyColumn = true;

    public void setShowCustomPropertyColumn(boolean showCustomPropertyColumn) {
        this.showCustomPropertyColumn = showCustomPropertyColumn;
    }

    public boolean isShowCustomPropertyColumn() {
        return showCustomPropertyColumn;
    }

    public abstract String getCustomPropertyValueForm();

    public abstract String getCustomPropertyForm();

    private Long viewId = null;

    /**
     * Clearing the protected isView field together with the view id means a value held for the
     * previous view is not kept.
     */
    public void setViewId(Long viewId) {
        this.viewId = viewId;
        isView = null;
    }

    public Long getViewId() {
        return viewId;
    }

    private boolean enableView = false;

    public void setEnableView(boolean enableView) {
        this.enableView = enableView;
    }

    public boolean isEnableView() {
        return enableView;
    }

    private String defRangeValue = null;

    public void setDefRangeValue(String defRangeValue) {
        this.defRangeValue = defRangeValue;
    }

    /**
     * Stores the number as its decimal string, so both overloads feed the same field.
     */
    public void setDefRangeValue(int defRangeValue) {
        this.defRangeValue = String.valueOf(defRangeValue);
    }

    public String getDefRangeValue() {
        return defRangeValue;
    }

    private String returnClassName = null;

    public void setReturnClassName(String returnClassName) {
        this.returnClassName = returnClassName;
    }

    public String getReturnClassName() {
        return returnClassName;
    }

    private boolean returnAllData = false;

    public void setReturnAllData(boolean returnAllData) {
        this.returnAllData = returnAllData;
    }

    public boolean isReturnAllData() {
        return returnAllData;
    }

    /**
     * Each parsed selection becomes a row keyed by member id, with its scope under "scope" in the
     * row's data map; it returns an empty collection when nothing is selected.
     */
    @JSONField(serialize = false, deserialize = false)
    public ListSelectedRowCollection selectedListRows() {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        Map<Long, Integer> _selectIds = getSelectedData();
        if (_selectIds == null || _selectIds.isEmpty()) {
            return rows;
        }
        for (Map.Entry<Long, Integer> entry : _selectIds.entrySet()) {
            ListSelectedRow row = new ListSelectedRow(entry.getKey());
            if (entry.getValue() != null) {
                Map<String, Object> dataMap = new HashMap<>();
                dataMap.put("scope", entry.getValue());
                row.setDataMap(dataMap);
            }
            rows.add(row);
        }
        return rows;
    }

    protected AbstractMemberF7Parameter() {
    }

    /**
     * The abstract getDimension runs inside this constructor, before any subclass fields are
     * initialized, so subclass implementations must not depend on those fields.
     */
    protected AbstractMemberF7Parameter(@NotNull Long modelId, @NotNull Long dimensionId) {
        initBaseParam(modelId, getDimension(dimensionId));
    }

    protected AbstractMemberF7Parameter(@NotNull Long modelId, @NotNull String dimensionNumber) {
        initBaseParam(modelId, getDimension(modelId, dimensionNumber));
    }

    protected AbstractMemberF7Parameter(@NotNull Long modelId, @NotNull DynamicObject dimension) {
        initBaseParam(modelId, dimension);
    }

    protected AbstractMemberF7Parameter(@NotNull Long modelId, @NotNull DynamicObject dimension, @NotNull String returnClassName) {
        initBaseParam(modelId, dimension);
        setReturnClassName(returnClassName);
    }

    /**
     * Switches to range mode, which also makes isStepLoad return true, shows leaves and keeps the
     * tree uncut.
     */
    public void initF8() {
        this.setFunctionType(SHOW_RANGE);
        this.setShowLeaf(true);
        this.setCutTree(false);
    }

    protected abstract DynamicObject getDimension(@NotNull Long modelId, @NotNull String dimensionNumber);

    protected abstract DynamicObject getDimension(@NotNull Long dimensionId);

    /**
     * Throws when the dimension is null. setDimensionId must run before setDimensionNumber and
     * setEntityNumber because it clears both; the dimension object itself is not cached here, so
     * loadData will still fetch it.
     */
    protected void initBaseParam(@NotNull Long modelId, DynamicObject dimension) {
        if (dimension == null) {
            throw new KDBizException(ResManager.loadKDString("维度信息不能为空", "AbstractMemberF7Parameter_2", "epm-epbs-common"));
        }
        this.setModelId(modelId);
        this.setDimensionId(dimension.getLong("id"));
        this.setDimensionNumber(dimension.getString("number"));
        this.setDimensionName(dimension.getString("name"));
        this.setEntityNumber(dimension.getString("membermodel"));
    }

    public abstract boolean isView();

    public abstract String getF7FormId();

    public abstract String getF8FormId();

    protected Boolean isView = null;

    /**
     * Returns an empty string here; getEntityNumber returns this for views.
     */
    public String getViewMemberFormId() {
        return "";
    }

    private String viewSign = null;

    public void setViewSign(String viewSign) {
        this.viewSign = viewSign;
    }

    public String getViewSign() {
        return viewSign;
    }

}
