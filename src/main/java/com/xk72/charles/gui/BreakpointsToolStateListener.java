/*
 * Keeps a checkbox menu item in step with a tool: the item is checked on activation and unchecked
 * on deactivation, the reverse direction of BreakpointsMenuItemListener.
 */
package com.xk72.charles.gui;

import com.xk72.charles.tools.lib.CharlesTool;
import com.xk72.charles.tools.lib.ToolListener;

import java.awt.CheckboxMenuItem;

final class BreakpointsToolStateListener implements ToolListener {
    private final CheckboxMenuItem item;

    BreakpointsToolStateListener(CheckboxMenuItem item) {
        this.item = item;
    }

    @Override
    public void toolActivated(CharlesTool tool) {
        item.setState(true);
    }

    @Override
    public void toolDeactivated(CharlesTool tool) {
        item.setState(false);
    }
}
