package com.xk72.charles.gui.settings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/** Enables or disables the external proxy fields with the "use" box. */
final class ExternalProxyEnabledListener implements ActionListener {

    private final ExternalProxySettingsPanel panel;

    ExternalProxyEnabledListener(ExternalProxySettingsPanel panel) {
        this.panel = panel;
    }

    public void actionPerformed(ActionEvent e) {
        panel.updateForm();
    }
}
