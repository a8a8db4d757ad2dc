package com.xk72.charles.gui;

import java.awt.MenuItem;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/** Keeps the tray Show/Hide label right when the frame is iconified or restored. */
final class WindowStateLabelUpdater extends WindowAdapter {
    private final MenuItem menuItem;

    WindowStateLabelUpdater(MenuItem menuItem) {
        this.menuItem = menuItem;
    }

    @Override
    public void windowIconified(WindowEvent e) {
        menuItem.setLabel("显示 Charles");
    }

    @Override
    public void windowDeiconified(WindowEvent e) {
        menuItem.setLabel("隐藏 Charles");
    }
}
