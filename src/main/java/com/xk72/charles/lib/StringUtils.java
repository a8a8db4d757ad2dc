/*
 * Escapes names into file names and back, working on UTF-8 bytes in both directions.
 */
package com.xk72.charles.lib;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Escaping of arbitrary names into safe file names and back: characters outside letters, digits,
 * '-', '_', ' ' and '.' (and '/' when allowed) become %XX per UTF-8 byte.
 */
public final class StringUtils {
    private StringUtils() {
    }

    /**
     * Each UTF-8 byte is judged on its own, so a non-ASCII character becomes one %XX per byte: "é"
     * gives "%C3%A9". A '.' is escaped while nothing has been written yet, so ".x" gives "%2Ex".
     */
    public static String escapeFileName(String name, boolean allowSlash) {
        StringBuilder sb = new StringBuilder();
        for (byte b : name.getBytes(StandardCharsets.UTF_8)) {
            char c = (char) (b & 0xff);
            if (c < 0x80 && (Character.isLetterOrDigit(c) || c == '-' || c == '_' || c == ' ' || (c == '.' && sb.length() > 0) || (allowSlash && c == '/')))
                sb.append(c);
            else
                sb.append('%').append(String.format("%02X", b & 0xff));
        }
        return sb.toString();
    }

    public static String unescapeFileName(String name) {
        // Decoded bytes are gathered before any text is made, so the separate %XX bytes of one
        // character join up again. A non-hex pair after '%' makes parseInt throw
        // NumberFormatException.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c == '%' && i + 2 < name.length()) {
                out.write(Integer.parseInt(name.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                byte[] bytes = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
                out.write(bytes, 0, bytes.length);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
