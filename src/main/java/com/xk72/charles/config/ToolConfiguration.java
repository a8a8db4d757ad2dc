/*
 * Keeps each tool's Configuration in a map keyed by tool name. Changes are reported through
 * PropertyChangeSupport with the tool name as the property name, so each listener hears only its
 * own tool. Only setConfiguration fires events; replacing the whole map with setConfigurations
 * fires none.
 */
package com.xk72.charles.config;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.HashMap;
import java.util.Map;

/**
 * Tool configurations by tool name. Setting one fires a property change named after the tool.
 */
public class ToolConfiguration {
    private Map<String, Configuration> configurations = new HashMap<String, Configuration>();
    private final transient PropertyChangeSupport pcs = new PropertyChangeSupport(this);

    public Map<String, Configuration> getConfigurations() {
        return configurations;
    }

    public void setConfigurations(Map<String, Configuration> configurations) {
        // Null becomes an empty map, so the lookup and put calls never meet a null map.
        this.configurations = configurations != null ? configurations : new HashMap<String, Configuration>();
    }

    public Configuration getConfiguration(String toolName) {
        return configurations.get(toolName);
    }

    public void setConfiguration(String toolName, Configuration configuration) {
        Configuration old = configurations.put(toolName, configuration);
        // PropertyChangeSupport skips the event when the old and new values are equal and
        // non-null, so setting the same configuration again notifies no one. The first set for a
        // tool fires with an old value of null.
        pcs.firePropertyChange(toolName, old, configuration);
    }

    public void addPropertyChangeListener(String toolName, PropertyChangeListener l) {
        pcs.addPropertyChangeListener(toolName, l);
    }

    public void removePropertyChangeListener(String toolName, PropertyChangeListener l) {
        pcs.removePropertyChangeListener(toolName, l);
    }
}
