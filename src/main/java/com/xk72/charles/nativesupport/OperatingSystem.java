/*
 * Tells the platform from the os.name system property, read once and lowercased; when it is absent
 * nothing matches.
 */
package com.xk72.charles.nativesupport;

public final class OperatingSystem {
    private static final String NAME = System.getProperty("os.name", "").toLowerCase();

    private OperatingSystem() {
    }

    public static boolean isWindows() {
        return NAME.startsWith("windows");
    }

    public static boolean isLinux() {
        return NAME.startsWith("linux");
    }
}
