package com.xk72.charles.proxy;

import com.xk72.charles.ProxyManager;
import com.xk72.proxy.core.ProxyServer;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * A part of the proxy the ProxyManager starts and stops, usually by running proxy servers. The
 * servers a module starts get the manager's recorder, filters and access control. This base
 * module runs no server of its own.
 */
public class ProxyModule {
    protected ProxyManager manager;
    private final List<ProxyServer> servers = new ArrayList<ProxyServer>();

    public ProxyModule() {
    }

    public void init(ProxyManager manager) {
        this.manager = manager;
    }

    /** Starts the module's servers as the configuration says. */
    public void start() throws IOException {
    }

    /** Stops every server this module started. */
    public synchronized void stop() {
        for (ProxyServer server : servers) {
            server.stop();
            manager.unregister(server);
        }
        servers.clear();
    }

    /** Applies a changed configuration. */
    public void reconfigure() throws IOException {
        stop();
        start();
    }

    /** Joins the server to the manager and starts it listening on the port (0 = any). */
    protected synchronized ProxyServer startServer(ProxyServer server, InetAddress bindAddress, int port) throws IOException {
        manager.register(server);
        try {
            server.start(bindAddress, port);
        } catch (IOException e) {
            manager.unregister(server);
            throw e;
        }
        servers.add(server);
        return server;
    }

    public synchronized List<ProxyServer> getServers() {
        return new ArrayList<ProxyServer>(servers);
    }
}
