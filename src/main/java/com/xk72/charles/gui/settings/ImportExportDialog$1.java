/*
 * Action that keeps the dialog it belongs to and closes it through closeDialog each time it fires.
 */
package com.xk72.charles.gui.settings;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/** Escape closes the dialog. */
class ImportExportDialog$1 extends AbstractAction {

    final ImportExportDialog dialog;

    ImportExportDialog$1(ImportExportDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        dialog.closeDialog();
    }
}
