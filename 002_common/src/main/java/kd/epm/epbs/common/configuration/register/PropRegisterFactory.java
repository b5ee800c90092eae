package kd.epm.epbs.common.configuration.register;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.epm.epbs.common.configuration.annotation.ConfigRegister;
import kd.epm.epbs.common.configuration.enums.AppConfigPropEnum;
import kd.epm.epbs.common.configuration.factory.ConfigurationContext;
import kd.epm.epbs.common.enums.AppTypeEnum;

/**
 * Creates each register once and fills it for every app: for each key of its ConfigRegister the
 * app's configured value is passed to register, and the result is kept under the app number.
 */
public class PropRegisterFactory {
    private static final Map<Class<?>, IPropRegister<?>> INSTANCES = new ConcurrentHashMap<>(8);

    private PropRegisterFactory() {
    }

    public static <T extends IPropRegister<?>> T createInstance(Class<T> clazz) {
        return clazz.cast(INSTANCES.computeIfAbsent(clazz, PropRegisterFactory::fill));
    }

    private static <R> IPropRegister<R> fill(Class<?> clazz) {
        IPropRegister<R> register;
        try {
            register = (IPropRegister<R>) clazz.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        ConfigRegister ann = clazz.getAnnotation(ConfigRegister.class);
        AppConfigPropEnum[] props = ann == null ? new AppConfigPropEnum[]{AppConfigPropEnum.ALL} : ann.value();
        for (AppTypeEnum app : AppTypeEnum.values()) {
            for (AppConfigPropEnum prop : props) {
                String value = ConfigurationContext.INSTANCE.loadProp(app.getAppNum(), prop);
                R r = register.register(app.getAppNum(), prop, value);
                if (r != null) {
                    register.res.put(app.getAppNum(), r);
                }
            }
        }
        return register;
    }
}
