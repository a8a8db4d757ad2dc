/*
 * Prints the product name with the version name from the context, which setContext must supply
 * first, then exits with status 0.
 */
package com.xk72.charles.command;

import com.xk72.charles.CharlesContext;

public final class VersionCommand implements Command {
    private CharlesContext context;

    @Override
    public final void run() {
        System.out.println("Charles 代理 "+this.context.getVersionName());
        System.exit(0);
    }

    @Override
    public final void setContext(CharlesContext context) {
        this.context = context;
    }
}
