/*
 * Two-column table over the rewrite sets, built on a new ArrayList that holds the same RewriteSet
 * objects. Adding or removing rows leaves the passed list alone, while toggling a set's active box
 * changes the shared object directly.
 */
package com.xk72.charles.tools.rewrite;

import com.xk72.charles.gui.lib.AbstractRowsTableModel;

import java.util.ArrayList;
import java.util.List;

/**
 * The sets: an active box and the name. Works on a copy of the list, so removing or adding sets
 * reaches the configuration only on save.
 */
class RewriteTool$MySettingsPanel$RewriteSetsTableModel extends AbstractRowsTableModel<RewriteSet> {

    final RewriteTool$MySettingsPanel panel;

    RewriteTool$MySettingsPanel$RewriteSetsTableModel(RewriteTool$MySettingsPanel panel, List<RewriteSet> sets) {
        super(new ArrayList<RewriteSet>(sets));
        this.panel = panel;
    }

    /**
     * Rows added through the table start as active sets with the placeholder name and an empty
     * host list and rule list.
     */
    @Override
    public RewriteSet newRow() {
        RewriteSet set = new RewriteSet();
        set.setName("未命名的集合");
        return set;
    }

    @Override
    public int getColumnCount() {
        return 2;
    }

    @Override
    public Class<?> getColumnClass(int c) {
        return c == 0 ? Boolean.class : String.class;
    }

    @Override
    public String getColumnName(int c) {
        return c == 0 ? "启用" : "名称";
    }

    @Override
    public boolean isCellEditable(int r, int c) {
        return c == 0;
    }

    @Override
    public Object getValueAt(int r, int c) {
        RewriteSet set = rows.get(r);
        return c == 0 ? (Object) set.isActive() : set.getName();
    }

    @Override
    public void setValueAt(Object value, int r, int c) {
        // Column 0 is the only editable one; the value is cast to Boolean, as getColumnClass
        // declares, before setActive is called.
        if (c == 0) {
            rows.get(r).setActive((Boolean) value);
            fireTableCellUpdated(r, c);
            setDirty();
        }
    }
}
