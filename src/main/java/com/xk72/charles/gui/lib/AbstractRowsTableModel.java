package com.xk72.charles.gui.lib;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/** A table model over a list of row objects. */
public abstract class AbstractRowsTableModel<T> extends AbstractTableModel {

    protected List<T> rows;
    private boolean dirty;

    public AbstractRowsTableModel() {
        this(new ArrayList<T>());
    }

    public AbstractRowsTableModel(List<T> rows) {
        this.rows = rows;
    }

    /** A new row to add, or null when the user must type its value. */
    public abstract T newRow();

    @Override
    public int getRowCount() {
        return rows.size();
    }

    public List<T> getRows() {
        return rows;
    }

    public void setRows(List<T> rows) {
        this.rows = rows;
        dirty = false;
        fireTableDataChanged();
    }

    public T getRowAt(int row) {
        return rows.get(row);
    }

    public int addRow(T row) {
        rows.add(row);
        int i = rows.size() - 1;
        fireTableRowsInserted(i, i);
        setDirty();
        return i;
    }

    /** Removes the given model rows. */
    public void removeRows(int[] modelRows) {
        int[] sorted = modelRows.clone();
        java.util.Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            rows.remove(sorted[i]);
        }
        fireTableDataChanged();
        setDirty();
    }

    /** Moves row from to index to and returns the new index. */
    public int moveRow(int from, int to) {
        if (to < 0 || to >= rows.size() || from == to) return from;
        rows.add(to, rows.remove(from));
        fireTableDataChanged();
        setDirty();
        return to;
    }

    public void setDirty() {
        dirty = true;
    }

    public boolean isDirty() {
        return dirty;
    }
}
