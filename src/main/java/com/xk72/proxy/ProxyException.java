/*
 * Wraps a failure of one proxied exchange as a checked exception carrying a message, a cause, or
 * both.
 */
package com.xk72.proxy;

/**
 * A failure while proxying one exchange.
 */
public class ProxyException extends Exception {

    public ProxyException(String message) {
        super(message);
    }

    public ProxyException(String message, Throwable cause) {
        super(message, cause);
    }

    public ProxyException(Throwable cause) {
        super(cause);
    }
}
