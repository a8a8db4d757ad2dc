/*
 * Backs the one-column access control table, where each row is an IPRange held in the inherited
 * rows list. The cell value is the IPRange object itself and the cell is editable. A committed
 * edit replaces that row and marks the model dirty, so the settings panel knows there are changes
 * to save.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.gui.lib.AbstractRowsTableModel;
import com.xk72.charles.lib.IPRange;

class ACLSettingsPanel$ACLTableModel extends AbstractRowsTableModel<IPRange> {
    final com.xk72.charles.gui.settings.ACLSettingsPanel settingsPanel;

    ACLSettingsPanel$ACLTableModel(final com.xk72.charles.gui.settings.ACLSettingsPanel settingsPanel) {
        super();
        this.settingsPanel = settingsPanel;
    }

    public int getColumnCount() {
        return 1;
    }

    public Object getValueAt(final int rowIndex, final int columnIndex) {
        switch (columnIndex) {
            case 0: {
                return this.rows.get(rowIndex);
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
                return IPRange.class;
            }
            default: {
                return null;
            }
        }
    }

    @Override
    public String getColumnName(final int column) {
        switch (column) {
            case 0: {
                return "IP 范围";
            }
            default: {
                return null;
            }
        }
    }

    public boolean isCellEditable(final int rowIndex, final int columnIndex) {
        switch (columnIndex) {
            case 0: {
                return true;
            }
            default: {
                return false;
            }
        }
    }

    @Override
    public void setValueAt(final Object value, final int row, final int column) {
        // Edits aimed at a row index at or past the list size are dropped rather than thrown, and
        // any column other than 0 is ignored.
        if (row < this.rows.size()) {
            switch (column) {
                case 0: {
                    // The value must be an IPRange, or the cast throws ClassCastException before
                    // the row or the dirty flag changes.
                    this.rows.set(row, (IPRange) value);
                    this.setDirty();
                    break;
                }
            }
        }
    }

    public IPRange newRow() {
        return null;
    }
}
