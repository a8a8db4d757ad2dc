/*
 * Select-file action for the import dialog: lets the user pick one file and reads it as an export.
 * The export is stored in dialog.pendingImport for the import action, and the options it holds are
 * listed, with the import button enabled only when there are any.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.config.ConfigurationImportExport;
import com.xk72.charles.config.ConfigurationImportExport$CharlesExport;
import com.xk72.charles.config.ConfigurationImportExport$Option;
import com.xk72.charles.gui.lib.ExtendedJOptionPane;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

/** Select-file button: reads an export and offers the options it holds. */
class ImportExportDialog$4 extends AbstractAction {

    final ImportExportDialog dialog;
    final ImportExportDialog$MultiSelectListPanel listPanel;
    final JButton importButton;

    ImportExportDialog$4(ImportExportDialog dialog, ImportExportDialog$MultiSelectListPanel listPanel, JButton importButton) {
        this.dialog = dialog;
        this.listPanel = listPanel;
        this.importButton = importButton;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        JFileChooser chooser = dialog.createFileChooser();
        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        // Cancelling or closing the chooser leaves the previous pending import, the list and the
        // button as they were.
        if (chooser.showOpenDialog(dialog) != JFileChooser.APPROVE_OPTION) return;
        File file = chooser.getSelectedFile();
        try {
            ConfigurationImportExport$CharlesExport export = ConfigurationImportExport.getInstance().readExport(file);
            List<ConfigurationImportExport$Option<?>> options = ConfigurationImportExport.getInstance().getOptionsIn(export);
            dialog.pendingImport = export;
            listPanel.setOptions(options);
            // An export that holds no options still becomes the pending import, but import stays
            // disabled.
            importButton.setEnabled(!options.isEmpty());
        } catch (Exception ex) {
            // Any failure while reading or listing clears the pending import and disables import,
            // so an earlier file can't be imported after a failed pick. The option list itself is
            // left unchanged.
            dialog.pendingImport = null;
            importButton.setEnabled(false);
            ExtendedJOptionPane.showException(dialog, ex, "无法读取 " + file.getName(), JOptionPane.ERROR_MESSAGE);
        }
    }
}
