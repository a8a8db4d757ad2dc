package com.xk72.charles.tools.breakpoints;

import com.xk72.charles.tools.lib.CharlesTool;

/**
 * The breakpoints tool as the menus, toolbar and tray see it: an on/off state with listeners.
 */
public abstract class IBreakpointsTool extends CharlesTool {

    protected IBreakpointsTool(String name) {
        super(name);
    }

    public abstract void setActive(boolean active);
}
