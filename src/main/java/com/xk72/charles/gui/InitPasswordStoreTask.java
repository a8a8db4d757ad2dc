package com.xk72.charles.gui;

/** Opens the password store on the event thread, where a keystore prompt can be shown. */
final class InitPasswordStoreTask implements Runnable {
    private final CharlesGUIContext ctx;

    InitPasswordStoreTask(CharlesGUIContext ctx) {
        this.ctx = ctx;
    }

    @Override
    public void run() {
        ctx.initPasswordStoreNow();
    }
}
