package com.xk72.charles;

/**
 * Asked before the program exits; any listener may veto.
 */
public interface ContextListener {
    boolean canExit(boolean async);
}
