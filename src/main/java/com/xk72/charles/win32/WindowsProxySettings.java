/*
 * Reads and changes the current user's Windows proxy by running the reg command-line tool on the
 * Internet Settings key, and notifies listeners when the enabled state is switched. Reads parse
 * the reg query output, and writes run reg add, failing on a nonzero exit status.
 */
package com.xk72.charles.win32;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.nativesupport.OperatingSystem;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The Windows (WinINet) proxy of the current user, in the registry. Changes fire "proxyEnabled".
 */
public final class WindowsProxySettings {
    private static final Logger logger = Logger.getLogger(WindowsProxySettings.class.getName());
    private static final String KEY = "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings";
    private static final PropertyChangeSupport pcs = new PropertyChangeSupport(WindowsProxySettings.class);

    private WindowsProxySettings() {
    }

    public static boolean isSupported() {
        return OperatingSystem.isWindows();
    }

    public static boolean isProxyEnabled() {
        try {
            // The proxy counts as enabled only when the output line naming ProxyEnable ends in
            // 0x1; a missing value or a failure to run reg reads as disabled.
            Process p = new ProcessBuilder("reg", "query", KEY, "/v", "ProxyEnable").redirectErrorStream(true).start();
            try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                for (String line; (line = r.readLine()) != null; )
                    if (line.contains("ProxyEnable"))
                        return line.trim().endsWith("0x1");
            }
        } catch (IOException e) {
            logger.log(Level.FINE, "无法读取 Windows 代理设置", e);
        }
        return false;
    }

    /** Sets the user's proxy to this proxy and switches it on, or switches it off. */
    public static void setProxyEnabled(boolean enabled) {
        // The old state is read first so the event carries it; PropertyChangeSupport fires nothing
        // when old and new are equal.
        boolean old = isProxyEnabled();
        try {
            if (enabled)
                reg("ProxyServer", "REG_SZ", "127.0.0.1:" + CharlesContext.getInstance().getProxyManager().getPort());
            reg("ProxyEnable", "REG_DWORD", enabled ? "1" : "0");
        } catch (IOException e) {
            logger.log(Level.WARNING, "无法配置 Windows 代理: " + e, e);
            // No event is fired when a write fails.
            return;
        }
        pcs.firePropertyChange("proxyEnabled", old, enabled);
    }

    public static void addProxyListener(PropertyChangeListener l) {
        pcs.addPropertyChangeListener("proxyEnabled", l);
    }

    private static void reg(String name, String type, String value) throws IOException {
        try {
            // /f overwrites the value without prompting, and the call waits for reg to exit.
            int rc = new ProcessBuilder("reg", "add", KEY, "/v", name, "/t", type, "/d", value, "/f").redirectErrorStream(true).start().waitFor();
            if (rc != 0)
                throw new IOException("reg add " + name + " 退出状态 " + rc);
        } catch (InterruptedException e) {
            // The interrupt flag is restored before wrapping, so callers can still see it.
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
    }
}
