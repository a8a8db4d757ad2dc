package com.xk72.charles.gui.settings;

import java.awt.Component;

/**
 * A settings dialog opened from within another settings panel: it saves into its panel's
 * objects only; the configuration is written by the outer dialog.
 */
public class SettingsDialog$SubSettingsDialog extends SettingsDialog {

    public SettingsDialog$SubSettingsDialog(Component parent, String title, SettingsPanel panel) {
        super(windowOf(parent), title, panel);
        setSaveConfig(false);
    }

    /** Callers may also show it directly (non-modal, as the rule editor does), so it is sized and placed first. */
    @Override
    public void setVisible(boolean visible) {
        if (visible && !isShowing()) {
            pack();
            setLocationRelativeTo(getOwner());
        }
        super.setVisible(visible);
    }
}
