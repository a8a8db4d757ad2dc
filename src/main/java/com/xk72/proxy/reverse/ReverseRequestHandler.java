package com.xk72.proxy.reverse;

import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.http.HttpFields;

/**
 * Made per exchange by a rewriting ReverseProxyFilter: turns the response of the rewritten
 * destination back into terms of the address the client asked for (e.g. redirect locations).
 */
public abstract class ReverseRequestHandler {

    /** Adjusts the response header before it goes to the client. */
    public abstract void processResponseHeader(ProxyEvent event, HttpFields responseHeader);
}
