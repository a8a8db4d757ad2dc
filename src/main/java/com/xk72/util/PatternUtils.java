/*
 * Converts a wildcard pattern into a regular expression string by quoting each run of ordinary
 * characters once and turning each wildcard into its regex form.
 */
package com.xk72.util;

import java.util.regex.Pattern;

public final class PatternUtils {
    private PatternUtils() {
    }

    /** Turns a wildcard pattern into a regular expression: '*' is any text, '?' any one character. */
    public static String toRegex(String wildcard) {
        StringBuilder sb = new StringBuilder();
        // Holds the current run of ordinary characters so that each run is quoted as a whole; for
        // example, "a*b" gives \Qa\E.*\Qb\E.
        StringBuilder literal = new StringBuilder();
        for (char c : wildcard.toCharArray()) {
            if (c == '*' || c == '?') {
                if (literal.length() > 0)
                    sb.append(Pattern.quote(literal.toString()));
                literal.setLength(0);
                sb.append(c == '*' ? ".*" : ".");
            } else {
                literal.append(c);
            }
        }
        if (literal.length() > 0)
            sb.append(Pattern.quote(literal.toString()));
        return sb.toString();
    }
}
