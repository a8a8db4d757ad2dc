/*
 * Mirror tool: a filter tool that creates a MirrorFilter bound to itself, so the filter reads this
 * tool's current configuration on every response header. Its settings panel gets the tool and its
 * name. LOG is shared with the filter, which logs failed mirror writes there.
 */
package com.xk72.charles.tools;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.Configuration;
import com.xk72.charles.gui.settings.SettingsPanel;

import java.util.logging.Logger;

/**
 * Mirror: saves the responses of the chosen locations to a folder as they pass.
 */
public class MirrorTool extends AbstractFilterTool {

    static final Logger LOG = Logger.getLogger("com.xk72.charles.tools.MirrorTool");

    public MirrorTool() {
        super(CharlesContext.getInstance().getBundle().getString("tools.Mirror.name"));
    }

    @Override
    protected CharlesToolFilter createFilter() {
        return new MirrorFilter(this);
    }

    @Override
    public Class<? extends Configuration> getConfigurationClass() {
        return MirrorTool$MirrorConfiguration.class;
    }

    @Override
    public SettingsPanel getSettingsPanel() {
        return new MirrorTool$MySettingsPanel(this, getName());
    }
}
