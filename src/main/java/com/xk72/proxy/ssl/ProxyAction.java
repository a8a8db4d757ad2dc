package com.xk72.proxy.ssl;

import com.xk72.proxy.ProxyException;
import com.xk72.proxy.http.HttpExchange;

import java.io.IOException;

/**
 * A step run on an exchange under a policy (see SslHttpProxyHandler.applySslPolicy).
 */
public interface ProxyAction<T> {
    T apply(HttpExchange exchange) throws ProxyException, IOException;
}
