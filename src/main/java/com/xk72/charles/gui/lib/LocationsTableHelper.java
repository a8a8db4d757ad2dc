/*
 * Shows a table of LocationRow copies with Add, Remove and Edit buttons. Add and Edit both open
 * editLocation, a dialog of LocationField inputs whose protocol and path parts follow the
 * constructor flags. Edits change the copies held by the model and mark it dirty.
 */
package com.xk72.charles.gui.lib;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JOptionPane;

import com.xk72.net.Location;
import com.xk72.net.LocationRow;

/**
 * A table of location patterns, each with an enabled box. Rows are copies, so the caller's
 * configuration changes only when it reads getTableModel().getRows() back.
 */
public class LocationsTableHelper extends TablePanelHelper<LocationRow> {

    private final boolean withProtocol;
    private final boolean withPath;
    private Component parent;

    public LocationsTableHelper() {
        this(new ArrayList<LocationRow>(), true, true);
    }

    public LocationsTableHelper(LocationRow[] rows) {
        this(Arrays.asList(rows), true, true);
    }

    public LocationsTableHelper(LocationRow[] rows, boolean withProtocol, boolean withPath) {
        this(Arrays.asList(rows), withProtocol, withPath);
    }

    public LocationsTableHelper(List<? extends LocationRow> rows, boolean withProtocol, boolean withPath) {
        super(new LocationsTableHelper$LocationsTableModel());
        this.withProtocol = withProtocol;
        this.withPath = withPath;
        // Each row is cloned, so edits here never reach the caller's objects. setRows also resets
        // dirty to false, so loading rows does not count as a change.
        List<LocationRow> copy = new ArrayList<>();
        for (LocationRow r : rows) copy.add(r.clone());
        model.setRows(copy);
        // Keeps the enabled checkbox column narrow.
        table.getColumnModel().getColumn(0).setMaxWidth(30);
        setButtons(ADD | REMOVE | EDIT);
        // setEditHandler also adds EDIT and sends Add (row -1) and double-clicks to editLocation
        // instead of newRow.
        setEditHandler(this::editLocation);
    }

    public void setPreferredWidth(int width) {
        Dimension d = table.getPreferredScrollableViewportSize();
        table.setPreferredScrollableViewportSize(new Dimension(width, d.height));
    }

    /** Shows the table in the parent, over which its edit dialogs then open. */
    public void setParent(Container parent) {
        this.parent = parent;
        // addTo adds the view with "grow, push". The stored parent becomes the owner of later edit
        // dialogs; without it they open over the view.
        addTo(parent);
    }

    /** Edits row, or adds a new row for -1, in a dialog of location fields. */
    private void editLocation(int row) {
        // A new row exists only locally until OK is pressed. An existing row is the model's own
        // object and is edited in place.
        LocationRow r = row < 0 ? new LocationRow(new Location(), true) : model.getRowAt(row);
        LocationField field = new LocationField(null, withProtocol, withPath);
        field.setValue(r.getLocation());
        int option = JOptionPane.showConfirmDialog(parent != null ? parent : getView(), field.getComponent(),
                row < 0 ? "添加位置" : "编辑位置", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        // Cancel returns before setLocation, so neither the row nor the dirty flag changes.
        if (option != JOptionPane.OK_OPTION) return;
        r.setLocation(field.getValue());
        if (row < 0) {
            int i = model.addRow(r);
            // Selects the added row by its view index, which can differ from i when a row sorter
            // is set.
            table.getSelectionModel().setSelectionInterval(table.convertRowIndexToView(i), table.convertRowIndexToView(i));
        } else {
            // The row object has already changed, so only a repaint notice and the dirty mark are
            // needed.
            model.fireTableRowsUpdated(row, row);
            model.setDirty();
        }
    }
}
