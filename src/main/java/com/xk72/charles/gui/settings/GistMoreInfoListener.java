/*
 * On click, parses the enterprise URL typed in the panel and opens that installation's token
 * settings page in the desktop browser; any failure is reported through the panel's context.
 */
package com.xk72.charles.gui.settings;

import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URI;

/** Opens the token page of the GitHub Enterprise installation entered in the panel. */
final class GistMoreInfoListener implements ActionListener {

    private final GistIntegrationSettingsPanel panel;

    GistMoreInfoListener(GistIntegrationSettingsPanel panel) {
        this.panel = panel;
    }

    public void actionPerformed(ActionEvent e) {
        try {
            URI base = com.xk72.charles.config.GistIntegrationConfiguration.parseURL(panel.enterpriseURL.getText().trim());
            Desktop.getDesktop().browse(base.resolve("/settings/tokens"));
        } catch (Exception ex) {
            panel.ctx.error("GitHub 授权", "无法打开 GitHub 令牌页面: " + ex.getMessage());
        }
    }
}
