/*
 * Exports the options ticked in a list panel to an XML file the user picks. When the action fires,
 * it first builds the export from the current configuration for the selected options, before any
 * file is chosen. It then suggests a file name, opens a save dialog, adds an .xml suffix if needed
 * and closes the owning dialog only if the save reports success. The panel's selection is read
 * twice, once for the export and once for the suggested name.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.config.ConfigurationImportExport;
import com.xk72.charles.config.ConfigurationImportExport$CharlesExport;
import com.xk72.charles.config.ConfigurationImportExport$Option;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Collection;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;

class ImportExportDialog$2 extends AbstractAction {
    final ImportExportDialog$MultiSelectListPanel listPanel;
    final ImportExportDialog dialog;

    ImportExportDialog$2(ImportExportDialog dialog, ImportExportDialog$MultiSelectListPanel listPanel) {
        this.dialog = dialog;
        this.listPanel = listPanel;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        // The list holds only options whose boxes are both enabled and ticked, so the export
        // covers exactly what is usable and checked at click time.
        List selectedOptions = this.listPanel.getSelectedOptions();
        ConfigurationImportExport$CharlesExport export = new ConfigurationImportExport$CharlesExport();
        ConfigurationImportExport.exportOptions(this.dialog.ctx.getConfiguration(), export, selectedOptions);
        JFileChooser chooser = this.dialog.createFileChooser();
        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        String fileName =  "Charles 设置";
        // With exactly one option selected, its display name is suggested, for example
        // "<name>.xml". With zero or several, the generic name is kept.
        Collection options = this.listPanel.getSelectedOptions();
        if (options.size() == 1)
            fileName = ((ConfigurationImportExport$Option)options.iterator().next()).getDisplayName();
        chooser.setSelectedFile(new File(fileName + ".xml"));
        int result = chooser.showSaveDialog(this.dialog);
        // Cancel or error leaves the dialog open.
        if (result == JFileChooser.APPROVE_OPTION) {
            File file = chooser.getSelectedFile();
            // For example, "backup" typed in a folder becomes "backup.xml" in the same folder. The
            // check is case-sensitive, so a name ending in ".XML" also gets ".xml" appended.
            if (!file.getName().endsWith(".xml"))
                file = new File(file.getParentFile(), file.getName() + ".xml");
            // When saveExport returns false, the dialog stays open and the user can try again.
            if (ConfigurationImportExport.saveExport(export, file))
                this.dialog.closeDialog();
        }
    }

    /**
     * Applies the same naming rule as the start of actionPerformed: one selected option gives its
     * display name, otherwise the generic name.
     */
    private String getDefaultFileName() {
        Collection options = this.listPanel.getSelectedOptions();
        if (options.size() == 1)
            return ((ConfigurationImportExport$Option)options.iterator().next()).getDisplayName();
        return "Charles 设置";
    }

    /**
     * Repeats the export-building steps from the start of actionPerformed and returns the filled
     * export.
     */
    private ConfigurationImportExport$CharlesExport buildExport() {
        List selectedOptions = this.listPanel.getSelectedOptions();
        ConfigurationImportExport$CharlesExport export = new ConfigurationImportExport$CharlesExport();
        ConfigurationImportExport.exportOptions(this.dialog.ctx.getConfiguration(), export, selectedOptions);
        return export;
    }
}
