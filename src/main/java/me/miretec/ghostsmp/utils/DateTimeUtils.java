package me.miretec.ghostsmp.utils;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

public final class DateTimeUtils {
    private static final DateTimeFormatter TIMESTAMP_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    private DateTimeUtils() {
    }

    /**
     * Formats epoch milliseconds in the server's time zone. Zero or less means the time was never
     * set, so it gives "Never".
     */
    public static String formatTimestamp(long epochMillis) {
        if (epochMillis <= 0L) {
            return "Never";
        }

        return TIMESTAMP_FORMAT.format(Instant.ofEpochMilli(epochMillis).atZone(ZoneId.systemDefault()));
    }
}
