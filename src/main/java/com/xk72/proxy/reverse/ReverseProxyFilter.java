package com.xk72.proxy.reverse;

import com.xk72.proxy.ProxyAdapter;
import com.xk72.proxy.ProxyEvent;

/**
 * A filter that sends requests to another destination than the client named. When it is
 * rewriting, each exchange may get a ReverseRequestHandler that fixes up the response header.
 */
public abstract class ReverseProxyFilter extends ProxyAdapter {

    protected ReverseProxyFilter() {
    }

    /** True when responses need translating back to the client's address. */
    protected abstract boolean isRewriting();

    /** The handler for this exchange, or null when it needs none. */
    protected abstract ReverseRequestHandler createRequestHandler(ProxyEvent event);

    @Override
    public void receivedResponseHeader(ProxyEvent event) {
        if (!isRewriting() || event.getResponseHeader() == null) return;
        ReverseRequestHandler handler = createRequestHandler(event);
        if (handler != null) handler.processResponseHeader(event, event.getResponseHeader());
    }
}
