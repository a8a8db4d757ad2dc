package com.xk72.charles.tools.rewrite;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * Checks the value pattern when its regex box changes.
 */
final class RegexValueItemListener implements ItemListener {

    private final RewriteRulePanel panel;

    RegexValueItemListener(RewriteRulePanel panel) {
        this.panel = panel;
    }

    @Override
    public void itemStateChanged(ItemEvent e) {
        panel.validateValueRegex();
    }
}
