/*
 * Table model for any LocationMapping list with three columns: an editable enabled box, then the
 * source location and getDest's value shown as text. Only the box can be edited in the table.
 * Other changes go through edit, which runs a form and then either adds the row or redraws it and
 * marks the model dirty.
 */
package com.xk72.charles.tools.gui;

import com.xk72.charles.gui.lib.AbstractRowsTableModel;
import com.xk72.charles.gui.lib.AbstractSettingsFormPanel;
import com.xk72.net.LocationMapping;

import java.util.List;

/**
 * Mappings in a table: an enabled box, the source location and the destination.
 */
public abstract class LocationMappingsTableModel<T extends LocationMapping> extends AbstractRowsTableModel<T> {

    protected LocationMappingsTableModel(List<T> rows) {
        super(rows);
    }

    protected abstract Object getDest(T row);

    /** Edits row in the form, or a new row for -1 that joins the table when saved. */
    public void edit(AbstractSettingsFormPanel<T> form, int row) {
        T value = row < 0 ? newRow() : getRowAt(row);
        if (form.edit(value)) {
            if (row < 0) {
                addRow(value);
            } else {
                fireTableRowsUpdated(row, row);
                setDirty();
            }
        }
    }

    @Override
    public int getColumnCount() {
        return 3;
    }

    @Override
    public String getColumnName(int c) {
        return c == 0 ? "" : c == 1 ? "映射从" : "映射到";
    }

    @Override
    public Class<?> getColumnClass(int c) {
        return c == 0 ? Boolean.class : String.class;
    }

    @Override
    public boolean isCellEditable(int r, int c) {
        return c == 0;
    }

    @Override
    public Object getValueAt(int r, int c) {
        T row = rows.get(r);
        // Column 0 returns a Boolean for the check box. The other columns go through
        // String.valueOf, so a null location shows as "null".
        return c == 0 ? (Object) row.isEnabled() : String.valueOf(c == 1 ? row.getSourceLocation() : getDest(row));
    }

    @Override
    public void setValueAt(Object value, int r, int c) {
        // Values for other columns are ignored, matching isCellEditable.
        if (c == 0) {
            rows.get(r).setEnabled(Boolean.TRUE.equals(value));
            setDirty();
            fireTableCellUpdated(r, c);
        }
    }
}
