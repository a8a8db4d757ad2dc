/*
 * Wraps a JTable in a panel with Add and Remove buttons that change an EditableRowModel, with an
 * optional blurb above and an optional double-click row editor. The table may be sorted, so every
 * view index read from the selection is mapped to a model index before the model sees it. A newly
 * added model row is mapped back to the view so it can be selected. Remove follows the selection
 * and is enabled only while at least one selected row is removable.
 */
package com.xk72.charles.gui.lib;

import java.awt.Container;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.RowSorter;
import javax.swing.table.TableModel;

import net.miginfocom.swing.MigLayout;

/**
 * A table with Add and Remove buttons over an EditableRowModel. Selections are turned into model
 * indexes before they reach the model.
 */
public class EditableTablePanel<T> {

    private final EditableRowModel<T> model;
    private final RowHandler handler;
    private final JTable table;
    private final JPanel panel = new JPanel(new MigLayout("wrap, fill, ins 0", "[fill,grow][]", "[][fill,grow]"));
    private final JButton remove = new JButton("删除");
    private RowEditor<T> rowEditor;

    @SuppressWarnings({ "unchecked", "rawtypes" })
    public <M extends TableModel & EditableRowModel<T>> EditableTablePanel(M model, RowHandler handler, RowSorter sorter) {
        this.model = model;
        this.handler = handler;
        table = new JTable(model);
        if (sorter != null) table.setRowSorter(sorter);
        JButton add = new JButton("添加");
        add.addActionListener(e -> add());
        remove.addActionListener(e -> remove());
        remove.setEnabled(false);
        table.getSelectionModel().addListSelectionListener(e -> remove.setEnabled(removableRows().length > 0));
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Double-click edits only when an editor is set and a row is selected;
                // getSelectedRow gives the first selected view row.
                if (e.getClickCount() == 2 && rowEditor != null && table.getSelectedRow() >= 0) edit(table.getSelectedRow());
            }
        });
        JPanel buttons = new JPanel(new MigLayout("wrap, ins 0", "[fill]"));
        buttons.add(add, "wmin button");
        buttons.add(remove, "wmin button");
        panel.add(new JScrollPane(table), "cell 0 1");
        panel.add(buttons, "cell 1 1, top");
    }

    public JTable getTable() {
        return table;
    }

    public void setBlurb(String blurb) {
        if (blurb != null && blurb.length() > 0) panel.add(PanelLayout.createWrappedLabel(blurb), "cell 0 0, span 2");
    }

    public void setRowEditor(RowEditor<T> rowEditor) {
        this.rowEditor = rowEditor;
    }

    public void addTo(Container c) {
        c.add(panel, "grow, push");
    }

    private int[] selectedModelRows() {
        int[] view = table.getSelectedRows();
        int[] rows = new int[view.length];
        // With a sorter the view and model orders differ, so view row 0 may be model row 3;
        // without a sorter the mapping is the identity.
        for (int i = 0; i < view.length; i++) rows[i] = table.convertRowIndexToModel(view[i]);
        return rows;
    }

    private int[] removableRows() {
        List<Integer> l = new ArrayList<>();
        for (int r : selectedModelRows()) if (model.isRemovable(r)) l.add(r);
        return l.stream().mapToInt(Integer::intValue).toArray();
    }

    void add() {
        T row = model.newRow();
        // A null row means nothing is to be added, so the model is left alone.
        if (row == null) return;
        int i = model.addRow(row);
        // A negative index means the model did not add the row. Otherwise the row's view position
        // is selected, which makes the selection listener recheck Remove.
        if (i >= 0) {
            int v = table.convertRowIndexToView(i);
            table.getSelectionModel().setSelectionInterval(v, v);
        }
    }

    void remove() {
        int[] selected = selectedModelRows();
        int[] removable = removableRows();
        // The handler can veto before anything changes; the model then gets the full selection and
        // its removable subset.
        if (removable.length == 0) return;
        if (handler != null && !handler.confirmRemove(removable)) return;
        model.removeRows(selected, removable);
    }

    private void edit(int viewRow) {
        // The editor works on the model row. A null result leaves the row unchanged; any other
        // result replaces it.
        int r = table.convertRowIndexToModel(viewRow);
        T edited = rowEditor.editRow(panel, model.getRowAt(r));
        if (edited != null) model.setRowAt(r, edited);
    }
}
