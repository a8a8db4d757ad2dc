package com.xk72.charles;

import java.awt.desktop.QuitEvent;
import java.awt.desktop.QuitHandler;
import java.awt.desktop.QuitResponse;

/**
 * Answers the desktop's quit request (application menu, log-out) by exiting through the context,
 * so listeners may veto.
 */
final class ExitListener implements QuitHandler {
    private final CharlesContext context;

    ExitListener(CharlesContext context) {
        this.context = context;
    }

    @Override
    public void handleQuitRequestWith(QuitEvent e, QuitResponse response) {
        if (!context.exit(0, false))
            response.cancelQuit();
    }
}
