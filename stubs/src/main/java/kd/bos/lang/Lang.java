// Stand-in for the host API: the user's language, from system property epbs.lang (default zh_CN).
package kd.bos.lang;

public enum Lang {
    zh_CN, zh_TW, en_US;

    public static Lang get() {
        String v = System.getProperty("epbs.lang");
        return v == null || v.isEmpty() ? zh_CN : Lang.valueOf(v);
    }
}
