// Stand-in for the host API: converts trace ids between hex text and numbers.
package kd.bos.trace.util;

public class TraceIdUtil {
    public static long hexToId(String hex) {
        return hex == null || hex.isEmpty() ? 0L : Long.parseUnsignedLong(hex, 16);
    }

    public static String idToHex(long id) {
        return Long.toHexString(id);
    }
}
