/*
 * Serves one reverse proxy destination. When a request header arrives it records the Host the
 * client used and, unless told to keep it, replaces it with the destination. When rewriting, the
 * response handler later reads that recorded host back and puts it into Location and
 * Content-Location values that point at the destination. The recorded host travels between the two
 * steps as an event attribute keyed by this filter instance.
 */
package com.xk72.proxy.reverse;

import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.http.HttpFields;

/**
 * The filter of one reverse proxy: sends the destination's Host: unless the client's is kept, and
 * when rewriting turns redirects to the destination back to the address the client used.
 */
public class ReverseProxyHostFilter extends ReverseProxyFilter {
    private final String destination;
    private final boolean preserveHostHeader;
    private final boolean rewriteRedirects;

    public ReverseProxyHostFilter(String destHost, int destPort, boolean preserveHostHeader, boolean rewriteRedirects) {
        this.destination = destHost + (destPort != 80 ? ":" + destPort : "");
        this.preserveHostHeader = preserveHostHeader;
        this.rewriteRedirects = rewriteRedirects;
    }

    @Override
    public void receivedRequestHeader(ProxyEvent event) {
        HttpFields header = event.getRequestHeader();
        String clientHost = header.getField("Host");
        if (clientHost == null) clientHost = event.getConnection().getChannel().getSocket().getLocalAddress().getHostAddress()
                + ":" + event.getConnection().getLocalPort();
        // Keyed by this instance, so other filters storing attributes on the same event do not
        // overwrite it.
        event.setAttribute(this, clientHost);
        if (!preserveHostHeader) header.setField("Host", destination);
    }

    /** Before the tools, so they see the Host: that is sent. */
    @Override
    public int getOrder() {
        return 0;
    }

    @Override
    protected boolean isRewriting() {
        return rewriteRedirects;
    }

    @Override
    protected ReverseRequestHandler createRequestHandler(ProxyEvent event) {
        final String clientHost = (String) event.getAttribute(this);
        // No recorded host means receivedRequestHeader did not run for this event, so there is
        // nothing to map back to.
        if (clientHost == null) return null;
        return new ReverseRequestHandler() {
            @Override
            public void processResponseHeader(ProxyEvent e, HttpFields responseHeader) {
                String prefix = "http://" + destination;
                for (String name : new String[]{"Location", "Content-Location"}) {
                    String value = responseHeader.getField(name);
                    if (value != null && value.regionMatches(true, 0, prefix, 0, prefix.length())
                            && (value.length() == prefix.length() || "/?#".indexOf(value.charAt(prefix.length())) != -1)) {
                        responseHeader.setField(name, "http://" + clientHost + value.substring(prefix.length()));
                    }
                }
            }
        };
    }
}
