/*
 * Map Local configuration holding an ordered list of mappings that starts empty rather than null;
 * setMappings stores the given list object itself.
 */
package com.xk72.charles.tools;

import com.xk72.charles.config.Configuration;

import java.util.ArrayList;
import java.util.List;

public class MapLocalTool$MapLocalConfiguration extends Configuration {

    private static final long serialVersionUID = 1L;

    private List<MapLocalTool$MapLocalConfiguration$MapLocalMapping> mappings = new ArrayList<MapLocalTool$MapLocalConfiguration$MapLocalMapping>();

    public List<MapLocalTool$MapLocalConfiguration$MapLocalMapping> getMappings() {
        return mappings;
    }

    public void setMappings(List<MapLocalTool$MapLocalConfiguration$MapLocalMapping> mappings) {
        this.mappings = mappings;
    }
}
