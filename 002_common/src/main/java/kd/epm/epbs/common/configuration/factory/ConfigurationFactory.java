/*
 * Loads an app's settings from two classpath property files under the app's folder and merges them
 * into one read-only map, which ConfigurationContext caches per app. The SDK file is applied
 * second, so its values replace those of the plain file on any shared key.
 */
package kd.epm.epbs.common.configuration.factory;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 配置解析器 ，读取应用下的 epbs.properties 与 epbs_sdk.properties 文件，解析为map
 */
public class ConfigurationFactory implements IConfigurationFactory{
    private static final Log LOG = LogFactory.getLog(ConfigurationFactory.class);

    protected static final ConfigurationFactory INSTANCE = new ConfigurationFactory();

    private ConfigurationFactory() {
    }

    @Override
    public Map<String, String> init(String appNum) {
        // For app "plm" the paths are plm/epbs.properties and plm/epbs_sdk.properties; a missing
        // file adds nothing, so if both are absent the result is an empty map.
        Map<String, String> map = readFileProps(appNum + "/" + "epbs.properties");
        Map<String, String> sdkMap = readFileProps(appNum + "/" + "epbs_sdk.properties");
        map.putAll(sdkMap);
        return Collections.unmodifiableMap(map);
    }

    /**
     * 读取文件，key = value
     *
     * @param path path
     * @return Map
     */
    public static Map<String, String> readFileProps(String path) {
        Map<String, String> map = new HashMap<>(16);
        // A missing resource gives a null stream and leaves the map empty; an IOException is
        // logged rather than thrown, so callers always receive a map.
        try (InputStream resourceAsStream = ConfigurationFactory.class.getClassLoader().getResourceAsStream(path)) {
            if (resourceAsStream != null) {
                Properties props = new Properties();
                props.load(resourceAsStream);
                props.forEach((k, v) -> {
                    // Keys and values are trimmed, so a line such as " a = b " is stored as a=b.
                    map.put(k.toString().trim(), v.toString().trim());
                });
            }
        } catch (IOException e) {
            LOG.error("", e);
        }
        return map;
    }

}
