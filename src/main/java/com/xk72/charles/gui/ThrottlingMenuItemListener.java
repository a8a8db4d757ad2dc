/*
 * Passes the tray throttling checkbox's current state to the proxy manager each time the item
 * changes. It reads the item rather than the event.
 */
package com.xk72.charles.gui;

import com.xk72.charles.CharlesContext;

import java.awt.CheckboxMenuItem;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

final class ThrottlingMenuItemListener implements ItemListener {
    private final CharlesContext ctx;
    private final CheckboxMenuItem item;

    ThrottlingMenuItemListener(CharlesContext ctx, CheckboxMenuItem item) {
        this.ctx = ctx;
        this.item = item;
    }

    @Override
    public void itemStateChanged(ItemEvent e) {
        ctx.getProxyManager().setThrottling(item.getState());
    }
}
