/*
 * Calls panel.validateValueRegex() on every change to the watched document.
 */
package com.xk72.charles.tools.rewrite;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Checks the value pattern as it is typed.
 */
final class MatchValueDocumentListener implements DocumentListener {

    private final RewriteRulePanel panel;

    MatchValueDocumentListener(RewriteRulePanel panel) {
        this.panel = panel;
    }

    /**
     * Insertions, removals and attribute changes all run the same check, so typing, deleting and
     * pasting are each covered without a separate path.
     */
    @Override
    public void insertUpdate(DocumentEvent e) {
        panel.validateValueRegex();
    }

    @Override
    public void removeUpdate(DocumentEvent e) {
        panel.validateValueRegex();
    }

    @Override
    public void changedUpdate(DocumentEvent e) {
        panel.validateValueRegex();
    }
}
