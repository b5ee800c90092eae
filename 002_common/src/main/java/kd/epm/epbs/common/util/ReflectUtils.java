/*
 * Loads classes, creates instances and invokes methods by name, and turns failures into a
 * KDBizException with a localized message naming the class or the error.
 */
package kd.epm.epbs.common.util;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

import org.apache.commons.lang.ClassUtils;
import org.apache.commons.lang.reflect.MethodUtils;

public class ReflectUtils {

	/**
	 * Class.forName also initializes the class. Only ClassNotFoundException yields false; other
	 * loading errors propagate.
	 */
	public static boolean isClazz(String clazzname) {
		try {
			Class.forName(clazzname);
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}

	public static Class<?> getClazz(String clazzname) {
		try {
			return ClassUtils.getClass(clazzname);
		} catch (ClassNotFoundException e) {
			throw new KDBizException(String.format(ResManager.loadKDString("此类不可用:%s","ReflectUtils_1","epm-epbs-common",new Object[]{}),	clazzname));
		}
	}

	/**
	 * Needs an accessible no-argument constructor. Any failure, including an unknown class, is
	 * rethrown with the same class message.
	 */
	public static <T> T newInstance(String classname) {
		try {
			return (T) getClazz(classname).newInstance();
		} catch (Exception e) {
			throw new KDBizException(String.format(ResManager.loadKDString("此类不可用:%s","ReflectUtils_1","epm-epbs-common",new Object[]{}), classname));
		}
	}

	/**
	 * Only the failure's message text is carried into the thrown exception.
	 */
	public static <T> T invokeMethod(Object obj, String methodname, Object args) {
		try {
			return (T) MethodUtils.invokeMethod(obj, methodname, args);
		} catch (Exception e) {
			throw new KDBizException(String.format(ResManager.loadKDString("方法调用失败:%s","ReflectUtils_1","epm-epbs-common",new Object[]{}),e.getMessage()));
		}
	}
}
