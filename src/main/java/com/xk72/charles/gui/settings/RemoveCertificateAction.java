package com.xk72.charles.gui.settings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/** Goes back to the generated root certificate; the stored one is deleted on save. */
final class RemoveCertificateAction implements ActionListener {

    private final ServerSSLCertificateSettingsPanel panel;

    RemoveCertificateAction(ServerSSLCertificateSettingsPanel panel) {
        this.panel = panel;
    }

    public void actionPerformed(ActionEvent e) {
        panel.setRootCertificate(null);
    }
}
