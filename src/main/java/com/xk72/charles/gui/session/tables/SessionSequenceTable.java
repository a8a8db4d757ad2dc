/*
 * A table with one row per model node, held in a private list that callers update through
 * nodeAdded, nodeRemoved and nodeChanged. Each change edits the list and then fires the matching
 * table-model event, so the auto-created row sorter stays in step. One TableColumn is created per
 * model column; only those placed by the model's initial positions are shown, and a header popup
 * toggles the rest. Preferences are read from the global configuration on every call, so trimming,
 * auto-scroll and regex mode follow the current settings.
 */
package com.xk72.charles.gui.session.tables;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.UserInterfaceConfiguration;
import com.xk72.charles.model.ModelNode;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;
import javax.swing.table.TableColumn;

/**
 * The sequence navigator: one row per transaction in arrival order. Follows the sequence
 * preferences: auto-scroll, at most "sequence.maxTransactions" rows (the newest), and a filter on
 * the URL as text or, with "sequence.filterRegex", as a regular expression.
 */
public class SessionSequenceTable extends JTable {
    /**
     * The same list instance is handed to the model, so every edit here must be followed by the
     * matching fire call, or the sorter's indexes go stale.
     */
    private final List<ModelNode> rows;
    private final SessionSequenceTableModel model;
    private final TableColumn[] columns;

    public SessionSequenceTable(List<ModelNode> initialRows) {
        // Copied so that trimming and later edits never change the caller's list.
        this.rows = new ArrayList<>(initialRows);
        model = new SessionSequenceTableModel(rows);
        // Turned off so that setModel does not add every column; only the columns added below
        // appear.
        setAutoCreateColumnsFromModel(false);
        setModel(model);
        setAutoCreateRowSorter(true);
        // Runs after the model and sorter are installed, so the deletion events for rows over the
        // limit reach the sorter.
        trimRows();
        setDefaultRenderer(Boolean.class, new YesNoTableCellRenderer());
        setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        // positions[i] is the view position of model column i, and the loops add columns in
        // ascending position order. For positions {1, 0, -1}, column 1 is added first, then column
        // 0; column 2 matches no position and stays hidden.
        int[] positions = model.getInitialPositions();
        // Keeps every column, shown or hidden, indexed by model column, so the popup can add
        // hidden ones back and lines below can look them up by TransactionField ordinal.
        columns = new TableColumn[model.getColumnCount()];
        for (int i = 0; i < columns.length; i++) {
            columns[i] = new TableColumn(i);
            columns[i].setHeaderValue(model.getColumnName(i));
        }
        for (int pos = 0; pos < columns.length; pos++) {
            for (int i = 0; i < positions.length; i++) {
                if (positions[i] == pos) {
                    addColumn(columns[i]);
                }
            }
        }
        columns[TransactionField.ICON.ordinal()].setMaxWidth(24);
        columns[TransactionField.PATH.ordinal()].setPreferredWidth(300);
        // The popup trigger comes on press on some platforms and on release on others, so both
        // events are checked.
        getTableHeader().addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                maybePopup(e);
            }

            public void mouseReleased(MouseEvent e) {
                maybePopup(e);
            }
        });
    }

    /** Header popup: show or hide each column by its full name. */
    private void maybePopup(MouseEvent e) {
        if (!e.isPopupTrigger()) {
            return;
        }
        JPopupMenu menu = new JPopupMenu();
        for (int i = 0; i < columns.length; i++) {
            final TableColumn c = columns[i];
            // Each item starts ticked when its column is in the column model; ticking it appends
            // the column at the right-hand end.
            final JCheckBoxMenuItem item = new JCheckBoxMenuItem(model.getColumnFullName(i), isShown(c));
            item.addActionListener(ev -> {
                if (item.isSelected()) {
                    addColumn(c);
                } else {
                    removeColumn(c);
                }
            });
            menu.add(item);
        }
        menu.show(e.getComponent(), e.getX(), e.getY());
    }

    /**
     * Compares TableColumn instances by identity, not by header text.
     */
    private boolean isShown(TableColumn c) {
        for (int i = 0; i < getColumnModel().getColumnCount(); i++) {
            if (getColumnModel().getColumn(i) == c) {
                return true;
            }
        }
        return false;
    }

    public void nodeAdded(ModelNode node) {
        // A node already in the list is ignored, so repeated notifications add no duplicate row.
        if (rows.contains(node)) {
            return;
        }
        rows.add(node);
        // The insert is reported before trimming, so the deletion indexes fired by trimRows match
        // the sorter's view of the list.
        model.fireTableRowsInserted(rows.size() - 1, rows.size() - 1);
        trimRows();
        if (ui().isAutoScroll()) {
            // The newest model row is converted to its view index, because sorting can move it
            // away from the end.
            scrollRectToVisible(getCellRect(convertRowIndexToView(rows.size() - 1), 0, true));
        }
    }

    /** Drops the oldest rows beyond the "sequence.maxTransactions" preference (0 = no limit). */
    public void trimRows() {
        // Read on every call, so a lowered limit takes effect on the next add or trim.
        int max = ui().getIntProperty("sequence.maxTransactions", 0);
        while (max > 0 && rows.size() > max) {
            // Each drop removes index 0, the oldest row, and fires its own event; with a limit of
            // 100 and 102 rows, the loop runs twice.
            rows.remove(0);
            model.fireTableRowsDeleted(0, 0);
        }
    }

    public void nodeRemoved(ModelNode node) {
        int i = rows.indexOf(node);
        if (i >= 0) {
            rows.remove(i);
            model.fireTableRowsDeleted(i, i);
        }
    }

    /** Shows only rows whose URL contains the text (or matches the expression); empty shows all. */
    @SuppressWarnings("unchecked")
    public void setFilter(String text) {
        RowFilter<TableModel, Integer> filter = null;
        // Null or empty text clears any filter.
        if (text != null && !text.isEmpty()) {
            Pattern p;
            try {
                // Without regex mode the text is quoted, so "a.b" matches only a literal dot; both
                // modes ignore case.
                p = Pattern.compile(ui().getBooleanProperty("sequence.filterRegex", false) ? text : Pattern.quote(text), Pattern.CASE_INSENSITIVE);
            } catch (PatternSyntaxException e) {
                // An invalid expression returns before setRowFilter is called, so the current
                // filter stays in place.
                return;
            }
            filter = new RowFilter<TableModel, Integer>() {
                public boolean include(Entry<? extends TableModel, ? extends Integer> entry) {
                    // The identifier is the model row index; find means any substring of the
                    // node's string form can match.
                    return p.matcher(String.valueOf(rows.get(entry.getIdentifier()))).find();
                }
            };
        }
        ((TableRowSorter<TableModel>) getRowSorter()).setRowFilter(filter);
    }

    private static UserInterfaceConfiguration ui() {
        return CharlesContext.getInstance().getConfiguration().getUserInterfaceConfiguration();
    }

    public void nodeChanged(ModelNode node) {
        int i = rows.indexOf(node);
        if (i >= 0) {
            model.fireTableRowsUpdated(i, i);
        }
    }

    public ModelNode[] getSelectedNodes() {
        int[] sel = getSelectedRows();
        ModelNode[] nodes = new ModelNode[sel.length];
        for (int i = 0; i < sel.length; i++) {
            // Selected view rows are converted to model indexes, because sorting and filtering
            // reorder the view.
            nodes[i] = (ModelNode) model.getValueAt(convertRowIndexToModel(sel[i]), -1);
        }
        return nodes;
    }

    public void select(ModelNode[] nodes) {
        clearSelection();
        // Nodes not in the list are skipped. The table scrolls to each found row in turn and ends
        // on the last one.
        for (ModelNode n : nodes) {
            int i = rows.indexOf(n);
            if (i >= 0) {
                int v = convertRowIndexToView(i);
                addRowSelectionInterval(v, v);
                scrollRectToVisible(getCellRect(v, 0, true));
            }
        }
    }
}
