package com.xk72.proxy.http;

import com.xk72.proxy.Connection;

import java.net.InetAddress;

/**
 * Where a CONNECT tunnel goes: the host name the client asked for (or its SNI name), the address
 * and port connected to, and the route a filter mapped it to (null when not mapped).
 */
public class ConnectTarget {
    private volatile String hostName;
    private final InetAddress address;
    private final int port;
    private final Connection.Route mapping;

    public ConnectTarget(String hostName, InetAddress address, int port, Connection.Route mapping) {
        this.hostName = hostName;
        this.address = address;
        this.port = port;
        this.mapping = mapping;
    }

    public String getHostName() { return hostName; }
    /** Replaces the name, e.g. by the client's SNI name when the CONNECT named an address. */
    public void setHostName(String hostName) { this.hostName = hostName; }
    public InetAddress getAddress() { return address; }
    public int getPort() { return port; }
    public Connection.Route getMapping() { return mapping; }
}
