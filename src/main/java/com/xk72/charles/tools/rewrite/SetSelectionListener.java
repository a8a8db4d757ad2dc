/*
 * Switches the right-hand editor to follow the sets table selection. A single selected row gets a
 * RewriteSetPanel for its set, and no selection or several rows get a blank panel.
 */
package com.xk72.charles.tools.rewrite;

import com.xk72.charles.gui.lib.TablePanelHelper;

import javax.swing.JPanel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Shows the editor of the selected set on the right, or an empty panel.
 */
final class SetSelectionListener implements ListSelectionListener {

    private final RewriteTool$MySettingsPanel panel;
    private final TablePanelHelper<?> setsTable;

    SetSelectionListener(RewriteTool$MySettingsPanel panel, RewriteTool tool, TablePanelHelper<?> setsTable) {
        this.panel = panel;
        this.setsTable = setsTable;
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        // Events fired mid-drag are skipped, so the editor is rebuilt once, when the selection
        // settles.
        if (e.getValueIsAdjusting()) {
            return;
        }
        int row = setsTable.getTable().getSelectedRow();
        if (row >= 0 && setsTable.getTable().getSelectedRowCount() == 1) {
            // The selected view row is mapped to the model, so the right set is found while the
            // table is sorted or filtered.
            RewriteSet set = panel.setsTableModel.getRowAt(setsTable.getTable().convertRowIndexToModel(row));
            // The current editor is kept when it already shows this set, recognised by its rules
            // list being the same object, so reselecting does not discard it.
            if (!(panel.rightPanel instanceof RewriteSetPanel) || ((RewriteSetPanel) panel.rightPanel).rulesTableModel.getRows() != set.getRules()) {
                panel.swapRightPanel(new RewriteSetPanel(set));
            }
        } else {
            panel.swapRightPanel(new JPanel());
        }
    }
}
