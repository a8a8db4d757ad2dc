package com.xk72.charles.gui;

/**
 * Thrown when the main frame is asked for before it exists.
 */
public class NoCharlesFrameException extends RuntimeException {
    public NoCharlesFrameException() {
        super("Charles 主窗口尚未创建");
    }
}
