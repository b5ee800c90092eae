// Stand-in for the host API: multilingual text keyed by language (zh_CN, en_US...).
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

public class LocaleString extends HashMap<String, String> implements ILocaleString {
    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    /** The user's current language. */
    public static String currentLang() {
        return kd.bos.lang.Lang.get().name();
    }

    public static LocaleString fromMap(Map<String, String> map) {
        LocaleString ls = new LocaleString();
        if (map != null) {
            ls.putAll(map);
        }
        return ls;
    }

    @Override
    public String getLocaleValue() {
        String v = get(currentLang());
        if (v == null || v.isEmpty()) {
            v = get("zh_CN");
        }
        if ((v == null || v.isEmpty()) && !isEmpty()) {
            v = values().stream().filter(s -> s != null && !s.isEmpty()).findFirst().orElse(v);
        }
        return v;
    }

    public void setLocaleValue(String value) {
        setItem(currentLang(), value);
    }

    @Override
    public String getItem(String lang) {
        return get(lang);
    }

    @Override
    public void setItem(String lang, String value) {
        put(lang, value);
    }

    @Override
    public String toString() {
        String v = getLocaleValue();
        return v == null ? "" : v;
    }
}
