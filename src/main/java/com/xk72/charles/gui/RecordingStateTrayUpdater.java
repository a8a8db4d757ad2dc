/*
 * Reacts to a change of the recording session by checking the tray item, storing the flag on the
 * TrayIconManager and replacing the icon image.
 */
package com.xk72.charles.gui;

import java.awt.CheckboxMenuItem;
import java.awt.TrayIcon;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/** Follows the proxy's state: the tray item's check and the icon image. */
final class RecordingStateTrayUpdater implements PropertyChangeListener {
    private final CheckboxMenuItem item;
    private final TrayIconManager manager;
    private final TrayIcon icon;

    RecordingStateTrayUpdater(CheckboxMenuItem item, TrayIconManager manager, TrayIcon icon) {
        this.item = item;
        this.manager = manager;
        this.icon = icon;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Any non-null new value, the session itself, means recording; null means stopped.
        boolean on = evt.getNewValue() != null;
        item.setState(on);
        // The flag is set before createIcon runs, so the image is rebuilt after the manager holds
        // the new state.
        manager.recordingEnabled = on;
        icon.setImage(manager.createIcon());
    }
}
