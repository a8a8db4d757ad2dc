/*
 * Enables the limits panel's maximum-transactions field exactly when its limit checkbox is ticked,
 * reading the checkbox itself on each item event rather than the event's own state.
 */
package com.xk72.charles.gui.settings;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/** The maximum-transactions field is editable while its limit is ticked. */
final class TransactionLimitToggleListener implements ItemListener {

    private final RecordingSettingsPanel$LimitsPanel panel;

    TransactionLimitToggleListener(RecordingSettingsPanel$LimitsPanel panel, RecordingSettingsPanel parent) {
        this.panel = panel;
    }

    public void itemStateChanged(ItemEvent e) {
        panel.fMaxTransactions.setEnabled(panel.cbLimit.isSelected());
    }
}
