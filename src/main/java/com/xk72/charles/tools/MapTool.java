/*
 * Map Remote tool: a filter tool whose filter is a MapFilter and whose configuration class is
 * MapTool$MapConfiguration. Each call to getSettingsPanel builds a new MapTool$MySettingsPanel,
 * and that panel calls update on this tool from configurationUpdated.
 */
package com.xk72.charles.tools;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.Configuration;
import com.xk72.charles.gui.settings.SettingsPanel;

import java.util.logging.Logger;

/**
 * Map Remote: requests matching a mapping's source are sent to its destination.
 */
public class MapTool extends AbstractFilterTool {

    static final Logger logger = Logger.getLogger("com.xk72.charles.tools.MapTool");

    public MapTool() {
        super(CharlesContext.getInstance().getBundle().getString("tools.Map.name"));
    }

    @Override
    protected CharlesToolFilter createFilter() {
        return new MapFilter();
    }

    @Override
    public Class<? extends Configuration> getConfigurationClass() {
        return MapTool$MapConfiguration.class;
    }

    @Override
    public SettingsPanel getSettingsPanel() {
        return new MapTool$MySettingsPanel(this);
    }
}
