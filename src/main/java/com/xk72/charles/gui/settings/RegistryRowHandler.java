/*
 * Row handler for the descriptor registry table that asks for confirmation before rows are
 * removed, naming how many are selected.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.gui.lib.RowHandler;

import javax.swing.JOptionPane;

/** Asks before descriptors leave the registry, since removal takes effect at once. */
final class RegistryRowHandler implements RowHandler {

    private final ProtobufSettingsPanel$RegistryPanel panel;

    RegistryRowHandler(ProtobufSettingsPanel$RegistryPanel panel) {
        this.panel = panel;
    }

    public boolean confirmRemove(int[] rows) {
        // Only OK allows removal; Cancel or closing the dialog returns false.
        return JOptionPane.showConfirmDialog(panel, "确实要删除所选的 " + rows.length + " 个描述符吗?", "删除描述符",
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.OK_OPTION;
    }
}
