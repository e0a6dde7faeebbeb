/*
 * Formats a Date as year-month-day hours:minutes:seconds in 24-hour form. A new formatter is made
 * on each call, so none is shared between threads.
 */
package tools;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date formatting for chat messages.
 */
public final class DateUtil {
    private DateUtil() {
    }

    public static String format(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(date);
    }
}
