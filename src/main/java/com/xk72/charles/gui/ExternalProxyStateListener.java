/*
 * Mirrors the configuration's "enabled" property onto a checkbox menu item and ignores events for
 * other properties. A new value that is not Boolean.TRUE, including null, unchecks the item.
 */
package com.xk72.charles.gui;

import java.awt.CheckboxMenuItem;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

final class ExternalProxyStateListener implements PropertyChangeListener {
    private final CheckboxMenuItem item;

    ExternalProxyStateListener(CheckboxMenuItem item) {
        this.item = item;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        if ("enabled".equals(evt.getPropertyName())) {
            item.setState(Boolean.TRUE.equals(evt.getNewValue()));
        }
    }
}
