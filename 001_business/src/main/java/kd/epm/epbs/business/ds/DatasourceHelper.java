package kd.epm.epbs.business.ds;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.common.ds.DataConnectCacheUtil;
import kd.epm.epbs.common.util.EncryptUtils;

public class DatasourceHelper {
    private DatasourceHelper() {
    }

    /**
     * Points the current account's data sources at a new OLAP server: address, port and the URL
     * built from them as the edit form builds it, user name and password encrypted as the edit form
     * stores them. Cached connections of those sources are dropped.
     */
    public static void updateDataSource(String serverAddress, String port, String username, String password) {
        if (StringUtils.isEmpty(serverAddress) || StringUtils.isEmpty(port) || StringUtils.isEmpty(username)
                || StringUtils.isEmpty(password)) {
            throw new KDBizException(ResManager.loadKDString("服务地址、端口、用户名和密码均不能为空。",
                    "DatasourceHelper_0", "epm-epbs-business"));
        }
        DynamicObject[] sources = BusinessDataServiceHelper.load("epbs_datasource",
                "id,serveraddress,port,dataconnect,username,password",
                new QFilter("accountid", "=", RequestContext.get().getAccountId()).toArray());
        if (sources.length == 0) {
            throw new KDBizException(ResManager.loadKDString("当前数据中心没有多维数据源。",
                    "DatasourceHelper_1", "epm-epbs-business"));
        }
        List<Object> ids = new ArrayList<>(sources.length);
        for (DynamicObject ds : sources) {
            ds.set("serveraddress", serverAddress);
            ds.set("port", port);
            ds.set("dataconnect", "http://" + serverAddress + ":" + port + "/bos-olap-webserver/services/httpolap");
            ds.set("username", EncryptUtils.aesEncrypt(username));
            ds.set("password", EncryptUtils.aesEncrypt(password));
            ids.add(ds.getPkValue());
        }
        SaveServiceHelper.save(sources);
        DataConnectCacheUtil.clearDataSourceCache(ids);
    }
}
