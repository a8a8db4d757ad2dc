/*
 * Three-column table over a set's rules: column 0 is the editable active box, column 1 the
 * getWhere text and column 2 the rule's toString summary. Other edits go through the rule editor,
 * whose RuleChangeListener adds or redraws rows.
 */
package com.xk72.charles.tools.rewrite;

import com.xk72.charles.gui.lib.AbstractRowsTableModel;

import java.util.List;

/**
 * The rules of a set: an active box, where the rule applies and its description. Edits reach the
 * set's own list.
 */
class RewriteSetPanel$RewriteRulesTableModel extends AbstractRowsTableModel<RewriteRule> {

    final RewriteSetPanel panel;

    RewriteSetPanel$RewriteRulesTableModel(RewriteSetPanel panel, List<RewriteRule> rules) {
        super(rules);
        this.panel = panel;
    }

    @Override
    public RewriteRule newRow() {
        return new RewriteRule();
    }

    @Override
    public int getColumnCount() {
        return 3;
    }

    @Override
    public Class<?> getColumnClass(int c) {
        return c == 0 ? Boolean.class : String.class;
    }

    @Override
    public String getColumnName(int c) {
        return c == 0 ? "启用" : c == 1 ? "位置" : "规则";
    }

    /**
     * Only the active box is editable, so setValueAt ignores every other column.
     */
    @Override
    public boolean isCellEditable(int r, int c) {
        return c == 0;
    }

    @Override
    public Object getValueAt(int r, int c) {
        RewriteRule rule = rows.get(r);
        return c == 0 ? (Object) rule.isActive() : c == 1 ? rule.getWhere() : rule.toString();
    }

    @Override
    public void setValueAt(Object value, int r, int c) {
        // Toggles the rule object in place, then redraws just that cell and calls setDirty.
        if (c == 0) {
            rows.get(r).setActive((Boolean) value);
            fireTableCellUpdated(r, c);
            setDirty();
        }
    }
}
