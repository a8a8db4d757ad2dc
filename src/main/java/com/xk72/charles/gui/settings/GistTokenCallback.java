/*
 * Takes the text from a token prompt, shows the trimmed token in the panel and saves the
 * authentication straight away.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.gui.lib.InputCallback;

import javax.swing.JTextField;

/** Shows the pasted GitHub token and stores it at once. */
final class GistTokenCallback implements InputCallback {

    private final GistIntegrationSettingsPanel panel;

    GistTokenCallback(GistIntegrationSettingsPanel panel, JTextField field) {
        this.panel = panel;
    }

    public void input(String text) {
        String token = text == null ? "" : text.trim();
        // Null, empty or whitespace-only input is dropped, so the shown token and the stored
        // authentication stay as they were.
        if (token.isEmpty()) return;
        panel.showToken(token);
        panel.saveAuth();
    }
}
