// Stand-in for the consuming app: its service factory, where the host's dispatch finds the app's
// services (bgmd is dispatched under the eb app id). Services are the @SDKMsService classes of
// kd.epm.eb.mservice, by alias or interface name.
package kd.epm.eb.servicehelper;

import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.epm.epbs.common.mservice.ServiceFactoryHelper;

public class ServiceFactory {
    private static final Map<String, String> SERVICES = ServiceFactoryHelper.getServiceMap("kd.epm.eb.mservice");

    public static Object getService(String serviceName) {
        String clazz = SERVICES.get(serviceName);
        return clazz == null ? null : TypesContainer.getOrRegisterSingletonInstance(clazz);
    }
}
