/*
 * Holds the tray icon together with the window, component and macOS visibility listeners attached
 * with it, so they can be detached as a set.
 */
package com.xk72.charles.gui;

import com.xk72.charles.macos.AppVisibilityRegistration;

import java.awt.TrayIcon;
import java.awt.event.ComponentListener;
import java.awt.event.WindowListener;

/** What install() attached, so uninstall() can detach it. */
final class TrayIconState {
    final TrayIcon trayIcon;
    final WindowListener windowListener;
    final ComponentListener componentListener;
    final AppVisibilityRegistration macListener;

    /**
     * The constructor requires the concrete updater classes, while the fields keep them only as
     * plain WindowListener and ComponentListener.
     */
    TrayIconState(TrayIcon trayIcon, WindowStateLabelUpdater windowListener, ComponentVisibilityLabelUpdater componentListener, AppVisibilityRegistration macListener) {
        this.trayIcon = trayIcon;
        this.windowListener = windowListener;
        this.componentListener = componentListener;
        this.macListener = macListener;
    }
}
