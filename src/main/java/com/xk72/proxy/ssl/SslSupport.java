/*
 * Checks once whether a TLSv1.2 SSLContext and the Bouncy Castle certificate builder class are
 * both available, then caches the answer.
 */
package com.xk72.proxy.ssl;

import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

/**
 * Whether this Java runtime can terminate TLS for SSL proxying.
 */
public final class SslSupport {
    private static Boolean available;

    private SslSupport() {
    }

    /**
     * Synchronized, so the check runs only once; later calls return the cached Boolean.
     */
    public static synchronized boolean isAvailable() {
        if (available == null) {
            try {
                SSLContext.getInstance("TLSv1.2");
                Class.forName("org.bouncycastle.cert.X509v3CertificateBuilder");
                available = Boolean.TRUE;
            } catch (NoSuchAlgorithmException | ClassNotFoundException e) {
                available = Boolean.FALSE;
            }
        }
        return available;
    }
}
