package com.xk72.proxy.http;

import com.xk72.proxy.Connection;
import com.xk72.proxy.core.ProxyServer;

import java.io.IOException;
import java.util.function.BiFunction;

/**
 * An HTTP proxy server: each client connection is served by an HttpProxyHandler (or the handler
 * the factory makes, e.g. one with SSL proxying). A fixed route sends every request to one
 * destination (reverse proxy).
 */
public class HttpProxyServer extends ProxyServer {
    private volatile BiFunction<ProxyServer, Connection.Route, ? extends HttpProxyHandler> handlerFactory = HttpProxyHandler::new;
    private volatile Connection.Route fixedRoute;

    public HttpProxyServer() {
    }

    public void setHandlerFactory(BiFunction<ProxyServer, Connection.Route, ? extends HttpProxyHandler> handlerFactory) {
        this.handlerFactory = handlerFactory;
    }

    public void setFixedRoute(Connection.Route fixedRoute) {
        this.fixedRoute = fixedRoute;
    }

    @Override
    protected void handleConnection(Connection connection) throws IOException {
        createHandler(fixedRoute).handle(connection);
    }

    /** A handler for one connection, sending every request to route (null: where each request says). */
    protected HttpProxyHandler createHandler(Connection.Route route) {
        return handlerFactory.apply(this, route);
    }
}
