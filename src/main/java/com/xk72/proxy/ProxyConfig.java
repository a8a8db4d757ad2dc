/*
 * Plain bean for one upstream proxy: host, port, an authentication flag, and domain, username and
 * password. getMutable hands out a clone for editing.
 */
package com.xk72.proxy;

import java.io.Serializable;

/**
 * Settings of one upstream (external) proxy: address and optional authentication.
 */
public class ProxyConfig implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;

    private String host;
    /**
     * Stays 0 until setPort is called.
     */
    private int port;
    private boolean requiresAuthentication;
    private String domain;
    private String username;
    private String password;

    public ProxyConfig() {
    }

    public String getHost() { return host; }
    public void setHost(String host) { this.host = host; }
    public int getPort() { return port; }
    public void setPort(int port) { this.port = port; }
    public boolean isRequiresAuthentication() { return requiresAuthentication; }
    public void setRequiresAuthentication(boolean requiresAuthentication) { this.requiresAuthentication = requiresAuthentication; }
    public String getDomain() { return domain; }
    public void setDomain(String domain) { this.domain = domain; }
    public String getUsername() { return username; }
    public void setUsername(String username) { this.username = username; }
    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }

    /** A copy to edit without touching this one. */
    public ProxyConfig getMutable() {
        try {
            // Object.clone copies each field as is. All fields are Strings, which are immutable,
            // or primitives, so setters on the copy never change this instance.
            return (ProxyConfig) clone();
        } catch (CloneNotSupportedException e) {
            // Cannot be thrown, because the class implements Cloneable.
            throw new IllegalStateException(e);
        }
    }
}
