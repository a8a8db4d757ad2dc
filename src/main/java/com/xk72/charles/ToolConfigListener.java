/*
 * On any property change it asks the tool to update itself, so replacing the watched configuration
 * takes effect at once. A RuntimeException from the update is reported through the context instead
 * of reaching the code that fired the event.
 */
package com.xk72.charles;

import com.xk72.charles.tools.lib.CharlesTool;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Applies a tool's configuration to the tool whenever it is replaced.
 */
final class ToolConfigListener implements PropertyChangeListener {
    private final CharlesContext context;
    private final CharlesTool tool;

    ToolConfigListener(CharlesContext context, CharlesTool tool) {
        this.context = context;
        this.tool = tool;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        try {
            tool.update();
        } catch (RuntimeException e) {
            // Catching here keeps one failing tool from stopping the remaining listeners of the
            // same event.
            context.error("无法更新工具 \"" + tool.getName() + "\"", e);
        }
    }
}
