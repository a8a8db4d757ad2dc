package com.xk72.charles.gui.transaction.viewers.protobuf;

/**
 * Protocol name tests.
 */
public final class Protocols {

    private Protocols() {
    }

    /** True for HTTP/2 protocol names ("HTTP/2.0", ALPN "h2"). */
    public static boolean isHttp2(String protocol) {
        return protocol != null && (protocol.toUpperCase().startsWith("HTTP/2") || protocol.equalsIgnoreCase("h2"));
    }
}
