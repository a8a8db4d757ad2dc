package com.xk72.proxy;

/**
 * Thrown by a filter to drop the client connection without a response.
 */
public class ProxyAbortException extends ProxyException {

    public ProxyAbortException(String message) {
        super(message);
    }
}
