/*
 * Serializable configuration of the Map Remote tool, holding its ordered list of mappings.
 */
package com.xk72.charles.tools;

import com.xk72.charles.config.Configuration;

import java.util.ArrayList;
import java.util.List;

public class MapTool$MapConfiguration extends Configuration {

    private static final long serialVersionUID = 1L;

    /**
     * A new configuration starts with an empty list rather than null.
     */
    private List<MapTool$MapConfiguration$MapMapping> mappings = new ArrayList<MapTool$MapConfiguration$MapMapping>();

    public List<MapTool$MapConfiguration$MapMapping> getMappings() {
        return mappings;
    }

    public void setMappings(List<MapTool$MapConfiguration$MapMapping> mappings) {
        this.mappings = mappings;
    }
}
