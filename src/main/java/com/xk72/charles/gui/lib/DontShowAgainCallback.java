package com.xk72.charles.gui.lib;

/** Runs when the user ticks "don't show again" in an ExtendedJOptionPane dialog. */
public interface DontShowAgainCallback {

    void dontShowAgain();
}
