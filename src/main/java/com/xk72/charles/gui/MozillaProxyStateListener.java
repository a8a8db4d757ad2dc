package com.xk72.charles.gui;

import java.awt.CheckboxMenuItem;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/** Keeps the tray item in step with the system proxy setting. */
final class MozillaProxyStateListener implements PropertyChangeListener {
    private final CheckboxMenuItem item;

    MozillaProxyStateListener(CheckboxMenuItem item) {
        this.item = item;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        item.setState(Boolean.TRUE.equals(evt.getNewValue()));
    }
}
