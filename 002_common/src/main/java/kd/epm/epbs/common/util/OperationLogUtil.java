/*
 * Writes application operation logs under the app id "epbs" through the platform log service.
 * createLogInfo fills in user, org, time and client details from the current request context, and
 * buildLogInfo adds the form, the operation name and the description.
 */
package kd.epm.epbs.common.util;

import kd.bos.context.RequestContext;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.epbs.common.cache.MemberReader;

import org.apache.commons.lang.StringUtils;

public class OperationLogUtil {

    private static final String APP_ID = "epbs";

    public static void writeLog(String formId, String opName, String opDescription) {
        writeLog(formId,opName,opDescription,null);
    }

    /**
     * formId is stored as the log's business object id.
     */
    public static void writeLog(String formId, String opName, String opDescription,Long modelId) {
        ILogService logService = (ILogService) ServiceFactory.getService(ILogService.class);
        AppLogInfo logInfo = buildLogInfo(opName, opDescription, formId, modelId);
        logService.addLog(logInfo);
    }

    public static AppLogInfo createLogInfo() {
        RequestContext rc = RequestContext.get();
        AppLogInfo logInfo = new AppLogInfo();
        logInfo.setUserID(rc.getCurrUserId());
        logInfo.setOrgID(rc.getOrgId());
        logInfo.setOpTime(TimeServiceHelper.now());
        // Client type and client name both take the request's client value.
        logInfo.setClientType(rc.getClient());
        logInfo.setClientIP(rc.getLoginIP());
        logInfo.setClientName(rc.getClient());
        return logInfo;
    }

    private static AppLogInfo buildLogInfo(String opName, String opDescription, String bizEntityNumber,Long modelId) {
        AppLogInfo logInfo = createLogInfo();
        logInfo.setBizAppID(APP_ID);
        logInfo.setBizObjID(bizEntityNumber);
        logInfo.setOpName(opName);
        String jointDesc = opDescription;
        // When modelId is set and its model number is found, the description is prefixed with that
        // number and a space; for example, number M01 and description Save give "M01 Save".
        // Otherwise the description is kept as given.
        if (IDUtils.isNotNull(modelId)) {
            String modelNumber = MemberReader.findModelSNumberById(modelId);
            if (StringUtils.isNotEmpty(modelNumber))
                jointDesc = modelNumber + " " + opDescription;
        }
        logInfo.setOpDescription(jointDesc);
        return logInfo;
    }
}
