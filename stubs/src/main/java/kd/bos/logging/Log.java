// Stand-in for the host API: a named logger writing to stderr at or above the level set by
// system property epbs.log.level (off|error|warn|info|debug, default off).
package kd.bos.logging;

import java.time.LocalDateTime;

public class Log {
    private static final String[] LEVELS = {"off", "error", "warn", "info", "debug"};
    private final String name;

    Log(String name) {
        this.name = name;
    }

    private static boolean on(int level) {
        String v = System.getProperty("epbs.log.level", "off");
        for (int i = 0; i < LEVELS.length; i++) {
            if (LEVELS[i].equalsIgnoreCase(v)) {
                return level <= i;
            }
        }
        return false;
    }

    private void write(int level, String msg, Throwable t) {
        if (on(level)) {
            System.err.println(LocalDateTime.now() + " " + LEVELS[level].toUpperCase() + " " + name + " - " + msg);
            if (t != null) {
                t.printStackTrace();
            }
        }
    }

    /** Replaces each "{}" with the next argument (others are appended); a trailing Throwable is also printed as a stack. */
    private static String format(String msg, Object[] args) {
        StringBuilder sb = new StringBuilder();
        int from = 0;
        StringBuilder rest = new StringBuilder();
        for (Object a : args) {
            int at = msg.indexOf("{}", from);
            if (at < 0) {
                rest.append(' ').append(a);
            } else {
                sb.append(msg, from, at).append(a);
                from = at + 2;
            }
        }
        return sb.append(msg.substring(from)).append(rest).toString();
    }

    private static Throwable last(Object[] args) {
        return args.length > 0 && args[args.length - 1] instanceof Throwable ? (Throwable) args[args.length - 1] : null;
    }

    public void info(String msg) {
        write(3, msg, null);
    }

    public void error(String msg) {
        write(1, msg, null);
    }

    public void error(Throwable t) {
        write(1, String.valueOf(t), t);
    }

    public void error(String msg, Throwable t) {
        write(1, msg, t);
    }

    public void error(String msg, Object... args) {
        write(1, format(msg, args), last(args));
    }
}
