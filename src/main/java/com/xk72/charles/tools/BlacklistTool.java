/*
 * Block List tool: while enabled it registers a BlacklistFilter built with this tool, and
 * isSelectedLocation reports whether a location is listed; the settings panel edits the
 * BlacklistConfiguration of locations and block action.
 */
package com.xk72.charles.tools;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.Configuration;
import com.xk72.charles.gui.settings.SettingsPanel;
import com.xk72.net.Location;
import com.xk72.net.LocationMatcher;

/**
 * Block List: requests to the listed locations are blocked.
 */
public class BlacklistTool extends AbstractFilterTool {

    public BlacklistTool() {
        super(CharlesContext.getInstance().getBundle().getString("tools.Blacklist.name"));
    }

    public boolean isSelectedLocation(Location location) {
        // The cast requires the configuration to be the BlacklistConfiguration that
        // getConfigurationClass declares; the result is true when the location matches any stored
        // pattern.
        return LocationMatcher.matchesAny(location, ((BlacklistTool$BlacklistConfiguration) getConfiguration()).getLocations().getLocationPatterns());
    }

    @Override
    protected CharlesToolFilter createFilter() {
        return new BlacklistFilter(this);
    }

    @Override
    public Class<? extends Configuration> getConfigurationClass() {
        return BlacklistTool$BlacklistConfiguration.class;
    }

    @Override
    public SettingsPanel getSettingsPanel() {
        return new BlacklistTool$MySettingsPanel(this, getName());
    }
}
