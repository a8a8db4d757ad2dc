/*
 * Opens the TCP leg of a CONNECT tunnel to its target, either through the upstream proxies or
 * directly, and hands out that socket's streams until close.
 */
package com.xk72.proxy.http;

import com.xk72.proxy.UpstreamProxies;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * The server side of a CONNECT: a TCP connection to the target. Subclasses may layer TLS on it.
 */
public class ConnectRemoteConnection implements Closeable {
    public static final int CONNECT_TIMEOUT = 30000;

    protected final ConnectTarget target;
    protected Socket socket;
    private UpstreamProxies upstream;

    public ConnectRemoteConnection(ConnectTarget target) {
        this.target = target;
    }

    public ConnectTarget getTarget() {
        return target;
    }

    /** Connects through these external proxies unless they bypass the target. */
    public void setUpstream(UpstreamProxies upstream) {
        this.upstream = upstream;
    }

    public void connect() throws IOException {
        // Upstream is used only when configured and not bypassed for the target's name or address;
        // secure is passed because a tunnel needs the CONNECT-taking proxy or SOCKS.
        if (upstream != null && upstream.applies(target.getHostName(), target.getAddress(), true)) {
            socket = upstream.open(target.getHostName(), target.getPort(), true);
            return;
        }
        Socket s = new Socket();
        // A direct connect goes to the already resolved address and fails after 30 seconds; socket
        // stays null until it succeeds, so the stream getters need a prior connect.
        s.connect(new InetSocketAddress(target.getAddress(), target.getPort()), CONNECT_TIMEOUT);
        s.setTcpNoDelay(true);
        socket = s;
    }

    public Socket getSocket() {
        return socket;
    }

    public InputStream getInputStream() throws IOException {
        return socket.getInputStream();
    }

    public OutputStream getOutputStream() throws IOException {
        return socket.getOutputStream();
    }

    @Override
    public void close() {
        try {
            // Does nothing if connect never set a socket.
            if (socket != null) socket.close();
        } catch (IOException e) {
            // closed anyway
        }
    }
}
