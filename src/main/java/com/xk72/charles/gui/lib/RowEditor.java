package com.xk72.charles.gui.lib;

import java.awt.Component;

/** Edits one row of an EditableTablePanel; returns the edited row, or null when cancelled. */
public interface RowEditor<T> {

    T editRow(Component parent, T row);
}
