/*
 * Relabels the tray show/hide item when macOS hides or shows the whole application, so the item
 * offers the opposite action.
 */
package com.xk72.charles.gui;

import com.xk72.charles.macos.AppVisibilityListener;

import java.awt.MenuItem;

final class MacHideMenuItemListener implements AppVisibilityListener {
    private MenuItem menuItem;

    MacHideMenuItemListener(MenuItem i) {
        menuItem = i;
    }

    @Override
    public final void appShown() {
        menuItem.setLabel("隐藏 Charles");
    }

    @Override
    public final void appHidden() {
        menuItem.setLabel("显示 Charles");
    }
}
