package com.xk72.charles.tools;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.Configuration;
import com.xk72.charles.gui.settings.SettingsPanel;

/**
 * Map Local: requests matching a mapping's source are answered from a local file or folder.
 */
public class MapLocalTool extends AbstractFilterTool {

    public MapLocalTool() {
        super(CharlesContext.getInstance().getBundle().getString("tools.MapLocal.name"));
    }

    @Override
    protected CharlesToolFilter createFilter() {
        return new MapLocalFilter();
    }

    @Override
    public Class<? extends Configuration> getConfigurationClass() {
        return MapLocalTool$MapLocalConfiguration.class;
    }

    @Override
    public SettingsPanel getSettingsPanel() {
        return new MapLocalTool$MySettingsPanel(this);
    }
}
