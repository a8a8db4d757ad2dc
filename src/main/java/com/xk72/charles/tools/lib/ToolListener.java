package com.xk72.charles.tools.lib;

/**
 * Told when a tool is switched on or off.
 */
public interface ToolListener {

    void toolActivated(CharlesTool tool);

    void toolDeactivated(CharlesTool tool);
}
