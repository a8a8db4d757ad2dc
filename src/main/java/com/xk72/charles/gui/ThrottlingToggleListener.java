/*
 * Mirrors the throttling flag onto a button or menu item, selecting it when throttling is on and
 * setting the tooltip to the opposite action. The event's new value must be a non-null Boolean.
 */
package com.xk72.charles.gui;

import com.xk72.charles.config.ThrottlingConfiguration;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractButton;

final class ThrottlingToggleListener implements PropertyChangeListener {
    private AbstractButton button; // could be a toggle button or menu item
    private ThrottlingConfiguration settings;

    ThrottlingToggleListener(ThrottlingConfiguration t, AbstractButton b) {
        button = b;
    }

    @Override
    public final void propertyChange(PropertyChangeEvent evt) {
        boolean value = (Boolean) evt.getNewValue();
        button.setSelected(value);
        String toolTip = (value ? "停止" : "开始") + " 限流";
        button.setToolTipText(toolTip);
    }
}
