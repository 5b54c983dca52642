package cn.solsarex.android.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Amounts, computed with BigDecimal. Values arrive as numbers, text or edit fields; null, empty or
 * unreadable values count as 0.
 */
public class NumberUtils {

    /** The value with {@code scale} decimals, rounded half up: toString("12.5", 2) is "12.50". */
    public static String toString(Object value, int scale) {
        return decimal(value).setScale(scale, RoundingMode.HALF_UP).toPlainString();
    }

    /** The value as an amount with 2 decimals. */
    public static String toString(Object value) {
        return toString(value, 2);
    }

    /** The number as an amount with 2 decimals. */
    public static String toStringDecimal(Number value) {
        return toString(value, 2);
    }

    public static double toDouble(String value) {
        return decimal(value).doubleValue();
    }

    public static float toFloat(String value) {
        return decimal(value).floatValue();
    }

    public static int toInt(String value) {
        // intValue drops the fraction, so "12.9" gives 12.
        return decimal(value).intValue();
    }

    public static BigDecimal add(String a, String b) {
        return decimal(a).add(decimal(b));
    }

    public static BigDecimal sub(String a, String b) {
        return decimal(a).subtract(decimal(b));
    }

    public static double mul(double a, double b) {
        // BigDecimal.valueOf goes through the double's shortest text, so mul(0.1, 3) gives 0.3,
        // not 0.30000000000000004.
        return BigDecimal.valueOf(a).multiply(BigDecimal.valueOf(b)).doubleValue();
    }

    /** a / b to 10 decimals, rounded half up. */
    public static double div(double a, double b) {
        // A b of 0 throws ArithmeticException. div(1, 3) gives 0.3333333333.
        return BigDecimal.valueOf(a).divide(BigDecimal.valueOf(b), 10, RoundingMode.HALF_UP).doubleValue();
    }

    private static BigDecimal decimal(Object value) {
        // A BigDecimal passes through with its own scale.
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        // Other values are read from their trimmed toString(), so " 12.5 " and 1E3 are both
        // accepted.
        String text = value == null ? "" : value.toString().trim();
        if (text.isEmpty()) {
            return BigDecimal.ZERO;
        }
        try {
            return new BigDecimal(text);
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }
}
