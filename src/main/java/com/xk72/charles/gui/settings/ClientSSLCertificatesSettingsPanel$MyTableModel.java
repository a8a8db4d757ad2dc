/*
 * Backs the client SSL certificate table with two string columns: the entry's host location and
 * the name of its certificate. Rows are built from clone() of each given entry rather than from
 * the entries themselves. New rows are default-constructed empty entries.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.config.ClientSSLCertificatesConfiguration$ClientSSLCertificate;
import com.xk72.charles.gui.lib.AbstractRowsTableModel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class ClientSSLCertificatesSettingsPanel$MyTableModel extends AbstractRowsTableModel<ClientSSLCertificatesConfiguration$ClientSSLCertificate> {
    final ClientSSLCertificatesSettingsPanel settingsPanel;

    public ClientSSLCertificatesSettingsPanel$MyTableModel(final ClientSSLCertificatesSettingsPanel settingsPanel, final List list) {
        // The list is raw: each element must be a ClientSSLCertificate or the loop throws
        // ClassCastException, and a null list fails at size().
        super(new ArrayList(list.size()));
        this.settingsPanel = settingsPanel;
        final Iterator<ClientSSLCertificatesConfiguration$ClientSSLCertificate> iterator = list.iterator();
        while (iterator.hasNext()) {
            this.rows.add(iterator.next().clone());
        }
    }

    public int getColumnCount() {
        return 2;
    }

    public Object getValueAt(final int rowIndex, final int columnIndex) {
        final ClientSSLCertificatesConfiguration$ClientSSLCertificate clientSSLCertificate = this.rows.get(rowIndex);
        switch (columnIndex) {
            case 0: {
                return clientSSLCertificate.getLocation();
            }
            case 1: {
                // An entry without a certificate shows an empty string, so this column never
                // yields null for a valid row.
                if (clientSSLCertificate.getCertificate() != null) {
                    return clientSSLCertificate.getCertificate().getName();
                }
                return "";
            }
            default: {
                return null;
            }
        }
    }

    @Override
    public Class<?> getColumnClass(final int columnIndex) {
        switch (columnIndex) {
            case 0: {
                return String.class;
            }
            case 1: {
                return String.class;
            }
            default: {
                return null;
            }
        }
    }

    @Override
    public String getColumnName(final int n) {
        switch (n) {
            case 0: {
                return "主机";
            }
            case 1: {
                return "证书";
            }
            default: {
                return null;
            }
        }
    }

    public ClientSSLCertificatesConfiguration$ClientSSLCertificate newRow() {
        return new ClientSSLCertificatesConfiguration$ClientSSLCertificate();
    }
}
