/*
 * Makes table cells look disabled while their table is disabled, by wrapping the renderer already
 * installed for a column class.
 */
package com.xk72.charles.gui.lib;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

public class TableHelper {

    /** Wraps the table's renderer for the class so cells look disabled while the table is. */
    public static void installRenderer(JTable table, Class<?> columnClass) {
        final TableCellRenderer base = table.getDefaultRenderer(columnClass);
        table.setDefaultRenderer(columnClass, new TableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(JTable t, Object value, boolean selected, boolean focus, int row, int column) {
                // Selection is drawn only while the table is enabled, so a disabled table shows no
                // highlight. base is the renderer captured at install time, so installing twice
                // wraps the wrapper.
                Component c = base.getTableCellRendererComponent(t, value, selected && t.isEnabled(), focus, row, column);
                c.setEnabled(t.isEnabled());
                return c;
            }
        });
    }
}
