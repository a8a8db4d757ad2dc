/*
 * Bundles what one request needs while it is handled: its event, the client connection, the parsed
 * request header, and the client streams to read its body from and write the answer to. All fields
 * are public and final, set once by the constructor.
 */
package com.xk72.proxy.http;

import com.xk72.proxy.Connection;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.io.HttpInputStream;
import com.xk72.proxy.io.HttpOutputStream;

/**
 * One request read from a client connection, with the streams to answer it.
 */
public class HttpExchange {
    public final ProxyEvent event;
    public final Connection connection;
    public final HttpFields requestHeader;
    public final HttpInputStream clientIn;
    public final HttpOutputStream clientOut;

    public HttpExchange(ProxyEvent event, Connection connection, HttpFields requestHeader, HttpInputStream clientIn, HttpOutputStream clientOut) {
        this.event = event;
        this.connection = connection;
        this.requestHeader = requestHeader;
        this.clientIn = clientIn;
        this.clientOut = clientOut;
    }
}
