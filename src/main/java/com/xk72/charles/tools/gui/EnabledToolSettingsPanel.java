package com.xk72.charles.tools.gui;

import com.xk72.charles.config.Configuration;
import com.xk72.charles.gui.lib.PanelLayout;
import com.xk72.charles.gui.settings.AbstractImportExportSettingsPanel;

/**
 * Settings of a tool with an "enable" box; subclasses add their own fields below it and copy them
 * in populate/importConfiguration.
 */
public abstract class EnabledToolSettingsPanel<C extends Configuration> extends AbstractImportExportSettingsPanel<C> {

    protected final HostListPanel pMode;

    public EnabledToolSettingsPanel(String title, String blurb) {
        super(title);
        if (blurb != null && !blurb.isEmpty()) {
            add(PanelLayout.createWrappedLabel(blurb));
        }
        pMode = new HostListPanel(title, 1);
        add(pMode.getPanel());
    }

    /** Copies the subclass's fields into the configuration. */
    protected void populate(C config) {
    }

    /** Shows the configuration in the subclass's fields. */
    protected void importConfiguration(C config) {
    }

    @Override
    protected void getPanelConfiguration(C config) {
        config.setToolEnabled(pMode.isActive());
        populate(config);
    }

    @Override
    protected void setPanelConfiguration(C config) {
        pMode.setActive(config.isToolEnabled());
        importConfiguration(config);
    }
}
