package com.xk72.proxy.core;

import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.ProxyException;

/**
 * Follows the exchanges of a ProxyServer: requestStarted, requestParsed, connecting, connected,
 * then requestCompleted or requestFailed.
 */
public interface ProxyListener {

    void requestStarted(ProxyEvent event);

    void requestParsed(ProxyEvent event);

    void connecting(ProxyEvent event);

    void connected(ProxyEvent event);

    void requestCompleted(ProxyEvent event);

    void requestFailed(ProxyEvent event) throws ProxyException;
}
