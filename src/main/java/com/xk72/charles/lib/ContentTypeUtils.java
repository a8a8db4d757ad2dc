package com.xk72.charles.lib;

import com.xk72.proxy.Fields;

public final class ContentTypeUtils {

    private ContentTypeUtils() {
    }

    /** The Content-Type header's value, or the default when there is none. */
    public static String getContentType(Fields header, String defaultValue) {
        String value = header == null ? null : header.getField("Content-Type");
        return value == null || value.trim().isEmpty() ? defaultValue : value.trim();
    }
}
