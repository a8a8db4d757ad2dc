package com.xk72.proxy;

import com.xk72.proxy.http.HttpUtils;
import com.xk72.proxy.io.HttpInputStream;
import com.xk72.proxy.socks.SocksTunnelClient;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * The external (upstream) proxies the proxy connects through: an HTTP proxy for plain http, a
 * proxy taking CONNECT for https and tunnels, a SOCKS5 proxy for whatever the other two don't
 * take. Bypassed hosts (and localhost, when asked) go direct.
 */
public class UpstreamProxies {
    private final ProxyConfig http;
    private final ProxyConfig https;
    private final ProxyConfig socks;
    private final List<String> bypass;
    private final boolean bypassLocalhost;

    /** A config without host or port means none for that protocol. */
    public UpstreamProxies(ProxyConfig http, ProxyConfig https, ProxyConfig socks, List<String> bypass, boolean bypassLocalhost) {
        this.http = usable(http);
        this.https = usable(https);
        this.socks = usable(socks);
        this.bypass = bypass != null ? new ArrayList<String>(bypass) : new ArrayList<String>();
        this.bypassLocalhost = bypassLocalhost;
    }

    private static ProxyConfig usable(ProxyConfig c) {
        return c != null && c.getHost() != null && !c.getHost().trim().isEmpty() && c.getPort() > 0 ? c.getMutable() : null;
    }

    /** Whether a connection to host (address, when a filter fixed it) goes through an upstream proxy. */
    public boolean applies(String host, InetAddress address, boolean secure) {
        if ((secure ? https : http) == null && socks == null) return false;
        if (bypassLocalhost && ("localhost".equalsIgnoreCase(host) || (address != null && address.isLoopbackAddress())
                || (HttpUtils.isIPAddress(host) && isLoopback(host)))) return false;
        for (String pattern : bypass) {
            String p = pattern.trim().toLowerCase();
            if (!p.isEmpty() && host.toLowerCase().matches(("\\Q" + p + "\\E").replace("*", "\\E.*\\Q"))) return false;
        }
        return true;
    }

    private static boolean isLoopback(String ip) {
        try {
            return InetAddress.getByName(ip).isLoopbackAddress();
        } catch (IOException e) {
            return false;
        }
    }

    /** The HTTP proxy that plain http requests are sent to in absolute form, or null (direct or SOCKS). */
    public ProxyConfig getHttpProxy() {
        return http;
    }

    /**
     * Opens a connection to host:port through the upstream: to the HTTP proxy itself for plain http
     * (when one is set), a CONNECT tunnel through the https proxy, or a SOCKS5 tunnel.
     */
    public Socket open(String host, int port, boolean secure) throws IOException {
        if (!secure && http != null) return new ProxySocket(InetAddress.getByName(http.getHost()), http.getPort());
        if (secure && https != null) return connectTunnel(https, host, port);
        SocksTunnelClient client = new SocksTunnelClient(InetAddress.getByName(socks.getHost()), socks.getPort());
        if (socks.isRequiresAuthentication()) {
            client.setUsername(socks.getUsername());
            client.setPassword(socks.getPassword());
        }
        return client.connect("socks", HttpUtils.isIPAddress(host) ? InetAddress.getByName(host) : null, host, port);
    }

    private static Socket connectTunnel(ProxyConfig proxy, String host, int port) throws IOException {
        Socket socket = new ProxySocket(InetAddress.getByName(proxy.getHost()), proxy.getPort());
        try {
            String target = (host.indexOf(':') >= 0 ? "[" + host + "]" : host) + ":" + port;
            String auth = authorization(proxy);
            String request = "CONNECT " + target + " HTTP/1.1\r\nHost: " + target + "\r\n"
                    + (auth != null ? "Proxy-Authorization: " + auth + "\r\n" : "") + "\r\n";
            socket.getOutputStream().write(request.getBytes(StandardCharsets.ISO_8859_1));
            socket.getOutputStream().flush();
            int status = new HttpInputStream(socket.getInputStream()).readHeader(false).getResponseStatus();
            if (status / 100 != 2) throw new IOException("外部代理 " + proxy.getHost() + ":" + proxy.getPort() + " 拒绝了 CONNECT " + target + ": " + status);
            return socket;
        } catch (IOException e) {
            socket.close();
            throw e;
        }
    }

    /** The Proxy-Authorization value (Basic) for the proxy, or null without authentication. */
    public static String authorization(ProxyConfig proxy) {
        if (proxy == null || !proxy.isRequiresAuthentication() || proxy.getUsername() == null) return null;
        String user = proxy.getUsername() + ":" + (proxy.getPassword() != null ? proxy.getPassword() : "");
        return "Basic " + Base64.getEncoder().encodeToString(user.getBytes(StandardCharsets.UTF_8));
    }
}
