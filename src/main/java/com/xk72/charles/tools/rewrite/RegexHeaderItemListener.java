package com.xk72.charles.tools.rewrite;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * Checks the name pattern when its regex box changes.
 */
final class RegexHeaderItemListener implements ItemListener {

    private final RewriteRulePanel panel;

    RegexHeaderItemListener(RewriteRulePanel panel) {
        this.panel = panel;
    }

    @Override
    public void itemStateChanged(ItemEvent e) {
        panel.validateHeaderRegex();
    }
}
