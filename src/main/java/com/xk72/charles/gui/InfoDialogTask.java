/*
 * Wraps an information message in a Runnable. run shows it as a modal dialog with the given title
 * over CharlesFrame.dialogParent().
 */
package com.xk72.charles.gui;

import javax.swing.JOptionPane;

/** An information dialog over the main window. */
final class InfoDialogTask implements Runnable {
    private final CharlesGUIContext ctx;
    private final String message;
    private final String title;

    InfoDialogTask(CharlesGUIContext ctx, String message, String title) {
        this.ctx = ctx;
        this.message = message;
        this.title = title;
    }

    @Override
    public void run() {
        JOptionPane.showMessageDialog(CharlesFrame.dialogParent(), message, title, JOptionPane.INFORMATION_MESSAGE);
    }
}
