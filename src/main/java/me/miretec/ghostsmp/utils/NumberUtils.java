/*
 * Parses user-typed money amounts that may carry comma grouping and a case-insensitive magnitude
 * suffix, and rounds every accepted value to two decimals. Any rejected input yields null instead
 * of an exception. BigDecimal does the scaling exactly, and Double.parseDouble is a fallback for
 * text BigDecimal rejects. MessageUtils.formatAmount also applies normalizeAmount before display.
 */
package me.miretec.ghostsmp.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;
import java.util.Map;

public final class NumberUtils {
    /**
     * "Q" and "QA" share one multiplier, so either spelling gives the same value.
     */
    private static final Map<String, BigDecimal> AMOUNT_SUFFIX_MULTIPLIERS = Map.ofEntries(
            Map.entry("K", BigDecimal.valueOf(1_000L)),
            Map.entry("M", BigDecimal.valueOf(1_000_000L)),
            Map.entry("B", BigDecimal.valueOf(1_000_000_000L)),
            Map.entry("T", BigDecimal.valueOf(1_000_000_000_000L)),
            Map.entry("Q", new BigDecimal("1000000000000000")),
            Map.entry("QA", new BigDecimal("1000000000000000")),
            Map.entry("QI", new BigDecimal("1000000000000000000")),
            Map.entry("SX", new BigDecimal("1000000000000000000000")),
            Map.entry("SP", new BigDecimal("1000000000000000000000000")),
            Map.entry("OC", new BigDecimal("1000000000000000000000000000")),
            Map.entry("NO", new BigDecimal("1000000000000000000000000000000")),
            Map.entry("DC", new BigDecimal("1000000000000000000000000000000000"))
    );

    private NumberUtils() {
    }

    public static Double parsePositiveAmount(String input) {
        Double value = parseNonNegativeAmount(input);
        // Rounding happens before this check, so "0.004" normalizes to 0.0 and is rejected.
        if (value == null || value <= 0D) {
            return null;
        }

        return value;
    }

    public static Double parseNonNegativeAmount(String input) {
        if (input == null) {
            return null;
        }

        // Commas are removed wherever they appear, so "1,500" reads as 1500.
        String valueText = input.trim().replace(",", "");
        if (valueText.isEmpty()) {
            return null;
        }

        // Pick the longest matching suffix so "QA" wins over "A"-less "Q" and similar.
        String suffix = "";
        String uppercaseValue = valueText.toUpperCase(Locale.ROOT);
        for (String candidate : AMOUNT_SUFFIX_MULTIPLIERS.keySet()) {
            // The strict length comparison makes the choice independent of Map.ofEntries iteration
            // order, which is unspecified, since two distinct keys of equal length cannot both end
            // the text.
            if (candidate.length() > suffix.length() && uppercaseValue.endsWith(candidate)) {
                suffix = candidate;
            }
        }

        if (!suffix.isEmpty()) {
            // Trims again so "2.5 k" leaves "2.5" and becomes 2500.00; a bare suffix such as "K"
            // leaves nothing and returns null below.
            valueText = valueText.substring(0, valueText.length() - suffix.length()).trim();
        }

        if (valueText.isEmpty()) {
            return null;
        }

        try {
            // BigDecimal accepts forms like "1e3" and keeps the suffix multiplication exact until
            // a single conversion to double.
            BigDecimal value = new BigDecimal(valueText);
            if (value.signum() < 0) {
                return null;
            }

            if (!suffix.isEmpty()) {
                value = value.multiply(AMOUNT_SUFFIX_MULTIPLIERS.get(suffix));
            }

            // Values too large for a double become infinite here and are rejected.
            double doubleValue = value.doubleValue();
            if (!Double.isFinite(doubleValue)) {
                return null;
            }

            double normalizedValue = normalizeAmount(doubleValue);
            return Double.isInfinite(normalizedValue) || Double.isNaN(normalizedValue) ? null : normalizedValue;
        } catch (NumberFormatException exception) {
            try {
                // Reached for text such as "5d" or "Infinity", which Double.parseDouble accepts;
                // non-finite results are still rejected.
                double value = Double.parseDouble(valueText);
                if (!Double.isFinite(value) || value < 0D) {
                    return null;
                }

                if (!suffix.isEmpty()) {
                    value *= AMOUNT_SUFFIX_MULTIPLIERS.get(suffix).doubleValue();
                }

                if (!Double.isFinite(value)) {
                    return null;
                }

                return normalizeAmount(value);
            } catch (NumberFormatException fallbackException) {
                return null;
            }
        }
    }

    public static double normalizeAmount(double value) {
        // BigDecimal.valueOf works from the shortest decimal string of the double, so 1.005 rounds
        // half up to 1.01 instead of following its binary expansion.
        return BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }
}
