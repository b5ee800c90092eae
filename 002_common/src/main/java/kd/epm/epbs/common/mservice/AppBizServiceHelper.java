/*
 * Routes calls to other apps' business microservices through DispatchServiceHelper, working out
 * for each app type the cloud number and app id the dispatcher needs. The context overload always
 * targets the common service and method named in EpbsBizCommonMsService. The enum overloads take
 * the service and method names from AppBizServiceEnum. getCloudNum and getAppId remap two app
 * types before any call is dispatched.
 */
package kd.epm.epbs.common.mservice;

import java.util.Locale;
import java.util.Objects;

import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.epbs.common.bean.EpbsContext;
import kd.epm.epbs.common.ds.DataConnectCacheUtil;
import kd.epm.epbs.common.enums.AppBizServiceEnum;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.CloudTypeEnum;

public class AppBizServiceHelper {

    public static <T> EpbsContext<T> invokeBizService(AppTypeEnum appType, EpbsContext<Object> context) {
        EpbsContext<T> result = null;
        try {
            result = (EpbsContext<T>) DispatchServiceHelper.invokeBizService(getCloudNum(appType),
                    getAppId(appType), EpbsBizCommonMsService.BizCommonMsService,
                    EpbsBizCommonMsService.BizCommonMethod, new Object[]{context});
        } catch (Exception e) {
            // Failures propagate unless the unit-test flag is set; in that case the exception is
            // swallowed and null is returned.
            if (!DataConnectCacheUtil.isUnittest()) {
                throw e;
            }
        }
        return result;
    }

    public static <T> T invokeBizService(AppBizServiceEnum appBizService, Object... param) {
        return invokeBizService(appBizService.getAppType(), appBizService, param);
    }

    public static <T> T invokeBizService(AppTypeEnum appType, AppBizServiceEnum appBizService, Object... param) {
        return (T) DispatchServiceHelper.invokeBizService(getCloudNum(appType),
                getAppId(appType), appBizService.getServiceName(), appBizService.getMethodName(), param);
    }

    private static String getCloudNum(AppTypeEnum appType) {
        AppInfo appInfo = AppMetadataCache.getAppInfo(appType.getAppId());
        // Lower-casing with Locale.ROOT keeps the cloud number independent of the default locale.
        String cloudNum = appInfo.getCloudNum().toLowerCase(Locale.ROOT);
        // The CM app is always dispatched under the FI cloud, whatever cloud number its metadata
        // holds.
        if (Objects.equals(AppTypeEnum.CM.getAppId(), appInfo.getAppId())) {
            cloudNum = CloudTypeEnum.FI.name().toLowerCase(Locale.ROOT);
        }
        return cloudNum;
    }

    private static String getAppId(AppTypeEnum appType) {
        // BGMD calls go to the EB app id, while getCloudNum still looks up BGMD's own app
        // metadata.
        if (AppTypeEnum.BGMD == appType) {
            return AppTypeEnum.EB.getAppId();
        }
        return appType.getAppId();
    }
}
