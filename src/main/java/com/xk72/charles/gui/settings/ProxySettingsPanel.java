/*
 * Proxy settings in two tabs: the proxy page edits the HTTP port and the SOCKS proxy, and the
 * Firefox page is a ProxySettingsPanel$MozillaFirefoxPanel. preSave checks the ports. save then
 * writes them and the Firefox path into the proxy configuration, reconfigures the proxy manager
 * and updates Firefox's proxy.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.config.ProxyConfiguration;
import com.xk72.charles.gui.lib.EnableAwareJLabel;
import com.xk72.charles.gui.lib.PanelLayout;
import com.xk72.charles.mozilla.MozillaProxySettings;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

/**
 * Proxy settings: the HTTP proxy port and the SOCKS proxy, plus the Firefox profile page. Saving
 * applies them to the running proxy at once.
 */
public class ProxySettingsPanel extends SettingsPanel {

    final JTextField fPort = new JTextField(6);
    final JCheckBox bSocks = new JCheckBox("启用 SOCKS 代理");
    final JTextField fSocksPort = new JTextField(6);
    final ProxySettingsPanel$MozillaFirefoxPanel firefoxPanel;
    private final JTabbedPane tabs = new JTabbedPane();

    public ProxySettingsPanel() {
        super("代理设置");
        ProxyConfiguration config = ctx.getConfiguration().getProxyConfiguration();
        fPort.setText(String.valueOf(config.getPort()));
        bSocks.setSelected(config.isSocksEnabled());
        fSocksPort.setText(String.valueOf(config.getSocksPort()));
        // The SOCKS port field follows the box, both at load and on every toggle.
        fSocksPort.setEnabled(bSocks.isSelected());
        bSocks.addItemListener(e -> fSocksPort.setEnabled(bSocks.isSelected()));

        JPanel proxies = new JPanel(PanelLayout.createLayout("ins dialog"));
        proxies.add(new JLabel("HTTP 代理端口:"));
        proxies.add(fPort, "growx 0");
        proxies.add(bSocks, "span");
        proxies.add(new EnableAwareJLabel("SOCKS 端口:", fSocksPort), "gapleft indent");
        proxies.add(fSocksPort, "growx 0");
        tabs.addTab("代理", proxies);

        firefoxPanel = new ProxySettingsPanel$MozillaFirefoxPanel(this, config.getMozillaProfilePath());
        tabs.addTab("Mozilla Firefox", firefoxPanel);
        add(tabs, "grow, push");
    }

    @Override
    public boolean preSave() throws SettingsException {
        // Both ports must lie in 1 to 65535. The SOCKS port is checked only while SOCKS is ticked
        // and must differ from the HTTP port, so 8888 for both fails with a SOCKS error.
        int port = prefToInt("HTTP 代理端口", fPort.getText(), 1, 65535);
        if (bSocks.isSelected()) {
            int socks = prefToInt("SOCKS 端口", fSocksPort.getText(), 1, 65535);
            if (socks == port) throw new SettingsException("SOCKS 端口", "SOCKS 端口必须与 HTTP 代理端口不同.");
        }
        return super.preSave();
    }

    @Override
    public boolean save() {
        ProxyConfiguration config = ctx.getConfiguration().getProxyConfiguration();
        // prefToIntSafe is used here because preSave has already range-checked the same text
        // before SettingsDialog calls save.
        config.setPort(prefToIntSafe(fPort.getText()));
        config.setSocksEnabled(bSocks.isSelected());
        // With SOCKS unticked, the stored SOCKS port is left as it was.
        if (bSocks.isSelected()) config.setSocksPort(prefToIntSafe(fSocksPort.getText()));
        config.setMozillaProfilePath(firefoxPanel.getProfilePath());
        ctx.getProxyManager().reconfigure();
        // Whenever the box is ticked, Firefox is written again on every save. When the box is
        // unticked, Firefox is written only to turn off a proxy it has on, and nothing happens
        // when both are off.
        if (firefoxPanel.bEnable.isSelected() != MozillaProxySettings.isProxyEnabled() || firefoxPanel.bEnable.isSelected()) {
            MozillaProxySettings.setProxyEnabled(firefoxPanel.bEnable.isSelected());
        }
        return true;
    }
}
