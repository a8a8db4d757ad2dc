/*
 * Holds the values parsed from one ClientHello in final fields. The constructor is
 * package-private, so only code in this package creates instances. The arrays and lists are stored
 * and returned as passed, so the creator and all callers share the same objects.
 */
package com.xk72.proxy.ssl;

import java.util.List;

/**
 * What a client proposed in its TLS ClientHello.
 */
public class ClientHelloInfo {
    private final SSLProtocol protocol;
    private final byte[] sessionId;
    private final CipherSuite[] cipherSuites;
    private final List<String> alpnProtocols;
    private final String serverName;
    private final List<SSLExtension> extensions;

    /**
     * Nothing is checked or copied here; null arguments are kept as null.
     */
    ClientHelloInfo(SSLProtocol protocol, byte[] sessionId, CipherSuite[] cipherSuites, List<String> alpnProtocols,
            String serverName, List<SSLExtension> extensions) {
        this.protocol = protocol;
        this.sessionId = sessionId;
        this.cipherSuites = cipherSuites;
        this.alpnProtocols = alpnProtocols;
        this.serverName = serverName;
        this.extensions = extensions;
    }

    public SSLProtocol getProtocol() {
        return protocol;
    }

    /**
     * Returns the stored array itself, so a caller that changes it changes what every other caller
     * sees.
     */
    public byte[] getSessionId() {
        return sessionId;
    }

    public CipherSuite[] getCipherSuites() {
        return cipherSuites;
    }

    /** Null when the client sent no ALPN extension. */
    public List<String> getAlpnProtocols() {
        return alpnProtocols;
    }

    public String getServerName() {
        return serverName;
    }

    public List<SSLExtension> getExtensions() {
        return extensions;
    }
}
