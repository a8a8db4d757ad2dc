/*
 * Holds the proxy's listening ports and its SSL proxying choices as a plain bean. Every getter and
 * setter stores or returns its value unchanged, with no range or null checks. The defaults are
 * port 8888, SOCKS off on port 8889, decryption off, an empty location pattern set and no root
 * certificate.
 */
package com.xk72.charles.config;

import com.xk72.charles.ssl.CertificateConfiguration;

/**
 * Proxy ports and SSL proxying: which locations are decrypted and with which root certificate
 * (null = the generated one).
 */
public class ProxyConfiguration {
    /**
     * setPort stores any int as given; nothing here checks it against the TCP port range.
     */
    private int port = 8888;
    private boolean socksEnabled;
    private int socksPort = 8889;
    private boolean decryptSSL;
    /**
     * Starts as its own empty instance, so callers can add patterns without a null check.
     * setSSLLocations replaces the instance and accepts null.
     */
    private LocationPatternConfiguration SSLLocations = new LocationPatternConfiguration();
    private CertificateConfiguration SSLRootCertificate;
    private String mozillaProfilePath;

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public boolean isSocksEnabled() {
        return socksEnabled;
    }

    public void setSocksEnabled(boolean socksEnabled) {
        this.socksEnabled = socksEnabled;
    }

    public int getSocksPort() {
        return socksPort;
    }

    public void setSocksPort(int socksPort) {
        this.socksPort = socksPort;
    }

    public boolean isDecryptSSL() {
        return decryptSSL;
    }

    public void setDecryptSSL(boolean decryptSSL) {
        this.decryptSSL = decryptSSL;
    }

    public LocationPatternConfiguration getSSLLocations() {
        return SSLLocations;
    }

    public void setSSLLocations(LocationPatternConfiguration SSLLocations) {
        this.SSLLocations = SSLLocations;
    }

    public CertificateConfiguration getSSLRootCertificate() {
        return SSLRootCertificate;
    }

    public void setSSLRootCertificate(CertificateConfiguration SSLRootCertificate) {
        this.SSLRootCertificate = SSLRootCertificate;
    }

    /** The Firefox profile directory whose proxy Charles sets, or null. */
    public String getMozillaProfilePath() {
        return mozillaProfilePath;
    }

    public void setMozillaProfilePath(String mozillaProfilePath) {
        this.mozillaProfilePath = mozillaProfilePath;
    }
}
