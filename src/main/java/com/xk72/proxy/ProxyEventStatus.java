package com.xk72.proxy;

/**
 * Progress of one exchange.
 */
public enum ProxyEventStatus {
    SENDING_REQUEST, RECEIVING_RESPONSE, COMPLETE, FAILED
}
