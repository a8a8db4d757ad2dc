package com.xk72.charles;

import com.xk72.charles.config.AccessControlConfiguration;
import com.xk72.charles.config.ExternalProxyConfiguration;
import com.xk72.charles.config.ThrottlingConfiguration;
import com.xk72.charles.config.ThrottlingConfiguration.ThrottleHost;
import com.xk72.charles.config.ThrottlingConfiguration.ThrottleSetting;
import com.xk72.charles.lib.IPRange;
import com.xk72.charles.model.Session;
import com.xk72.charles.model.SessionRecorder;
import com.xk72.charles.proxy.HttpProxyModule;
import com.xk72.charles.proxy.ProxyModule;
import com.xk72.charles.tools.CharlesToolFilter;
import com.xk72.net.Location;
import com.xk72.net.LocationMatcher;
import com.xk72.proxy.ProxyAdapter;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.Throttle;
import com.xk72.proxy.UpstreamProxies;
import com.xk72.proxy.core.ProxyServer;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs the proxy: its modules start the proxy servers; every server records into the recording
 * session (none while recording is off), runs the tools' filters and checks clients against the
 * access control list. Fires "recordingSession" and "throttling" property changes.
 */
public class ProxyManager {
    private static final Logger LOG = Logger.getLogger("com.xk72.charles.ProxyManager");

    private final CharlesContext context;
    private final List<ProxyModule> modules = new CopyOnWriteArrayList<ProxyModule>();
    private final List<ProxyServer> servers = new CopyOnWriteArrayList<ProxyServer>();
    private final List<ProxyAdapter> filters = new CopyOnWriteArrayList<ProxyAdapter>();
    private final PropertyChangeSupport changes = new PropertyChangeSupport(this);
    private final SessionRecorder recorder;
    private volatile Session recordingSession;
    private volatile boolean throttling;
    private volatile ThrottleSetting throttleSetting;
    private volatile List<Location> throttleHosts;
    private volatile UpstreamProxies upstream;
    private volatile boolean transparent;
    private ExternalProxyConfiguration watchedExternal;
    private final PropertyChangeListener externalListener = this::externalProxyChanged;
    private volatile List<IPRange> accessList = new ArrayList<IPRange>();
    private volatile boolean warnAccessDenied;
    private volatile ProxyAdapter clientFilter = new com.xk72.proxy.ssl.SslProxyingFilter();

    public ProxyManager(CharlesContext context) {
        this.context = context;
        this.recorder = new SessionRecorder(null, context);
    }

    public CharlesContext getContext() {
        return context;
    }

    public void addModule(ProxyModule module) {
        modules.add(module);
        module.init(this);
    }

    public List<ProxyModule> getModules() {
        return modules;
    }

    /** Starts every module. Recording starts when a session is set (the window does at startup). */
    public void start() {
        reloadSettings();
        applyUpstream();
        for (ProxyModule module : modules) {
            try {
                module.start();
            } catch (IOException e) {
                LOG.log(Level.WARNING, "无法启动代理模块", e);
                context.error("代理错误", "无法启动 " + module.getClass().getSimpleName() + ": " + e.getMessage(), e);
            }
        }
    }

    public void stop() {
        for (ProxyModule module : modules) module.stop();
    }

    /** Restarts the modules with the current configuration (e.g. a new port). */
    public void reconfigure() {
        reloadSettings();
        applyUpstream();
        for (ProxyModule module : modules) {
            try {
                module.reconfigure();
            } catch (IOException e) {
                LOG.log(Level.WARNING, "无法重新配置代理模块", e);
                context.error("代理错误", "无法启动 " + module.getClass().getSimpleName() + ": " + e.getMessage(), e);
            }
        }
    }

    /** Reads the settings that apply without a restart: access control and throttling. */
    public void reloadSettings() {
        refreshAccessControl();
        ThrottlingConfiguration tc = context.getConfiguration().getThrottlingConfiguration();
        throttleSetting = new ThrottleSetting(tc.getGlobalThrottleSetting());
        List<Location> hosts = null;
        if (tc.isSelectedHosts()) {
            hosts = new ArrayList<Location>();
            for (ThrottleHost h : tc.getHosts().getList()) if (h.isEnabled() && h.getLocation() != null) hosts.add(h.getLocation());
        }
        throttleHosts = hosts;
    }

    /** The throttle of an exchange: null unless throttling is on and applies to its location. */
    private Throttle throttleFor(ProxyEvent event) {
        ThrottleSetting s = throttleSetting;
        List<Location> hosts = throttleHosts;
        if (!throttling || s == null) return null;
        if (hosts != null && hosts.stream().noneMatch(l -> LocationMatcher.matches(l, event.toLocation()))) return null;
        return new Throttle(rate(s.getBandwidthDown(), s.getUtilisationDown()), rate(s.getBandwidthUp(), s.getUtilisationUp()), s.getLatency(), s.getMtu());
    }

    /** Bytes per second of kbps at the utilisation percent (0 = unlimited). */
    private static double rate(double kbps, int utilisation) {
        return kbps * 1000 / 8 * (utilisation > 0 ? utilisation : 100) / 100;
    }

    /** Takes the external proxy settings into every server; follows the enabled switch (e.g. from the tray). */
    private synchronized void applyUpstream() {
        ExternalProxyConfiguration ext = context.getConfiguration().getExternalProxyConfiguration();
        if (ext != watchedExternal) {
            if (watchedExternal != null) watchedExternal.removePropertyChangeListener(externalListener);
            ext.addPropertyChangeListener(externalListener);
            watchedExternal = ext;
        }
        upstream = !ext.isEnabled() ? null : new UpstreamProxies(ext.getConfiguration("http"), ext.getConfiguration("https"),
                ext.getConfiguration("socks"), ext.getBypassDomains(), ext.isAlwaysBypassLocalhost());
        for (ProxyServer server : servers) server.setUpstream(upstream);
    }

    private void externalProxyChanged(PropertyChangeEvent e) {
        applyUpstream();
    }

    /** Whether the servers take transparent (origin-form) requests; the transparent proxy module sets it. */
    public void setTransparent(boolean transparent) {
        this.transparent = transparent;
        for (ProxyServer server : servers) server.setTransparent(transparent);
    }

    /** The port the HTTP proxy listens on; the configured one while it is not running. */
    public int getPort() {
        for (ProxyModule module : modules) {
            if (module instanceof HttpProxyModule && ((HttpProxyModule) module).getPort() != -1) {
                return ((HttpProxyModule) module).getPort();
            }
        }
        return context.getConfiguration().getProxyConfiguration().getPort();
    }

    public boolean isSocksEnabled() {
        return context.getConfiguration().getProxyConfiguration().isSocksEnabled();
    }

    // --- access control

    /** Applies the access control configuration to new connections at once. */
    public void refreshAccessControl() {
        AccessControlConfiguration acl = context.getConfiguration().getAccessControlConfiguration();
        accessList = acl.getIpRanges() != null ? new ArrayList<IPRange>(acl.getIpRanges()) : new ArrayList<IPRange>();
        warnAccessDenied = acl.isWarn();
    }

    /** True when the client is this machine (loopback, always allowed) or lies in one of the allowed ranges. */
    public boolean isAllowed(InetAddress client) {
        if (client.isLoopbackAddress()) return true;
        for (IPRange range : accessList) {
            if (range.contains(client)) return true;
        }
        return false;
    }

    private boolean checkAccess(InetAddress client) {
        if (isAllowed(client)) return true;
        LOG.info("访问控制拒绝了来自 " + client.getHostAddress() + " 的连接");
        if (warnAccessDenied) {
            // not on the accepting thread: the warning waits for the user
            new Thread(() -> context.error("访问控制", "拒绝来自 " + client.getHostAddress() + " 的连接. 可在代理设置的访问控制中允许此地址."), "访问控制警告").start();
        }
        return false;
    }

    // --- servers and filters

    /** Joins a server to the proxy: recording, filters, client filter and access control. */
    public void register(ProxyServer server) {
        server.addListener(recorder);
        server.setAccessControl(this::checkAccess);
        server.setClientFilter(clientFilter);
        server.setUpstream(upstream);
        server.setThrottling(this::throttleFor);
        server.setTransparent(transparent);
        for (ProxyAdapter filter : filters) server.addFilter(filter);
        servers.add(server);
    }

    public void unregister(ProxyServer server) {
        servers.remove(server);
        server.removeListener(recorder);
    }

    /** Adds a tool's filter (a ProxyAdapter) to every proxy server. */
    public void addFilter(CharlesToolFilter filter) {
        ProxyAdapter adapter = (ProxyAdapter) filter;
        filters.add(adapter);
        for (ProxyServer server : servers) server.addFilter(adapter);
    }

    public void removeFilter(CharlesToolFilter filter) {
        ProxyAdapter adapter = (ProxyAdapter) filter;
        filters.remove(adapter);
        for (ProxyServer server : servers) server.removeFilter(adapter);
    }

    // --- recording and throttling

    /** The session being recorded into, or null when recording is off. */
    public Session getRecordingSession() {
        return recordingSession;
    }

    public void setRecordingSession(Session session) {
        Session old = recordingSession;
        recordingSession = session;
        recorder.setSession(session);
        changes.firePropertyChange("recordingSession", old, session);
    }

    public boolean isThrottling() {
        return throttling;
    }

    public void setThrottling(boolean throttling) {
        boolean old = this.throttling;
        this.throttling = throttling;
        changes.firePropertyChange("throttling", old, throttling);
    }

    /** The enable box of the throttle settings: switches throttling on or off. */
    public void setHostListEnabled(boolean enabled) {
        setThrottling(enabled);
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        changes.addPropertyChangeListener(listener);
    }

    public void addPropertyChangeListener(String property, PropertyChangeListener listener) {
        changes.addPropertyChangeListener(property, listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        changes.removePropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(String property, PropertyChangeListener listener) {
        changes.removePropertyChangeListener(property, listener);
    }
}
