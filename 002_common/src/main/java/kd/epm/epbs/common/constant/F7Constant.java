/*
 * Holds shared string keys and integer positions for the F7 member-selection forms: page-cache
 * keys, keys of form controls, field names for member queries and column positions within
 * flat-list rows. Every member is a public static final constant, so the class carries no state.
 */
package kd.epm.epbs.common.constant;

/**
 * 静态参数
 */
@SuppressWarnings("all")
public class F7Constant {
    /**
     * F7 List参数
     */
    public static final String F7_PARAMETER = "Member_F7_Param";
    /**
     * Companion key to F7_PARAMETER, under which that parameter's class name goes.
     */
    public static final String F7_PARAMETER_CLASS_NAME = "Member_F7_Param_ClassName";

    /**
     * F7列表缓存(列表/树型/属性 通用缓存)
     */
    public static final String F7_CACHE = "Member_F7_Cache";
    /**
     * Class-name and version keys that go with the F7_CACHE entry.
     */
    public static final String F7_CACHE_CLASS_NAME = "Member_F7_Cache_ClassName";
    public static final String F7_CACHE_VERSION = "Member_F7_Cache_Version";
    /**
     * 节点缓存查询
     */
    public static final String NODE_CACHE_SELECT = "NODE_MEMBER_CACHE_SELECT";
    /**
     * 平铺缓存查询
     */
    public static final String LIST_CACHE_SELECT = "LIST_MEMBER_CACHE_SELECT";
    /**
     * 树搜索缓存
     */
    public static final String TREE_CACHE_SEARCH = "TREE_CACHE_SEARCH";

    /**
     * 属性搜索缓存
     */
    public static final String PROPERTY_CACHE_SEARCH = "PROPERTY_CACHE_SEARCH";



    public static final String F7_VIEW = "view";//主视图
    /**
     * Groups the main view key with "viewpanel", the dimension-template display, so both controls
     * can be handled as one set.
     */
    public static final String[] F7_VIEW_SHOW = {"view","viewpanel"};//主视图、纬度模板展示界面
    /**
     * The key string is "lefttree", not the constant's name; binding a control needs the string.
     */
    public static final String LEAF_TREE = "lefttree";// 节点树
    public static final String LEAF_TREE_PROPERTY = "treeproperty";// 是否显示属性

    public static final String LEAF_TREE_PROPERTY_AP = "tabproperty";// 是否显示属性（在成员页签中）

    public static final String RANGE_LIST = "entryentity";//已选集合
    public static final String CHECKBOX_SHOW_DISABLE = "cbshowdisable";
    public static final String CHECKBOX_CHILDREN = "cbchildren";// 是否显示下级
    public static final String COMBO_SHOW_TYPE = "showtype";
    public static final String COMBO_SHOW_SCOPE = "showscope";
    public static final String COMBO_SHOW_LEVEL = "level";//树展示层次
    public static final String CHECKBOX_EXCLUDE = "exclude";// 是否包含下级
    public static final String SEARCH_LIST = "searchlist";
    public static final String SEARCH_LIST_UP = "listup";
    public static final String SEARCH_LIST_DOWN = "listdown";
    public static final String ENTRY_LIST = "billlistap"; // rangetypeAp 选择方式 列表后台封装
    public static final String ENTRY_VIEW_LIST = "viewmembers"; //视图模板中视图list控件
    public static final String RIGHT_F7SELECT = "rightselect"; // 页签中F7select
    public static final String SEARCH_TREE = "treesearch";
    public static final String BTN_TREE_SEARCH_UP = "treeup";
    public static final String BTN_TREE_SEARCH_DOWN = "treedown";
    public static final String SEARCH_PROPERTY = "propertysearch";
    public static final String BTN_PROPERTY_SEARCH_UP = "propertyup";
    public static final String BTN_PROPERTY_SEARCH_DOWN = "propretydown";
    public static final String BTN_SUBMIT = "btn_sure";//提交按钮
    public static final String BTN_CANCEL = "btncancel";
    public static final String BTN_MOVE_UP = "btn_moveup";
    public static final String BTN_MOVE_DOWN = "btn_movedown";
    public static final String BTN_REMOVE = "btn_remove";
    public static final String BTN_CLEAR_SELECTED = "btn_clearselected";
    public static final String PARENT_MEMBER = "parent";
    public static final String CHECK_BOX_FLOAT = "chkfloat";//是否浮动成员
    public static final String CHECK_BOX_ADDNEW = "chkaddnew";//是否新增下级成员
    public static final String CAPTION = "caption";

    /**
     * 树
     */
    // 树的所有成员、变体、属性数据存放的缓存Key
    public static final String CACHE_TREE_MEMBER_NODE_DATA = "CACHE_F7_TREE_MEMBER_NODE_DATA";
    /**
     * Unlike the member and variant keys, the property key's value has no F7 segment, so code must
     * use these constants rather than build the names by pattern.
     */
    public static final String CACHE_TREE_VAR_NODE_DATA = "CACHE_F7_TREE_VAR_NODE_DATA";
    public static final String CACHE_TREE_PROPERTY_NODE_DATA = "CACHE_TREE_PROPERTY_NODE_DATA";

    // 树的所有成员、变体、属性数据存放的缓存Key
    public static final String CACHE_TREE_ALL = "CACHE_TREE_ALL";
    // 树的选中成员、变体、属性数据存放的缓存Key
    public static final String CACHE_TREE_SELECTED = "CACHE_TREE_SELECTED";
    // 在平铺展示中 选中成员属性的行号存储key
    public static final String CACHE_LIST_ROW_INDEX = "CACHE_LIST_ROW_INDEX";

    /**
     * 默认F7查询维度字段
     */
    public static final String DIMENSION_FIELDS = "id,name,number,membermodel,shortnumber";// epbs_member
    /**
     * Single field names for member data; id, number and name also appear in the comma-separated
     * DIMENSION_FIELDS string, so changing one here does not change that list.
     */
    public static final String DEFAULT_FIELD_ID = "id";
    public static final String DEFAULT_FIELD_M_ID = "mid";
    public static final String DEFAULT_FIELD_NUMBER = "number";
    public static final String DEFAULT_FIELD_NAME = "name";
    public static final String DEFAULT_FIELD_MEMBER_ID = "memberid";
    public static final String DEFAULT_FIELD_PARENT_ID = "pid";
    public static final String DEFAULT_FIELD_PARENT = "parent.id";
    public static final String DEFAULT_FIELD_SCOPE = "scope";
    public static final String DEFAULT_FIELD_SCOPE_LEVEL = "scopelevel";
    public static final String DEFAULT_FIELD_VIEW_ID = "viewid";
    public static final String DEFAULT_FIELD_TYPE = "type";
    public static final String DEFAULT_FIELD_USE = "use";
    public static final String DEFAULT_SOURCE_FIELD = "membersource";
    public static final String DEFAULT_LEAF_FIELD = "isleaf";
    public static final String DEFAULT_FIELD_LONG_NUMBER = "longnumber";
    public static final String DEFAULT_FIELD_PROP_ID = "propid";
    public static final String DEFAULT_FIELD_PROP_NUMBER = "propnumber";
    public static final String DEFAULT_FIELD_PROP_NAME = "propname";
    public static final String DEFAULT_FIELD_HAS_AGG = "isagg";
    /**
     * Same string as CHECKBOX_EXCLUDE; that constant names a form control, this one a data field.
     */
    public static final String DEFAULT_FIELD_EXCLUDE = "exclude";
    public static final String DEFAULT_CAN_CHECKED = "chk";

    public static final String DEFAULT_LONG_NAME = "lna";

    /**
     * 模型ID
     */
    public static final String KEY_MODEL_ID = "KEY_MODEL_ID";
    /**
     * Keys for the model and for the dimension id, name and number, written in camel case unlike
     * the lower-case field names above.
     */
    public static final String MODEL = "model";
    public static final String DIMENSIONID = "dimensionId";
    public static final String DIMENSIONNAME = "dimensionName";
    public static final String DIMENSIONNUMBER = "dimensionNumber";

    /**
     * These arrays reference the field constants, so DEFAULT_SHOW_FIELDS is {"number","name"},
     * while SHOW_NUMBER and SHOW_NAME each hold one of them.
     */
    public static final String[] DEFAULT_SHOW_FIELDS = {DEFAULT_FIELD_NUMBER, DEFAULT_FIELD_NAME};
    public static final String[] SHOW_NUMBER = {DEFAULT_FIELD_NUMBER};
    public static final String[] SHOW_NAME = {DEFAULT_FIELD_NAME};

    /**
     * F7平铺列表返回参数
     */
    public static final String PROPERTY_KEY = "property_";

    /**
     * Positions in a row of the flat F7 list: id 0, number 1, name 2, scope 3, type 4, longnumber
     * 5, level 6, exclude 7. A column is read by indexing the row with these, so the order must
     * match how rows are filled.
     */
    public static final int ID_INDEX = 0;
    public static final int NUMBER_INDEX = 1;
    public static final int NAME_INDEX = 2;
    public static final int SCOPE_INDEX = 3;
    public static final int TYPE_INDEX = 4;
    public static final int LONGNUMBER_INDEX = 5;
    public static final int LEVEL_INDEX = 6;
    public static final int EXCLUDE_INDEX = 7;

    /**
     *  类型：1维度成员;2属性
     */
    public static final String TYPE_INDEX_MEMBER = "1";
    /**
     * These are values held in the type column, not positions; TYPE_INDEX (4) is where that column
     * sits in a row.
     */
    public static final String TYPE_INDEX_PROPERTY = "2";

}
