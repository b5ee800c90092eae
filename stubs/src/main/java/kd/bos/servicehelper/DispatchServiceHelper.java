// Stand-in for the host API: calls a service of another app in this process. The app's services
// are reached through its factory class kd.<cloudId>.<appId>.servicehelper.ServiceFactory, whose
// static getService(String serviceName) gives the service object; the method is then called by
// name with the arguments.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public class DispatchServiceHelper {
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... args) {
        String factory = "kd." + cloudId.toLowerCase(Locale.ROOT) + "." + appId.toLowerCase(Locale.ROOT) + ".servicehelper.ServiceFactory";
        Object service;
        try {
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            Class<?> f = Class.forName(factory, true, cl == null ? DispatchServiceHelper.class.getClassLoader() : cl);
            service = f.getMethod("getService", String.class).invoke(null, serviceName);
        } catch (ClassNotFoundException | NoSuchMethodException e) {
            throw new KDException("app " + cloudId + "." + appId + " has no service factory " + factory);
        } catch (IllegalAccessException e) {
            throw new KDException(e.toString());
        } catch (InvocationTargetException e) {
            throw rethrow(e);
        }
        if (service == null) {
            throw new KDException("service " + serviceName + " not found in app " + appId);
        }
        Object[] a = args == null ? new Object[0] : args;
        for (Method m : service.getClass().getMethods()) {
            if (m.getName().equals(methodName) && m.getParameterCount() == a.length && fits(m.getParameterTypes(), a)) {
                try {
                    return m.invoke(service, a);
                } catch (IllegalAccessException e) {
                    throw new KDException(e.toString());
                } catch (InvocationTargetException e) {
                    throw rethrow(e);
                }
            }
        }
        throw new KDException("method " + serviceName + "." + methodName + " with " + a.length + " argument(s) not found in app " + appId);
    }

    private static boolean fits(Class<?>[] types, Object[] args) {
        for (int i = 0; i < types.length; i++) {
            if (args[i] != null && !types[i].isPrimitive() && !types[i].isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    private static RuntimeException rethrow(InvocationTargetException e) {
        Throwable t = e.getCause();
        if (t instanceof RuntimeException) {
            return (RuntimeException) t;
        }
        if (t instanceof Error) {
            throw (Error) t;
        }
        return new KDException(t, new ErrorCode("", String.valueOf(t.getMessage())));
    }
}
