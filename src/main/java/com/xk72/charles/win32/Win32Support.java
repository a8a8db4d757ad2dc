package com.xk72.charles.win32;

import com.xk72.charles.nativesupport.OperatingSystem;

/**
 * Windows-only features that need the native support library (hotkeys, minimise to tray).
 */
public final class Win32Support {
    private Win32Support() {
    }

    /** True on Windows when the native support library loads; it is not shipped with this build. */
    public static boolean isAvailable() {
        if (!OperatingSystem.isWindows())
            return false;
        try {
            System.loadLibrary("CharlesSupport");
            return true;
        } catch (UnsatisfiedLinkError e) {
            return false;
        }
    }
}
