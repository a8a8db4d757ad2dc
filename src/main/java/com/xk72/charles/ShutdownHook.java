package com.xk72.charles;

/**
 * Run by the JVM at shutdown (also on a signal): restores system proxy settings and saves the
 * configuration.
 */
final class ShutdownHook extends Thread {
    private final CharlesContext context;

    ShutdownHook(CharlesContext context, String name) {
        super(name);
        this.context = context;
    }

    @Override
    public void run() {
        context.stop();
    }
}
