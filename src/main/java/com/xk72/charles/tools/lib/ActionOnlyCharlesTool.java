package com.xk72.charles.tools.lib;

/**
 * A tool that is only a menu action, without configuration or filter.
 */
public abstract class ActionOnlyCharlesTool extends CharlesTool {

    protected ActionOnlyCharlesTool(String name) {
        super(name);
    }
}
