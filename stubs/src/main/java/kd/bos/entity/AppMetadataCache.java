// Stand-in for the host API: the installed apps, read from host/apps.json on the classpath.
package kd.bos.entity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import kd.bos.exception.KDBizException;

public class AppMetadataCache {
    private static volatile List<AppInfo> apps;

    private static List<AppInfo> apps() {
        if (apps == null) {
            try (InputStream in = AppMetadataCache.class.getClassLoader().getResourceAsStream("host/apps.json")) {
                apps = JSON.parseObject(in, StandardCharsets.UTF_8, new TypeReference<List<AppInfo>>() { }.getType());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return apps;
    }

    /** The app whose number (or internal id) is given; an app that is not installed throws. */
    public static AppInfo getAppInfo(String appNumOrId) {
        for (AppInfo a : apps()) {
            if (a.getAppId().equalsIgnoreCase(appNumOrId) || a.getId().equals(appNumOrId)) {
                return a;
            }
        }
        throw new KDBizException("app not installed: " + appNumOrId);
    }
}
