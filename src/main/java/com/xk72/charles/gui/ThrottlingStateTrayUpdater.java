/*
 * Reacts to a throttling change by checking the tray item, storing the flag on the TrayIconManager
 * and then rebuilding the icon image from it.
 */
package com.xk72.charles.gui;

import java.awt.CheckboxMenuItem;
import java.awt.TrayIcon;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/** Follows the proxy's state: the tray item's check and the icon image. */
final class ThrottlingStateTrayUpdater implements PropertyChangeListener {
    private final CheckboxMenuItem item;
    private final TrayIconManager manager;
    private final TrayIcon icon;

    ThrottlingStateTrayUpdater(CheckboxMenuItem item, TrayIconManager manager, TrayIcon icon) {
        this.item = item;
        this.manager = manager;
        this.icon = icon;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Unlike recording, the new value is a Boolean. Only Boolean.TRUE turns throttling on;
        // false or null turns it off.
        boolean on = Boolean.TRUE.equals(evt.getNewValue());
        item.setState(on);
        manager.throttlingEnabled = on;
        icon.setImage(manager.createIcon());
    }
}
