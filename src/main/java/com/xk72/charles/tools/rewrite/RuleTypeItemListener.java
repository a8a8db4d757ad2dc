/*
 * Maps the selected rule name back to a type number, then enables the where, match and replace
 * panels and the name fields to suit that type, relabelling the name fields for query rules.
 */
package com.xk72.charles.tools.rewrite;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Enables the parts of the rule editor that the chosen rule type uses: request/response only for
 * header and body rules, names only for header and query rules, no replacement for removals.
 */
final class RuleTypeItemListener implements ItemListener {

    private final RewriteRulePanel panel;
    private final JPanel wherePanel;
    private final JPanel matchPanel;
    private final JPanel replacePanel;
    private final JLabel headerLabel;
    private final JLabel newHeaderLabel;

    RuleTypeItemListener(RewriteRulePanel panel, JPanel wherePanel, JPanel matchPanel, JPanel replacePanel, JLabel headerLabel, JLabel newHeaderLabel) {
        this.panel = panel;
        this.wherePanel = wherePanel;
        this.matchPanel = matchPanel;
        this.replacePanel = replacePanel;
        this.headerLabel = headerLabel;
        this.newHeaderLabel = newHeaderLabel;
    }

    @Override
    public void itemStateChanged(ItemEvent e) {
        // A JComboBox also fires DESELECTED for the old item; acting only on SELECTED handles each
        // change once.
        if (e.getStateChange() != ItemEvent.SELECTED) {
            return;
        }
        int type = RewriteRule.ruleNameToType((String) ((JComboBox<?>) e.getSource()).getSelectedItem());
        boolean header = type == 1 || type == 2 || type == 3;
        boolean query = type == 8 || type == 9 || type == 10;
        // For type 10 (remove query parameter), query and removal are both true: the where and
        // replace panels go off, and the name fields keep the query label.
        boolean removal = type == 2 || type == 10;
        panel.setPanelEnabled(wherePanel, header || type == 7);
        panel.setPanelEnabled(matchPanel, true);
        panel.setPanelEnabled(replacePanel, !removal);
        // Comes after the panel calls so it has the last word: host, path, URL, body and status
        // rules, and an unknown type (-1), get no name fields.
        if (!header && !query) {
            headerLabel.setEnabled(false);
            panel.matchHeader.setEnabled(false);
            panel.regexHeader.setEnabled(false);
            newHeaderLabel.setEnabled(false);
            panel.newHeader.setEnabled(false);
        }
        String label = query ? "参数:" : "名称:";
        headerLabel.setText(label);
        newHeaderLabel.setText(label);
    }
}
