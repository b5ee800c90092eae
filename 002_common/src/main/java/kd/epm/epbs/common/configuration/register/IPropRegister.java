/*
 * Abstract per-app registry: subclasses store each app's result in res from register, and
 * getResult returns null for an app not yet registered.
 */
package kd.epm.epbs.common.configuration.register;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.epm.epbs.common.configuration.enums.AppConfigPropEnum;

/**
 *    联调类注册器
 */
public abstract class IPropRegister<R> {

    protected Map<String, R> res = new ConcurrentHashMap<>(16);

    protected abstract R register(String appNum, AppConfigPropEnum prop, String defaultClassName);

    public R getResult(String appnum) {
        return res.get(appnum);
    }
}
