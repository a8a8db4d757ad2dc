package com.xk72.proxy;

/**
 * A proxy filter. The engine calls every registered filter in getOrder() order (low first) at each
 * stage of an exchange. Filters steer the exchange by changing the event, veto it with
 * ProxyAbortException (drop) or ProxyDenyException (error response), and keep per-event state as
 * event attributes. Each stage does nothing here.
 */
public class ProxyAdapter {

    /** Protocol, host and port are known (for CONNECT only these). */
    public void receivedRequestAddress(ProxyEvent event) throws ProxyException {
    }

    /** The whole URL is known. */
    public void receivedRequestURL(ProxyEvent event) throws ProxyException {
    }

    /** The request header is read, before it is sent on. */
    public void receivedRequestHeader(ProxyEvent event) throws ProxyException {
    }

    /** The response header is read, before it goes to the client. */
    public void receivedResponseHeader(ProxyEvent event) throws ProxyException {
    }

    /** A piece of the response body on its way to the client. */
    public void receivingResponseBody(ProxyEvent event, byte[] bytes, int length) {
    }

    /** The response is complete. */
    public void receivedResponse(ProxyEvent event) {
    }

    /** The exchange failed; its exception is on the event. */
    public void onFailure(ProxyEvent event) {
    }

    /** The client closed the connection before a request. */
    public void onClosed(ProxyEvent event) {
    }

    /** True when this filter rewrites the whole request or response body of the event (filterBody). */
    public boolean isFilteringBody(ProxyEvent event, boolean request) {
        return false;
    }

    /** The whole body, decoded, before it is sent on; returns the body to send instead. */
    public byte[] filterBody(ProxyEvent event, byte[] body, boolean request) {
        return body;
    }

    public int getOrder() {
        return 100;
    }
}
