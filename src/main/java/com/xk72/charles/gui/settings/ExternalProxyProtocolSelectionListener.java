package com.xk72.charles.gui.settings;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/** Shows the chosen protocol's proxy in the fields, keeping the edits of the one shown before. */
final class ExternalProxyProtocolSelectionListener implements ListSelectionListener {

    private final ExternalProxySettingsPanel panel;

    ExternalProxyProtocolSelectionListener(ExternalProxySettingsPanel panel) {
        this.panel = panel;
    }

    public void valueChanged(ListSelectionEvent e) {
        int row = panel.protocolsTable.getSelectedRow();
        if (e.getValueIsAdjusting() || row < 0 || panel.configs[row] == null) return;
        panel.showProxyConfig(row);
        panel.updateForm();
        panel.protocolsTable.repaint();
    }
}
