package kd.epm.epbs.common.util;

public class VersionUtil {
    private VersionUtil() {
    }

    /**
     * Version of the host platform: the implementation version of its jar, else the system property
     * "bos.version", else "0".
     */
    public static String getBosVersion() {
        String v = kd.bos.context.RequestContext.class.getPackage().getImplementationVersion();
        return v != null ? v : System.getProperty("bos.version", "0");
    }

    /**
     * Each dotted part becomes three digits, so "5.0.12" gives 5000012. Non-digits are dropped.
     */
    public static long getVersionNum(String version) {
        long num = 0;
        for (String part : version.split("\\.")) {
            String digits = part.replaceAll("\\D", "");
            num = num * 1000 + (digits.isEmpty() ? 0 : Long.parseLong(digits) % 1000);
        }
        return num;
    }
}
