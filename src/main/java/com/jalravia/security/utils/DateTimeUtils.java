package com.jalravia.security.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date formats used by the app. saveDateTime is the only one sent to the server and is in UTC, so
 * the "...IsUtc" flags sent next to it stay true. The others are for display and logs, in the
 * device's time zone.
 */
public class DateTimeUtils {

    /**
     * ISO-8601 in UTC without offset, e.g. "2024-03-05T13:07:09".
     */
    public static String saveDateTime(Calendar calendar) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(calendar.getTime());
    }

    /**
     * Local date and time to the minute, e.g. "2024-03-05 08:07". Used as "Date" of history
     * entries.
     */
    public static String isoDateTimeShort(Calendar calendar) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        return format.format(calendar.getTime());
    }

    /**
     * Local date only, e.g. "2024-03-05".
     */
    public static String dateIso(Calendar calendar) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        return format.format(calendar.getTime());
    }

    /**
     * Local date and time to the second, e.g. "2024-03-05 08:07:09". Log output only.
     */
    public static String fechaIso(Calendar calendar) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        return format.format(calendar.getTime());
    }

    /**
     * Spanish date and time for the user, e.g. "05 de marzo de 2024, 08:07".
     */
    public static String dateSpanish(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("dd 'de' MMMM 'de' yyyy, HH:mm", new Locale("es", "ES"));
        return format.format(date);
    }
}
