package com.xk72.charles.model;

import com.xk72.net.Location;

import java.util.Objects;

/**
 * The top level under a session: one protocol, host and port. Its children are the paths and
 * transactions of that host.
 */
public class Host extends Path {

    private static final long serialVersionUID = 1L;

    private final String protocol;
    private final String hostName;
    private final int port;

    public Host(String protocol, String hostName, int port) {
        super("");
        this.protocol = protocol;
        this.hostName = hostName;
        this.port = port;
    }

    public String getProtocol() {
        return protocol;
    }

    public String getHostName() {
        return hostName;
    }

    /** -1 when the protocol's default port is used. */
    public int getPort() {
        return port;
    }

    boolean matches(String protocol, String hostName, int port) {
        return Objects.equals(this.protocol, protocol) && Objects.equals(this.hostName, hostName) && this.port == port;
    }

    @Override
    String fullPath() {
        return "";
    }

    @Override
    public Location toLocation() {
        return new Location(protocol, hostName, port == -1 ? null : String.valueOf(port), null, null);
    }

    @Override
    public String toString() {
        return (protocol != null ? protocol + "://" : "") + hostName + (port != -1 ? ":" + port : "");
    }
}
