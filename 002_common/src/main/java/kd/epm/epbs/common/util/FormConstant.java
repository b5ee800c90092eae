/*
 * Holds string constants that name forms and entities, parameter keys and permission entities used
 * across the module. AppUtils and ModelUtil write epbs_apptype and epbs_model as literals instead
 * of using these constants, so changing those values here does not reach them.
 */
package kd.epm.epbs.common.util;

public class FormConstant {
    /**
     * Each of these three values is the same text as its constant name.
     */
    public static final String KEY_MODEL_ID = "KEY_MODEL_ID";
    public static final String KEY_MODEL_NUMBER = "KEY_MODEL_NUMBER";
    public static final String KEY_DATASET_ID = "KEY_DATASET_ID";

    // 应用类型
    public static final String FORM_APPTYPE_ENTITY = "epbs_apptype";

    // 参数设置基础资料
    public static final String FORM_COMMONTYPE = "epbs_commontype";

    // 基础预设参数
    public static final String FORM_PRESET_PARAM_ENTITY = "epbs_preset_param";

    // 数据系统
    public static final String FORM_DATA_DATASOURCE = "epbs_datasource";

    // 参数设置
    public static final String FORM_PARAMSETTREE = "epbs_paramsettree";

    // EPBS模型
    public static final String FORM_EPBS_MODEL = "epbs_model";

    // OLAP日志
    public static final String FORM_OLAP_LOG = "epbs_olap_log";
    // 日志跟踪
    public static final String FORM_OLAP_LOG_TRACE = "epbs_olap_log_trace";
    // OLAP日志-成员卡片列表
    public static final String FORM_OLAP_LOG_DIM = "epbs_olap_log_dim";
    // OLAP日志-日志卡片列表
    public static final String FORM_OLAP_LOG_LIST = "epbs_olap_log_list";
    // OLAP日志-错误信息
    public static final String FORM_OLAP_LOG_MSG = "epbs_olap_log_msg";
    // 操作日志
    public static final String FORM_TRACEOPLOG = "epbs_traceoplog";
    // 维度基础模型
    public static final String DIM_EPM_MODEL = "DIM_EPM_MODEL";
    // 应用类型
    public static final String FSP_APPNUM = "FormShowParam_appNum";
    // 维度
    public static final String FSP_DIM = "FormShowParam_dimension";
    public static final String FSP_SHOWFORSPECIAL = "FormShowParam_ShowForSpecialUser";
    //全局参数设置-过滤可以设置的维度范围
    public static final String FSP_DIMENSIONOBJIDS = "FormShowParam_dimensionObjIds";
    //自定义全局过滤设置使用的维度（包含预设维度和扩展维度，单独给自定义参数设置）
    public static final String FSP_DIMOBJIDS = "CustomFilter_DimObjIds";

    /**
     * The value starts with formShowParm, which is spelled differently from the FormShowParam
     * prefix of the FSP_ keys, so a search by that prefix will not find it.
     */
    public static final String PERTIP = "formShowParm_show_unableInfo";

    // 权限分配表单
    public static final String FORM_EPBS_PERM_ROLE = "epbs_perm_role";
    public static final String FORM_EPBS_ROLEORGUSER = "epbs_perm_roleorguser";
    public static final String FORM_EPBS_ROLEUSERORG = "epbs_perm_roleuserorg";
    public static final String FORM_BOS_USERGROUPSTAFF = "bos_usergroupstaff";

    public static final String KEY_SUB_MAIN_TAB = "_submaintab_";

    /**
     * These two values, like bos_usergroupstaff above, carry no epbs_ prefix, unlike the module's
     * own form numbers.
     */
    public static final String PERM_ADMIN_GROUP = "perm_admingroup";
    public static final String PERM_ADMIN_DOMAIN = "perm_admindomain";
    public static final String KEY_MODEL_ADMIN = "epbs_model_admin";

    //功能权限日志
    public static final String KEY_FUNCTIONPERMLOG = "bcm_functionpermlog";

}
