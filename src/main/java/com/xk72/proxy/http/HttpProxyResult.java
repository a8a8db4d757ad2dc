package com.xk72.proxy.http;

import com.xk72.proxy.ssl.CipherSuite;
import com.xk72.proxy.ssl.SSLProtocol;

import java.util.List;

/**
 * What a client proposed at the start of a tunnel (its TLS ClientHello), if anything.
 */
public class HttpProxyResult {
    private SSLProtocol protocol;
    private List<String> alpnProtocols;
    private CipherSuite[] cipherSuites;
    private String serverName;

    public SSLProtocol getProtocol() { return protocol; }
    public void setProtocol(SSLProtocol protocol) { this.protocol = protocol; }
    public List<String> getAlpnProtocols() { return alpnProtocols; }
    public void setAlpnProtocols(List<String> alpnProtocols) { this.alpnProtocols = alpnProtocols; }
    public CipherSuite[] getCipherSuites() { return cipherSuites; }
    public void setCipherSuites(CipherSuite[] cipherSuites) { this.cipherSuites = cipherSuites; }
    /** The SNI host name, or null. */
    public String getServerName() { return serverName; }
    public void setServerName(String serverName) { this.serverName = serverName; }
}
