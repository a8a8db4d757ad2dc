/*
 * Keeps a rewrite set's name in step with the name field as the user types, and repaints every row
 * of the enclosing settings panel's sets table so the new name shows at once.
 */
package com.xk72.charles.tools.rewrite;

import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Copies the typed name into the set and redraws the sets table.
 */
final class SetNameDocumentListener implements DocumentListener {

    private final RewriteSetPanel panel;
    private final RewriteSet set;

    SetNameDocumentListener(RewriteSetPanel panel, RewriteSet set) {
        this.panel = panel;
        this.set = set;
    }

    private void changed() {
        set.setName(panel.nameField.getText());
        RewriteTool$MySettingsPanel owner = (RewriteTool$MySettingsPanel) SwingUtilities.getAncestorOfClass(RewriteTool$MySettingsPanel.class, panel);
        // The owner is null while the panel sits outside a settings panel; the row-count check
        // avoids firing an update for rows 0 to -1 on an empty table.
        if (owner != null && owner.setsTableModel.getRowCount() > 0) {
            owner.setsTableModel.fireTableRowsUpdated(0, owner.setsTableModel.getRowCount() - 1);
        }
    }

    @Override
    public void insertUpdate(DocumentEvent e) {
        changed();
    }

    @Override
    public void removeUpdate(DocumentEvent e) {
        changed();
    }

    @Override
    public void changedUpdate(DocumentEvent e) {
        changed();
    }
}
