package com.xk72.charles.macos;

/**
 * Told when macOS hides or shows the whole application.
 */
public interface AppVisibilityListener {
    void appShown();

    void appHidden();
}
