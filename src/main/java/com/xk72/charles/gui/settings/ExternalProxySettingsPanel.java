/*
 * Edits the external proxy settings: a master enable switch, one host, port and credential set for
 * each of three protocols, a bypass host list and a localhost bypass flag. The static arrays and
 * configs run in parallel and are indexed by the protocol table row, 0 to 2. Only one protocol's
 * fields are on screen at a time. Before showing another protocol, showProxyConfig writes the form
 * back into the previously shown ProxyConfig through saveEditingConfig, and save does the same for
 * the protocol on screen. setPanelConfiguration loads a mutable config per protocol into configs,
 * and getPanelConfiguration hands those same objects to a configuration.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.ExternalProxyConfiguration;
import com.xk72.charles.gui.lib.PanelLayout;
import com.xk72.charles.gui.lib.TableHelper;
import com.xk72.proxy.ProxyConfig;

import java.awt.Dimension;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

import net.miginfocom.swing.MigLayout;

public class ExternalProxySettingsPanel
        extends AbstractImportExportSettingsPanel<ExternalProxyConfiguration> {
    final static String[] protocolKeys = { "http", "https", "socks" };
    final static String[] protocolNames = { "Web 代理 (HTTP)", "安全 Web 代理 (HTTPS)", "SOCKS 代理" };
    private final static String[] protocolLabels = { "Web 代理服务器", "安全 Web 代理服务器", "SOCKS 代理服务器" };
    /**
     * Says per protocol whether the domain field applies; index 2, the SOCKS row, is false, so
     * updateForm keeps the domain controls disabled for it.
     */
    private final static boolean[] domainEditable = { true, true, false };

    /**
     * Working configs filled by setPanelConfiguration; an entry must be non-null before
     * showProxyConfig reads it.
     */
    final ProxyConfig[] configs = new ProxyConfig[3];
    /**
     * The ProxyConfig shown in the form, null until the first showProxyConfig; saveEditingConfig
     * does nothing while it is null.
     */
    private ProxyConfig editingConfig;

    private final JLabel lProxyHeading = new JLabel();
    private final JTextField fProxyHost = new JTextField(10);
    private final JTextField fProxyPort = new JTextField(4);
    final JCheckBox bRequiresAuthentication = new JCheckBox("代理服务器需要密码");
    final JLabel lProxyDomain = new JLabel("域:");
    final JLabel lProxyUsername = new JLabel("用户名:");
    final JLabel lProxyPassword = new JLabel("密码:");
    final JTextField fProxyDomain = new JTextField(10);
    final JTextField fProxyUsername = new JTextField(10);
    final JPasswordField fProxyPassword = new JPasswordField(10);

    private final JLabel lExternalProxyBypass = new JLabel("绕过以下主机的外部代理:");
    private final JCheckBox bAlwaysBypassLocalhost = new JCheckBox("总是绕过本地主机的外部代理");
    private final JTextArea fExternalProxyBypass = new JTextArea(4, 20);

    private final JCheckBox bEnabled = new JCheckBox("使用外部代理服务器");
    private final JLabel lProtocolsTable = new JLabel("选择要配置的协议:");
    final JTable protocolsTable = new JTable(new ExternalProxySettingsPanel$ProxyTypesTableModel(this));
    final JTextArea lProxyEditorHelp = PanelLayout.createHelpText("域字段仅用于Windows身份验证(NTLM).");
    /**
     * Copied from domainEditable by showProxyConfig and read by updateForm.
     */
    boolean showDomainEditor;

    public ExternalProxySettingsPanel () {
        super(CharlesContext.getInstance().getBundle().getString("settings.externalproxy.name"));
        setHelp(CharlesContext.getInstance().getBundle().getString("settings.externalproxy.help"));

        this.bEnabled.addActionListener(new ExternalProxyEnabledListener(this));

        protocolsTable.setPreferredScrollableViewportSize(new Dimension(100, 50));
        protocolsTable.setTableHeader(null);
        protocolsTable.setRowSelectionAllowed(true);
        protocolsTable.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        protocolsTable.setShowGrid(false);
        protocolsTable.getColumnModel().getColumn(0).setMaxWidth(30);
        // Row 0 is selected before the selection listener is attached, so this first selection
        // does not reach the listener; setPanelConfiguration later reads the selected row to show
        // that protocol.
        protocolsTable.getSelectionModel().setSelectionInterval(0, 0);
        protocolsTable.getSelectionModel().addListSelectionListener(new ExternalProxyProtocolSelectionListener(this));

        TableHelper.installRenderer(protocolsTable, String.class);
        TableHelper.installRenderer(protocolsTable, Boolean.class);

        this.bRequiresAuthentication.addChangeListener(new ExternalProxyAuthenticationListener(this));

        // Two columns: the enable box and the bypass controls span both, while the protocol list
        // and the per-protocol editor sit side by side in the growing second row.
        JPanel p = new JPanel(new MigLayout("wrap, fill, ins 0", "[grow, fill]20lp[grow, fill]", "[]u[grow,fill]20lp[]r[]r[]"));

        JPanel pWebProxy = new JPanel(new MigLayout("wrap, fill, ins 0", "[]r[grow,fill]", "[][][][][]"));

        p.add(bEnabled, "span");

        JPanel pTypes = new JPanel(new MigLayout("wrap, fill, ins 0", "[fill, grow]", "[]r[fill, grow]"));
        pTypes.add(lProtocolsTable);
        pTypes.add(new JScrollPane(protocolsTable));
        p.add(pTypes);

        pWebProxy.add(lProxyHeading, "span");
        // split 3 keeps the host, the colon and the port in one cell, with the host taking the
        // spare width.
        pWebProxy.add(fProxyHost, "split 3,span,gapafter 5,grow 1");
        pWebProxy.add(new JLabel(":"), "gapafter 5");
        pWebProxy.add(fProxyPort);

        pWebProxy.add(bRequiresAuthentication, "span");
        pWebProxy.add(lProxyDomain, "label");
        pWebProxy.add(fProxyDomain);
        pWebProxy.add(lProxyUsername, "label");
        pWebProxy.add(fProxyUsername);
        pWebProxy.add(lProxyPassword, "label");
        pWebProxy.add(fProxyPassword);
        pWebProxy.add(lProxyEditorHelp, "span, grow");
        p.add(pWebProxy);

        p.add(lExternalProxyBypass, "span");
        p.add(fExternalProxyBypass, "span");
        p.add(bAlwaysBypassLocalhost, "span");

        add(p);
    }

    public static void main(String[] args) {
        new ExternalProxySettingsPanel().test();
    }

    /**
     * Enables controls from the master switch. The credential controls also need the
     * authentication box ticked, and the domain controls further need showDomainEditor. Example:
     * with the switch on, the box ticked and the SOCKS row shown, username and password are
     * enabled but the domain field and its help text are not.
     */
    protected void updateForm() {
        final boolean enabled = bEnabled.isSelected();

        this.lExternalProxyBypass.setEnabled(enabled);
        this.fExternalProxyBypass.setEnabled(enabled);
        this.lProtocolsTable.setEnabled(enabled);
        this.protocolsTable.setEnabled(enabled);
        this.lProxyHeading.setEnabled(enabled);
        this.fProxyHost.setEnabled(enabled);
        this.fProxyPort.setEnabled(enabled);
        this.bRequiresAuthentication.setEnabled(enabled);

        // Turning the master switch off disables the credential controls even while the
        // authentication box stays ticked.
        boolean bApplyAuthentication = enabled ? this.bRequiresAuthentication.isSelected() : false;

        // The domain is only editable for protocols that support NTLM
        this.lProxyDomain.setEnabled(this.showDomainEditor && bApplyAuthentication);
        this.lProxyUsername.setEnabled(bApplyAuthentication);
        this.lProxyPassword.setEnabled(bApplyAuthentication);
        this.fProxyDomain.setEnabled(this.showDomainEditor && bApplyAuthentication);
        this.fProxyUsername.setEnabled(bApplyAuthentication);
        this.fProxyPassword.setEnabled(bApplyAuthentication);
        this.lProxyEditorHelp.setEnabled(this.showDomainEditor && bApplyAuthentication);

        this.bAlwaysBypassLocalhost.setEnabled(enabled);
    }

    final void showProxyConfig(int index) {
        // Keep the edits of the previously shown protocol before switching
        saveEditingConfig();

        this.lProxyHeading.setText(protocolLabels[index]);

        ProxyConfig config = this.configs[index];

        this.fProxyHost.setText(config.getHost());
        // A port of 0 or less shows as an empty field; saveEditingConfig turns an empty field back
        // into 0, so the value round-trips.
        this.fProxyPort.setText(config.getPort() > 0 ? "" + config.getPort() : "");

        this.bRequiresAuthentication.setSelected(config.isRequiresAuthentication());
        this.fProxyDomain.setText(config.getDomain());
        this.fProxyUsername.setText(config.getUsername());
        this.fProxyPassword.setText(config.getPassword());

        // Set after the fields are filled; this method does not call updateForm itself, so the
        // enabled states change only when updateForm next runs.
        this.showDomainEditor = domainEditable[index];
        // Recorded last, so that the next call's saveEditingConfig writes the form into this
        // config.
        this.editingConfig = config;
    }

    private void saveEditingConfig () {
        if (this.editingConfig != null) {
            this.editingConfig.setHost(this.fProxyHost.getText());
            // Any parse failure stores port 0: "" or "80a" gives 0, while "8080" gives 8080.
            try {
                this.editingConfig.setPort(Integer.parseInt(this.fProxyPort.getText()));
            } catch (Exception ignore) {
                this.editingConfig.setPort(0);
            }

            this.editingConfig.setRequiresAuthentication(this.bRequiresAuthentication.isSelected());
            this.editingConfig.setDomain(this.fProxyDomain.getText());
            this.editingConfig.setUsername(this.fProxyUsername.getText());
            // getPassword returns a char array, which is turned into a String for the config.
            this.editingConfig.setPassword(new String(this.fProxyPassword.getPassword()));
        }
    }

    @Override
    public boolean save() {
        // Without this, edits made to the shown protocol since the last row change would be
        // missing from configs when the base save runs.
        saveEditingConfig();

        return super.save();
    }

    @Override
    protected ExternalProxyConfiguration getConfiguration() {
        return ctx.getConfiguration().getExternalProxyConfiguration();
    }

    @Override
    protected ExternalProxyConfiguration newConfiguration() {
        return new ExternalProxyConfiguration();
    }

    @Override
    protected void getPanelConfiguration(ExternalProxyConfiguration configuration) {
        // Passes the configs objects themselves, keyed by protocolKeys in the same order.
        for (int i = 0; i < 3; i++) {
            configuration.setConfiguration(protocolKeys[i], this.configs[i]);
        }

        configuration.setEnabled(this.bEnabled.isSelected());
        // The bypass text is turned into a list by StringListUtils.parseList;
        // setPanelConfiguration uses formatList for the reverse direction.
        configuration.setBypassDomains(com.xk72.charles.lib.StringListUtils.parseList(this.fExternalProxyBypass.getText()));
        configuration.setAlwaysBypassLocalhost(this.bAlwaysBypassLocalhost.isSelected());
    }

    @Override
    protected void setPanelConfiguration(ExternalProxyConfiguration configuration) {
        for (int i = 0; i < 3; i++) {
            // Stores getMutable's result for each protocol key; the form's edits go into these
            // objects.
            this.configs[i] = configuration.getConfiguration(protocolKeys[i]).getMutable();
        }

        this.bEnabled.setSelected(configuration.isEnabled());
        this.fExternalProxyBypass.setText(com.xk72.charles.lib.StringListUtils.formatList(configuration.getBypassDomains()));
        this.bAlwaysBypassLocalhost.setSelected(configuration.isAlwaysBypassLocalhost());

        int selectedProtocol = this.protocolsTable.getSelectedRow();
        // -1 means no row is selected, in which case the host, port and credential fields are not
        // reloaded.
        if (selectedProtocol != -1) {
            showProxyConfig(selectedProtocol);
        }

        // Runs last, so the enabled states follow the just-loaded enable flag, authentication box
        // and showDomainEditor.
        updateForm();
    }

    @Override
    protected void configurationUpdated() {
        // Asks the proxy manager to reconfigure so that applied settings take effect.
        ctx.getProxyManager().reconfigure();
    }
}
