/*
 * Scans the given packages for classes annotated with SDKMsService and builds a map from service
 * alias to fully qualified class name. Classes also marked SDKIgnore are skipped, and a blank
 * alias is derived from the class itself. Any scan failure is logged, and the entries collected so
 * far are returned, so a caller may get a partial or empty map.
 */
package kd.epm.epbs.common.mservice;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.util.StringUtils;
import kd.epm.epbs.common.annotation.SDKIgnore;
import kd.epm.epbs.common.annotation.SDKMsService;

import org.reflections.Reflections;
import org.reflections.scanners.TypeAnnotationsScanner;
import org.reflections.util.ConfigurationBuilder;

public class ServiceFactoryHelper {
    private static final Log log = LogFactory.getLog(ServiceFactoryHelper.class);

    public static Map<String, String> getServiceMap(String... packageName) {
        Map<String, String> serviceMap = new HashMap<>(16);
        try {
            Reflections reflections = new Reflections(new ConfigurationBuilder()
                    .forPackages(packageName)
                    .addScanners(new TypeAnnotationsScanner()));
            Set<Class<?>> types = reflections
                    .getTypesAnnotatedWith(SDKMsService.class);
            types.forEach(type -> {
                // 带有SDKIgnore的ms不注册
                if (!type.isAnnotationPresent(SDKIgnore.class)) {
                    String alias = type.getAnnotation(SDKMsService.class).alias();
                    // With no alias given, upgrade services keep their own simple name. Other
                    // classes take their interface's name when they implement exactly one; for
                    // example, a class implementing only EpbsBizCommonMsService registers as
                    // "EpbsBizCommonMsService". With zero or several interfaces, the class's
                    // simple name is used.
                    if (StringUtils.isEmpty(alias)) {
                        if (IUpgradeService.class.isAssignableFrom(type)) {
                            alias = type.getSimpleName();
                        } else {
                            Class<?>[] interfaces = type.getInterfaces();
                            if (interfaces.length == 1) {
                                alias = interfaces[0].getSimpleName();
                            } else {
                                alias = type.getSimpleName();
                            }
                        }
                    }
                    // On a duplicate alias the later put replaces the earlier one, following the
                    // order the scan returns types.
                    serviceMap.put(alias, type.getName());
                }
            });
        } catch (Exception e) {
            log.error(e);
        }
        return serviceMap;
    }
}
