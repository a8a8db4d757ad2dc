/*
 * Maps a scheme to its default port, ignoring case: http and ws give 80, https and wss give 443,
 * and any other name, null included, throws the unsupported-protocol exception.
 */
package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.xk72.proxy.http.HttpUtils$UnsupportedProtocolException;

/**
 * Default ports of the URL schemes the proxy handles.
 */
public final class ProtocolPorts {

    private ProtocolPorts() {
    }

    public static int getDefaultPort(String protocol) throws HttpUtils$UnsupportedProtocolException {
        if ("http".equalsIgnoreCase(protocol) || "ws".equalsIgnoreCase(protocol)) return 80;
        if ("https".equalsIgnoreCase(protocol) || "wss".equalsIgnoreCase(protocol)) return 443;
        throw new HttpUtils$UnsupportedProtocolException(protocol);
    }
}
