/*
 * Exercises session import and export through SessionManager, which chooses the format from the
 * file extension. A sample session of three transactions is written as .chls, converted through
 * each format and back to .chls, then compared field by field and as HAR text. Other tests import
 * hand-built files: a JSON session with empty bodies, a zipped .saz archive and a plain .json
 * file. They also run the convert command in a child JVM to check its exit codes and refusals.
 * Files live in a per-test temporary directory, and one SessionManager per test instance does all
 * reading and writing.
 */
package com.xk72.charles;

import com.xk72.charles.export.JsonSummaryFileFormat;
import com.xk72.charles.export.XmlSummaryExporter;
import com.xk72.charles.model.Session;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.ProxyEventStatus;
import com.xk72.proxy.http.HttpFields;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.jupiter.api.Assertions.*;

class SessionFilesTest {

    /**
     * JUnit injects a new directory for each test, and file() resolves every name against it.
     */
    @TempDir
    File dir;

    private final SessionManager manager = new SessionManager();

    private static HttpFields header(String firstLine, String... fields) {
        HttpFields h = new HttpFields();
        h.setFirstLine(firstLine);
        for (int i = 0; i < fields.length; i += 2) {
            h.addField(fields[i], fields[i + 1]);
        }
        return h;
    }

    private static Transaction tx(String method, String host, String path, String query, byte[] reqBody, HttpFields resp, byte[] respBody, long t0) throws Exception {
        Transaction t = new Transaction();
        t.setStatus(ProxyEventStatus.COMPLETE);
        t.setMethod(method);
        t.setProtocol("http");
        t.setProtocolVersion("HTTP/1.1");
        t.setHost(host);
        t.setPath(path);
        t.setQuery(query);
        t.setActualPort(80);
        t.setRemoteAddress(InetAddress.getByName("127.0.0.1"));
        t.setClientAddress(InetAddress.getByName("127.0.0.1"));
        t.setStartTime(new Date(t0));
        t.setRequestBeginTime(new Date(t0 + 3));
        t.setRequestCompleteTime(new Date(t0 + 5));
        t.setResponseBeginTime(new Date(t0 + 40));
        t.setEndTime(new Date(t0 + 52));
        t.setDnsDuration(1L);
        t.setRequestHeader(header(method + " http://" + host + path + (query != null ? "?" + query : "") + " HTTP/1.1",
                "Host", host, "User-Agent", "curl/8.5.0", "Accept", "*/*"));
        t.setRequestBody(reqBody);
        t.setResponseHeader(resp);
        t.setResponseBody(respBody);
        // Derived from the header's own text, so the stored size agrees with the stored header.
        t.setResponseHeaderSize(resp.toString().length());
        return t;
    }

    /**
     * The three transactions each stress the formats differently. The first is a gzip-encoded HTML
     * body with non-ASCII UTF-8 text. The second is a POST whose query has a percent escape and
     * whose JSON body has an escaped newline. The third is a 404 carrying 300 binary bytes. Start
     * times are one second apart.
     */
    private static Session sample() throws Exception {
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        // The gzip trailer is only written when the stream closes, so gz is read after the try
        // block; reading it inside would give a truncated body.
        try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
            out.write("<html><body>你好, world</body></html>".getBytes(StandardCharsets.UTF_8));
        }
        byte[] png = new byte[300];
        for (int i = 0; i < png.length; i++) {
            // Values i * 7 wrap around when cast to byte, so the body is not text and must survive
            // every format as raw bytes.
            png[i] = (byte) (i * 7);
        }
        Session s = new Session();
        s.addTransaction(tx("GET", "example.test", "/index.html", null, null,
                header("HTTP/1.1 200 OK", "Content-Type", "text/html; charset=UTF-8", "Content-Encoding", "gzip"), gz.toByteArray(), 1700000000000L));
        s.addTransaction(tx("POST", "api.example.test", "/v1/items", "debug=1&x=%20y", "{\"name\":\"a\\nb\"}".getBytes(StandardCharsets.UTF_8),
                header("HTTP/1.1 201 Created", "Content-Type", "application/json", "Location", "/v1/items/7"), "{\"id\":7}".getBytes(StandardCharsets.UTF_8), 1700000001000L));
        s.addTransaction(tx("GET", "example.test", "/img/logo.png", null, null,
                header("HTTP/1.1 404 Not Found", "Content-Type", "image/png"), png, 1700000002000L));
        return s;
    }

    /**
     * Renders each field as "name: value" on its own line, in order, so comparing two results
     * checks names, values, order and count at once; the first line is left to a separate
     * assertion.
     */
    private static String fields(HttpFields h) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < h.getFieldCount(); i++) {
            sb.append(h.getFieldName(i)).append(": ").append(h.getFieldValue(i)).append('\n');
        }
        return sb.toString();
    }

    private File file(String name) {
        return new File(dir, name);
    }

    /**
     * A null result fails with the file name as the message.
     */
    private Session load(String name) throws Exception {
        Session s = manager.importSession(file(name));
        assertNotNull(s, name);
        return s;
    }

    /**
     * exportSession returns false for an unsupported type, so this also fails when the extension
     * is not recognised.
     */
    private void save(Session s, String name) throws Exception {
        assertTrue(manager.exportSession(s, file(name)), name);
    }

    /** Every format written from a .chls reads back to the same exchanges, and on to the same HAR. */
    @Test
    void roundTripThroughEveryFormat() throws Exception {
        Session original = sample();
        // Every later conversion starts by loading this .chls file, so its own round trip is
        // exercised in each pass of the loop.
        save(original, "a.chls");
        save(load("a.chls"), "a.har");
        // The reference HAR; each format's chain must reproduce this text exactly.
        String har = Files.readString(file("a.har").toPath());
        for (String ext : new String[]{"chlsj", "chlsx", "har", "trace"}) {
            // Format first, then back to .chls, so a field lost by any format shows up in the
            // comparison below.
            save(load("a.chls"), "out." + ext);
            save(load("out." + ext), "back-" + ext + ".chls");
            List<Transaction> want = original.getTransactions();
            List<Transaction> got = load("back-" + ext + ".chls").getTransactions();
            assertEquals(want.size(), got.size(), ext);
            for (int i = 0; i < want.size(); i++) {
                Transaction w = want.get(i), g = got.get(i);
                String at = ext + " #" + i;
                assertEquals(w.toString(), g.toString(), at);
                assertEquals(w.getMethod(), g.getMethod(), at);
                assertEquals(w.getStatus(), g.getStatus(), at);
                assertEquals(w.getResponseStatus(), g.getResponseStatus(), at);
                assertEquals(w.getResponseHeader().getFirstLine(), g.getResponseHeader().getFirstLine(), at);
                assertEquals(fields(w.getRequestHeader()), fields(g.getRequestHeader()), at);
                assertEquals(fields(w.getResponseHeader()), fields(g.getResponseHeader()), at);
                // Bodies are compared decoded, so a format may store the gzip body encoded or
                // decoded as long as decoding gives the same bytes.
                assertArrayEquals(w.getDecodedRequestBody(), g.getDecodedRequestBody(), at);
                assertArrayEquals(w.getDecodedResponseBody(), g.getDecodedResponseBody(), at);
                assertEquals(w.getStartTime(), g.getStartTime(), at);
            }
            save(load("back-" + ext + ".chls"), "again-" + ext + ".har");
            assertEquals(har, Files.readString(file("again-" + ext + ".har").toPath()), ext);
        }
        save(load("a.chls"), "a.csv");
        List<String> csv = Files.readAllLines(file("a.csv").toPath(), StandardCharsets.UTF_8);
        // One header row plus one row for each of the three transactions.
        assertEquals(4, csv.size());
        assertTrue(csv.get(0).startsWith("URL,Status,"), csv.get(0));
        // The second data row is the POST; its URL keeps the query exactly, %20 included.
        assertTrue(csv.get(2).startsWith("http://api.example.test/v1/items?debug=1&x=%20y,COMPLETE,201,http,POST,application/json,"), csv.get(2));
        // An unknown extension makes export return false; the check at the end also requires that
        // no file was left behind.
        assertFalse(manager.exportSession(original, file("a.xyz")));
        new JsonSummaryFileFormat().exportSession(original, file("sum.json"));
        new XmlSummaryExporter().exportSession(original, file("sum.xml"));
        for (String sum : new String[]{"sum.json", "sum.xml"}) {
            String text = Files.readString(file(sum).toPath());
            assertTrue(text.contains("/v1/items") && text.contains("Location") && !text.contains("AAcOFRwj"), sum);
        }
        assertFalse(file("a.xyz").exists());
    }

    /** A .chlsj exchange whose bodies carry neither text nor encoding imports with no body, and leaves the file closed. */
    @Test
    void chlsjWithEmptyBodiesImportsAndClosesTheFile() throws Exception {
        // Both body objects are empty: they carry neither a text nor an encoding key.
        Files.writeString(file("empty.chlsj").toPath(), "[{\"method\":\"GET\",\"scheme\":\"http\",\"host\":\"example.test\",\"path\":\"/\","
                + "\"request\":{\"body\":{}},\"response\":{\"body\":{}}}]");
        List<Transaction> got = load("empty.chlsj").getTransactions();
        assertEquals(1, got.size());
        assertEquals("http://example.test/", got.get(0).toString());
        // An empty body object imports as a null body, not an empty array.
        assertNull(got.get(0).getResponseBody());
        Path real = file("empty.chlsj").toPath().toRealPath();
        // Lists this process's open descriptors under /proc/self/fd, which exists only on Linux,
        // and fails if any resolves to the imported file.
        try (Stream<Path> fds = Files.list(Path.of("/proc/self/fd"))) {
            assertTrue(fds.noneMatch(fd -> real.equals(link(fd))), "the file is left open");
        }
    }

    /**
     * A descriptor can close between listing and reading its link; the IOException then maps to
     * null, which never equals the real path.
     */
    private static Path link(Path fd) {
        try {
            return Files.readSymbolicLink(fd);
        } catch (IOException e) {
            return null;
        }
    }

    /** convert (run as the program runs it) writes a new file, but refuses an existing one and an unknown type: exit 1. */
    @Test
    void convertCommand() throws Exception {
        save(sample(), "a.chls");
        // An existing output file with known content, used to show that convert leaves it
        // untouched.
        Files.writeString(file("old.har").toPath(), "keep");
        // The helper puts the exit code in front of the output, so the first character is a
        // one-digit exit code.
        assertEquals("0", convert("a.chls", "ok.har").substring(0, 1));
        assertEquals(3, load("ok.har").getTransactions().size());
        String out = convert("a.chls", "old.har");
        // An existing target gives exit 1 and the expected message, and the file still reads
        // "keep" afterwards.
        assertTrue(out.startsWith("1") && out.contains("输出文件已存在"), out);
        assertEquals("keep", Files.readString(file("old.har").toPath()));
        out = convert("a.chls", "out.xyz");
        assertTrue(out.startsWith("1") && out.contains("不支持的输出文件类型"), out);
        // An unsupported type gives exit 1 and writes nothing.
        assertFalse(file("out.xyz").exists());
    }

    /** The exit code and the output of Main convert in a child JVM. */
    private String convert(String in, String out) throws Exception {
        // The child JVM gets its own data directory under dir; stderr is merged into stdout so a
        // message printed on either is captured.
        Process p = MainTest.java(new File(dir, "data"), Main.class.getName(), "convert", file(in).getPath(), file(out).getPath())
                .redirectErrorStream(true).start();
        // Output is read in full before waitFor, so the child cannot stall on a full pipe.
        String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // Produces, for example, "0" followed by the output for success and "1" followed by the
        // message for a refusal.
        return p.waitFor() + output;
    }

    /** A Fiddler archive and a bare .json file each import as transactions. */
    @Test
    void importsSazAndRawJson() throws Exception {
        // Each exchange is a set of zip entries sharing a number prefix: c.txt holds the request,
        // s.txt the response and m.xml the timers. Exchange 02 has only a request.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file("f.saz")))) {
            zip.putNextEntry(new ZipEntry("raw/01_c.txt"));
            zip.write("POST http://example.test/form?q=1 HTTP/1.1\r\nHost: example.test\r\nContent-Length: 3\r\n\r\na=b".getBytes(StandardCharsets.ISO_8859_1));
            zip.putNextEntry(new ZipEntry("raw/01_s.txt"));
            // Chunks of 5 ("hello") and 6 (" world") bytes end with a zero-size chunk; the decoded
            // body expected below is "hello world".
            zip.write("HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nTransfer-Encoding: chunked\r\n\r\n5\r\nhello\r\n6\r\n world\r\n0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            zip.putNextEntry(new ZipEntry("raw/01_m.xml"));
            // The timers carry seven fractional digits; the expected times keep only milliseconds.
            zip.write("<Session><SessionTimers ClientBeginRequest=\"2024-03-01T10:00:00.1234567+00:00\" ClientDoneResponse=\"2024-03-01T10:00:01.5+00:00\"/></Session>".getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("raw/02_c.txt"));
            zip.write("GET /ping HTTP/1.1\r\nHost: other.test:8080\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
        }
        List<Transaction> saz = load("f.saz").getTransactions();
        assertEquals(2, saz.size());
        Transaction t = saz.get(0);
        assertEquals("http://example.test/form?q=1", t.toString());
        assertEquals("POST", t.getMethod());
        assertEquals("a=b", new String(t.getRequestBody(), StandardCharsets.ISO_8859_1));
        assertEquals(200, t.getResponseStatus());
        assertEquals("hello world", t.getDecodedResponseBodyAsString());
        // The fraction .1234567 comes out as 123 ms in the expected value, and the end timer's .5
        // as 500 ms.
        assertEquals(1709287200123L, t.getRequestBeginTime().getTime());
        assertEquals(1709287201500L, t.getEndTime().getTime());
        assertEquals("http://other.test:8080/ping", saz.get(1).toString());
        assertEquals(ProxyEventStatus.FAILED, saz.get(1).getStatus());

        // A .json file that is not a session imports as one transaction. Its path is "/" plus the
        // file name and its response body is the file's content.
        Files.writeString(file("dump.json").toPath(), "{\"a\":1}");
        List<Transaction> json = load("dump.json").getTransactions();
        assertEquals(1, json.size());
        assertEquals("/dump.json", json.get(0).getPath());
        assertEquals("{\"a\":1}", json.get(0).getDecodedResponseBodyAsString());
    }
}
