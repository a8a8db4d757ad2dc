package com.xk72.charles;

import java.awt.Desktop;
import java.awt.GraphicsEnvironment;

/**
 * Installs the exit listener where the desktop offers a quit handler.
 */
final class ExitListenerRegistry {
    private ExitListenerRegistry() {
    }

    static void register(ExitListener listener) {
        if (!GraphicsEnvironment.isHeadless() && Desktop.isDesktopSupported()
                && Desktop.getDesktop().isSupported(Desktop.Action.APP_QUIT_HANDLER))
            Desktop.getDesktop().setQuitHandler(listener);
    }
}
