package com.xk72.charles.gui;

/** Shows a status message on the main window's status line, or on the splash window before it. */
final class StatusTask implements Runnable {
    private final CharlesGUIContext ctx;
    private final String message;

    StatusTask(CharlesGUIContext ctx, String message) {
        this.ctx = ctx;
        this.message = message;
    }

    @Override
    public void run() {
        CharlesFrame frame = CharlesFrame.dialogParent();
        if (frame != null) {
            frame.setStatus(message);
        } else if (ctx.getSplashWindow() != null) {
            ctx.getSplashWindow().setStatus(message);
        }
    }
}
