/*
 * Import action: copies the options ticked in the list panel from the export stored in
 * dialog.pendingImport into the live configuration. It then reconfigures the proxy manager, saves,
 * and closes the dialog.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.config.ConfigurationImportExport;
import com.xk72.charles.config.ConfigurationImportExport$Option;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

/** Import button: the checked options of the chosen file replace those of the configuration. */
class ImportExportDialog$3 extends AbstractAction {

    final ImportExportDialog dialog;
    final ImportExportDialog$MultiSelectListPanel listPanel;

    ImportExportDialog$3(ImportExportDialog dialog, ImportExportDialog$MultiSelectListPanel listPanel) {
        this.dialog = dialog;
        this.listPanel = listPanel;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        List<ConfigurationImportExport$Option<?>> options = listPanel.getSelectedOptions();
        // Does nothing until a file has been read into pendingImport and at least one option is
        // ticked.
        if (dialog.pendingImport == null || options.isEmpty()) return;
        ConfigurationImportExport.importOptions(dialog.pendingImport, dialog.ctx.getConfiguration(), options);
        dialog.ctx.getProxyManager().reconfigure();
        // The message and closing happen only when save returns true; otherwise the dialog stays
        // open, with the options already applied to the in-memory configuration and the proxy.
        if (dialog.save()) {
            JOptionPane.showMessageDialog(dialog, "已导入 " + options.size() + " 项设置.", dialog.getTitle(), JOptionPane.INFORMATION_MESSAGE);
            dialog.closeDialog();
        }
    }
}
