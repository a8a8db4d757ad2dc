/*
 * Maps a checkbox menu item's state change onto the external proxy configuration: SELECTED enables
 * it, and any other state change disables it.
 */
package com.xk72.charles.gui;

import com.xk72.charles.config.ExternalProxyConfiguration;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

final class ExternalProxyMenuItemListener implements ItemListener {
    private final ExternalProxyConfiguration config;

    ExternalProxyMenuItemListener(ExternalProxyConfiguration config) {
        this.config = config;
    }

    @Override
    public void itemStateChanged(ItemEvent e) {
        config.setEnabled(e.getStateChange() == ItemEvent.SELECTED);
    }
}
