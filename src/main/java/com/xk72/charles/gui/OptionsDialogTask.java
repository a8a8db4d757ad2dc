/*
 * Shows an option dialog over the main window. It writes the chosen button's index into the
 * caller's one-element array, which the caller reads back after run returns.
 */
package com.xk72.charles.gui;

import javax.swing.JOptionPane;

/** Asks the user to pick one of several options; the chosen index (or -1) goes to result[0]. */
final class OptionsDialogTask implements Runnable {
    private final CharlesGUIContext ctx;
    private final String detail;
    private final int[] result;
    private final String message;
    private final String title;
    private final int type;
    private final String[] options;
    private final String def;

    OptionsDialogTask(CharlesGUIContext ctx, String detail, int[] result, String message, String title, int type, String[] options, String def) {
        this.ctx = ctx;
        this.detail = detail;
        this.result = result;
        this.message = message;
        this.title = title;
        this.type = type;
        this.options = options;
        this.def = def;
    }

    @Override
    public void run() {
        // A detail is appended after a blank line. With no detail, the message stands alone.
        String text = detail != null ? message + "\n\n" + detail : message;
        // JOptionPane returns the index into options, or CLOSED_OPTION (-1) when the dialog is
        // closed without a choice. def is the option selected initially.
        result[0] = JOptionPane.showOptionDialog(CharlesFrame.dialogParent(), text, title, JOptionPane.DEFAULT_OPTION, type, null, options, def);
    }
}
