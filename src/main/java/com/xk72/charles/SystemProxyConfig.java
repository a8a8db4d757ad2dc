package com.xk72.charles;

import com.xk72.charles.gui.transaction.viewers.lib.PlatformInfo;
import com.xk72.charles.win32.WindowsProxySettings;

/**
 * Points the operating system's proxy at Charles while it runs, where the platform has one to set
 * (Windows, macOS); on other systems there is nothing system-wide to set.
 */
final class SystemProxyConfig {
    private static boolean windows;
    private static boolean mac;

    private SystemProxyConfig() {
    }

    static synchronized void enable(CharlesContext context) {
        if (WindowsProxySettings.isSupported()) {
            WindowsProxySettings.setProxyEnabled(true);
            windows = true;
        } else if (PlatformInfo.isMacOSX()) {
            PlatformInfo.getMacOSSupport().setProxyEnabled(true);
            mac = true;
        }
    }

    /** Switches off only what enable switched on. */
    static synchronized void disable(CharlesContext context) {
        if (windows)
            WindowsProxySettings.setProxyEnabled(false);
        if (mac)
            PlatformInfo.getMacOSSupport().setProxyEnabled(false);
        windows = mac = false;
    }
}
