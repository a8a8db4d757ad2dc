package com.xk72.charles.tools;

import com.xk72.charles.config.Configuration;
import com.xk72.charles.gui.settings.SettingsPanel;
import com.xk72.charles.tools.lib.EnabledToolConfiguration;

/**
 * A filter tool whose only setting is on or off; its settings panel shows the blurb and help.
 */
public abstract class AbstractSimpleFilterTool extends AbstractFilterTool {

    protected AbstractSimpleFilterTool(String name) {
        super(name);
    }

    protected abstract String getBlurb();

    protected abstract String getHelp();

    @Override
    public Class<? extends Configuration> getConfigurationClass() {
        return EnabledToolConfiguration.class;
    }

    @Override
    public SettingsPanel getSettingsPanel() {
        return new AbstractSimpleFilterTool$MySettingsPanel(this);
    }
}
