package com.xk72.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StringUtil {
    private StringUtil() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    /** Replaces every occurrence of find, literally. */
    public static String replaceAll(String s, String find, String replacement) {
        if (s == null || isEmpty(find))
            return s;
        return s.replace(find, replacement);
    }

    /** Replaces every occurrence of find, ignoring case; the replacement is taken literally. */
    public static String replaceAllIgnoreCase(String s, String find, String replacement) {
        if (s == null || isEmpty(find))
            return s;
        return Pattern.compile(Pattern.quote(find), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(s)
                .replaceAll(Matcher.quoteReplacement(replacement));
    }

    /**
     * The normalized extension of a file path: "." and the lower-case text after the last dot of the
     * file name ("ca.PEM" gives ".pem"), or "" when the name has none.
     */
    public static String normalizedExtension(String path) {
        String name = path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot).toLowerCase();
    }
}
