package com.xk72.charles.config;

import java.io.Serializable;

/**
 * Base of every tool configuration kept in the ToolConfiguration section.
 */
public abstract class Configuration implements Serializable {
    private static final long serialVersionUID = 1L;

    private boolean toolEnabled;

    public boolean isToolEnabled() {
        return toolEnabled;
    }

    public void setToolEnabled(boolean toolEnabled) {
        this.toolEnabled = toolEnabled;
    }
}
