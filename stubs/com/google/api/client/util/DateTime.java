// Stand-in for google-http-client's DateTime: an instant in milliseconds, written and read as
// RFC 3339 text ("2024-05-01T09:00:00.000Z", or with an offset such as "+02:00").
package com.google.api.client.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DateTime {
    private static final Pattern RFC3339 = Pattern.compile(
            "(\\d{4})-(\\d\\d)-(\\d\\d)[Tt](\\d\\d):(\\d\\d):(\\d\\d)(?:\\.(\\d{1,9}))?([Zz]|([+-])(\\d\\d):(\\d\\d))");
    private final long value;

    public DateTime(long value) {
        this.value = value;
    }

    public long getValue() {
        return value;
    }

    /** Written in UTC. */
    public String toStringRfc3339() {
        // This stub always writes UTC with Z, while the library's DateTime(long) keeps the local
        // zone's offset and writes that.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(value);
    }

    public static DateTime parseRfc3339(String str) {
        Matcher m = RFC3339.matcher(str);
        // Date-only text such as 2024-05-01 throws here, though the library accepts it.
        if (!m.matches())
            throw new NumberFormatException("Invalid date/time format: " + str);
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US);
        calendar.clear();
        calendar.set(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) - 1, Integer.parseInt(m.group(3)),
                Integer.parseInt(m.group(4)), Integer.parseInt(m.group(5)), Integer.parseInt(m.group(6)));
        long millis = calendar.getTimeInMillis();
        if (m.group(7) != null)
            millis += Integer.parseInt((m.group(7) + "00").substring(0, 3));
        if (m.group(9) != null) {
            long offset = (Integer.parseInt(m.group(10)) * 60L + Integer.parseInt(m.group(11))) * 60000L;
            millis -= m.group(9).equals("+") ? offset : -offset;
        }
        return new DateTime(millis);
    }
}
