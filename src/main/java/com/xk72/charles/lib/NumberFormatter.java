/*
 * Keeps one shared instance, and each format call takes a new integer NumberFormat for the default
 * locale, so the grouping mark follows that locale.
 */
package com.xk72.charles.lib;

import java.text.NumberFormat;

/** Whole numbers with grouping, e.g. 100000 as "100,000". */
public final class NumberFormatter {

    private static final NumberFormatter INSTANCE = new NumberFormatter();

    private NumberFormatter() {
    }

    public static NumberFormatter getInstance() {
        return INSTANCE;
    }

    public String format(long number) {
        return NumberFormat.getIntegerInstance().format(number);
    }
}
