package com.xk72.charles.proxy;

import com.xk72.charles.config.ProxyConfiguration;
import com.xk72.proxy.socks.SocksProxyServer;
import com.xk72.proxy.ssl.SslHttpProxyHandler;

import java.io.IOException;

/**
 * The SOCKS proxy on the configured SOCKS port, when enabled in the proxy settings.
 */
public class SocksProxyModule extends ProxyModule {

    @Override
    public void start() throws IOException {
        ProxyConfiguration config = manager.getContext().getConfiguration().getProxyConfiguration();
        if (!manager.isSocksEnabled()) return;
        SocksProxyServer server = new SocksProxyServer();
        server.setHandlerFactory(SslHttpProxyHandler::new);
        startServer(server, null, config.getSocksPort());
    }

    /** Restarts only when switched on or off or the port changed. */
    @Override
    public void reconfigure() throws IOException {
        int port = manager.getContext().getConfiguration().getProxyConfiguration().getSocksPort();
        boolean running = !getServers().isEmpty();
        if (running != manager.isSocksEnabled() || (running && port != 0 && port != getPort())) super.reconfigure();
    }

    /** The port the SOCKS proxy listens on, or -1 when it is not running. */
    public int getPort() {
        return getServers().isEmpty() ? -1 : getServers().get(0).getPort();
    }
}
