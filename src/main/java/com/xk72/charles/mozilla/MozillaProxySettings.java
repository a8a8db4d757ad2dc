/*
 * Turns a browser profile's proxy on or off by rewriting its user.js, whose directory comes from
 * the proxy configuration. setProxyEnabled reads the file, drops the block between the BEGIN and
 * END marker lines, appends a fresh block and writes the file back. It then fires "proxyEnabled"
 * through a shared static PropertyChangeSupport. isProxyEnabled looks for a proxy type of 1 after
 * the BEGIN marker.
 */
package com.xk72.charles.mozilla;

import com.xk72.charles.CharlesContext;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The proxy of the Firefox profile named in the proxy configuration, set through its user.js
 * (read by Firefox at its next start). Changes fire "proxyEnabled".
 */
public final class MozillaProxySettings {
    private static final Logger logger = Logger.getLogger(MozillaProxySettings.class.getName());
    private static final String BEGIN = "// Charles 代理开始";
    private static final String END = "// Charles 代理结束";
    private static final PropertyChangeSupport pcs = new PropertyChangeSupport(MozillaProxySettings.class);

    private MozillaProxySettings() {
    }

    private static File userJs() {
        String profile = CharlesContext.getInstance().getConfiguration().getProxyConfiguration().getMozillaProfilePath();
        return profile == null ? null : new File(profile, "user.js");
    }

    public static boolean isProxyEnabled() {
        File f = userJs();
        if (f == null || !f.isFile())
            return false;
        try {
            String s = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
            int begin = s.indexOf(BEGIN);
            // Searches only from the marker onward, so a type 1 setting outside the block is
            // ignored; a missing file or a read error counts as off.
            return begin >= 0 && s.indexOf("\"network.proxy.type\", 1)", begin) > begin;
        } catch (IOException e) {
            return false;
        }
    }

    /** Writes this proxy into the profile's user.js, or sets the profile back to the system proxy. */
    public static void setProxyEnabled(boolean enabled) {
        File f = userJs();
        // The parent is the configured profile directory; when it is missing, nothing is written
        // and no event fires.
        if (f == null || !f.getParentFile().isDirectory()) {
            logger.warning("没有配置 Firefox 配置文件目录");
            return;
        }
        // Read before writing so the event carries the previous state; PropertyChangeSupport sends
        // nothing when old and new are equal.
        boolean old = isProxyEnabled();
        try {
            // Dropping the old block first keeps repeated calls from stacking blocks; a file that
            // does not exist yet starts as an empty list.
            List<String> lines = f.isFile() ? readWithout(f) : new ArrayList<String>();
            lines.add(BEGIN);
            if (enabled) {
                int port = CharlesContext.getInstance().getProxyManager().getPort();
                lines.add("user_pref(\"network.proxy.type\", 1);");
                lines.add("user_pref(\"network.proxy.http\", \"127.0.0.1\");");
                lines.add("user_pref(\"network.proxy.http_port\", " + port + ");");
                lines.add("user_pref(\"network.proxy.ssl\", \"127.0.0.1\");");
                lines.add("user_pref(\"network.proxy.ssl_port\", " + port + ");");
            } else {
                lines.add("user_pref(\"network.proxy.type\", 5);");
            }
            lines.add(END);
            // Rewrites the whole file, creating it if needed.
            Files.write(f.toPath(), lines, StandardCharsets.UTF_8);
        } catch (IOException e) {
            logger.log(Level.WARNING, "无法配置 Firefox 代理: " + e, e);
            return;
        }
        pcs.firePropertyChange("proxyEnabled", old, enabled);
    }

    public static void addProxyListener(PropertyChangeListener l) {
        pcs.addPropertyChangeListener("proxyEnabled", l);
    }

    /** The lines of user.js outside the block Charles wrote. */
    private static List<String> readWithout(File f) throws IOException {
        List<String> out = new ArrayList<String>();
        boolean inside = false;
        // A marker must fill the whole line exactly. Marker lines themselves are never copied, and
        // a BEGIN with no END drops every later line.
        for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
            if (line.equals(BEGIN))
                inside = true;
            else if (line.equals(END))
                inside = false;
            else if (!inside)
                out.add(line);
        }
        return out;
    }
}
