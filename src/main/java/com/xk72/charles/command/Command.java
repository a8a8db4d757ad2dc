package com.xk72.charles.command;

import com.xk72.charles.CharlesContext;

/**
 * A command-line command: given the initialised context, then run; it ends the program itself.
 */
public interface Command {
    void setContext(CharlesContext context);

    void run();
}
