/*
 * Prefixes chat messages with legacy section-sign colour codes and formats money amounts. Amounts
 * are first rounded to cents through NumberUtils.normalizeAmount, and values of a thousand or more
 * are compacted with a magnitude suffix.
 */
package me.miretec.ghostsmp.utils;

import java.text.DecimalFormat;

public final class MessageUtils {
    /**
     * Both formats take their decimal separator from the JVM default locale.
     */
    private static final DecimalFormat AMOUNT_FORMAT = new DecimalFormat("0.00");
    private static final DecimalFormat COMPACT_AMOUNT_FORMAT = new DecimalFormat("0.##");
    private static final CompactSuffix[] COMPACT_SUFFIXES = {
            new CompactSuffix(1.0E33D, "Dc"),
            new CompactSuffix(1.0E30D, "No"),
            new CompactSuffix(1.0E27D, "Oc"),
            new CompactSuffix(1.0E24D, "Sp"),
            new CompactSuffix(1.0E21D, "Sx"),
            new CompactSuffix(1.0E18D, "Qi"),
            new CompactSuffix(1.0E15D, "Qa"),
            new CompactSuffix(1.0E12D, "T"),
            new CompactSuffix(1.0E9D, "B"),
            new CompactSuffix(1.0E6D, "M"),
            new CompactSuffix(1000.0D, "K")
    };

    private MessageUtils() {
    }

    public static String success(String message) {
        return "\u00a7a" + message;
    }

    public static String error(String message) {
        return "\u00a7c" + message;
    }

    public static String info(String message) {
        return "\u00a7e" + message;
    }

    public static String formatAmount(double amount) {
        double normalizedAmount = NumberUtils.normalizeAmount(amount);
        double absoluteAmount = Math.abs(normalizedAmount);
        // Small amounts keep two decimals, so 999.5 prints "999.50".
        if (absoluteAmount < 1_000.0D) {
            return AMOUNT_FORMAT.format(normalizedAmount);
        }

        // Suffixes are ordered from largest to smallest.
        for (CompactSuffix suffix : COMPACT_SUFFIXES) {
            // The absolute value is compared so negatives compact too: -2,500,000 matches the
            // 1.0E6 entry and prints "-2.5M", while 1,500 prints "1.5K" because trailing zeros are
            // dropped.
            if (absoluteAmount >= suffix.value()) {
                return COMPACT_AMOUNT_FORMAT.format(normalizedAmount / suffix.value()) + suffix.label();
            }
        }

        return AMOUNT_FORMAT.format(normalizedAmount);
    }

    private record CompactSuffix(double value, String label) {
    }
}
