package com.xk72.charles.gui.lib;

import java.util.List;

/** A table model whose rows EditableTablePanel adds and removes. Row indexes are model indexes. */
public interface EditableRowModel<T> {

    /** A new row (may ask the user), or null for none. */
    T newRow();

    /** Adds the row and returns its index, or -1. */
    int addRow(T row);

    boolean isRemovable(int row);

    /** removableRows are those of selectedRows that isRemovable allows. */
    void removeRows(int[] selectedRows, int[] removableRows);

    T getRowAt(int row);

    void setRowAt(int row, T value);

    int[] moveRows(int[] rows, int to);

    List<T> getRows();

    void setRows(List<T> rows);
}
