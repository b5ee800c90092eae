package kd.epm.epbs.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ThrowableHelper {
    private ThrowableHelper() {
    }

    /**
     * The full stack trace, causes included.
     */
    public static String toString(Throwable e) {
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    /**
     * The root cause's class and message, followed by at most maxLines of its stack frames.
     */
    public static String generateFirstThreadCauseMessageInfo(Throwable e, int maxLines) {
        Throwable root = e;
        while (root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
        }
        StringBuilder sb = new StringBuilder(root.toString());
        StackTraceElement[] st = root.getStackTrace();
        for (int i = 0; i < st.length && i < maxLines; i++) {
            sb.append("\n\tat ").append(st[i]);
        }
        return sb.toString();
    }
}
