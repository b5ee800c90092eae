/*
 * Maps a service interface name to its implementation class name through a map built once at class
 * load, then asks the type container for that implementation's shared instance.
 */
package kd.epm.epbs.servicehelper;

import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;
import kd.epm.epbs.common.mservice.ServiceFactoryHelper;

/**
 * 描述：单例服务工厂类
 */
public class ServiceFactory {

    protected static Map<String,String> serviceMap =
            ServiceFactoryHelper.getServiceMap("kd.epm.epbs.mservice","kd.epm.epbs.unittest");

    /**
     * 获取service实现类实例
     * @param clzName service接口类名，必须唯一
     * @return 对应实现类的单例实例
     */
    public static Object  getService(String clzName) {
        String serviceClzName = serviceMap.get(clzName);
        // An unknown name fails with an exception that carries the requested name, rather than
        // returning null.
        if (serviceClzName == null) {
            throw new RuntimeException(String.format(
                    ResManager.loadKDString("%s对应的服务实现未找到!!!", "AbstractEpbsServiceFactory_0", "epm-epbs-mservice"), clzName));
        } else {
            // The container, keyed by implementation class name, handles creating and reusing the
            // instance.
            return TypesContainer.getOrRegisterSingletonInstance(serviceClzName);
        }
    }
}
