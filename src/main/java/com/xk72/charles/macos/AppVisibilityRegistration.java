/*
 * Passes the desktop's hidden and unhidden events to the wrapped AppVisibilityListener as
 * appHidden and appShown. The constructor is package-private, so instances come from this package,
 * as MacOSSupport makes them.
 */
package com.xk72.charles.macos;

import java.awt.desktop.AppHiddenEvent;
import java.awt.desktop.AppHiddenListener;

/**
 * The handle of an added AppVisibilityListener, used to remove it again.
 */
public final class AppVisibilityRegistration implements AppHiddenListener {
    private final AppVisibilityListener listener;

    AppVisibilityRegistration(AppVisibilityListener listener) {
        this.listener = listener;
    }

    @Override
    public void appHidden(AppHiddenEvent e) {
        listener.appHidden();
    }

    @Override
    public void appUnhidden(AppHiddenEvent e) {
        listener.appShown();
    }
}
