package com.xk72.charles.proxy;

import com.xk72.proxy.http.HttpProxyServer;
import com.xk72.proxy.ssl.SslHttpProxyHandler;

import java.io.IOException;

/**
 * The HTTP proxy on the configured port (8888 by default). CONNECT requests go through the SSL
 * proxying handler.
 */
public class HttpProxyModule extends ProxyModule {

    @Override
    public void start() throws IOException {
        HttpProxyServer server = new HttpProxyServer();
        server.setHandlerFactory(SslHttpProxyHandler::new);
        startServer(server, null, manager.getContext().getConfiguration().getProxyConfiguration().getPort());
    }

    /** Restarts only when the port changed; other settings are read per connection. */
    @Override
    public void reconfigure() throws IOException {
        int configured = manager.getContext().getConfiguration().getProxyConfiguration().getPort();
        if (getPort() == -1 || (configured != 0 && configured != getPort())) super.reconfigure();
    }

    /** The port the HTTP proxy listens on, or -1 when it is not running. */
    public int getPort() {
        return getServers().isEmpty() ? -1 : getServers().get(0).getPort();
    }
}
