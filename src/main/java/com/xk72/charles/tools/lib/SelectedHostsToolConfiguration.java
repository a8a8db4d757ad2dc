/*
 * Holds a tool's all-or-listed choice and its location list; the settings panel stores a new
 * location configuration on save and clones rows when loading, so table edits reach this object
 * only on save.
 */
package com.xk72.charles.tools.lib;

import com.xk72.charles.config.Configuration;
import com.xk72.charles.config.LocationPatternConfiguration;

/**
 * Configuration of a tool that applies to all locations or only to the listed ones.
 */
public class SelectedHostsToolConfiguration extends Configuration {

    private static final long serialVersionUID = 1L;

    /**
     * False means the tool covers every location, and true limits it to the listed ones.
     */
    private boolean useSelectedLocations;
    private LocationPatternConfiguration locations = new LocationPatternConfiguration();

    public boolean isUseSelectedLocations() {
        return useSelectedLocations;
    }

    public void setUseSelectedLocations(boolean useSelectedLocations) {
        this.useSelectedLocations = useSelectedLocations;
    }

    public LocationPatternConfiguration getLocations() {
        return locations;
    }

    public void setLocations(LocationPatternConfiguration locations) {
        this.locations = locations;
    }
}
