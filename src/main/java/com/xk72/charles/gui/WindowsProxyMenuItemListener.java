/*
 * Pushes the tray checkbox's current state to the Windows proxy settings whenever it changes. It
 * reads the item rather than the event.
 */
package com.xk72.charles.gui;

import com.xk72.charles.win32.WindowsProxySettings;

import java.awt.CheckboxMenuItem;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

final class WindowsProxyMenuItemListener implements ItemListener {
    private final CheckboxMenuItem item;

    WindowsProxyMenuItemListener(CheckboxMenuItem item) {
        this.item = item;
    }

    @Override
    public void itemStateChanged(ItemEvent e) {
        WindowsProxySettings.setProxyEnabled(item.getState());
    }
}
