/*
 * Keeps the tray show/hide menu item's label in step with the frame. Hiding the frame makes the
 * item offer "show", and showing it makes the item offer "hide".
 */
package com.xk72.charles.gui;

import java.awt.MenuItem;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

final class ComponentVisibilityLabelUpdater extends ComponentAdapter {
    private MenuItem menuItem;

    ComponentVisibilityLabelUpdater(MenuItem menuItem) {
        this.menuItem = menuItem;
    }

    @Override
	public final void componentHidden(ComponentEvent e) {
        menuItem.setLabel("显示 Charles");
    }

    @Override
	public final void componentShown(ComponentEvent e) {
        menuItem.setLabel("隐藏 Charles");
    }
}
