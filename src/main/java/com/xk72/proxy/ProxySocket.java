package com.xk72.proxy;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * A socket the proxy opens to a server or an upstream proxy, connected with the proxy's connect
 * timeout and without Nagle delay.
 */
public class ProxySocket extends Socket {
    public static final int CONNECT_TIMEOUT = 30000;

    public ProxySocket(InetAddress address, int port) throws IOException {
        super();
        setTcpNoDelay(true);
        connect(new InetSocketAddress(address, port), CONNECT_TIMEOUT);
    }
}
