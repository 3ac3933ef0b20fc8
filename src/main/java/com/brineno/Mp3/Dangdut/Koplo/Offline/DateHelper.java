package com.brineno.Mp3.Dangdut.Koplo.Offline;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates as text that sorts like time (UTC, e.g. 2017-05-01T10:00:00.000Z), so SQL can compare them.
 */
final class DateHelper {
    private DateHelper() {
    }

    private static SimpleDateFormat format() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        format.setLenient(false);
        return format;
    }

    static String getCurrentDate() {
        return format().format(new Date());
    }

    /**
     * The date of a text made by getCurrentDate, or null when the text is no such date.
     */
    static Date parseDate(String text) {
        try {
            return format().parse(text);
        } catch (ParseException e) {
            return null;
        }
    }
}
