/*
 * Handles a web API call that reads server address, port, user name and password from the request,
 * passes them to DatasourceHelper.updateDataSource and reports the outcome in an ApiResult. After
 * a successful update it writes an operation log entry that names the caller's userId.
 */
package kd.epm.epbs.webapi.datasource;

import java.util.Map;

import kd.bos.bill.AbstractBillWebApiPlugin;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.epm.epbs.business.ds.DatasourceHelper;
import kd.epm.epbs.common.util.OperationLogUtil;

public class DataSourceApiPlugin extends AbstractBillWebApiPlugin {
    public ApiResult doCustomService(Map<String, Object> params) {
        ApiResult result = new ApiResult();
        try {
            // If any of the four keys is absent, get returns null and toString throws, so the
            // catch turns this into a failed result.
            DatasourceHelper.updateDataSource(params.get("serveraddress").toString(),
                    params.get("port").toString(), params.get("username").toString(), params.get("password").toString());
            result.setSuccess(true);
        } catch (Exception e) {
            result.setSuccess(false);
            // The exception message fills both the error code and the message.
            result.setErrorCode(e.getMessage());
            result.setMessage(e.getMessage());
        }
        // Only a change that was made is logged.
        if (result.getSuccess()) {
            OperationLogUtil.writeLog("epbs_datasource",ResManager.loadKDString("MC申请数据源配置修改","DataSourceApiPlugin_0",
                    "epm-epbs-webapi",new Object[0]),
                    String.format(ResManager.loadKDString("%s用户修改MC数据源配置",
                            "DataSourceApiPlugin_1","epm-epbs-webapi",new Object[0]),params.get("userId")));
        }
        return result;
    }
}
