package com.xk72.charles.gui.settings;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/** Minimising to the tray is offered only while the tray icon is shown. */
final class TrayIconListener implements ChangeListener {

    private final UISettingsPanel panel;

    TrayIconListener(UISettingsPanel panel) {
        this.panel = panel;
    }

    public void stateChanged(ChangeEvent e) {
        panel.bMinimiseToTray.setEnabled(panel.bShowTrayIcon.isSelected());
    }
}
