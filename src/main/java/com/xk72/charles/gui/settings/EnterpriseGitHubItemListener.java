package com.xk72.charles.gui.settings;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/** The GitHub location is editable while "GitHub Enterprise" is ticked. */
final class EnterpriseGitHubItemListener implements ItemListener {

    private final GistIntegrationSettingsPanel panel;

    EnterpriseGitHubItemListener(GistIntegrationSettingsPanel panel) {
        this.panel = panel;
    }

    public void itemStateChanged(ItemEvent e) {
        panel.enterpriseURL.setEnabled(panel.enterpriseGitHub.isSelected());
    }
}
