package com.xk72.charles.gui.session;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.List;

/**
 * The hosts the session tree focuses on; other hosts are grouped under one node. Fires "hosts".
 */
public class HostFocusModel {
    private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);
    private List<String> hosts = new ArrayList<>();

    public void setHosts(List<String> hosts) {
        List<String> old = this.hosts;
        this.hosts = hosts != null ? new ArrayList<>(hosts) : new ArrayList<>();
        pcs.firePropertyChange("hosts", old, this.hosts);
    }

    public boolean isFocusing() {
        return !hosts.isEmpty();
    }

    /** True for a focused host name; "*." entries also match sub-domains. */
    public boolean isFocused(String host) {
        if (host == null) {
            return false;
        }
        for (String h : hosts) {
            if (h.equalsIgnoreCase(host) || (h.startsWith("*.") && host.toLowerCase().endsWith(h.substring(1).toLowerCase()))) {
                return true;
            }
        }
        return false;
    }

    public void addPropertyChangeListener(PropertyChangeListener l) {
        pcs.addPropertyChangeListener(l);
    }

    public void removePropertyChangeListener(PropertyChangeListener l) {
        pcs.removePropertyChangeListener(l);
    }
}
