package com.xk72.charles;

import java.util.TimerTask;

/**
 * Reminds an unregistered user, once, after the program has run for a while.
 */
final class LicenseCheckTask extends TimerTask {
    private final CharlesContext context;

    LicenseCheckTask(CharlesContext context) {
        this.context = context;
    }

    @Override
    public void run() {
        if (!LicenseManager.isRegistered())
            context.info("Charles 未注册", "此 Charles 副本尚未注册. 请从帮助菜单注册 Charles.");
    }
}
