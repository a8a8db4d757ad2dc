/*
 * Change listener that passes every change of the box to the panel's updateForm, which decides
 * which fields are enabled.
 */
package com.xk72.charles.gui.settings;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/** Enables the credential fields while "requires password" is ticked. */
final class ExternalProxyAuthenticationListener implements ChangeListener {

    private final ExternalProxySettingsPanel panel;

    ExternalProxyAuthenticationListener(ExternalProxySettingsPanel panel) {
        this.panel = panel;
    }

    public void stateChanged(ChangeEvent e) {
        panel.updateForm();
    }
}
