package com.xk72.charles.tools;

import com.xk72.charles.config.Configuration;
import com.xk72.charles.tools.lib.CharlesTool;
import com.xk72.charles.tools.lib.EnabledToolConfiguration;
import com.xk72.charles.tools.lib.ToolSettingsPanelAction;

import javax.swing.Action;

/**
 * A tool whose work is done by a proxy filter. While the configuration says the tool is enabled,
 * the filter is registered with the proxy and receives every configuration update.
 */
public abstract class AbstractFilterTool extends CharlesTool {

    private CharlesToolFilter filter;

    protected AbstractFilterTool(String name) {
        super(name);
    }

    protected abstract CharlesToolFilter createFilter();

    @Override
    public Action getAction() {
        if (action == null) {
            action = new ToolSettingsPanelAction(this, true);
        }
        return action;
    }

    @Override
    public Class<? extends Configuration> getConfigurationClass() {
        return EnabledToolConfiguration.class;
    }

    public boolean isToolEnabled() {
        Configuration c = getConfiguration();
        return c != null && c.isToolEnabled();
    }

    /** Switches the tool on or off in its configuration and applies it. */
    public void setActive(boolean active) {
        getConfiguration().setToolEnabled(active);
        update();
    }

    @Override
    public boolean isActive() {
        return filter != null;
    }

    @Override
    public void update() {
        boolean changed;
        synchronized (this) {
            CharlesToolFilter old = filter;
            if (isToolEnabled()) {
                if (filter == null) {
                    filter = createFilter();
                }
                filter.update(getConfiguration());
                if (old == null) {
                    context.getProxyManager().addFilter(filter);
                }
            } else if (filter != null) {
                context.getProxyManager().removeFilter(filter);
                filter = null;
            }
            changed = (old == null) != (filter == null);
        }
        if (changed) {
            fireToolActive(filter != null);
        }
    }
}
