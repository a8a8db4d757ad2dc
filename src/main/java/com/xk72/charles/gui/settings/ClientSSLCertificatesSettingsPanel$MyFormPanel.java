/*
 * Edits one client SSL certificate entry through a location field for the host and a label naming
 * the chosen certificate, with a choose button wired to CertificateFileListener. setValue loads an
 * entry into the fields, and the listener replaces the pending certificate through
 * showCertificate. save then copies the location and the pending certificate back into the same
 * entry object, and nothing is written to the entry before save runs.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.config.ClientSSLCertificatesConfiguration$ClientSSLCertificate;
import com.xk72.charles.gui.lib.AbstractSettingsFormPanel;
import com.xk72.charles.gui.lib.LocationField;
import com.xk72.charles.gui.lib.PanelLayout;
import com.xk72.charles.ssl.CertificateConfiguration;

import java.awt.Component;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

class ClientSSLCertificatesSettingsPanel$MyFormPanel extends
        AbstractSettingsFormPanel<ClientSSLCertificatesConfiguration$ClientSSLCertificate> {
    private static final String NO_CERTIFICATE_TEXT = "无证书";
    private final LocationField source;
    final JLabel certificateName;
    /**
     * The entry under edit. save changes it in place, so setValue must run before save, or save
     * throws NullPointerException.
     */
    private ClientSSLCertificatesConfiguration$ClientSSLCertificate value;
    /**
     * Pending certificate choice, written to the entry only by save; setValue resets it to the
     * entry's stored certificate.
     */
    CertificateConfiguration certificate;
    final ClientSSLCertificatesSettingsPanel settingsPanel;

    public ClientSSLCertificatesSettingsPanel$MyFormPanel(final ClientSSLCertificatesSettingsPanel settingsPanel, final Component component) {
        super("编辑客户端 SSL 证书", component);
        this.settingsPanel = settingsPanel;
        this.setHelp(this.ctx.getBundle().getString("settings.clientSSLCertificates.editor.help"));
        this.source = new LocationField(null, false, false);
        this.add(this.source.getComponent());
        this.certificateName = new JLabel();
        final JButton button = new JButton("选择");
        final JPanel panel;
        (panel = new JPanel(new MigLayout("wrap,fill", "[fill,grow][]"))).add(this.certificateName);
        panel.add(button, "wmin button");
        this.add(panel);
        final String blurb;
        // The explanatory blurb is added only when the bundle returns a non-empty string.
        if ((blurb = this.ctx.getBundle().getString("settings.clientSSLCertificates.editor.blurb")) != null
                && blurb.length() > 0) {
            this.add(PanelLayout.createWrappedLabel(blurb), "span,left,growx");
        }
        button.addActionListener(new CertificateFileListener(this, settingsPanel));
    }

    void showCertificate(final CertificateConfiguration certificate) {
        this.certificate = certificate;
        // A null certificate shows the placeholder text instead of a name.
        if (certificate != null) {
            this.certificateName.setText(certificate.getName());
        } else {
            this.certificateName.setText(NO_CERTIFICATE_TEXT);
        }
    }

    public void setValue(final ClientSSLCertificatesConfiguration$ClientSSLCertificate value) {
        this.value = value;
        this.certificate = value.getCertificate();
        this.source.setValue(value.getLocation());
        this.certificateName.setText(
                (value.getCertificate() != null) ? value.getCertificate().getName() : ClientSSLCertificatesSettingsPanel$MyFormPanel.NO_CERTIFICATE_TEXT);
    }

    public ClientSSLCertificatesConfiguration$ClientSSLCertificate getValue() {
        return this.value;
    }

    @Override
    public boolean preSave() throws SettingsException {
        return super.preSave();
    }

    @Override
    public boolean save() {
        this.value.setLocation(this.source.getValue());
        this.value.setCertificate(this.certificate);
        return true;
    }
}
