// Stand-in for the host API: new unique ids.
package kd.bos.servicehelper;

public class DBServiceHelper {
    private static long last;

    /** Increasing ids from the clock (milliseconds shifted left 12 bits), unique in this process. */
    public static synchronized long genGlobalLongId() {
        last = Math.max(last + 1, System.currentTimeMillis() << 12);
        return last;
    }

    public static String genStringId() {
        return Long.toString(genGlobalLongId(), 36);
    }
}
