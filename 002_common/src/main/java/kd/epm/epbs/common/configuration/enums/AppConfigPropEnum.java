/*
 * Lists configuration entries, each a property key plus the value used when an app's properties
 * lack that key. ConfigurationContext.loadProp reads an entry through IAppConfigProp: it looks up
 * getKey() in the app's cached map and falls back to getDefaultValue().
 */
package kd.epm.epbs.common.configuration.enums;

public enum AppConfigPropEnum implements IAppConfigProp{
    ALL("all","all"),

    USER_SELECT("userselect.classname","")  ,
    /* 当用户实现了{@link kd.epm.epbs.business.log.IOlapStreamPlugin }接口，可覆盖掉默认的*/
    OLAP_LOG_PLUGIN("olaplog.audit.plugin",""),

    /**
     * 留痕列表插件，可通过该配置项覆盖默认的
     */
    OLAP_LOG_LIST_PLUGIN("olaplog.audit.list.plugin","kd.epm.epbs.formplugin.log.OlapLogListPlugin")  ,

   /**
     * 留痕信息插件，可通过该配置项覆盖默认的
     */
    OLAP_LOG_TRACEMSG_PLUGIN("olaplog.audit.tracemsg.plugin","kd.epm.epbs.formplugin.log.OlapDataLogMsgPlugin")  ,

    /**
     * 留痕汇总ES中mapping定义
     */
    OLAP_AUDIT_ESMAPPING_SUMMARY("olaplog.audit.esmapping.summary","")  ,
    /**
     * 留痕数据ES中mapping定义
     */
    OLAP_AUDIT_ESMAPPING_DATA("olaplog.audit.esmapping.data","")  ,

    //模型权限 以下为 模型管理员分配表单增加，可用组织变更。组织模型建议把配置添加到环境的配置中
    PERMITEM_FILE_PATH("permitem.file.path",""),
    /**
     * An empty default means loadProp yields an empty string unless the app's properties set this
     * key.
     */
    MODEL_ADMIN_DISTRIBUTE_FORM("model.admin.distribute.form",""),// 新表单内码 用来覆盖 原表单的分支逻辑
    MODEL_FORM("model.form",""),

    //联调
    APP_CONFIGFILE_MAPPING("app.configfile.mapping",""),
    ;

    private String key;
    private String defaultValue;

    AppConfigPropEnum(String key, String defaultValue) {
        this.key = key;
        this.defaultValue = defaultValue;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public String getDefaultValue() {
        return defaultValue;
    }

    /**
     * Enum constants are shared single instances, so a default set here applies to every later
     * loadProp call that falls back to it.
     */
    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }
}
