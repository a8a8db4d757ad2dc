package com.xk72.charles.tools.breakpoints;

import com.xk72.charles.CharlesContext;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * Holds the breakpoints on/off state that the Proxy menu, the toolbar and the tray toggle, and
 * tells listeners when it changes.
 */
public class BreakpointsTool extends IBreakpointsTool {

    private volatile boolean active;

    public BreakpointsTool() {
        super(CharlesContext.getInstance().getBundle().getString("tools.Breakpoints.name"));
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public void setActive(boolean active) {
        if (this.active != active) {
            this.active = active;
            fireToolActive(active);
        }
    }

    @Override
    public Action getAction() {
        if (action == null) {
            action = new AbstractAction(getName()) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    setActive(!isActive());
                }
            };
        }
        return action;
    }
}
