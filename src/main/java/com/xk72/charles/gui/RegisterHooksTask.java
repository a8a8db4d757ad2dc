package com.xk72.charles.gui;

/** Runs the context's hook registration on the event thread. */
final class RegisterHooksTask implements Runnable {
    private final CharlesGUIContext ctx;

    RegisterHooksTask(CharlesGUIContext ctx) {
        this.ctx = ctx;
    }

    @Override
    public void run() {
        ctx.registerHooksNow();
    }
}
