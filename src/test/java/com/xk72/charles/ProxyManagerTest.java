/*
 * Runs a real proxy built by a CharlesContext on a system-chosen port, plus a local HttpServer
 * origin. The tests drive raw HTTP over sockets to check recording, keep-alive, error responses,
 * client access control, CONNECT tunnels and filter order. Setup and teardown run once for the
 * class, so every test shares the proxy, the origin and the errors list. Each test installs its
 * own Session through newRecording, and those that add filters or change access control undo the
 * change in finally blocks.
 */
package com.xk72.charles;

import com.sun.net.httpserver.HttpServer;
import com.xk72.charles.lib.IPRange;
import com.xk72.charles.model.Session;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.ProxyEventStatus;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/** Live traffic through the ProxyManager as CharlesContext builds it. */
class ProxyManagerTest {
    static CharlesContext ctx;
    /**
     * Collects the title and message passed to error. It is a synchronized list because proxy
     * threads add to it while the test thread polls it.
     */
    static final List<String> errors = Collections.synchronizedList(new ArrayList<>());
    static HttpServer origin;
    static int proxyPort;

    @BeforeAll
    static void start() throws IOException {
        System.setProperty("charles.data", Files.createTempDirectory("charles").toString());
        CharlesContext.instance = null;
        // This anonymous subclass records each error as "title: msg" in errors, so the
        // access-control test can look for the refused client's address.
        ctx = new CharlesContext() {
            @Override
            public void error(String title, String msg, Throwable t) {
                errors.add(title + ": " + msg);
            }
        };
        ctx.init();
        // Port 0 makes the system choose a free port; proxyPort reads the port actually bound once
        // the manager has started.
        ctx.getConfiguration().getProxyConfiguration().setPort(0);
        ctx.getProxyManager().start();
        proxyPort = ctx.getProxyManager().getPort();
        // The origin listens on a free loopback port and answers every path with 200, an X-Origin:
        // yes header and the body "hello " plus the request URI; for example, /a/b?q=1 gives
        // "hello /a/b?q=1".
        origin = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        origin.createContext("/", ex -> {
            byte[] body = ("hello " + ex.getRequestURI()).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().add("X-Origin", "yes");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        origin.start();
    }

    @AfterAll
    static void stop() {
        origin.stop(0);
        ctx.getProxyManager().stop();
    }

    /**
     * Makes a fresh Session the proxy's recording target, so a test sees only its own
     * transactions.
     */
    private static Session newRecording() {
        Session session = new Session();
        ctx.getProxyManager().setRecordingSession(session);
        return session;
    }

    /**
     * Polls every 25 ms, up to 200 times (about 5 s), until the session holds at least count
     * transactions and none is in a state other than COMPLETE or FAILED. The list is returned even
     * on timeout, so the caller's assertions report the shortfall.
     */
    private static List<?> await(Session session, int count) throws InterruptedException {
        for (int i = 0; i < 200 && (session.getTransactions().size() < count || session.getTransactions().stream().anyMatch(o -> ((Transaction) o).getStatus() != ProxyEventStatus.COMPLETE && ((Transaction) o).getStatus() != ProxyEventStatus.FAILED)); i++) Thread.sleep(25);
        return session.getTransactions();
    }

    /** Reads one response with a Content-Length body. */
    private static String readResponse(InputStream in) throws IOException {
        // Reads one byte at a time until the blank line that ends the header. ISO-8859-1 maps each
        // byte to one char, and at end of stream whatever has been read is returned.
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        while (!buf.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) {
            int b = in.read();
            if (b < 0) return buf.toString(StandardCharsets.ISO_8859_1);
            buf.write(b);
        }
        String head = buf.toString(StandardCharsets.ISO_8859_1);
        // (?is) lets the match span lines and ignore case. If there is no Content-Length,
        // replaceAll leaves the whole head unchanged and parseInt throws NumberFormatException.
        int len = Integer.parseInt(head.replaceAll("(?is).*content-length: *(\\d+).*", "$1"));
        // Reads exactly len body bytes, so the next response on the same kept-alive socket is left
        // unread.
        return head + new String(in.readNBytes(len), StandardCharsets.UTF_8);
    }

    @Test
    void recordsKeptAliveExchanges() throws Exception {
        Session session = newRecording();
        int port = origin.getAddress().getPort();
        try (Socket s = new Socket("127.0.0.1", proxyPort)) {
            OutputStream out = s.getOutputStream();
            // Sends two requests over one socket, reading each full response before sending the
            // next, so the second exchange reuses the open client connection.
            for (int i = 0; i < 2; i++) {
                out.write(("GET http://127.0.0.1:" + port + "/a/b?q=" + i + " HTTP/1.1\r\nHost: 127.0.0.1:" + port + "\r\n\r\n").getBytes());
                out.flush();
                String response = readResponse(s.getInputStream());
                assertTrue(response.startsWith("HTTP/1.1 200"), response);
                assertTrue(response.endsWith("hello /a/b?q=" + i), response);
            }
        }
        List<?> txs = await(session, 2);
        assertEquals(2, txs.size());
        // Index 1 is the second exchange (q=1), the one that went over the already open
        // connection; both of its kept-alive flags must be TRUE.
        Transaction t = (Transaction) txs.get(1);
        assertEquals("127.0.0.1", t.getHost());
        assertEquals(port, t.getPort());
        assertEquals("/a/b", t.getPath());
        assertEquals("q=1", t.getQuery());
        assertEquals(ProxyEventStatus.COMPLETE, t.getStatus());
        assertEquals(200, t.getResponseStatus());
        assertEquals("yes", t.getResponseHeader().getField("X-Origin"));
        assertEquals("127.0.0.1:" + port, t.getRequestHeader().getHost());
        assertArrayEquals("hello /a/b?q=1".getBytes(), t.getResponseBody());
        assertEquals(Boolean.TRUE, t.getClientKeptAlive());
        assertEquals(Boolean.TRUE, t.getKeptAlive());
    }

    @Test
    void closedOriginGivesErrorResponseAndFailedTransaction() throws Exception {
        Session session = newRecording();
        int closed;
        // Binds and then closes a loopback server socket to obtain a port nothing listens on, so
        // the proxy's connection to the origin fails.
        try (ServerSocket ss = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            closed = ss.getLocalPort();
        }
        try (Socket s = new Socket("127.0.0.1", proxyPort)) {
            s.getOutputStream().write(("GET http://127.0.0.1:" + closed + "/x HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n").getBytes());
            // The client gets a 502 from the proxy, and the transaction ends FAILED with its
            // exception kept.
            assertTrue(readResponse(s.getInputStream()).startsWith("HTTP/1.1 502"));
        }
        Transaction t = (Transaction) await(session, 1).get(0);
        assertEquals(ProxyEventStatus.FAILED, t.getStatus());
        assertNotNull(t.getException());
        assertEquals("/x", t.getPath());
    }

    /** The answer to a GET through the proxy from client (its first bytes), or "" when refused. */
    private static String getFrom(InetAddress client) throws IOException {
        // Connects to the proxy through the given address of this machine, so the connection
        // arrives from that address rather than from loopback. The request carries no Host header.
        try (Socket s = new Socket(client, proxyPort)) {
            s.getOutputStream().write(("GET http://127.0.0.1:" + origin.getAddress().getPort() + "/ HTTP/1.1\r\n\r\n").getBytes());
            // Reads up to 12 bytes, the length of "HTTP/1.1 200". readNBytes returns fewer, down
            // to "", when the proxy closes first, and that is how a refusal shows.
            return new String(s.getInputStream().readNBytes(12), StandardCharsets.ISO_8859_1);
        }
    }

    @Test
    void loopbackIsAlwaysAllowedAndOtherClientsNeedTheirRange() throws Exception {
        // Picks the first IPv4 address that is neither loopback nor link-local; without one the
        // test is skipped.
        InetAddress local = NetworkInterface.networkInterfaces().flatMap(NetworkInterface::inetAddresses)
                .filter(a -> a instanceof Inet4Address && !a.isLoopbackAddress() && !a.isLinkLocalAddress()).findFirst().orElse(null);
        assumeTrue(local != null, "this machine has no non-loopback address");
        Session session = newRecording();
        // The test starts from an empty range list, in which only loopback clients should be
        // served.
        assertTrue(ctx.getConfiguration().getAccessControlConfiguration().getIpRanges().isEmpty());
        assertEquals("HTTP/1.1 200", getFrom(InetAddress.getByName("127.0.0.1")));
        assertEquals("", getFrom(local));
        // The refusal is reported through error on a proxy thread, so this polls for up to about 5
        // s before checking for an entry that names the address.
        for (int i = 0; i < 200 && errors.isEmpty(); i++) Thread.sleep(25);
        assertTrue(errors.stream().anyMatch(e -> e.contains(local.getHostAddress())), errors.toString());
        // A /32 range admits exactly this one address. refreshAccessControl follows the change
        // here and in the finally block, which restores the empty list for later tests.
        ctx.getConfiguration().getAccessControlConfiguration().setIpRanges(List.of(new IPRange(local.getHostAddress() + "/32")));
        ctx.getProxyManager().refreshAccessControl();
        try {
            assertEquals("HTTP/1.1 200", getFrom(local));
            // Two transactions are expected: the loopback GET and the admitted one. The refused
            // attempt added none.
            assertEquals(2, await(session, 2).size());
        } finally {
            ctx.getConfiguration().getAccessControlConfiguration().setIpRanges(new ArrayList<>());
            ctx.getProxyManager().refreshAccessControl();
        }
    }

    @Test
    void connectTunnelRelaysBytesAndIsRecorded() throws Exception {
        Session session = newRecording();
        // A one-connection echo server on loopback. Its thread copies input back until the client
        // shuts down output and then closes the socket, which gives the client end of stream.
        try (ServerSocket echo = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            Thread t = new Thread(() -> {
                try (Socket c = echo.accept()) {
                    c.getInputStream().transferTo(c.getOutputStream());
                } catch (IOException ignored) {
                }
            });
            t.start();
            try (Socket s = new Socket("127.0.0.1", proxyPort)) {
                s.getOutputStream().write(("CONNECT 127.0.0.1:" + echo.getLocalPort() + " HTTP/1.1\r\n\r\n").getBytes());
                // Only the status at the start of these 39 bytes is checked. A reply head of any
                // other length would shift the echoed bytes read next.
                String head = new String(s.getInputStream().readNBytes(39), StandardCharsets.ISO_8859_1);
                assertTrue(head.startsWith("HTTP/1.1 200"), head);
                s.getOutputStream().write("ping".getBytes());
                assertEquals("ping", new String(s.getInputStream().readNBytes(4)));
                // Half-closing output ends the echo's transferTo, so the echo closes. read
                // returning -1 shows that the proxy passed the close back to the client.
                s.shutdownOutput();
                assertEquals(-1, s.getInputStream().read());
            }
        }
        Transaction t = (Transaction) await(session, 1).get(0);
        assertTrue(t.isTunnel());
        assertEquals(ProxyEventStatus.COMPLETE, t.getStatus());
        // Each size counts the 4 tunnelled bytes of "ping", one in each direction.
        assertEquals(4, t.getRequestSize());
        assertEquals(4, t.getResponseSize());
    }

    /** Filters run in getOrder() order; a deny gives a 403 and the notes reach the transaction. */
    static class TestFilter extends com.xk72.proxy.ProxyAdapter implements com.xk72.charles.tools.CharlesToolFilter {
        /**
         * Sets the filter's place in the getOrder sequence; the instance with 50 denies the
         * request.
         */
        final int order;
        TestFilter(int order) { this.order = order; }
        public void update(com.xk72.charles.config.Configuration c) { }
        public int getOrder() { return order; }
        @Override
        public void receivedRequestHeader(com.xk72.proxy.ProxyEvent e) throws com.xk72.proxy.ProxyException {
            // Appends "f" plus the order to the notes list, which records which filters ran and in
            // what order.
            e.addToListAttribute("com.xk72.charles.NOTES", "f" + order);
            // Throwing the deny exception from the request-header callback stops the request. The
            // test expects a 403 for the client and a FAILED transaction.
            if (order == 50) throw new com.xk72.proxy.ProxyDenyException("denied");
        }
    }

    @Test
    void filtersRunInOrderAndDenyAnswersForbidden() throws Exception {
        Session session = newRecording();
        TestFilter late = new TestFilter(50), early = new TestFilter(10);
        // The late filter is added before the early one, so notes reading f10 before f50 show
        // ordering by getOrder rather than by insertion.
        ctx.getProxyManager().addFilter(late);
        ctx.getProxyManager().addFilter(early);
        try (Socket s = new Socket("127.0.0.1", proxyPort)) {
            s.getOutputStream().write(("GET http://127.0.0.1:" + origin.getAddress().getPort() + "/d HTTP/1.1\r\n\r\n").getBytes());
            assertTrue(readResponse(s.getInputStream()).startsWith("HTTP/1.1 403"));
        } finally {
            // Both filters are removed in finally, because later tests share the proxy and would
            // otherwise be denied.
            ctx.getProxyManager().removeFilter(late);
            ctx.getProxyManager().removeFilter(early);
        }
        Transaction t = (Transaction) await(session, 1).get(0);
        // The notes list is joined with newlines, giving "f10\nf50".
        assertEquals("f10\nf50", t.getNotes());
        assertEquals(ProxyEventStatus.FAILED, t.getStatus());
    }
}
