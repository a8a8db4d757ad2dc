package com.xk72.proxy;

/**
 * Thrown by a filter to answer the request with a 403 error response.
 */
public class ProxyDenyException extends ProxyException {

    public ProxyDenyException(String message) {
        super(message);
    }
}
