/*
 * Builds one HTTP proxy server for each usable entry of every enabled Reverse Proxies
 * configuration. Each server is pinned to its destination route and has a filter for the Host
 * header and redirects. The servers start through startServer, so the inherited stop() and
 * reconfigure() tear them all down.
 */
package com.xk72.charles.proxy;

import com.xk72.charles.config.Configuration;
import com.xk72.charles.tools.ReverseProxiesTool$ReverseProxiesConfiguration;
import com.xk72.charles.tools.ReverseProxiesTool$ReverseProxiesConfiguration$ReverseProxy;
import com.xk72.proxy.Connection;
import com.xk72.proxy.http.HttpProxyServer;
import com.xk72.proxy.reverse.ReverseProxyHostFilter;

import java.io.IOException;
import java.net.InetAddress;

/**
 * The reverse proxies of the Reverse Proxies tool: while the tool is enabled each entry listens on
 * its local port (and address) and forwards every request to its remote host and port.
 */
public class ReverseProxyModule extends ProxyModule {

    @Override
    public void start() throws IOException {
        IOException failed = null;
        for (Configuration c : manager.getContext().getConfiguration().getToolConfiguration().getConfigurations().values()) {
            if (!(c instanceof ReverseProxiesTool$ReverseProxiesConfiguration) || !c.isToolEnabled()) continue;
            for (ReverseProxiesTool$ReverseProxiesConfiguration$ReverseProxy rp : ((ReverseProxiesTool$ReverseProxiesConfiguration) c).getReverseProxies()) {
                // Entries without a local port or a destination host are skipped instead of
                // failing the start.
                if (rp.getSourcePort() == null || rp.getDestHost() == null) continue;
                HttpProxyServer server = new HttpProxyServer();
                server.setFixedRoute(new Connection.Route("http", rp.getDestHost(), rp.getDestPortOrDefault()));
                server.addFilter(new ReverseProxyHostFilter(rp.getDestHost(), rp.getDestPortOrDefault(), rp.isPreserveHostHeader(), rp.isRewriteRedirects()));
                try {
                    // With no source address the server listens on all local addresses.
                    startServer(server, rp.getSourceAddress() != null ? InetAddress.getByName(rp.getSourceAddress()) : null, rp.getSourcePort());
                } catch (IOException e) {
                    // A port that fails does not stop the remaining entries from starting. Only
                    // the latest failure is kept, and it is thrown after every entry has been
                    // tried.
                    failed = new IOException("端口 " + rp.getSourcePort() + ": " + e.getMessage(), e);
                }
            }
        }
        if (failed != null) throw failed;
    }
}
