// Stand-in for the host API: resource texts; gives the built-in text, formatted with its arguments.
package kd.bos.dataentity.resource;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.LocaleString;

public class ResManager {
    /** The text with each "{i}" replaced by args[i]. */
    public static String loadKDString(String text, String key, String project, Object... args) {
        return fill(text, "\\{(\\d+)}", 0, args);
    }

    /** The pattern with each "%i" (1-based) replaced by args[i-1]. */
    public static String loadResFormat(String pattern, String key, String project, Object... args) {
        return fill(pattern, "%(\\d+)", 1, args);
    }

    public static LocaleString getLocaleString(String text, String key, String project) {
        return new LocaleString(loadKDString(text, key, project));
    }

    private static String fill(String text, String regex, int base, Object[] args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        Matcher m = Pattern.compile(regex).matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            int i = Integer.parseInt(m.group(1)) - base;
            m.appendReplacement(sb, Matcher.quoteReplacement(i >= 0 && i < args.length ? String.valueOf(args[i]) : m.group()));
        }
        return m.appendTail(sb).toString();
    }
}
