/*
 * Serializable bean for one reverse proxy: source port and optional source address, destination
 * host and port, and flags for rewriting redirects and preserving the host header. The ports are
 * Integer so they can be unset. getDestPortOrDefault falls back to 80, and setAvailableSourcePort
 * fills the source port from the system.
 */
package com.xk72.charles.tools;

import java.io.IOException;
import java.io.Serializable;
import java.net.ServerSocket;

/**
 * One reverse proxy: a local port (and optional local address) forwarded to a remote host and port.
 */
public class ReverseProxiesTool$ReverseProxiesConfiguration$ReverseProxy implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final int DEFAULT_DEST_PORT = 80;

    private Integer sourcePort;
    private String sourceAddress;
    private String destHost;
    private Integer destPort;
    /**
     * Redirect rewriting is on for a new entry, while preserving the host header is off.
     */
    private boolean rewriteRedirects = true;
    private boolean preserveHostHeader;

    public Integer getSourcePort() {
        return sourcePort;
    }

    public void setSourcePort(Integer sourcePort) {
        this.sourcePort = sourcePort;
    }

    /** Picks a local port that is free now. */
    public void setAvailableSourcePort() {
        // Binding to port 0 lets the system choose a free port, which is read before
        // try-with-resources closes the socket. If binding fails, the source port is cleared to
        // null.
        try (ServerSocket s = new ServerSocket(0)) {
            sourcePort = s.getLocalPort();
        } catch (IOException e) {
            sourcePort = null;
        }
    }

    /** Null means every local address. */
    public String getSourceAddress() {
        return sourceAddress;
    }

    public void setSourceAddress(String sourceAddress) {
        this.sourceAddress = sourceAddress;
    }

    public String getDestHost() {
        return destHost;
    }

    public void setDestHost(String destHost) {
        this.destHost = destHost;
    }

    public Integer getDestPort() {
        return destPort;
    }

    public void setDestPort(Integer destPort) {
        this.destPort = destPort;
    }

    public int getDestPortOrDefault() {
        // An unset port reads as 80: an entry with only a destination host reports port 80.
        return destPort != null ? destPort : DEFAULT_DEST_PORT;
    }

    public void setDefaultDestPort() {
        destPort = DEFAULT_DEST_PORT;
    }

    public boolean isRewriteRedirects() {
        return rewriteRedirects;
    }

    public void setRewriteRedirects(boolean rewriteRedirects) {
        this.rewriteRedirects = rewriteRedirects;
    }

    public boolean isPreserveHostHeader() {
        return preserveHostHeader;
    }

    public void setPreserveHostHeader(boolean preserveHostHeader) {
        this.preserveHostHeader = preserveHostHeader;
    }
}
