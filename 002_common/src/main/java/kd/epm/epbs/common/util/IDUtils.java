/*
 * Converts ids between Long, String and other objects and tests them for emptiness, treating null
 * and 0 alike. Every conversion to Long goes through toLong, which maps anything it cannot read as
 * digits to 0. The toLongs overloads apply toLong to each element.
 */
package kd.epm.epbs.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class IDUtils {

    public static <T> Long toLong(T t) {
        if (t instanceof Long) {
            return (Long) t;
        }
        if (t == null) {
            return 0L;
        }
        // Values that are not Long go through their text, so Integer 42 becomes 42L by way of
        // "42".
        return toLong(t.toString());
    }

    private static Long toLong(String id) {
        if (StringUtils.isEmpty(id)) {
            return 0L;
        }
        // isNumeric accepts only digits, so "-7", "1.0" and " 5" all become 0. A digit string
        // beyond the Long range makes Long.valueOf throw NumberFormatException.
        if (StringUtils.isNumeric(id)) {
            return Long.valueOf(id);
        }
        return 0L;
    }


    public static <T> List<Long> toLongs(List<T> ids) {
        if (ids == null || ids.isEmpty()) {
            // Empty input gives the shared immutable Collections instances, so callers cannot add
            // to the result.
            return Collections.emptyList();
        }
        List<Long> _ids = new ArrayList<>(ids.size());
        for (T id : ids) {
            _ids.add(toLong(id));
        }
        return _ids;
    }

    public static <T> List<Long> toLongs(Collection<T> ids) {
        if (ids == null || ids.isEmpty()) {
            return Collections.emptyList();
        }
        List<Long> _ids = new ArrayList<>(ids.size());
        for (T id : ids) {
            _ids.add(toLong(id));
        }
        return _ids;
    }

    public static <T> Set<Long> toLongs(Set<T> ids) {
        if (ids == null || ids.isEmpty()) {
            return Collections.emptySet();
        }
        // Collecting into a HashSet merges inputs that map to the same value, such as "1" and 1L,
        // and folds all unreadable inputs into a single 0.
        Set<Long> _ids = new HashSet<>(ids.size());
        for (T id : ids) {
            _ids.add(toLong(id));
        }
        return _ids;
    }

    public static List<Long> toLongs(Object[] ids) {
        if (ids == null || ids.length == 0) {
            return Collections.emptyList();
        }
        List<Long> _ids = new ArrayList<>(ids.length);
        for (Object id : ids) {
            _ids.add(toLong(id));
        }
        return _ids;
    }

    public static <T> String toString(T id) {
        if (id == null) {
            return null;
        }
        return id.toString();
    }

    public static List<String> toStrings(List<Long> ids) {
        if (ids == null || ids.isEmpty()) {
            return Collections.emptyList();
        }
        List<String> _ids = new ArrayList<>(ids.size());
        for (Long id : ids) {
            // A null element throws NullPointerException here, whereas toStringCollection skips
            // nulls.
            _ids.add(id.toString());
        }
        return _ids;
    }

    public static Set<String> toStringCollection(Collection<Long> ids) {
        if (ids == null || ids.isEmpty()) {
            return Collections.emptySet();
        }
        Set<String> _ids = new HashSet<>(ids.size());
        for (Long id : ids) {
            if (id == null) {
                continue;
            }
            _ids.add(id.toString());
        }
        return _ids;
    }

    public static Boolean isEmptyLong(Long _longVal) {
        return _longVal == null || _longVal == 0L;
    }

    public static Boolean isNotEmptyLong(Long _longVal) {
        return !isEmptyLong(_longVal);
    }

    public static Boolean isEmptyObj(Object obj) {
        if (obj == null) {
            return true;
        }
        if (obj instanceof Long) {
            // Only a Long zero counts as empty; an Integer 0 or the string "0" gives false.
            return ((Long) obj).equals(0L);
        }
        return false;
    }

    public static boolean isNull(Long id) {
        return id == null || id == 0L;
    }

    public static boolean isNull(long id) {
        return id == 0L;
    }

    public static boolean isNotNull(Long id) {
        return id != null && id != 0L;
    }

    public static boolean isNotNull(long id) {
        return id != 0L;
    }

    public static <T> boolean equals(T id1, T id2) {
        // Both sides pass through toLong, so "12" equals 12L, and null, "abc" and 0L all compare
        // equal as 0.
        return toLong(id1).equals(toLong(id2));
    }

}
