/*
 * Table model for the external proxy protocol list, with two columns: a tick and a protocol name.
 * Each row reads its name from the panel's static protocolNames array and its tick from
 * panel.configs at the same index, so the row count follows protocolNames and the two arrays must
 * stay aligned.
 */
package com.xk72.charles.gui.settings;

import com.xk72.proxy.ProxyConfig;

import javax.swing.table.AbstractTableModel;

/**
 * The three protocols: whether an upstream proxy is set for each (host and port given), and
 * the protocol name.
 */
class ExternalProxySettingsPanel$ProxyTypesTableModel extends AbstractTableModel {

    final ExternalProxySettingsPanel panel;

    ExternalProxySettingsPanel$ProxyTypesTableModel(ExternalProxySettingsPanel panel) {
        this.panel = panel;
    }

    public int getRowCount() {
        return ExternalProxySettingsPanel.protocolNames.length;
    }

    public int getColumnCount() {
        return 2;
    }

    @Override
    public Class<?> getColumnClass(int c) {
        return c == 0 ? Boolean.class : String.class;
    }

    public Object getValueAt(int row, int column) {
        if (column == 1) return ExternalProxySettingsPanel.protocolNames[row];
        ProxyConfig config = panel.configs[row];
        // A tick needs a config with a non-blank host and a port above zero; host "  " with port
        // 8080, or host "proxy" with port 0, both show unticked.
        return Boolean.valueOf(config != null && config.getHost() != null && config.getHost().trim().length() > 0 && config.getPort() > 0);
    }
}
