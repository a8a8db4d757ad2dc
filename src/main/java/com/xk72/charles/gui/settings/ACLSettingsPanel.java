/*
 * Builds the access control settings page: a single-selection table of allowed IP ranges with help
 * text, followed by a checkbox for the warn option. setPanelConfiguration loads a configuration
 * into the checkbox and table, and getPanelConfiguration writes them back into a configuration.
 * After an update the proxy manager is asked to refresh its access control, so the new ranges take
 * effect.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.config.AccessControlConfiguration;
import com.xk72.charles.gui.lib.TableEditorPanel;
import com.xk72.util.ListUtils;

import javax.swing.JCheckBox;
import javax.swing.ListSelectionModel;

/**
 * 访问控制设置面板
 */
public class ACLSettingsPanel extends AbstractImportExportSettingsPanel<AccessControlConfiguration> {

    private final JCheckBox warn;
    /**
     * Created in a field initializer, which runs before the constructor body, so the model already
     * exists when the constructor wraps it in the table editor.
     */
    private final ACLSettingsPanel$ACLTableModel aclTableModel = new ACLSettingsPanel$ACLTableModel(this);

    public ACLSettingsPanel() {
        super("访问控制");
        TableEditorPanel<?> extendedJTable = new TableEditorPanel<>(aclTableModel);
        extendedJTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        extendedJTable.getTable().setShowGrid(true);
        extendedJTable.setHelpText("This access control list determines who can use this Charles instance. "
                + "The localhost (this machine) is always included. The default access control list is empty, "
                + "meaning that no one can use Charles except from this computer.\n\nIf you would like to "
                + "enable other machines to connect to this Charles instance enter IP addresses below, eg. "
                + "192.168.2.35 or fe80::7751:8349:cfe2:d2cc. You can also specify subnets, eg. 192.168.2.0/24 "
                + "or fc00::/64.To allow anyone to access Charles enter 0.0.0.0/0 for IPv4 connections and ::/0 "
                + "for IPv6.");
        extendedJTable.addTo(this);
        warn = new JCheckBox("提示允许未经授权的连接");
        add(warn);
    }

    @Override
    protected AccessControlConfiguration getConfiguration() {
        return ctx.getConfiguration().getAccessControlConfiguration();
    }

    @Override
    protected AccessControlConfiguration newConfiguration() {
        return new AccessControlConfiguration();
    }

    @Override
    protected void getPanelConfiguration(AccessControlConfiguration configuration) {
        configuration.setWarn(warn.isSelected());
        // The model's current rows become the configuration's IP range list.
        configuration.setIpRanges(aclTableModel.getRows());
    }

    @Override
    protected void setPanelConfiguration(AccessControlConfiguration configuration) {
        warn.setSelected(configuration.isWarn());
        // The table receives the result of ListUtils.copy rather than the configuration's own
        // list.
        aclTableModel.setRows(ListUtils.copy(configuration.getIpRanges()));
    }

    @Override
    protected void configurationUpdated() {
        ctx.getProxyManager().refreshAccessControl();
    }
}
