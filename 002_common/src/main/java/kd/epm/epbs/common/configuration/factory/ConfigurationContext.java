package kd.epm.epbs.common.configuration.factory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.epm.epbs.common.configuration.enums.AppConfigPropEnum;
import kd.epm.epbs.common.configuration.enums.IAppConfigProp;
import kd.epm.epbs.common.enums.AppTypeEnum;

/**
 * 上下文类， 单例
 */
public class ConfigurationContext {
    /**
     * Holds one map per appNum; an app with no config files is cached as an empty map.
     */
    private  Map<String, Map<String, String>> configCache = new ConcurrentHashMap<>(16);
    public static final ConfigurationContext INSTANCE = new ConfigurationContext();

    public IConfigurationFactory factory = ConfigurationFactory.INSTANCE;

    private ConfigurationContext() {
    }

    /**
     * 加载配置
     *
     * @param appNum 应用 AppTypeEnum.getAppNum()
     * @param prop 配置项
     * @return 配置值，未配置时为默认值
     */
    public String loadProp(String appNum, IAppConfigProp prop) {
        // Double-checked: the unlocked check keeps the common path lock-free, and the inner check
        // makes each app load only once.
        if (!this.configCache.containsKey(appNum)) {
            synchronized (ConfigurationFactory.class) {
                if (!this.configCache.containsKey(appNum)) {
                    Map<String, String> init = this.factory.init(appNum);
                    // No own config: borrow another app's map through the EPBS mapping entry. EPBS
                    // itself has nothing to borrow from, so its empty map is kept as it is.
                    if (init.isEmpty() && !AppTypeEnum.EPBS.getAppNum().equals(appNum)) {
                        // 本应用无配置时，按映射关系联调
                        String mapping = this.loadProp(AppTypeEnum.EPBS.getAppNum(), AppConfigPropEnum.APP_CONFIGFILE_MAPPING);
                        // Entries look like "plm:epm-act;sc:epm-act"; with the default "" no entry
                        // matches, so init stays empty.
                        String[] split = mapping.split(";");
                        // plm:epm-act ;sc:epm-act
                        for (String t : split) {
                            String[] pair = t.split(":");
                            AppTypeEnum appenum;
                            // Only "app:target" pairs whose left side matches appNum, ignoring
                            // case and spaces, are used. If several match, the last one wins.
                            if (pair.length == 2 && pair[0].trim().equalsIgnoreCase(appNum) && (appenum = AppTypeEnum.getEnumByAppnum(pair[1])) != null) {
                                // 本地联调  plm的表现为，匹配不到，追加匹配实现类为epm-act的
                                init = this.configCache.computeIfAbsent(appenum.getAppNum(), k -> this.factory.init(appenum.getAppNum()));
                            }
                        }
                    }
                    // Stored even when empty, so the files are read only once per app.
                    this.configCache.put(appNum, init);
                }
            }
        }
        // A key missing from the file falls back to the enum default.
        return this.configCache.get(appNum).getOrDefault(prop.getKey(), prop.getDefaultValue());
    }
}
