package com.xk72.charles.gui.lib;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public class TableUtils {

    /** Sizes each given column to its widest header or cell plus the margin. */
    public static void packColumns(JTable table, int[] columns, int margin) {
        for (int c : columns) {
            TableColumn column = table.getColumnModel().getColumn(c);
            TableCellRenderer hr = column.getHeaderRenderer() != null ? column.getHeaderRenderer() : table.getTableHeader().getDefaultRenderer();
            int width = hr.getTableCellRendererComponent(table, column.getHeaderValue(), false, false, -1, c).getPreferredSize().width;
            for (int r = 0; r < table.getRowCount(); r++) {
                Component comp = table.prepareRenderer(table.getCellRenderer(r, c), r, c);
                width = Math.max(width, comp.getPreferredSize().width);
            }
            column.setPreferredWidth(width + 2 * margin);
        }
        table.setPreferredScrollableViewportSize(table.getPreferredSize());
    }

    /** Plain look for read-only list tables: no grid, whole-row single selection. */
    public static void setupTable(JTable table) {
        table.setShowGrid(false);
        table.setRowSelectionAllowed(true);
        table.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.setFillsViewportHeight(true);
        table.getTableHeader().setReorderingAllowed(false);
    }

    /** Ends editing in every table within the container, keeping the typed values. */
    public static void stopEditing(Container c) {
        if (c instanceof JTable) {
            JTable t = (JTable) c;
            if (t.isEditing() && !t.getCellEditor().stopCellEditing()) t.getCellEditor().cancelCellEditing();
        }
        for (Component child : c.getComponents()) {
            if (child instanceof Container) stopEditing((Container) child);
        }
    }
}
