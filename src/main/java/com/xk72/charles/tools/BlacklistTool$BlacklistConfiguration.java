package com.xk72.charles.tools;

import com.xk72.charles.config.Configuration;
import com.xk72.charles.config.LocationPatternConfiguration;

/**
 * The locations the tool checks and what it does with a blocked request: 0 drops the connection,
 * 1 answers 403.
 */
public class BlacklistTool$BlacklistConfiguration extends Configuration {

    private static final long serialVersionUID = 1L;

    private int action;
    private LocationPatternConfiguration locations = new LocationPatternConfiguration();

    public int getAction() {
        return action;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public LocationPatternConfiguration getLocations() {
        return locations;
    }

    public void setLocations(LocationPatternConfiguration locations) {
        this.locations = locations;
    }
}
