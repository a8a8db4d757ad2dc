package com.xk72.charles.tools.rewrite;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Told when the rule editor saved: a new rule (index -1) joins the set once, an edited one is
 * redrawn.
 */
final class RuleChangeListener implements ChangeListener {

    private final RewriteSetPanel panel;
    private int index;
    private final RewriteRule rule;

    RuleChangeListener(RewriteSetPanel panel, int index, RewriteRule rule) {
        this.panel = panel;
        this.index = index;
        this.rule = rule;
    }

    @Override
    public void stateChanged(ChangeEvent e) {
        if (index == -1) {
            index = panel.rulesTableModel.addRow(rule);
        } else if (index < panel.rulesTableModel.getRowCount()) {
            panel.rulesTableModel.fireTableRowsUpdated(index, index);
            panel.rulesTableModel.setDirty();
        }
    }
}
