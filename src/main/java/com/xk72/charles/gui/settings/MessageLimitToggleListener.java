/*
 * Keeps the limits page's maximum-messages field enabled only while cbLimitMessages is ticked,
 * reading the box itself on each item event rather than the event's state.
 */
package com.xk72.charles.gui.settings;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/** The maximum-messages field is editable while its limit is ticked. */
final class MessageLimitToggleListener implements ItemListener {

    private final RecordingSettingsPanel$LimitsPanel panel;

    MessageLimitToggleListener(RecordingSettingsPanel$LimitsPanel panel, RecordingSettingsPanel parent) {
        this.panel = panel;
    }

    public void itemStateChanged(ItemEvent e) {
        panel.fMaxMessages.setEnabled(panel.cbLimitMessages.isSelected());
    }
}
