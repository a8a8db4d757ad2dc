package com.xk72.proxy;

import com.xk72.proxy.io.HttpInputStream;
import com.xk72.proxy.io.HttpOutputStream;

import java.io.Closeable;
import java.io.IOException;
import java.net.Socket;

/**
 * A connection to an origin server. The key ("protocol://address:port") tells whether a later
 * request may reuse it. Socket and key are null when the streams are not from a socket.
 */
public class ServerConnection implements Closeable {
    private final Socket socket;
    private final String key;
    private final HttpInputStream in;
    private final HttpOutputStream out;
    private boolean closed;
    private boolean viaProxy;
    private String proxyAuthorization;

    public ServerConnection(Socket socket, String key, HttpInputStream in, HttpOutputStream out) {
        this.socket = socket;
        this.key = key;
        this.in = in;
        this.out = out;
    }

    public Socket getSocket() {
        return socket;
    }

    public String getKey() {
        return key;
    }

    public HttpInputStream getInputStream() {
        return in;
    }

    public HttpOutputStream getOutputStream() {
        return out;
    }

    /** Marks a connection to an upstream HTTP proxy: requests go in absolute form, with this Proxy-Authorization (or null). */
    public void setViaProxy(String proxyAuthorization) {
        this.viaProxy = true;
        this.proxyAuthorization = proxyAuthorization;
    }

    public boolean isViaProxy() {
        return viaProxy;
    }

    public String getProxyAuthorization() {
        return proxyAuthorization;
    }

    public boolean isClosed() {
        return closed || (socket != null && socket.isClosed());
    }

    @Override
    public void close() {
        closed = true;
        try {
            if (socket != null) socket.close();
            else in.close();
        } catch (IOException e) {
            // closed anyway
        }
    }
}
