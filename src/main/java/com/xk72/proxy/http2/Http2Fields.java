package com.xk72.proxy.http2;

import com.xk72.proxy.http.HttpFields;

/**
 * Header of an HTTP/2 message (read from session files; the engine itself speaks HTTP/1.x).
 */
public class Http2Fields extends HttpFields {
    private static final long serialVersionUID = 1L;

    public Http2Fields() {
    }
}
