package com.xk72.proxy.ssl;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.ProxyConfiguration;
import com.xk72.net.Location;
import com.xk72.net.LocationMatcher;
import com.xk72.net.LocationRow;
import com.xk72.proxy.Connection;
import com.xk72.proxy.ProxyAdapter;
import com.xk72.proxy.ProxyEvent;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * The SSL proxying policy of client connections: a CONNECT is decrypted while SSL proxying is on and its host and port
 * match an enabled SSL location (protocol, path and query of the patterns don't apply to a CONNECT). It keeps the
 * connections it decrypts until released, and logs their failures.
 */
public class SslProxyingFilter extends ProxyAdapter {
    private static final Logger LOG = Logger.getLogger(SslProxyingFilter.class.getName());

    private final Set<Connection> decrypting = ConcurrentHashMap.newKeySet();

    public boolean shouldProxySsl(ProxyEvent event, Connection connection) {
        ProxyConfiguration config = CharlesContext.getInstance().getConfiguration().getProxyConfiguration();
        if (!config.isDecryptSSL()) {
            return false;
        }
        // Asked before the CONNECT is handled: the target comes from its request line ("host:port")
        String host = event.getHost(), port = String.valueOf(event.getActualPort());
        if (host == null && event.getRequestHeader() != null && event.getRequestHeader().getRequestString() != null) {
            String target = event.getRequestHeader().getRequestString();
            int colon = target.lastIndexOf(':');
            host = colon > 0 ? target.substring(0, colon) : target;
            port = colon > 0 ? target.substring(colon + 1) : "443";
            if (host.startsWith("[") && host.endsWith("]")) {
                host = host.substring(1, host.length() - 1);
            }
        }
        Location target = new Location(null, host, port, null, null);
        for (LocationRow row : config.getSSLLocations().getLocationPatterns()) {
            Location pattern = row.getLocation();
            if (row.isEnabled() && pattern != null
                    && LocationMatcher.matches(new Location(null, pattern.getHost(), pattern.getPort(), null, null), target)) {
                decrypting.add(connection);
                return true;
            }
        }
        return false;
    }

    /** The CONNECT of the event is done with. */
    public void release(ProxyEvent event) {
        decrypting.remove(event.getConnection());
    }

    @Override
    public void onFailure(ProxyEvent event) {
        if (decrypting.contains(event.getConnection())) {
            LOG.info("SSL 代理失败: " + event + " - " + event.getException());
        }
    }

    @Override
    public void onClosed(ProxyEvent event) {
        if (decrypting.contains(event.getConnection())) {
            LOG.fine("客户端关闭了 SSL 代理连接: " + event);
        }
    }
}
