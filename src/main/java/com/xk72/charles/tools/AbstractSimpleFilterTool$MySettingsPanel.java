/*
 * Settings panel for a simple filter tool. It reads and edits the tool's own configuration, offers
 * a fresh EnabledToolConfiguration as the default, and calls the tool's update after each change
 * so the filter is added to or removed from the proxy.
 */
package com.xk72.charles.tools;

import com.xk72.charles.config.Configuration;
import com.xk72.charles.tools.gui.EnabledToolSettingsPanel;
import com.xk72.charles.tools.lib.EnabledToolConfiguration;

/**
 * The enable box of a simple filter tool.
 */
class AbstractSimpleFilterTool$MySettingsPanel extends EnabledToolSettingsPanel<Configuration> {

    private final AbstractSimpleFilterTool tool;

    AbstractSimpleFilterTool$MySettingsPanel(AbstractSimpleFilterTool tool) {
        super(tool.getName(), tool.getBlurb());
        this.tool = tool;
        setHelp(tool.getHelp());
    }

    @Override
    protected Configuration getConfiguration() {
        return tool.getConfiguration();
    }

    @Override
    protected Configuration newConfiguration() {
        return new EnabledToolConfiguration();
    }

    @Override
    protected void configurationUpdated() {
        tool.update();
    }
}
