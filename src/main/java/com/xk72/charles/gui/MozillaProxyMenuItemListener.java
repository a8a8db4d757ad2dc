/*
 * Pushes the tray checkbox's current state to the Mozilla proxy settings whenever it changes. It
 * reads the item's state rather than the event's state change.
 */
package com.xk72.charles.gui;

import com.xk72.charles.mozilla.MozillaProxySettings;

import java.awt.CheckboxMenuItem;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

final class MozillaProxyMenuItemListener implements ItemListener {
    private final CheckboxMenuItem item;

    MozillaProxyMenuItemListener(CheckboxMenuItem item) {
        this.item = item;
    }

    @Override
    public void itemStateChanged(ItemEvent e) {
        MozillaProxySettings.setProxyEnabled(item.getState());
    }
}
