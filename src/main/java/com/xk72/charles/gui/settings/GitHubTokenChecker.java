package com.xk72.charles.gui.settings;

import java.awt.Component;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.SwingUtilities;

/**
 * Watches the GitHub location of the Gist settings. When it moves away from the location the shown
 * token was made for, warns once (GitHubTokenWarningTask) that the token is not valid there.
 * Both steps run later on the event thread, so a whole import of settings is seen at once.
 */
final class GitHubTokenChecker extends FocusAdapter implements ItemListener {

    final Component parentComponent;
    private final GistIntegrationSettingsPanel panel;
    private String tokenLocation;
    private boolean warned;

    GitHubTokenChecker(GistIntegrationSettingsPanel panel) {
        this.panel = panel;
        this.parentComponent = panel;
        tokenLocation = location();
        panel.token.addPropertyChangeListener("text", e -> SwingUtilities.invokeLater(() -> tokenLocation = location()));
        panel.enterpriseGitHub.addItemListener(this);
        panel.enterpriseURL.addFocusListener(this);
    }

    @Override
    public void itemStateChanged(ItemEvent e) {
        SwingUtilities.invokeLater(this::check);
    }

    @Override
    public void focusLost(FocusEvent e) {
        SwingUtilities.invokeLater(this::check);
    }

    /** The GitHub in use: "" for github.com, else the enterprise location. */
    private String location() {
        return panel.enterpriseGitHub.isSelected() ? panel.enterpriseURL.getText().trim() : "";
    }

    private void check() {
        if (!warned && !panel.token.getText().isEmpty() && !location().equals(tokenLocation)) {
            warned = true;
            new GitHubTokenWarningTask(this).run();
        }
    }
}
