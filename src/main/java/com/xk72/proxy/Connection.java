package com.xk72.proxy;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * A client connection to the proxy. Its channel may be replaced (e.g. by an SSL channel after a
 * CONNECT); interrupt() closes the channel and everything attached to it (server side, tunnel).
 */
public class Connection {

    /**
     * A fixed destination for every request of a connection (reverse and transparent proxies);
     * null for an ordinary proxy connection.
     */
    public static class Route {
        private final String protocol;
        private final String host;
        private final int port;

        public Route(String protocol, String host, int port) {
            this.protocol = protocol;
            this.host = host;
            this.port = port;
        }

        public String getProtocol() { return protocol; }
        public String getHost() { return host; }
        public int getPort() { return port; }

        @Override
        public String toString() {
            return protocol + "://" + host + ":" + port;
        }
    }

    private volatile ProxyChannel channel;
    private final List<Closeable> attached = new ArrayList<Closeable>();
    private volatile boolean interrupted;

    public Connection(ProxyChannel channel) {
        this.channel = channel;
    }

    public ProxyChannel getChannel() {
        return channel;
    }

    public void setChannel(ProxyChannel channel) {
        this.channel = channel;
    }

    public InetAddress getClientAddress() {
        return channel.getSocket().getInetAddress();
    }

    public int getClientPort() {
        return channel.getSocket().getPort();
    }

    /** The proxy port the client connected to. */
    public int getLocalPort() {
        return channel.getSocket().getLocalPort();
    }

    /** Registers something to close with this connection. */
    public synchronized void attach(Closeable c) {
        attached.add(c);
    }

    public synchronized void detach(Closeable c) {
        attached.remove(c);
    }

    public boolean isInterrupted() {
        return interrupted;
    }

    /** Terminates the connection and whatever it relays. */
    public void interrupt() {
        interrupted = true;
        close();
    }

    public void close() {
        List<Closeable> all;
        synchronized (this) {
            all = new ArrayList<Closeable>(attached);
            attached.clear();
        }
        for (Closeable c : all) {
            try {
                c.close();
            } catch (IOException e) {
                // closing anyway
            }
        }
        channel.close();
    }
}
