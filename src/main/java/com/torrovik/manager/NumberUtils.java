package com.torrovik.manager;

import java.util.Locale;

public class NumberUtils {
    /**
     * A plain amount with two decimals and no grouping, such as "30.00", which parses back with
     * Double.parseDouble. Null gives "".
     */
    public static String formatCurrency(Double value) {
        return formatNumber(value, 2);
    }

    /**
     * The symbol before the amount, and the sign before both: "$30.00", "-$4.50". A null symbol
     * counts as none.
     */
    public static String formatCurrency(Double value, String symbol) {
        if (value == null) return "";
        String amount = formatNumber(Math.abs(value), 2);
        return (value < 0 ? "-" : "") + (symbol != null ? symbol : "") + amount;
    }

    public static String formatNumber(Double value, int decimals) {
        if (value == null) return "";
        return String.format(Locale.US, "%." + decimals + "f", value);
    }

    /**
     * A rate given in percent, to at most one decimal: 75.0 gives "75%", 12.54 gives "12.5%". Null
     * gives "".
     */
    public static String formatPercentage(Double rate) {
        if (rate == null) return "";
        double percent = Math.round(rate * 10.0) / 10.0;
        return (percent == Math.rint(percent) ? formatNumber(percent, 0) : formatNumber(percent, 1)) + "%";
    }
}
