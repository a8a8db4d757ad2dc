package com.xk72.charles.config;

import com.xk72.net.LocationRow;

import java.util.List;

/**
 * A list of location patterns, each enabled or not, as edited in a locations table.
 */
public class LocationPatternConfiguration {
    private LocationRow[] locationPatterns = new LocationRow[0];

    public LocationPatternConfiguration() {
    }

    public LocationPatternConfiguration(List<? extends LocationRow> rows) {
        locationPatterns = rows.toArray(new LocationRow[0]);
    }

    public LocationRow[] getLocationPatterns() {
        return locationPatterns;
    }

    public void setLocationPatterns(LocationRow[] locationPatterns) {
        this.locationPatterns = locationPatterns != null ? locationPatterns : new LocationRow[0];
    }
}
