package com.xk72.proxy.http2;

import com.xk72.charles.gui.transaction.viewers.protobuf.Protocols;
import com.xk72.proxy.ProxyEvent;

import java.util.List;

/**
 * HTTP/2 support of the engine, as far as the filters use it. The engine speaks HTTP/1.x, so
 * server push only needs turning off for HTTP/2 exchanges.
 */
public final class Http2ProxyHandler {
    /** Event attribute: no server push for this exchange. */
    public static final String PUSH_DISABLED = "Http2ProxyHandler.PUSH_DISABLED";

    private Http2ProxyHandler() {
    }

    /**
     * Turns off server push for an HTTP/2 exchange when the filter has mappings that push could
     * bypass, noting why.
     */
    public static void disablePush(ProxyEvent event, List<?> mappings, String note) {
        if (mappings == null || mappings.isEmpty() || !Protocols.isHttp2(event.getProtocolVersion())) return;
        if (event.getAttribute(PUSH_DISABLED) == null) {
            event.setAttribute(PUSH_DISABLED, Boolean.TRUE);
            event.addToListAttribute("com.xk72.charles.NOTES", note);
        }
    }
}
