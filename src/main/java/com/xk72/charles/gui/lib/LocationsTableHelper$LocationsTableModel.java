/*
 * Table model for LocationsTableHelper: column 0 is each row's enabled box and is the only
 * editable cell; column 1 shows the location as text and is read-only in the table.
 */
package com.xk72.charles.gui.lib;

import com.xk72.net.Location;
import com.xk72.net.LocationRow;

class LocationsTableHelper$LocationsTableModel extends AbstractRowsTableModel<LocationRow> {

    @Override
    public LocationRow newRow() {
        return new LocationRow(new Location(), true);
    }

    @Override
    public int getColumnCount() {
        return 2;
    }

    @Override
    public String getColumnName(int c) {
        return c == 0 ? "" : "位置";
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
        LocationRow row = rows.get(r);
        return c == 0 ? Boolean.valueOf(row.isEnabled()) : String.valueOf(row.getLocation());
    }

    @Override
    public void setValueAt(Object value, int r, int c) {
        // Only the enabled column is written. The bound check skips a write to a row that is no
        // longer there, and a real write marks the model dirty and repaints that one cell.
        if (c == 0 && r < rows.size()) {
            rows.get(r).setEnabled(Boolean.TRUE.equals(value));
            setDirty();
            fireTableCellUpdated(r, c);
        }
    }
}
