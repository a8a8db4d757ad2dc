/*
 * Builds the dialog text from an optional message and an optional exception, then shows it as a
 * modal error over CharlesFrame.dialogParent() with the given title.
 */
package com.xk72.charles.gui;

import com.xk72.charles.lib.ExceptionFormatter;

import javax.swing.JOptionPane;

/** An error dialog over the main window: the message, then the exception if there is one. */
final class ErrorDialogTask implements Runnable {
    private final CharlesGUIContext ctx;
    private final String message;
    private final Throwable t;
    private final String title;

    ErrorDialogTask(CharlesGUIContext ctx, String message, Throwable t, String title) {
        this.ctx = ctx;
        this.message = message;
        this.t = t;
        this.title = title;
    }

    @Override
    public void run() {
        String text = message != null ? message : "";
        if (t != null) {
            // With both present, a blank line separates them. With only an exception, the text is
            // just the formatted exception. With neither, the dialog is empty.
            text += (text.isEmpty() ? "" : "\n\n") + ExceptionFormatter.format(t);
        }
        JOptionPane.showMessageDialog(CharlesFrame.dialogParent(), text, title, JOptionPane.ERROR_MESSAGE);
    }
}
