/*
 * During a TLS handshake to an origin, picks a configured client certificate by matching the
 * origin's host and port against each configured location in order. The chosen key entry is kept
 * in the entry field between chooseClientAlias and the later getCertificateChain and getPrivateKey
 * calls, which ignore the alias. So one instance serves one handshake, and the caller can read
 * entry afterwards to see what was presented.
 */
package com.xk72.proxy.ssl;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.ClientSSLCertificatesConfiguration$ClientSSLCertificate;
import com.xk72.net.Location;
import com.xk72.net.LocationMatcher;

import java.net.Socket;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedKeyManager;

/** Presents the client certificate configured for the first location matching the origin. */
final class HTTPSRemoteConnection$ClientKeyManager extends X509ExtendedKeyManager {
    private final String host;
    private final int port;
    /**
     * Set by chooseClientAlias and null when no configured certificate fits; package-visible so
     * the caller can read the chosen chain.
     */
    KeyStore.PrivateKeyEntry entry;

    HTTPSRemoteConnection$ClientKeyManager(String host, int port) {
        this.host = host;
        this.port = port;
    }

    @Override
    public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket) {
        // Only host and port are known during the handshake
        Location location = new Location(null, host, String.valueOf(port), null, null);
        for (ClientSSLCertificatesConfiguration$ClientSSLCertificate c : CharlesContext.getInstance().getConfiguration()
                .getClientSSLCertificatesConfiguration().getCertificates()) {
            Location l = c.getLocation();
            // Entries without a certificate or location are skipped, and the configured location
            // is narrowed to host and port just like the origin's.
            if (c.getCertificate() != null && l != null
                    && LocationMatcher.matches(new Location(null, l.getHost(), l.getPort(), null, null), location)) {
                entry = CharlesContext.getInstance().getSSLManager().getCertificateStore().getCertificate(c.getCertificate(), "客户端 SSL 证书");
                // The key's algorithm must be one the server asked for; for example, an "RSA" key
                // is passed over when keyTypes lists only "EC", and the search goes on.
                if (entry != null && Arrays.asList(keyTypes).contains(entry.getPrivateKey().getAlgorithm())) {
                    return "client";
                }
                // Cleared so that a rejected match is not presented when no later entry fits.
                entry = null;
            }
        }
        return null;
    }

    @Override
    public String chooseEngineClientAlias(String[] keyTypes, Principal[] issuers, SSLEngine engine) {
        // The engine path uses the same lookup; the socket argument is never read, so null is
        // passed.
        return chooseClientAlias(keyTypes, issuers, null);
    }

    @Override
    public X509Certificate[] getCertificateChain(String alias) {
        // Copies the chain into an X509Certificate array, the type the key manager API returns.
        return entry == null ? null : Arrays.copyOf(entry.getCertificateChain(), entry.getCertificateChain().length, X509Certificate[].class);
    }

    @Override
    public PrivateKey getPrivateKey(String alias) {
        return entry == null ? null : entry.getPrivateKey();
    }

    @Override
    public String[] getClientAliases(String keyType, Principal[] issuers) {
        // No aliases are listed here, and the server-side methods below return null because this
        // manager only acts for the client side.
        return null;
    }

    @Override
    public String[] getServerAliases(String keyType, Principal[] issuers) {
        return null;
    }

    @Override
    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
        return null;
    }
}
