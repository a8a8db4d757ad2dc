/*
 * Reports the platform: the macOS test reads os.name once at class load, a missing value counting
 * as not macOS, and the macOS support object is created lazily, once, under the class lock.
 */
package com.xk72.charles.gui.transaction.viewers.lib;

import com.xk72.charles.macos.MacOSSupport;

public final class PlatformInfo {
    private static final boolean MAC = System.getProperty("os.name", "").toLowerCase().startsWith("mac");
    private static MacOSSupport macOSSupport;

    private PlatformInfo() {
    }

    public static boolean isMacOSX() {
        return MAC;
    }

    /** The macOS integration; only meaningful when isMacOSX(). */
    public static synchronized MacOSSupport getMacOSSupport() {
        if (macOSSupport == null)
            macOSSupport = new MacOSSupport();
        return macOSSupport;
    }
}
