/*
 * Bean for upstream proxy settings: a protocol-to-ProxyConfig map, an on/off flag, bypass domains
 * and a localhost bypass flag that starts true. Listeners registered here hear only about the
 * enabled flag; the listener support has no getter, so a property-by-property copy never carries
 * listeners over.
 */
package com.xk72.charles.config;

import com.xk72.proxy.ProxyConfig;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Upstream proxies by protocol key ("http", "https", "socks"). Changing "enabled" fires a property
 * change.
 */
public class ExternalProxyConfiguration {
    private Map<String, ProxyConfig> configurations = new HashMap<String, ProxyConfig>();
    private boolean enabled;
    private List<String> bypassDomains = new ArrayList<String>();
    private boolean alwaysBypassLocalhost = true;
    private final transient PropertyChangeSupport pcs = new PropertyChangeSupport(this);

    public Map<String, ProxyConfig> getConfigurations() {
        return configurations;
    }

    public void setConfigurations(Map<String, ProxyConfig> configurations) {
        // A null map is replaced by an empty one, so getConfiguration can always call get on it; a
        // non-null map is kept as given, not copied.
        this.configurations = configurations != null ? configurations : new HashMap<String, ProxyConfig>();
    }

    /** Never null: an unset protocol gets an empty proxy setting. */
    public ProxyConfig getConfiguration(String protocol) {
        // A lookup for an unset protocol adds a new entry as a side effect, so later calls return
        // that same object and edits to it persist.
        ProxyConfig config = configurations.get(protocol);
        if (config == null) {
            config = new ProxyConfig();
            configurations.put(protocol, config);
        }
        return config;
    }

    public void setConfiguration(String protocol, ProxyConfig config) {
        configurations.put(protocol, config);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        boolean old = this.enabled;
        this.enabled = enabled;
        // PropertyChangeSupport fires only when old and new values differ, so setting the same
        // value twice notifies listeners once.
        pcs.firePropertyChange("enabled", old, enabled);
    }

    public List<String> getBypassDomains() {
        return bypassDomains;
    }

    public void setBypassDomains(List<String> bypassDomains) {
        this.bypassDomains = bypassDomains;
    }

    public boolean isAlwaysBypassLocalhost() {
        return alwaysBypassLocalhost;
    }

    public void setAlwaysBypassLocalhost(boolean alwaysBypassLocalhost) {
        this.alwaysBypassLocalhost = alwaysBypassLocalhost;
    }

    public void addPropertyChangeListener(PropertyChangeListener l) {
        pcs.addPropertyChangeListener(l);
    }

    public void removePropertyChangeListener(PropertyChangeListener l) {
        pcs.removePropertyChangeListener(l);
    }
}
