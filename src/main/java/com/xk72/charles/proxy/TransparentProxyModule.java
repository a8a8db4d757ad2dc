package com.xk72.charles.proxy;

/**
 * The transparent HTTP proxy: while it runs, the proxy servers also take plain origin-form
 * requests (GET /path with a Host: header) and forward them to that host.
 */
public class TransparentProxyModule extends ProxyModule {

    @Override
    public void start() {
        manager.setTransparent(true);
    }

    @Override
    public synchronized void stop() {
        manager.setTransparent(false);
    }
}
