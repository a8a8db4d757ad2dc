/*
 * Pushes the tray checkbox's current state to the macOS proxy support whenever it changes. It
 * reads the item's state rather than the event's state change.
 */
package com.xk72.charles.gui;

import com.xk72.charles.gui.transaction.viewers.lib.PlatformInfo;

import java.awt.CheckboxMenuItem;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

final class MacOSProxyMenuItemListener implements ItemListener {
    private final CheckboxMenuItem item;

    MacOSProxyMenuItemListener(CheckboxMenuItem item) {
        this.item = item;
    }

    @Override
    public void itemStateChanged(ItemEvent e) {
        PlatformInfo.getMacOSSupport().setProxyEnabled(item.getState());
    }
}
