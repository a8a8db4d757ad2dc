/*
 * Keeps a throttle form's preset choice and buttons in step with typed text: every document event,
 * whether an insert, a removal or an attribute change, runs the same refresh of the preset
 * selection and then the buttons.
 */
package com.xk72.charles.gui.settings;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/** Typing in a throttle field selects the preset the values now match, if any. */
final class ThrottleFieldChangeListener implements DocumentListener {

    private final ThrottleConfigurationForm form;

    ThrottleFieldChangeListener(ThrottleConfigurationForm form, ThrottleSettingsPanel panel) {
        this.form = form;
    }

    private void changed() {
        form.updatePresetSelection();
        form.updateButtons();
    }

    public void insertUpdate(DocumentEvent e) {
        changed();
    }

    public void removeUpdate(DocumentEvent e) {
        changed();
    }

    public void changedUpdate(DocumentEvent e) {
        changed();
    }
}
