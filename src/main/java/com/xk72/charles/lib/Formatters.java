/*
 * Gives every caller the same SizeRatioFormatter, created once when this class loads.
 */
package com.xk72.charles.lib;

public final class Formatters {

    private static final SizeRatioFormatter SIZE_RATIO = new SizeRatioFormatter();

    private Formatters() {
    }

    public static SizeRatioFormatter sizeRatioFormatter() {
        return SIZE_RATIO;
    }
}
