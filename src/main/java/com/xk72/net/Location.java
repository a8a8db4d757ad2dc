/*
 * A mutable value of five optional URL parts that serves both as a pattern and as a concrete
 * address. Equality and hashing cover all five parts, with null equal only to null, and copies are
 * made with clone.
 */
package com.xk72.net;

import java.io.Serializable;

/**
 * A location pattern or concrete location: protocol, host, port, path and query. Any part may be null,
 * which in a pattern means "any". Patterns may use the wildcards * and ?.
 */
public class Location implements Serializable, Cloneable {

    /**
     * A fixed serial version keeps streams written earlier readable as long as the fields stay the
     * same.
     */
    private static final long serialVersionUID = 1L;

    private String protocol;
    private String host;
    private String port;
    private String path;
    private String query;

    public Location() {
    }

    public Location(String protocol, String host, String port, String path, String query) {
        this.protocol = protocol;
        this.host = host;
        this.port = port;
        this.path = path;
        this.query = query;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    @Override
    public Location clone() {
        try {
            // Copies each field, and since the parts are immutable strings the copy is
            // independent. The catch cannot fire because the class is Cloneable.
            return (Location) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        // instanceof lets subclass instances compare equal. An empty part and a null part are
        // unequal here, even though toString prints them alike.
        if (!(o instanceof Location)) {
            return false;
        }
        Location l = (Location) o;
        return java.util.Objects.equals(protocol, l.protocol) && java.util.Objects.equals(host, l.host)
                && java.util.Objects.equals(port, l.port) && java.util.Objects.equals(path, l.path)
                && java.util.Objects.equals(query, l.query);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(protocol, host, port, path, query);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (protocol != null && !protocol.isEmpty()) {
            sb.append(protocol).append("://");
        }
        sb.append(host != null ? host : "*");
        if (port != null && !port.isEmpty()) {
            sb.append(':').append(port);
        }
        if (path != null && !path.isEmpty()) {
            if (!path.startsWith("/")) {
                sb.append('/');
            }
            sb.append(path);
        }
        if (query != null && !query.isEmpty()) {
            sb.append('?').append(query);
        }
        return sb.toString();
    }
}
