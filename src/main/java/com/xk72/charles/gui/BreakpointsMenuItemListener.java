/*
 * Carries a checkbox menu item's state into the breakpoints tool: whenever the item changes, the
 * tool is made active exactly when the item is checked.
 */
package com.xk72.charles.gui;

import com.xk72.charles.tools.breakpoints.IBreakpointsTool;

import java.awt.CheckboxMenuItem;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

final class BreakpointsMenuItemListener implements ItemListener {
    private final IBreakpointsTool tool;
    private final CheckboxMenuItem item;

    BreakpointsMenuItemListener(IBreakpointsTool tool, CheckboxMenuItem item) {
        this.tool = tool;
        this.item = item;
    }

    @Override
    public void itemStateChanged(ItemEvent e) {
        tool.setActive(item.getState());
    }
}
