/*
 * Settings panel for the block list tool: a combo box picks the block action and a locations table
 * lists the blocked locations, and both are registered as dependents of pMode. populate writes the
 * combo's selected index and the table rows into a configuration, and importConfiguration loads
 * them back, so both rely on the same item order. When the configuration changes,
 * configurationUpdated calls tool.update so the tool applies it.
 */
package com.xk72.charles.tools;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.LocationPatternConfiguration;
import com.xk72.charles.gui.lib.EnableAwareJPanel;
import com.xk72.charles.gui.lib.LocationsTableHelper;
import com.xk72.charles.gui.lib.PanelLayout;
import com.xk72.charles.tools.gui.EnabledToolSettingsPanel;

import javax.swing.JComboBox;
import javax.swing.JLabel;

/**
 * Settings for the block list tool: a block action plus the table of blocked locations.
 */
class BlacklistTool$MySettingsPanel extends EnabledToolSettingsPanel<BlacklistTool$BlacklistConfiguration> {

    final BlacklistTool tool;
    private final JComboBox<String> actionSelector;
    private final LocationsTableHelper hostsTable;

    public BlacklistTool$MySettingsPanel(BlacklistTool tool, String title) {
        super(title, CharlesContext.getInstance().getBundle().getString("tools.Blacklist.blurb"));
        this.tool = tool;
        setHelp(ctx.getBundle().getString("tools.Blacklist.help"));

        actionSelector = new JComboBox<String>();
        // Item order matters. The selected index is stored as the action, and BlacklistFilter
        // treats 1 as the 403 response and any other value as dropping the connection.
        actionSelector.addItem("中断连接");
        actionSelector.addItem("返回 403 响应");
        
        EnableAwareJPanel pAction = new EnableAwareJPanel(PanelLayout.createLayout(null));
        JLabel lAction = new JLabel("阻止操作:");
        pAction.add(lAction);
        pAction.add(actionSelector);

        pMode.addDependentComponent(pAction, false);
        add(pAction);

        hostsTable = new LocationsTableHelper();
        pMode.addDependentTable(hostsTable);
        hostsTable.addTo(this);
    }

    @Override
    protected BlacklistTool$BlacklistConfiguration getConfiguration() {
        // The cast requires the tool's stored configuration to be a
        // BlacklistTool$BlacklistConfiguration.
        return (BlacklistTool$BlacklistConfiguration) tool.getConfiguration();
    }

    @Override
    protected BlacklistTool$BlacklistConfiguration newConfiguration() {
        return new BlacklistTool$BlacklistConfiguration();
    }

    @Override
    protected void configurationUpdated() {
        tool.update();
    }

    @Override
    protected void populate(BlacklistTool$BlacklistConfiguration config) {
        // addItem selected the first item when the combo was empty, so the stored action is 0 or 1
        // unless the selection was cleared.
        config.setAction(actionSelector.getSelectedIndex());
        // The table rows become a new LocationPatternConfiguration, replacing any locations the
        // config held.
        config.setLocations(new LocationPatternConfiguration(hostsTable.getTableModel().getRows()));
    }

    @Override
    protected void importConfiguration(BlacklistTool$BlacklistConfiguration config) {
        // The stored action must be -1, 0 or 1 here; setSelectedIndex throws
        // IllegalArgumentException for any other index.
        actionSelector.setSelectedIndex(config.getAction());
        hostsTable.getTableModel().setRows(com.xk72.util.ListUtils.toList(config.getLocations().getLocationPatterns()));
    }
}
