/*
 * Edits the three startup flags with checkboxes. The constructor loads the live startup
 * configuration, getExportConfiguration copies the boxes into a fresh object, and save copies them
 * into the live one; both go through copyToConfiguration.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.config.StartupConfiguration;

import javax.swing.JCheckBox;

public class StartupSettingsPanel extends SettingsPanel
        implements ImportExportPanel<StartupConfiguration> {
    private final JCheckBox bNewSession = new JCheckBox("打开新会话"),
            bThrottling = new JCheckBox("启动限流"),
            bCheckUpdates = new JCheckBox("检查更新");

    public StartupSettingsPanel() {
        super("启动");
        // Boxes are ticked from the current settings before they are added to the panel.
        setImportedConfiguration(ctx.getConfiguration().getStartupConfiguration());
        add(bNewSession);
        add(bThrottling);
        add(bCheckUpdates);
    }

    public static void main(String[] args) {
        new StartupSettingsPanel().test();
    }

    @Override
    public StartupConfiguration getExportConfiguration() {
        StartupConfiguration config = new StartupConfiguration();
        copyToConfiguration(config);
        return config;
    }

    @Override
    public void setImportedConfiguration(StartupConfiguration config) {
        bNewSession.setSelected(config.isNewSession());
        bThrottling.setSelected(config.isThrottling());
        bCheckUpdates.setSelected(config.isCheckUpdates());
    }

    @Override
    public boolean save() {
        // Writes straight into the configuration object held by the context and always reports
        // success.
        copyToConfiguration(ctx.getConfiguration().getStartupConfiguration());
        return true;
    }

    private void copyToConfiguration(StartupConfiguration config) {
        config.setNewSession(bNewSession.isSelected());
        config.setThrottling(bThrottling.isSelected());
        config.setCheckUpdates(bCheckUpdates.isSelected());
    }
}
