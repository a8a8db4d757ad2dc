/*
 * Exercises other routes through the proxy on live traffic: a SOCKS listener, origin-form requests
 * sent straight to the HTTP port, a reverse proxy port, upstream HTTP and SOCKS proxies, and
 * throttling. One CharlesContext, with SOCKS enabled and a single reverse proxy to the origin, is
 * built and started once on system-chosen ports. All tests share it; each sets its own recording
 * Session through record, and each puts back the external-proxy or throttling switches it turns on
 * in finally blocks. Clients are HttpURLConnection through a java.net.Proxy, or raw sockets.
 */
package com.xk72.charles;

import com.xk72.proxy.ProxyEventStatus;
import com.sun.net.httpserver.HttpServer;
import com.xk72.charles.config.ExternalProxyConfiguration;
import com.xk72.charles.config.ThrottlingConfiguration;
import com.xk72.charles.model.Session;
import com.xk72.charles.model.Transaction;
import com.xk72.charles.proxy.SocksProxyModule;
import com.xk72.charles.tools.ReverseProxiesTool$ReverseProxiesConfiguration;
import com.xk72.charles.tools.ReverseProxiesTool$ReverseProxiesConfiguration$ReverseProxy;
import com.xk72.net.Location;
import com.xk72.proxy.ProxyConfig;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** SOCKS, transparent and reverse proxies, external proxies and throttling on live traffic. */
class ProxyModesTest {
    /**
     * originPort and reversePort are set in start; the proxy's own HTTP and SOCKS ports are read
     * from the running manager when needed.
     */
    static CharlesContext ctx;
    static HttpServer origin;
    static int originPort, reversePort;

    @BeforeAll
    static void start() throws IOException {
        System.setProperty("charles.data", Files.createTempDirectory("charles").toString());
        CharlesContext.instance = null;
        ctx = new CharlesContext();
        ctx.init();
        ctx.getConfiguration().getProxyConfiguration().setPort(0);
        // A SOCKS port of 0, like the HTTP port of 0, asks for a free port; the socks test later
        // finds the bound one through SocksProxyModule.
        ctx.getConfiguration().getProxyConfiguration().setSocksEnabled(true);
        ctx.getConfiguration().getProxyConfiguration().setSocksPort(0);
        origin = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        origin.createContext("/", ex -> {
            byte[] body = ex.getRequestURI().getPath().equals("/big") ? new byte[200 * 1024]
                    : ("hello " + ex.getRequestURI() + " " + ex.getRequestHeaders().getFirst("Host")).getBytes();
            if (ex.getRequestURI().getPath().equals("/redir")) ex.getResponseHeaders().add("Location", "http://127.0.0.1:" + originPort + "/x");
            ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/redir") ? 302 : 200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        origin.start();
        originPort = origin.getAddress().getPort();
        ReverseProxiesTool$ReverseProxiesConfiguration rc = new ReverseProxiesTool$ReverseProxiesConfiguration();
        ReverseProxiesTool$ReverseProxiesConfiguration$ReverseProxy rp = new ReverseProxiesTool$ReverseProxiesConfiguration$ReverseProxy();
        // The source port is read back from rp into reversePort after this call, so the reverse
        // test knows where to connect.
        rp.setAvailableSourcePort();
        rp.setDestHost("127.0.0.1");
        rp.setDestPort(originPort);
        rc.setReverseProxies(List.of(rp));
        rc.setToolEnabled(true);
        ctx.getConfiguration().getToolConfiguration().setConfiguration("反向代理", rc);
        reversePort = rp.getSourcePort();
        ctx.getProxyManager().start();
    }

    @AfterAll
    static void stop() {
        origin.stop(0);
        ctx.getProxyManager().stop();
    }

    static Session record() {
        Session s = new Session();
        ctx.getProxyManager().setRecordingSession(s);
        return s;
    }

    /**
     * Polls up to 200 times every 25 ms until the session has a transaction and none is
     * unfinished, then returns the newest one. If the list is still empty after the timeout,
     * get(-1) throws IndexOutOfBoundsException.
     */
    static Transaction last(Session s) throws InterruptedException {
        for (int i = 0; i < 200 && (s.getTransactions().isEmpty() || s.getTransactions().stream().anyMatch(o -> ((Transaction) o).getStatus() != ProxyEventStatus.COMPLETE && ((Transaction) o).getStatus() != ProxyEventStatus.FAILED)); i++) Thread.sleep(25);
        return (Transaction) s.getTransactions().get(s.getTransactions().size() - 1);
    }

    /**
     * Redirects are not followed, so the 302 and its Location can be inspected. The 10 s read
     * timeout stops a stalled proxy from hanging the test.
     */
    static HttpURLConnection open(String url, Proxy proxy) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection(proxy);
        c.setInstanceFollowRedirects(false);
        c.setReadTimeout(10000);
        return c;
    }

    static String get(String url, Proxy proxy) throws IOException {
        return new String(open(url, proxy).getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    static Proxy httpProxy() {
        return new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", ctx.getProxyManager().getPort()));
    }

    @Test
    void socksCarriesRecordedHttpAndTunnelsOtherBytes() throws Exception {
        // Finds the bound SOCKS port through the SocksProxyModule among the manager's modules;
        // getAsInt throws if there is none.
        int socksPort = ctx.getProxyManager().getModules().stream().filter(m -> m instanceof SocksProxyModule)
                .mapToInt(m -> ((SocksProxyModule) m).getPort()).findFirst().getAsInt();
        Proxy socks = new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", socksPort));
        Session s = record();
        // The body echoes the Host header the origin received, which shows the proxy passed on the
        // target's host and port.
        assertEquals("hello /s?q=1 127.0.0.1:" + originPort, get("http://127.0.0.1:" + originPort + "/s?q=1", socks));
        Transaction t = last(s);
        assertEquals("/s", t.getPath());
        assertEquals(200, t.getResponseStatus());
        // The second part sends a plain TCP echo through SOCKS to check that bytes which are not
        // HTTP are relayed unchanged.
        try (ServerSocket echo = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             Socket c = new Socket(socks)) {
            new Thread(() -> { try (Socket e = echo.accept()) { e.getInputStream().transferTo(e.getOutputStream()); } catch (IOException ignored) { } }).start();
            // A Socket built with a SOCKS Proxy performs the SOCKS handshake inside connect.
            c.connect(new InetSocketAddress("127.0.0.1", echo.getLocalPort()));
            c.getOutputStream().write("ping".getBytes());
            assertEquals("ping", new String(c.getInputStream().readNBytes(4)));
        }
    }

    @Test
    void transparentOriginFormRequestIsForwardedAndRecorded() throws Exception {
        Session s = record();
        try (Socket c = new Socket("127.0.0.1", ctx.getProxyManager().getPort())) {
            // An origin-form request line (path only), with the target named only in Host.
            // Connection: close ends the response at end of stream, so readAllBytes can return.
            c.getOutputStream().write(("GET /t HTTP/1.1\r\nHost: 127.0.0.1:" + originPort + "\r\nConnection: close\r\n\r\n").getBytes());
            String r = new String(c.getInputStream().readAllBytes());
            assertTrue(r.startsWith("HTTP/1.1 200") && r.endsWith("hello /t 127.0.0.1:" + originPort), r);
        }
        assertEquals("/t", last(s).getPath());
    }

    @Test
    void reverseProxyRewritesHostAndRedirects() throws Exception {
        Session s = record();
        // Sent straight to the reverse port with no proxy. The origin must see its own host and
        // port in Host, which shows the Host header was rewritten to the destination.
        assertEquals("hello /x 127.0.0.1:" + originPort, get("http://127.0.0.1:" + reversePort + "/x", Proxy.NO_PROXY));
        // The recorded transaction holds the destination port, not the reverse port.
        assertEquals(originPort, last(s).getPort());
        HttpURLConnection c = open("http://127.0.0.1:" + reversePort + "/redir", Proxy.NO_PROXY);
        // The origin's Location names the origin port; the client must see it rewritten to the
        // reverse port.
        assertEquals("http://127.0.0.1:" + reversePort + "/x", c.getHeaderField("Location"));
    }

    /** A one-shot upstream: answers with what it was sent (an HTTP proxy) or relays after a SOCKS5 handshake with user/pass. */
    static ServerSocket upstream(boolean socks, StringBuffer seen) throws IOException {
        // The accept thread handles one connection and then ends, so each upstream serves a single
        // request.
        ServerSocket ss = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try (Socket c = ss.accept()) {
                DataInputStream in = new DataInputStream(c.getInputStream());
                OutputStream out = c.getOutputStream();
                if (!socks) {
                    // In HTTP mode it collects the request head byte by byte into seen, up to the
                    // blank line, then answers with the 8-byte body "upstream" and Connection:
                    // close.
                    String head = "";
                    while (!head.endsWith("\r\n\r\n")) head += (char) in.read();
                    seen.append(head);
                    out.write("HTTP/1.1 200 OK\r\nContent-Length: 8\r\nConnection: close\r\n\r\nupstream".getBytes());
                    return;
                }
                // In SOCKS mode it reads the version byte, then skips the offered method list,
                // whose length comes first.
                in.read();
                in.readNBytes(in.read());
                out.write(new byte[]{5, 2});
                // Reads the sub-negotiation version, then the user and the password, each preceded
                // by its length byte, and records them as "user:pass".
                in.read();
                String user = new String(in.readNBytes(in.read())), pass = new String(in.readNBytes(in.read()));
                seen.append(user).append(':').append(pass);
                out.write(new byte[]{1, 0});
                // Skips three bytes to reach the address type. Type 1 is read as four raw address
                // bytes and any other type as a length-prefixed host name, followed by a two-byte
                // port.
                in.readNBytes(3);
                int type = in.read();
                String host = type == 1 ? InetAddress.getByAddress(in.readNBytes(4)).getHostAddress() : new String(in.readNBytes(in.read()));
                int port = in.readUnsignedShort();
                seen.append(' ').append(host).append(':').append(port);
                out.write(new byte[]{5, 0, 0, 1, 0, 0, 0, 0, 0, 0});
                // Connects to the requested target and copies bytes both ways: a second thread
                // sends client bytes to the target while this thread sends target bytes back.
                try (Socket o = new Socket(host, port)) {
                    new Thread(() -> { try { in.transferTo(o.getOutputStream()); } catch (IOException ignored) { } }).start();
                    o.getInputStream().transferTo(out);
                }
            } catch (IOException ignored) {
            }
        }).start();
        return ss;
    }

    @Test
    void externalProxiesCarryRequestsUnlessBypassed() throws Exception {
        // This configuration belongs to the shared context, so the switches this test turns on are
        // put back in the finally blocks.
        ExternalProxyConfiguration ext = ctx.getConfiguration().getExternalProxyConfiguration();
        StringBuffer seen = new StringBuffer();
        try (ServerSocket http = upstream(false, seen)) {
            ProxyConfig pc = new ProxyConfig();
            pc.setHost("127.0.0.1");
            pc.setPort(http.getLocalPort());
            // These credentials must reach the HTTP upstream in a Proxy-Authorization Basic
            // header.
            pc.setRequiresAuthentication(true);
            pc.setUsername("u");
            pc.setPassword("p");
            ext.setConfiguration("http", pc);
            ext.setAlwaysBypassLocalhost(false);
            ext.setEnabled(true);
            String url = "http://127.0.0.1:" + originPort + "/e";
            // The body "upstream" shows the request went through the fake upstream, which must
            // have received an absolute-form request line.
            assertEquals("upstream", get(url, httpProxy()));
            assertTrue(seen.toString().startsWith("GET " + url + " HTTP/1.1"), seen.toString());
            assertTrue(seen.toString().contains("Proxy-Authorization: Basic dTpw"), seen.toString());
            // A bypass pattern matching the origin's address, followed by reconfigure, makes the
            // next request go direct, so the origin's own body comes back.
            ext.setBypassDomains(List.of("127.0.0.*"));
            ctx.getProxyManager().reconfigure();
            assertEquals("hello /e 127.0.0.1:" + originPort, get(url, httpProxy()));
        } finally {
            ext.setBypassDomains(List.of());
            // The HTTP upstream has already served its one connection, so its entry is replaced
            // with an empty ProxyConfig before the SOCKS part.
            ext.setConfiguration("http", new ProxyConfig());
        }
        seen.setLength(0);
        try (ServerSocket socks = upstream(true, seen)) {
            ProxyConfig pc = new ProxyConfig();
            pc.setHost("127.0.0.1");
            pc.setPort(socks.getLocalPort());
            pc.setRequiresAuthentication(true);
            pc.setUsername("u");
            pc.setPassword("p");
            ext.setConfiguration("socks", pc);
            ctx.getProxyManager().reconfigure();
            assertEquals("hello /k 127.0.0.1:" + originPort, get("http://127.0.0.1:" + originPort + "/k", httpProxy()));
            // The SOCKS upstream recorded the credentials and the target, showing the proxy
            // reached the origin through it.
            assertEquals("u:p 127.0.0.1:" + originPort, seen.toString());
        } finally {
            ext.setEnabled(false);
            ext.setAlwaysBypassLocalhost(true);
        }
    }

    /** An upstream SOCKS proxy that refuses the credentials has its connection closed by the proxy. */
    @Test
    void refusedSocksHandshakeClosesTheUpstreamConnection() throws Exception {
        ExternalProxyConfiguration ext = ctx.getConfiguration().getExternalProxyConfiguration();
        try (ServerSocket socks = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            ProxyConfig pc = new ProxyConfig();
            pc.setHost("127.0.0.1");
            pc.setPort(socks.getLocalPort());
            pc.setRequiresAuthentication(true);
            pc.setUsername("u");
            pc.setPassword("wrong");
            ext.setConfiguration("socks", pc);
            ext.setAlwaysBypassLocalhost(false);
            ext.setEnabled(true);
            ctx.getProxyManager().reconfigure();
            // The client runs on a daemon thread because its request can only fail; the test
            // thread plays the upstream and does not wait for the client.
            Thread client = new Thread(() -> {
                try {
                    open("http://127.0.0.1:" + originPort + "/r", httpProxy()).getResponseCode();
                } catch (IOException ignored) {
                }
            });
            client.setDaemon(true);
            client.start();
            // accept returns once the proxy opens its upstream connection. The 5 s read timeout
            // turns a missing close into SocketTimeoutException instead of a hang.
            try (Socket c = socks.accept()) {
                c.setSoTimeout(5000);
                DataInputStream in = new DataInputStream(c.getInputStream());
                in.readNBytes(4); // version 5, two methods: none and user/pass
                c.getOutputStream().write(new byte[]{5, 2});
                // Reads the sub-negotiation version, then skips the user and the password by their
                // length bytes.
                in.read();
                in.readNBytes(in.read());
                in.readNBytes(in.read());
                c.getOutputStream().write(new byte[]{1, 1});
                // End of stream here means the proxy closed the upstream socket after the refusal
                // instead of going on to a connect request.
                assertEquals(-1, in.read(), "closed after the refusal");
            }
        } finally {
            ext.setEnabled(false);
            ext.setAlwaysBypassLocalhost(true);
        }
    }

    /**
     * Fetches /big through the HTTP proxy, checks that all 200 KB arrived, and returns the elapsed
     * wall time in ms.
     */
    static long timedDownload() throws IOException {
        long t0 = System.nanoTime();
        assertEquals(200 * 1024, open("http://127.0.0.1:" + originPort + "/big", httpProxy()).getInputStream().readAllBytes().length);
        return (System.nanoTime() - t0) / 1000000;
    }

    @Test
    void throttlingPacesDownloadsAndAddsLatencyForSelectedHosts() throws Exception {
        ThrottlingConfiguration tc = ctx.getConfiguration().getThrottlingConfiguration();
        ThrottlingConfiguration.ThrottleSetting setting = new ThrottlingConfiguration.ThrottleSetting(tc.getGlobalThrottleSetting());
        setting.setBandwidthDown(1600);
        setting.setUtilisationDown(100);
        setting.setLatency(400);
        tc.configure(setting);
        tc.setSelectedHosts(true);
        tc.getHosts().getList().add(new ThrottlingConfiguration.ThrottleHost(new Location(null, "elsewhere", null, null, null), true));
        ProxyManager pm = ctx.getProxyManager();
        // reloadSettings follows each configuration change, so the running manager picks it up
        // before the next download.
        pm.reloadSettings();
        pm.setHostListEnabled(true);
        try {
            assertTrue(pm.isThrottling());
            long unthrottled = timedDownload();
            tc.setSelectedHosts(false);
            pm.reloadSettings();
            // The expected minimum is 1000 ms for the paced body plus 400 ms of latency. The check
            // asks for 1300 ms, leaving 100 ms of slack, and for more than one second above the
            // baseline.
            long throttled = timedDownload();
            // 200 KB at 200 KB/s, plus the latency
            assertTrue(throttled >= 1300 && throttled > unthrottled + 1000, unthrottled + " / " + throttled);
        } finally {
            // Turning throttling off in finally keeps later tests on the shared proxy unpaced; the
            // ThrottlingConfiguration changes themselves stay in place.
            pm.setThrottling(false);
        }
    }
}
