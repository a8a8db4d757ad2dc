package com.xk72.charles.lib;

/** Shows how much an encoding saved, e.g. 250 encoded bytes of 1000 decoded give "75%". */
public class SizeRatioFormatter {

    public String formatRatio(long encoded, long decoded) {
        if (decoded <= 0) {
            return "0%";
        }
        return Math.round((1.0 - (double) encoded / decoded) * 100.0) + "%";
    }
}
