package com.xk72.charles.nativesupport;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Lookups through the operating system when the JVM's own way is unavailable.
 */
public final class NativeUtils {
    private NativeUtils() {
    }

    /** Reads an environment variable through the shell; null when unset or not readable. */
    public static String getenv(String name) {
        String[] cmd = OperatingSystem.isWindows() ? new String[] {"cmd", "/c", "echo %" + name + "%"} : new String[] {"printenv", name};
        try {
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                String line = r.readLine();
                if (p.waitFor() != 0 || line == null || line.isEmpty() || line.equals("%" + name + "%"))
                    return null;
                return line;
            }
        } catch (IOException e) {
            return null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }
}
