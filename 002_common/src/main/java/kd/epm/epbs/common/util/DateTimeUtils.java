package kd.epm.epbs.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期时间格式化
 */
public class DateTimeUtils {
    public static final String DATETIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

    private DateTimeUtils() {
    }

    /**
     * yyyy-MM-dd HH:mm:ss; null gives null.
     */
    public static String format(Date date) {
        return date == null ? null : new SimpleDateFormat(DATETIME_PATTERN).format(date);
    }
}
