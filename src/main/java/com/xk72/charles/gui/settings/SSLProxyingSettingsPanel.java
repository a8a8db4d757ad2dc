package com.xk72.charles.gui.settings;

/** The SSL proxying settings: locations, client certificates and the root certificate, as tabs. */
public class SSLProxyingSettingsPanel extends TabbedSettingsPanel {

    public SSLProxyingSettingsPanel() {
        super("SSL 代理设置", new SSLProxyingPanel(), new ClientSSLCertificatesSettingsPanel(), new ServerSSLCertificateSettingsPanel());
    }
}
