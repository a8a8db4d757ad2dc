package com.xk72.charles.gui.lib;

/** Receives the text entered in an InputDialog when the user presses OK. */
public interface InputCallback {

    void input(String text);
}
