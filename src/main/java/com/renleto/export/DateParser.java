package com.renleto.export;

import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;

/**
 * Times in session files: ISO 8601 with milliseconds and the zone offset.
 */
public final class DateParser {
    /**
     * XXX writes the offset as +08:00, or Z for UTC.
     */
    private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");

    private DateParser() {
    }

    public static String format(Date date, ZoneId zone) {
        return FORMAT.format(date.toInstant().atZone(zone));
    }

    /** @throws java.time.format.DateTimeParseException when the text is no ISO 8601 time with offset */
    public static Date parse(String text) {
        // Any ISO offset time is accepted, also one without milliseconds; surrounding spaces are
        // trimmed first.
        return Date.from(OffsetDateTime.parse(text.trim()).toInstant());
    }
}
