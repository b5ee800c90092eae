/*
 * Holds string keys for system parameters, among them the OLAP trace-log retention, query-count
 * and page-size settings; it is not meant to be instantiated.
 */
package kd.epm.epbs.common.constant;

/**
 * 参数相关的常量
 */
public class ParamSettingConstant {

    private ParamSettingConstant() {}
    public static final String EPBS_PARAMVERSION = "epbs_paramversion";
    // 角色模板
    public static final String EPM001 = "EPM001";
    // 参数版本号
    public static final String P004 = "P004";
    // OLAP留痕数据保留条数
    public static final String POlapLogSize = "POlapLogSize";
    // OLAP查询留痕日志记录此数
    public static final String POlapLogMaxQueryCount = "POlapLogMaxQueryCount";
    // OLAP查询留痕日志每页记录条数
    public static final String POlapLogPageSize = "POlapLogPageSize";
}
