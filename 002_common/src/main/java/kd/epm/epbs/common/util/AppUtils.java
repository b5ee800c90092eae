/*
 * Reads the application type numbers from the epbs_apptype entity once and keeps them in the
 * global common cache, then derives enum values or app ids from that list. removeCache drops the
 * cached list so that the next read queries the entity again.
 */
package kd.epm.epbs.common.util;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.cache.helper.GlobalCacheServiceHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;

public class AppUtils {
    private static final String FLAG_CACHE = "epbs_apptype_cache";


    public static Collection<String> getAppNumsCache() {
        // getOrLoad runs the query only when the key is absent, so later changes to epbs_apptype
        // are not seen until removeCache is called.
        return GlobalCacheServiceHelper.getCommonCache().getOrLoad(FLAG_CACHE, () -> {
            return QueryServiceHelper.query("epbs_apptype", "number", null)
                    .stream().map(e -> e.getString("number"))
                    .collect(Collectors.toList());
        });
    }

    public static void removeCache() {
        GlobalCacheServiceHelper.getCommonCache().invalidateByKey(FLAG_CACHE);
    }

    public static Collection<AppTypeEnum> getAppTypesCache() {
        return AppUtils.getAppNumsCache().stream().map(e -> AppTypeEnum.getEnumByAppnum(e.toLowerCase(Locale.ROOT))).collect(Collectors.toList());
    }

    public static Collection<String> getAppNumsByMetadataCache() {
        Collection<String> list = AppUtils.getAppNumsCache();
        List<AppInfo> appInfos = Lists.newArrayListWithCapacity(list.size());
        for (String appnum : list) {
            // A number whose metadata lookup throws is dropped, so the result can be shorter than
            // the cached list.
            try {
                AppInfo appInfo = AppMetadataCache.getAppInfo(appnum);
                appInfos.add(appInfo);
            } catch (Exception e) {
                // apps without metadata are skipped
            }
        }
        return appInfos.stream().map(e -> e.getAppId()).collect(Collectors.toList());
    }

}
