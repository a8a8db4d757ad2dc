package com.xk72.charles.tools.rewrite;

import com.xk72.charles.gui.lib.TableEditHandler;

/**
 * Opens the rule editor for a row, or for a new rule when the row is -1.
 */
final class RulesTableEditHandler implements TableEditHandler {

    private final RewriteSetPanel panel;

    RulesTableEditHandler(RewriteSetPanel panel) {
        this.panel = panel;
    }

    @Override
    public void edit(int row) {
        if (row == -1) {
            panel.editRule(new RewriteRule(), -1);
        } else {
            panel.editRule(panel.rulesTableModel.getRowAt(row), row);
        }
    }
}
