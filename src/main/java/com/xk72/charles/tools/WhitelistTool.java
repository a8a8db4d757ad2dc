/*
 * Allow List tool: a filter tool that creates a WhitelistFilter bound to itself and a settings
 * panel, with WhitelistTool$WhitelistConfiguration as its configuration class. isSelectedLocation
 * tests a location against the configured patterns.
 */
package com.xk72.charles.tools;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.Configuration;
import com.xk72.charles.gui.settings.SettingsPanel;
import com.xk72.net.Location;
import com.xk72.net.LocationMatcher;

/**
 * Allow List: only requests to the listed locations pass.
 */
public class WhitelistTool extends AbstractFilterTool {

    public WhitelistTool() {
        super(CharlesContext.getInstance().getBundle().getString("tools.Whitelist.name"));
    }

    public boolean isSelectedLocation(Location location) {
        // Reads the current configuration on each call, so changed patterns apply to the next
        // check. A location that matches no pattern gives false.
        return LocationMatcher.matchesAny(location, ((WhitelistTool$WhitelistConfiguration) getConfiguration()).getLocations().getLocationPatterns());
    }

    @Override
    protected CharlesToolFilter createFilter() {
        return new WhitelistFilter(this);
    }

    @Override
    public Class<? extends Configuration> getConfigurationClass() {
        return WhitelistTool$WhitelistConfiguration.class;
    }

    @Override
    public SettingsPanel getSettingsPanel() {
        return new WhitelistTool$MySettingsPanel(this, getName());
    }
}
