// Stand-in for the host API: app of a form. A form number starts with its app's number
// ("epbs_datasource" belongs to app epbs); gives the app's internal id, or null if not installed.
package kd.bos.servicehelper.devportal;

import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;

public class BizAppServiceHelp {
    public static String getAppIdByFormNum(String formNum) {
        int at = formNum == null ? -1 : formNum.indexOf('_');
        if (at <= 0) {
            return null;
        }
        try {
            AppInfo app = AppMetadataCache.getAppInfo(formNum.substring(0, at));
            return app.getId();
        } catch (RuntimeException e) {
            return null;
        }
    }
}
