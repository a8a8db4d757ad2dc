/*
 * Runs each filter tool against real traffic through a running proxy. A fresh headless context
 * starts its proxy on a free port and records into a new session, and two JDK HttpServer origins,
 * A and B, answer with text that shows which server, path, query and X-A header they saw. Each
 * test configures one tool, switches it on, sends requests through the proxy with
 * HttpURLConnection or a raw CONNECT socket, and checks the answer and sometimes the notes of the
 * recorded transaction. The context and its tools are shared by every test, so the @AfterEach hook
 * switches all six tools off again.
 */
package com.xk72.charles.tools;

import com.xk72.proxy.ProxyEventStatus;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.LocationPatternConfiguration;
import com.xk72.charles.model.Transaction;
import com.xk72.charles.tools.rewrite.RewriteConfiguration;
import com.xk72.charles.tools.rewrite.RewriteRule;
import com.xk72.charles.tools.rewrite.RewriteSet;
import com.xk72.charles.tools.rewrite.RewriteTool;
import com.xk72.net.Location;
import com.xk72.net.LocationRow;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each tool switched on through its configuration, with traffic through the running proxy. */
class ToolsProxyTest {

    @TempDir
    static Path tmp;
    static CharlesContext ctx;
    static Proxy proxy;
    /**
     * Ports of origin A and origin B.
     */
    static int a, b;

    @BeforeAll
    static void start() throws Exception {
        // Both properties are set before the context is created, so it is made with the data
        // folder under the temporary directory and with AWT headless.
        System.setProperty("charles.data", tmp.resolve("data").toString());
        System.setProperty("java.awt.headless", "true");
        ctx = Context.create();
        ctx.init();
        ctx.getConfiguration().getProxyConfiguration().setPort(0);
        ctx.start();
        // The recording session is what completed() searches for finished transactions.
        ctx.getProxyManager().setRecordingSession(ctx.getFileManager().createSession());
        proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", ctx.getProxyManager().getPort()));
        // A serves /x, /page, /mirror and /local; B serves only /y, the target of the remote
        // mapping.
        a = origin("A", "/x", "/page", "/mirror", "/local");
        b = origin("B", "/y");
    }

    /** A fresh context, whatever other tests made before. */
    static class Context extends CharlesContext {
        static Context create() {
            // Clearing the shared instance lets this class make its own context even when another
            // test made one first.
            instance = null;
            return new Context();
        }
    }

    /** Answers "<name>:<path>?<query> X-A=<header>" (body "foo foo" under /page). */
    static int origin(String name, String... contexts) throws IOException {
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        for (String c : contexts) {
            // Every context gets the same handler; HttpServer routes by path prefix, so /x/z
            // reaches the /x context.
            s.createContext(c, ex -> {
                String p = ex.getRequestURI().getPath();
                // For example GET /x/z?q=1 on A answers "A:/x/z?q=1 X-A=null", since getFirst
                // gives null for an absent header and string concatenation prints it as null.
                byte[] body = (p.startsWith("/page") ? "foo foo" : name + ":" + ex.getRequestURI() + " X-A=" + ex.getRequestHeaders().getFirst("X-A"))
                        .getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().add("Content-Type", "text/plain; charset=utf-8");
                ex.sendResponseHeaders(200, body.length);
                ex.getResponseBody().write(body);
                ex.close();
            });
        }
        s.start();
        return s.getAddress().getPort();
    }

    /** Status and body of a GET through the proxy. */
    static String get(int port, String file) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + file).openConnection(proxy);
        int status = c.getResponseCode();
        // For status 400 and up the error stream is read so 403 and 404 bodies come back instead
        // of an exception; it may be null, which gives an empty body.
        InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
        return status + " " + (in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8));
    }

    static LocationRow row(String path) {
        return new LocationRow(new Location(null, "127.0.0.1", String.valueOf(a), path, null), true);
    }

    @AfterEach
    void off() {
        for (Class<? extends AbstractFilterTool> c : List.of(MapTool.class, MapLocalTool.class, BlacklistTool.class, WhitelistTool.class,
                MirrorTool.class, RewriteTool.class)) {
            ctx.getTool(c).setActive(false);
        }
    }

    @Test
    void mapRemote() throws Exception {
        MapTool tool = ctx.getTool(MapTool.class);
        // The $ names are the binary names of nested classes, written out in the source.
        MapTool$MapConfiguration$MapMapping m = new MapTool$MapConfiguration$MapMapping();
        m.setSourceLocation(row("/x/*").getLocation());
        m.setDestLocation(new Location("http", "127.0.0.1", String.valueOf(b), "/y/", null));
        ((MapTool$MapConfiguration) tool.getConfiguration()).setMappings(List.of(m));
        tool.setActive(true);
        assertEquals("200 B:/y/z?q=1 X-A=null", get(a, "/x/z?q=1"));
        // The transaction is recorded under the mapped path, and its notes hold the original URL.
        Transaction t = completed("/y/z");
        assertTrue(t.getNotes().contains("从远程 URL 映射: http://127.0.0.1:" + a + "/x/z?q=1"), t.getNotes());
    }

    /** The recorded transaction of path, once complete. */
    static Transaction completed(String path) throws InterruptedException {
        // Up to 50 passes 100 ms apart; the sleep sits in the update clause, so it runs after each
        // pass that finds nothing.
        for (int i = 0; i < 50; i++, Thread.sleep(100)) {
            for (Object o : ctx.getProxyManager().getRecordingSession().getTransactions()) {
                if (path.equals(((Transaction) o).getPath()) && ((Transaction) o).getStatus() == ProxyEventStatus.COMPLETE) {
                    return (Transaction) o;
                }
            }
        }
        throw new AssertionError("not recorded: " + path);
    }

    @Test
    void mapLocal() throws Exception {
        Path dir = Files.createDirectories(tmp.resolve("local"));
        // The file name has a space while the request asks for a%20b.txt, so the mapping must
        // decode the URL path before looking up the file.
        Files.writeString(dir.resolve("a b.txt"), "local!");
        MapLocalTool tool = ctx.getTool(MapLocalTool.class);
        MapLocalTool$MapLocalConfiguration$MapLocalMapping m = new MapLocalTool$MapLocalConfiguration$MapLocalMapping();
        m.setSourceLocation(row("/local/*").getLocation());
        m.setDest(dir.toString());
        ((MapLocalTool$MapLocalConfiguration) tool.getConfiguration()).setMappings(List.of(m));
        tool.setActive(true);
        assertEquals("200 local!", get(a, "/local/a%20b.txt"));
        // a file missing under the folder is not served: the request goes on to the remote server
        assertEquals("200 A:/local/missing.txt X-A=null", get(a, "/local/missing.txt"));
        String notes = completed("/local/missing.txt").getNotes();
        assertTrue(notes.contains("请求的文件不存在") && !notes.contains("映射到本地文件"), notes);
    }

    @Test
    void blockAndAllowLists() throws Exception {
        BlacklistTool block = ctx.getTool(BlacklistTool.class);
        BlacklistTool$BlacklistConfiguration bc = (BlacklistTool$BlacklistConfiguration) block.getConfiguration();
        bc.setLocations(new LocationPatternConfiguration(List.of(row("/x/*"))));
        // As the assertions show, action 0 drops the connection, which HttpURLConnection reports
        // as an IOException, and action 1 answers 403.
        bc.setAction(0);
        block.setActive(true);
        assertThrows(IOException.class, () -> get(a, "/x/1"));
        bc.setAction(1);
        assertTrue(get(a, "/x/1").startsWith("403 "));
        assertEquals("200 foo foo", get(a, "/page"));
        block.setActive(false);

        WhitelistTool allow = ctx.getTool(WhitelistTool.class);
        WhitelistTool$WhitelistConfiguration wc = (WhitelistTool$WhitelistConfiguration) allow.getConfiguration();
        // Only /page* is allowed, so with action 1 any other path on A gets 403.
        wc.setLocations(new LocationPatternConfiguration(List.of(row("/page*"))));
        wc.setAction(1);
        allow.setActive(true);
        assertEquals("200 foo foo", get(a, "/page"));
        assertTrue(get(a, "/x/1").startsWith("403 "));
    }

    /** The first line of the answer to a CONNECT to port, or "" when the connection is dropped. */
    static String connect(int port) throws IOException {
        try (Socket s = new Socket("127.0.0.1", ctx.getProxyManager().getPort())) {
            s.getOutputStream().write(("CONNECT 127.0.0.1:" + port + " HTTP/1.1\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            // Exactly 12 bytes is the length of "HTTP/1.1 403"; readNBytes returns fewer, and here
            // none, when the proxy closes the connection, giving "".
            return new String(s.getInputStream().readNBytes(12), StandardCharsets.ISO_8859_1);
        }
    }

    @Test
    void blockAndAllowListsActOnHttpsTunnels() throws Exception {
        BlacklistTool block = ctx.getTool(BlacklistTool.class);
        BlacklistTool$BlacklistConfiguration bc = (BlacklistTool$BlacklistConfiguration) block.getConfiguration();
        // A null path in the row covers every path on A's host and port; B differs only in port,
        // so its tunnel is untouched by the block list.
        bc.setLocations(new LocationPatternConfiguration(List.of(row(null))));
        bc.setAction(1);
        block.setActive(true);
        assertEquals("HTTP/1.1 403", connect(a));
        bc.setAction(0);
        assertEquals("", connect(a));
        assertEquals("HTTP/1.1 200", connect(b));
        block.setActive(false);

        WhitelistTool allow = ctx.getTool(WhitelistTool.class);
        ((WhitelistTool$WhitelistConfiguration) allow.getConfiguration()).setLocations(new LocationPatternConfiguration(List.of(row(null))));
        ((WhitelistTool$WhitelistConfiguration) allow.getConfiguration()).setAction(1);
        allow.setActive(true);
        // Under the allow list the roles swap: A's tunnel opens and B's is refused with 403.
        assertEquals("HTTP/1.1 200", connect(a));
        assertEquals("HTTP/1.1 403", connect(b));
    }

    @Test
    void mirror() throws Exception {
        MirrorTool tool = ctx.getTool(MirrorTool.class);
        Path dir = Files.createDirectories(tmp.resolve("mirror"));
        ((MirrorTool$MirrorConfiguration) tool.getConfiguration()).setSavePath(dir.toString());
        tool.setActive(true);
        // substring(4) drops the "200 " status prefix.
        String body = get(a, "/mirror/m.txt").substring(4);
        // The mirror keeps files under a folder named host_port followed by the request path.
        Path file = dir.resolve("127.0.0.1_" + a + "/mirror/m.txt");
        // The saved file may appear or be completed after the response arrives, so it is polled up
        // to 50 times 100 ms apart.
        for (int i = 0; i < 50 && !(Files.exists(file) && Files.readString(file).equals(body)); i++) {
            Thread.sleep(100);
        }
        assertEquals(body, Files.readString(file));
    }

    @Test
    void rewrite() throws Exception {
        RewriteTool tool = ctx.getTool(RewriteTool.class);
        RewriteSet set = new RewriteSet();
        set.setHosts(new LocationPatternConfiguration(List.of(row(null))));
        // Type 1 adds header X-A: 1 to requests, type 7 replaces foo with bar in response bodies,
        // and type 11 replaces status 200 OK with 404 Nope.
        set.getRules().add(rule(1, "X-A", "1", null));
        set.getRules().add(rule(7, null, "bar", "foo"));
        set.getRules().add(rule(11, null, "404 Nope", "200 OK"));
        ((RewriteConfiguration) tool.getConfiguration()).setSets(List.of(set));
        tool.setActive(true);
        // A saw X-A=1, and the status became 404 although rule() sets neither match flag for type
        // 11.
        assertEquals("404 A:/x/1 X-A=1", get(a, "/x/1"));
        assertEquals("404 bar bar", get(a, "/page"));
        // A change to a set is applied through tool.update() before the next request, after which
        // /page comes back as sent.
        set.setActive(false);
        tool.update();
        assertEquals("200 foo foo", get(a, "/page"));
    }

    static RewriteRule rule(int type, String newHeader, String newValue, String matchValue) {
        RewriteRule r = new RewriteRule();
        r.setRuleType(type);
        // Only type 1 matches requests and only type 7 matches responses; any other type gets
        // neither flag.
        r.setMatchRequest(type == 1);
        r.setMatchResponse(type == 7);
        r.setNewHeader(newHeader);
        r.setNewValue(newValue);
        r.setMatchValue(matchValue);
        return r;
    }
}
