/*
 * Turns compact duration text such as "1d12h", or a permanent keyword, into a ParsedDuration, and
 * renders millisecond lengths back into spaced unit text such as "1d 12h". Parsing returns null
 * for any input it cannot fully account for, so callers treat null as invalid input.
 */
package me.miretec.ghostsmp.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DurationUtils {
    private static final Pattern DURATION_PART_PATTERN = Pattern.compile("(\\d+)([smhdwy])", Pattern.CASE_INSENSITIVE);

    private DurationUtils() {
    }

    public static ParsedDuration parseDuration(String input) {
        if (input == null || input.isBlank()) {
            return null;
        }

        String normalized = input.trim().toLowerCase(Locale.ROOT);
        // Every permanent keyword yields the same record, with zero millis and "forever" as its
        // raw text.
        if (normalized.equals("forever") || normalized.equals("perm") || normalized.equals("permanent")) {
            return new ParsedDuration(true, 0L, "forever");
        }

        Matcher matcher = DURATION_PART_PATTERN.matcher(normalized);
        long totalMillis = 0L;
        int lastEnd = 0;

        // Parts must follow each other directly, e.g. "1d12h".
        while (matcher.find()) {
            // A gap means unmatched text before this part; "1d 2h" fails here because "2h" starts
            // at 3 while the previous part ended at 2.
            if (matcher.start() != lastEnd) {
                return null;
            }

            long amount;
            try {
                // Digit runs beyond the long range throw here and are rejected instead of
                // wrapping.
                amount = Long.parseLong(matcher.group(1));
            } catch (NumberFormatException exception) {
                return null;
            }

            // Rejects zero-length parts such as "0s".
            if (amount <= 0) {
                return null;
            }

            // "m" means minutes and "y" is a fixed 365 days; there is no month unit.
            long multiplier = switch (matcher.group(2).toLowerCase(Locale.ROOT)) {
                case "s" -> 1_000L;
                case "m" -> 60_000L;
                case "h" -> 3_600_000L;
                case "d" -> 86_400_000L;
                case "w" -> 604_800_000L;
                case "y" -> 31_536_000_000L;
                default -> -1L;
            };

            if (multiplier <= 0L) {
                return null;
            }

            try {
                // Exact arithmetic turns overflow into a null result; "1d12h" sums 86,400,000 and
                // 43,200,000 to 129,600,000.
                totalMillis = Math.addExact(totalMillis, Math.multiplyExact(amount, multiplier));
            } catch (ArithmeticException exception) {
                return null;
            }

            lastEnd = matcher.end();
        }

        // Catches trailing unmatched text such as "1dx", and input that contains no parts at all.
        if (lastEnd != normalized.length() || totalMillis <= 0L) {
            return null;
        }

        return new ParsedDuration(false, totalMillis, normalized);
    }

    public static String describeDuration(ParsedDuration parsedDuration) {
        if (parsedDuration.forever()) {
            return "forever";
        }

        return formatDurationMillis(parsedDuration.durationMillis());
    }

    public static String formatDurationMillis(long durationMillis) {
        if (durationMillis <= 0L) {
            return "0s";
        }

        // Sub-second remainders are dropped; 90,061,000 ms gives 90,061 s, which splits into 1
        // day, 1 hour, 1 minute and 1 second and prints "1d 1h 1m 1s".
        long remainingSeconds = durationMillis / 1_000L;
        long years = remainingSeconds / 31_536_000L;
        remainingSeconds %= 31_536_000L;
        long weeks = remainingSeconds / 604_800L;
        remainingSeconds %= 604_800L;
        long days = remainingSeconds / 86_400L;
        remainingSeconds %= 86_400L;
        long hours = remainingSeconds / 3_600L;
        remainingSeconds %= 3_600L;
        long minutes = remainingSeconds / 60L;
        long seconds = remainingSeconds % 60L;

        // Zero units are omitted, so positive values under one second join to an empty string.
        List<String> parts = new ArrayList<>();
        appendPart(parts, years, "y");
        appendPart(parts, weeks, "w");
        appendPart(parts, days, "d");
        appendPart(parts, hours, "h");
        appendPart(parts, minutes, "m");
        appendPart(parts, seconds, "s");

        return String.join(" ", parts);
    }

    private static void appendPart(List<String> parts, long value, String suffix) {
        if (value > 0L) {
            parts.add(value + suffix);
        }
    }

    /**
     * rawInput holds the trimmed lowercase text, or "forever" for permanent input, for which
     * parseDuration sets durationMillis to 0.
     */
    public record ParsedDuration(boolean forever, long durationMillis, String rawInput) {
    }
}
