package com.xk72.charles.lib;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class CharsetUtils {

    private CharsetUtils() {
    }

    /** The text in the named charset; UTF-8 when the name is null or unknown. */
    public static byte[] toBytes(String charset, String text) {
        Charset cs = StandardCharsets.UTF_8;
        if (charset != null) {
            try {
                cs = Charset.forName(charset);
            } catch (RuntimeException e) {
                // unknown or illegal name: keep UTF-8
            }
        }
        return text.getBytes(cs);
    }
}
