/*
 * When the user opts out, records the transaction-limit warning key as warned in the
 * user-interface configuration, which it reaches through the limits panel's context.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.gui.lib.DontShowAgainCallback;

/** Marks the transaction-limit warning as seen (same key as RecordingSettingsPanel$LimitsPanel). */
final class TransactionLimitWarningAction implements DontShowAgainCallback {

    private final RecordingSettingsPanel$LimitsPanel panel;

    TransactionLimitWarningAction(RecordingSettingsPanel$LimitsPanel panel) {
        this.panel = panel;
    }

    public void dontShowAgain() {
        panel.ctx.getConfiguration().getUserInterfaceConfiguration().setWarned("recording.limit.transactions");
    }
}
