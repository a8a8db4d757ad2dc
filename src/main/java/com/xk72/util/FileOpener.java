/*
 * Opens a file or URL through java.awt.Desktop when the action is supported, and falls back to
 * running xdg-open otherwise or when Desktop throws.
 */
package com.xk72.util;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Opens a file or URL in the application the desktop chooses for it: java.awt.Desktop where it
 * supports the action, else xdg-open. Failures are logged, never thrown.
 */
public final class FileOpener {

    private static final Logger log = Logger.getLogger(FileOpener.class.getName());

    private FileOpener() {
    }

    public static void open(File file) {
        try {
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
                Desktop.getDesktop().open(file);
                return;
            }
        } catch (IOException | RuntimeException e) {
            log.log(Level.WARNING, "无法打开文件: " + file, e);
        }
        xdgOpen(file.getAbsolutePath());
    }

    public static void openUrl(String url) {
        try {
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(new URI(url));
                return;
            }
        } catch (Exception e) {
            log.log(Level.WARNING, "无法打开 URL: " + url, e);
        }
        xdgOpen(url);
    }

    private static void xdgOpen(String target) {
        try {
            // Starts the process without waiting; its exit status is not checked, and only a
            // failure to launch is logged.
            new ProcessBuilder("xdg-open", target).inheritIO().start();
        } catch (IOException e) {
            log.log(Level.WARNING, "无法打开: " + target, e);
        }
    }
}
