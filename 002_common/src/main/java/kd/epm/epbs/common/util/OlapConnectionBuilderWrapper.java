/*
 * Assembles an OLAP connection string from optional settings and a datasource record, then creates
 * a connection that carries the datasource's decrypted credentials. Settings are applied through
 * the setters before getOlapConnection is called. The no-argument form looks the datasource up by
 * cube number and modelId. The connection is returned unopened, so the caller opens and closes it.
 */
package kd.epm.epbs.common.util;

import kd.bos.lang.Lang;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.OlapConnectionStringBuilder;
import kd.bos.util.StringUtils;
import kd.epm.epbs.common.ds.DataConnectCacheUtil;
import kd.epm.epbs.common.ds.DatasourceModel;

public class OlapConnectionBuilderWrapper {
    /**
     * Provider and forTest have defaults, and the other settings stay null until set.
     */
    private String provider = "kingdee.olap.Shrek";
    private String modelCube;
    private String forTest = "false";
    private Boolean nestedOpenClose;
    private String applicationName;
    private String connectionString;
    private String tenantId;
    private Integer timeout;
    private Long modelId;
    public OlapConnectionBuilderWrapper(String modelCube) {
        this.modelCube = modelCube;
    }
    public OlapConnectionBuilderWrapper(){}

    public void setProvider(String provider){ this.provider = provider;}
    public void setModelCube(String modelCube){ this.modelCube = modelCube;}
    public void setForTest(String forTest){ this.forTest = forTest;}
    public void setNestedOpenClose(Boolean nestedOpenClose){this.nestedOpenClose = nestedOpenClose;}
    public void setApplicationName(String applicationName){this.applicationName = applicationName;}
    public void setConnectionString(String connectionString){this.connectionString = connectionString;}
    public void setTenantId(String tenantId){this.tenantId = tenantId;}
    public void setTimeout(Integer timeout){this.timeout = timeout;}
    public void setModelId(Long modelId){ this.modelId = modelId;}

    /**
     * modelId may be null; it is passed to the cache lookup as is.
     */
    public OlapConnection getOlapConnection(){
        DatasourceModel ds = DataConnectCacheUtil.getDataSourceCache(this.modelCube, modelId);
        return getOlapConnection(ds);
    }

    /**
     * ds must be non-null. Optional settings that are null or empty are skipped, so the builder
     * keeps its own values for them. Provider, catalog, test flag, language and address are set on
     * every call.
     */
    public OlapConnection getOlapConnection(DatasourceModel ds){
        OlapConnectionStringBuilder connBuilder = new OlapConnectionStringBuilder();
        connBuilder.setProvider(this.provider);
        if(nestedOpenClose != null)
            connBuilder.setNestedOpenClose(nestedOpenClose);
        if(StringUtils.isNotEmpty(applicationName))
            connBuilder.setApplicationName(applicationName);
        if(StringUtils.isNotEmpty(connectionString)) {
            connBuilder.setConnectionString(connectionString);
        }
        if(StringUtils.isNotEmpty(tenantId))
            connBuilder.setTenantId(tenantId);
        if(timeout != null)
            connBuilder.setTimeout(timeout);
        connBuilder.setInitialCatalog(this.modelCube);
        connBuilder.setForTest(forTest);
        // True for zh_CN or zh_TW, so those locales send "zh" and every other locale sends "en".
        boolean isChina = !(!Lang.get().equals(Lang.zh_CN)&&!Lang.get().equals(Lang.zh_TW));
        connBuilder.setLanguage(isChina?"zh":"en");
        connBuilder.setDataSource(ds.getAddress());
        OlapConnection conn = new OlapConnection(connBuilder.toString());

        // 数据源中的用户名和密码均为aes加密存储
        conn.setUserName(EncryptUtils.aesDecrypt(ds.getUsername()));
        conn.setPassword(EncryptUtils.aesDecrypt(ds.getPassword()));

        return conn;
    }

}
