/*
 * Wraps a row model in a JTable plus a button panel and lays both out in one view panel. Bit flags
 * choose which buttons exist. layoutView rebuilds the whole view whenever the buttons, alignment,
 * edit handler or header change. Each button action converts view selection indexes to model
 * indexes before calling the model. Rows are added through the edit handler when one is set, and
 * otherwise through the model's newRow or typed text.
 */
package com.xk72.charles.gui.lib;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.reflect.InvocationTargetException;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;

import net.miginfocom.swing.MigLayout;

/**
 * A table over an AbstractRowsTableModel with a row of buttons chosen by setButtons. Duplicate,
 * import and export are offered only by subclasses that override them.
 */
public class TablePanelHelper<T> {

    /**
     * Each flag is its own bit, so masks combine with |; for example, ADD | REMOVE | EDIT is 2 + 8
     * + 1 = 11.
     */
    public static final int EDIT = 1, ADD = 2, MOVE = 4, REMOVE = 8, DUPLICATE = 32, IMPORT = 64, EXPORT = 128;
    /** setButtonAlignment: buttons beside the table, or below it. */
    public static final int BUTTONS_RIGHT = 0, BUTTONS_BELOW = 1;

    protected final AbstractRowsTableModel<T> model;
    protected final JTable table;
    private final JScrollPane scroll;
    private final JPanel view = new JPanel();
    private final JPanel buttonPanel = new JPanel();
    /**
     * The default mask shows only Add and Remove.
     */
    private int buttons = ADD | REMOVE;
    private int alignment = BUTTONS_RIGHT;
    private TableEditHandler editHandler;
    private Component header;

    public TablePanelHelper(AbstractRowsTableModel<T> model) {
        this.model = model;
        this.table = new JTable(model);
        table.getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        // The table stretches to the viewport height, so the empty area below the rows belongs to
        // the table.
        table.setFillsViewportHeight(true);
        table.setPreferredScrollableViewportSize(new Dimension(400, 150));
        scroll = new JScrollPane(table);
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // A double-click edits only when a handler is set. It acts on the first selected
                // view row, which editRow converts to a model index.
                if (e.getClickCount() == 2 && editHandler != null && table.getSelectedRow() >= 0) {
                    editRow(table.getSelectedRow());
                }
            }
        });
        layoutView();
    }

    public JTable getTable() {
        return table;
    }

    public AbstractRowsTableModel<T> getTableModel() {
        return model;
    }

    /** The component holding the table and its buttons. */
    public JPanel getView() {
        return view;
    }

    public void setButtons(int buttons) {
        this.buttons = buttons;
        layoutView();
    }

    public void setButtonAlignment(int alignment) {
        this.alignment = alignment;
        layoutView();
    }

    public void setEditHandler(TableEditHandler editHandler) {
        this.editHandler = editHandler;
        // Setting a handler also turns on the Edit button; passing null leaves EDIT in the mask.
        if (editHandler != null) buttons |= EDIT;
        layoutView();
    }

    public void setSelectionMode(int mode) {
        table.getSelectionModel().setSelectionMode(mode);
    }

    /** A component shown above the table. */
    protected void setHeader(Component header) {
        this.header = header;
        layoutView();
    }

    public void setEnabled(boolean enabled) {
        table.setEnabled(enabled);
        // This reaches only the buttons that exist now. A later layoutView creates new, enabled
        // buttons, so call this after setButtons, setButtonAlignment, setEditHandler or setHeader.
        for (Component c : buttonPanel.getComponents()) c.setEnabled(enabled);
    }

    public void addToPanel(JPanel panel) {
        addTo(panel, "grow, push");
    }

    public void addTo(Container c) {
        addTo(c, "grow, push");
    }

    public void addTo(Container c, String constraints) {
        c.add(view, constraints);
    }

    private void layoutView() {
        // Everything is removed and added again so the view matches the current mask, alignment
        // and header. The button order is fixed here, not by the flags.
        view.removeAll();
        buttonPanel.removeAll();
        boolean below = alignment == BUTTONS_BELOW;
        // Beside the table, wrap puts one button per row and [fill] makes the buttons equally
        // wide; below the table, they sit in one line.
        buttonPanel.setLayout(new MigLayout(below ? "ins 0" : "wrap, ins 0", below ? "" : "[fill]"));
        button("添加", ADD, this::addRow);
        button("编辑", EDIT, () -> { if (table.getSelectedRow() >= 0) editRow(table.getSelectedRow()); });
        // Duplicate acts on the first selected row only, passed as a model index.
        button("复制", DUPLICATE, () -> { if (table.getSelectedRow() >= 0) duplicateRow(table.convertRowIndexToModel(table.getSelectedRow())); });
        button("删除", REMOVE, this::removeSelected);
        // Both move buttons share the MOVE flag.
        button("上移", MOVE, () -> moveSelected(-1));
        button("下移", MOVE, () -> moveSelected(1));
        button("导入", IMPORT, this::importRows);
        button("导出", EXPORT, this::exportRows);
        // Below: one column where the table row grows and the button row fits its content. Right:
        // the table column grows and the button column fits.
        view.setLayout(new MigLayout(below ? "wrap, fill, ins 0" : "fill, ins 0", below ? "[fill,grow]" : "[fill,grow][]", below ? "[fill,grow][]" : "[fill,grow]"));
        if (header != null) view.add(header, "dock north, gapbottom u");
        view.add(scroll, "grow, push");
        view.add(buttonPanel, below ? "" : "top");
        view.revalidate();
    }

    private void button(String label, int flag, Runnable r) {
        if ((buttons & flag) == 0) return;
        JButton b = new JButton(label);
        b.addActionListener(e -> r.run());
        // wmin button gives each button at least the platform's button width.
        buttonPanel.add(b, "wmin button");
    }

    /** Adds a row: through the edit handler, from newRow(), or from a value the user types. */
    protected void addRow() {
        if (editHandler != null) {
            editHandler.edit(-1);
            return;
        }
        // Without a handler, newRow supplies the row; if it returns null, the user is asked to
        // type a value.
        T row = model.newRow();
        if (row == null) row = askForRow();
        if (row != null) {
            int i = model.addRow(row);
            // addRow returns a model index, but the selection needs the view index.
            int v = table.convertRowIndexToView(i);
            table.getSelectionModel().setSelectionInterval(v, v);
        }
    }

    /** Builds a row of the first column's class from typed text, through its String constructor. */
    @SuppressWarnings("unchecked")
    private T askForRow() {
        String s = JOptionPane.showInputDialog(view, model.getColumnName(0) + ":", "添加", JOptionPane.PLAIN_MESSAGE);
        if (s == null || s.trim().isEmpty()) return null;
        try {
            // For a first column of class String, typed " abc " gives new String("abc"). The cast
            // to T is unchecked, so this path fits models whose rows are of their first column's
            // class.
            return (T) model.getColumnClass(0).getConstructor(String.class).newInstance(s.trim());
        } catch (InvocationTargetException e) {
            // The constructor rejected the text; its message is shown and no row is added.
            JOptionPane.showMessageDialog(view, e.getCause().getMessage(), model.getColumnName(0), JOptionPane.ERROR_MESSAGE);
        } catch (ReflectiveOperationException e) {
            // A column class without a public String constructor ends up here.
            throw new IllegalStateException(e);
        }
        return null;
    }

    protected void editRow(int viewRow) {
        editHandler.edit(table.convertRowIndexToModel(viewRow));
    }

    protected void removeSelected() {
        // Discards any open cell edit first, so the editor's value is not written after the rows
        // shift.
        if (table.isEditing()) table.getCellEditor().cancelCellEditing();
        int[] view = table.getSelectedRows();
        if (view.length == 0) return;
        int[] rows = new int[view.length];
        // Every selected row is removed, converted to model indexes first. The model sorts them
        // and removes from the highest index down.
        for (int i = 0; i < view.length; i++) rows[i] = table.convertRowIndexToModel(view[i]);
        model.removeRows(rows);
    }

    private void moveSelected(int delta) {
        int v = table.getSelectedRow();
        if (v < 0) return;
        // Moves only the first selected row by one place. At either end moveRow returns the old
        // index, so the selection stays put; for example, row 0 with delta -1 asks for index -1
        // and gets 0 back.
        int to = model.moveRow(table.convertRowIndexToModel(v), table.convertRowIndexToModel(v) + delta);
        int nv = table.convertRowIndexToView(to);
        table.getSelectionModel().setSelectionInterval(nv, nv);
    }

    protected void duplicateRow(int row) {
        // The DUPLICATE, IMPORT and EXPORT buttons call these three methods, so a subclass that
        // turns one of those buttons on must override the matching method.
        throw new UnsupportedOperationException("复制");
    }

    protected void importRows() {
        throw new UnsupportedOperationException("导入");
    }

    protected void exportRows() {
        throw new UnsupportedOperationException("导出");
    }
}
