/*
 * Settings panel that lists client certificates in a table whose model starts from the
 * configuration's certificate list. Adding and editing both go through edit, which opens a form
 * dialog on a working entry. save replaces the configuration's list with a copy of the model's
 * rows.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.ClientSSLCertificatesConfiguration;
import com.xk72.charles.config.ClientSSLCertificatesConfiguration$ClientSSLCertificate;
import com.xk72.charles.gui.lib.SimpleTablePanelHelper;
import com.xk72.charles.gui.lib.TablePanelHelper;

/** Client certificates offered to servers, one per host location; edited in a form dialog. */
public class ClientSSLCertificatesSettingsPanel extends SettingsPanel {

    private final ClientSSLCertificatesSettingsPanel$MyTableModel model;
    private final TablePanelHelper<ClientSSLCertificatesConfiguration$ClientSSLCertificate> table;

    public ClientSSLCertificatesSettingsPanel() {
        super(CharlesContext.getInstance().getBundle().getString("settings.clientSSLCertificates.name"));
        setHelp(ctx.getBundle().getString("settings.clientSSLCertificates.editor.help"));
        model = new ClientSSLCertificatesSettingsPanel$MyTableModel(this,
                ctx.getConfiguration().getClientSSLCertificatesConfiguration().getCertificates());
        table = new SimpleTablePanelHelper<>(model);
        table.setEditHandler(this::edit);
        table.addTo(this);
    }

    /** Edits a copy of the row (a new entry for -1), which replaces the row only when saved. */
    private void edit(int row) {
        // The existing row is cloned, so cancelling the form leaves the table unchanged.
        ClientSSLCertificatesConfiguration$ClientSSLCertificate entry = row < 0 ? model.newRow() : model.getRowAt(row).clone();
        // A false result from the form ends the edit with no change to the model.
        if (!new ClientSSLCertificatesSettingsPanel$MyFormPanel(this, this).edit(entry)) return;
        if (row < 0) {
            model.addRow(entry);
        } else {
            // The row is replaced in place, then the update is fired and the model is marked
            // dirty.
            model.getRows().set(row, entry);
            model.fireTableRowsUpdated(row, row);
            model.setDirty();
        }
    }

    @Override
    public boolean save() {
        ClientSSLCertificatesConfiguration config = ctx.getConfiguration().getClientSSLCertificatesConfiguration();
        // A copy is stored, so later table edits do not reach the configuration until the next
        // save.
        config.setCertificates(new java.util.ArrayList<>(model.getRows()));
        return true;
    }
}
