/*
 * Links macOS desktop events and the networksetup tool to this application. Each visibility
 * listener is wrapped in an AppVisibilityRegistration and added to the AWT Desktop. The proxy
 * switch lists the enabled network services and runs networksetup for each one. Only after every
 * command exits with status 0 does it store the new state and notify the listeners added through
 * addProxyListener.
 */
package com.xk72.charles.macos;

import com.xk72.charles.CharlesContext;

import java.awt.Desktop;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * macOS integration: application hide/show events, and the system web proxy of every network
 * service (set with networksetup). Proxy changes fire "proxyEnabled".
 */
public final class MacOSSupport {
    private static final Logger logger = Logger.getLogger(MacOSSupport.class.getName());
    private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);
    private boolean proxyEnabled;

    /**
     * The registration is returned even without Desktop support, so a caller can always hand it
     * back to removeAppVisibilityListener, which then does nothing.
     */
    public AppVisibilityRegistration addAppVisibilityListener(AppVisibilityListener listener) {
        AppVisibilityRegistration registration = new AppVisibilityRegistration(listener);
        if (Desktop.isDesktopSupported())
            Desktop.getDesktop().addAppEventListener(registration);
        return registration;
    }

    public void removeAppVisibilityListener(AppVisibilityRegistration registration) {
        if (registration != null && Desktop.isDesktopSupported())
            Desktop.getDesktop().removeAppEventListener(registration);
    }

    public boolean isProxyEnabled() {
        return proxyEnabled;
    }

    /** Points the web and secure web proxy of every network service at this proxy, or turns them off. */
    public void setProxyEnabled(boolean enabled) {
        String port = String.valueOf(CharlesContext.getInstance().getProxyManager().getPort());
        try {
            for (String service : networkServices()) {
                if (enabled) {
                    run("networksetup", "-setwebproxy", service, "127.0.0.1", port);
                    run("networksetup", "-setsecurewebproxy", service, "127.0.0.1", port);
                } else {
                    run("networksetup", "-setwebproxystate", service, "off");
                    run("networksetup", "-setsecurewebproxystate", service, "off");
                }
            }
        } catch (IOException e) {
            // On failure the stored state and the listeners are left as they were, but services
            // handled before the failing command keep their new settings.
            logger.log(Level.WARNING, "无法配置 macOS 代理: " + e, e);
            return;
        }
        boolean old = proxyEnabled;
        proxyEnabled = enabled;
        // PropertyChangeSupport sends nothing when the old and new values are equal, so switching
        // to the current state fires no event.
        pcs.firePropertyChange("proxyEnabled", old, enabled);
    }

    public void addProxyListener(PropertyChangeListener l) {
        pcs.addPropertyChangeListener("proxyEnabled", l);
    }

    private static List<String> networkServices() throws IOException {
        List<String> services = new ArrayList<String>();
        // Error output is merged into standard output, so any error text is read as lines of the
        // listing too.
        Process p = new ProcessBuilder("networksetup", "-listallnetworkservices").redirectErrorStream(true).start();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            r.readLine(); // explanatory first line
            for (String line; (line = r.readLine()) != null; )
                if (!line.isEmpty() && !line.startsWith("*")) // '*' marks a disabled service
                    services.add(line);
        }
        return services;
    }

    private static void run(String... cmd) throws IOException {
        try {
            // Waits for the command to end. A nonzero exit becomes an IOException that names the
            // command, and an interrupt is set again on the thread before it is wrapped.
            int rc = new ProcessBuilder(cmd).redirectErrorStream(true).start().waitFor();
            if (rc != 0)
                throw new IOException(String.join(" ", cmd) + " 退出状态 " + rc);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
    }
}
