/*
 * Starts one context whose proxy listens on a system-chosen port and records into a shared
 * session, plus a local HTTP origin that echoes the X-Test request header and the request body.
 * The tests talk to the proxy over raw sockets and then wait in await until the session holds the
 * expected number of transactions, all complete or failed. One test composes an edited copy of a
 * recorded request and sends it through the proxy. Another relays WebSocket frames to a small echo
 * server and checks the message counters and the capped message list. The last drives the two save
 * actions through their file choosers and replace prompts.
 */
package com.xk72.charles.gui.transaction.actions;

import com.sun.net.httpserver.HttpServer;
import com.xk72.charles.CharlesContext;
import com.xk72.charles.gui.settings.SettingsPanelsTest;
import com.xk72.charles.model.EditableTransaction;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Session;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.ProxyEventStatus;
import com.xk72.proxy.http.HttpFields;
import com.xk72.proxy.websocket.WebSocketMessage;
import com.xk72.proxy.websocket.WebSocketMessage$Source;
import com.xk72.proxy.websocket.WebSocketMessage$Type;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import static org.junit.jupiter.api.Assertions.*;

/** Compose and WebSocket recording through the running proxy. */
class ActionsProxyTest {
    @TempDir
    static Path tmp;
    static CharlesContext ctx;
    static HttpServer origin;
    /**
     * Built at class load and set as the proxy's recording session, so traffic from every test
     * piles up here; tests count from its current size.
     */
    static Session session = new Session();
    static int proxyPort;

    static class Context extends CharlesContext {
        /**
         * Clears the inherited static instance before constructing, so a new context can be made
         * in this JVM.
         */
        static Context create() {
            instance = null;
            return new Context();
        }
    }

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("charles.data", tmp.resolve("data").toString());
        ctx = Context.create();
        ctx.init();
        // Port 0 lets the system pick the port; the real one is read back after start.
        ctx.getConfiguration().getProxyConfiguration().setPort(0);
        ctx.getProxyManager().start();
        ctx.getProxyManager().setRecordingSession(session);
        proxyPort = ctx.getProxyManager().getPort();
        origin = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        origin.createContext("/", ex -> {
            // The origin answers with X-Test=<header> body=<request body>, so a test can see what
            // actually reached it; a missing header shows as null.
            byte[] body = ("X-Test=" + ex.getRequestHeaders().getFirst("X-Test") + " body=" + new String(ex.getRequestBody().readAllBytes())).getBytes();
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
     * Waits at most 200 times 20 ms until there are at least n transactions, all COMPLETE or
     * FAILED. It then requires exactly n and returns the one at index n - 1, the last added.
     */
    static Transaction await(int n) throws InterruptedException {
        for (int i = 0; i < 200 && (session.getTransactions().size() < n || session.getTransactions().stream().anyMatch(o -> ((Transaction) o).getStatus() != ProxyEventStatus.COMPLETE && ((Transaction) o).getStatus() != ProxyEventStatus.FAILED)); i++) Thread.sleep(20);
        assertEquals(n, session.getTransactions().size());
        return (Transaction) session.getTransactions().get(n - 1);
    }

    /**
     * Reads one byte at a time up to and including the blank line that ends an HTTP head;
     * ISO-8859-1 maps each byte to exactly one char.
     */
    static String head(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        while (!b.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) b.write(in.read());
        return b.toString(StandardCharsets.ISO_8859_1);
    }

    @Test
    void composeSendsTheEditedRequestThroughTheProxy() throws Exception {
        // Counting from the current size means transactions left by earlier tests do not matter.
        int n = session.getTransactions().size();
        try (Socket s = new Socket("127.0.0.1", proxyPort)) {
            // The absolute URI in the request line makes this a plain proxy request, and
            // Connection: close lets readAllBytes return when the connection ends.
            s.getOutputStream().write(("GET http://127.0.0.1:" + origin.getAddress().getPort() + "/page HTTP/1.1\r\nHost: x\r\nX-Test: one\r\nConnection: close\r\n\r\n").getBytes());
            s.getInputStream().readAllBytes();
        }
        Transaction recorded = await(n + 1);
        // The composed, editable copy is expected as the last child of the recorded transaction's
        // path node.
        new TransactionComposeAction(recorded).actionPerformed(null);
        List<ModelNode> siblings = ((com.xk72.charles.model.Path) recorded.getParent()).getChildren();
        EditableTransaction et = (EditableTransaction) siblings.get(siblings.size() - 1);
        HttpFields h = new HttpFields();
        h.addField("X-Test", "two");
        // Only the copy's headers, method and body change; the last assertion checks that the
        // recorded request keeps X-Test one.
        et.setRequestHeader(h);
        et.setMethod("POST");
        et.setRequestBody("hello".getBytes());
        // send returns the status line of the response.
        assertEquals("HTTP/1.1 200 OK", ComposeDialog.send(et, proxyPort));
        Transaction sent = await(n + 2);
        assertEquals("POST", sent.getMethod());
        // The origin's echo proves the edited header and body reached it.
        assertEquals("X-Test=two body=hello", new String(sent.getResponseBody()));
        assertEquals("one", recorded.getRequestHeader().getField("X-Test"), "the recorded request is left as is");
    }

    /**
     * Writes a single frame with a payload under 126 bytes: b0 carries FIN and the opcode, and the
     * second byte carries the mask bit and the length. Client frames are masked, as RFC 6455
     * requires, with the fixed key 1,2,3,4, so payload byte i is XORed with i % 4 + 1; byte 5, for
     * example, uses 2.
     */
    static void frame(OutputStream out, int b0, String text, boolean mask) throws IOException {
        byte[] p = text.getBytes(StandardCharsets.UTF_8);
        out.write(b0);
        out.write((mask ? 0x80 : 0) | p.length);
        if (mask) out.write(new byte[]{1, 2, 3, 4});
        for (int i = 0; i < p.length; i++) out.write(mask ? p[i] ^ (i % 4 + 1) : p[i]);
        out.flush();
    }

    /** One short frame as "<opcode>:<text>", unmasked. */
    static String frame(InputStream input) throws IOException {
        // Only the 7-bit length form is read, so payloads up to 125 bytes are handled. When the
        // mask bit is set, the four key bytes are read and applied with i & 3, the same as i % 4.
        // The opcode comes before the colon: 1 for text, 8 for close.
        DataInputStream in = new DataInputStream(input);
        int b0 = in.readUnsignedByte(), b1 = in.readUnsignedByte();
        byte[] k = new byte[(b1 & 0x80) != 0 ? 4 : 0], p = new byte[b1 & 0x7f];
        in.readFully(k);
        in.readFully(p);
        for (int i = 0; i < p.length && k.length > 0; i++) p[i] ^= k[i & 3];
        return (b0 & 0x0f) + ":" + new String(p, StandardCharsets.UTF_8);
    }

    /** A WebSocket echo server for one connection; answers a close with a close. */
    static void echo(ServerSocket server) {
        try (Socket s = server.accept()) {
            // Reads the upgrade request head and takes the client's key from it.
            Matcher m = Pattern.compile("Sec-WebSocket-Key: (\\S+)").matcher(head(s.getInputStream()));
            assertTrue(m.find());
            // The accept value is the Base64 of the SHA-1 of the key joined with the fixed GUID
            // defined by RFC 6455.
            byte[] sha = MessageDigest.getInstance("SHA-1").digest((m.group(1) + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes());
            s.getOutputStream().write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: "
                    + Base64.getEncoder().encodeToString(sha) + "\r\n\r\n").getBytes());
            String f;
            while (!(f = frame(s.getInputStream())).startsWith("8:")) frame(s.getOutputStream(), 0x81, f.substring(2), false);
            frame(s.getOutputStream(), 0x88, "", false);
        } catch (Exception e) {
            // Checked exceptions are wrapped and thrown on the echo thread, not on the test
            // thread.
            throw new RuntimeException(e);
        }
    }

    @Test
    void webSocketMessagesAreRecordedWithinTheLimit() throws Exception {
        // The cap of 3 is below the four text messages exchanged: two sent and two echoed.
        ctx.getConfiguration().getRecordingConfiguration().setMaxWebSocketMessages(3);
        int n = session.getTransactions().size();
        // Backlog 1 on loopback; the echo thread is waiting before the upgrade request that the
        // proxy forwards to it is sent.
        try (ServerSocket ws = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()); Socket s = new Socket("127.0.0.1", proxyPort)) {
            new Thread(() -> echo(ws)).start();
            OutputStream out = s.getOutputStream();
            out.write(("GET http://127.0.0.1:" + ws.getLocalPort() + "/chat HTTP/1.1\r\nHost: x\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                    + "Sec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\nSec-WebSocket-Version: 13\r\n\r\n").getBytes());
            assertTrue(head(s.getInputStream()).startsWith("HTTP/1.1 101"));
            for (String text : new String[]{"one", "two"}) {
                frame(out, 0x81, text, true);
                // Each masked client frame must come back unmasked as opcode 1 with the same text.
                assertEquals("1:" + text, frame(s.getInputStream()));
            }
            // A masked close must be answered with a close, which ends the session at both ends.
            frame(out, 0x88, "", true);
            assertEquals("8:", frame(s.getInputStream()));
        }
        Transaction t = await(n + 1);
        // Waits up to 100 times 20 ms more, because the transaction may still be open when await
        // returns.
        for (int i = 0; i < 100 && t.getStatus() != ProxyEventStatus.COMPLETE; i++) Thread.sleep(20);
        assertEquals(ProxyEventStatus.COMPLETE, t.getStatus(), "complete once closed");
        assertEquals(Boolean.TRUE, t.getWebSocket());
        // The counters count both text messages in each direction even though the stored list is
        // capped.
        assertEquals(2, t.getMessagesSent());
        assertEquals(2, t.getMessagesReceived());
        List<WebSocketMessage> kept = t.getWebSocketMessages();
        assertEquals(3, kept.size(), "oldest dropped");
        assertEquals(WebSocketMessage$Source.SERVER, kept.get(0).getSource());
        assertEquals(WebSocketMessage$Type.TEXT, kept.get(0).getType());
        assertEquals("two", new String(kept.get(0).getData(), StandardCharsets.UTF_8));
    }

    /** Save All and Save WebSocket Messages write their files; closing the replace prompt of a second save keeps them (needs a display). */
    @Test
    void closingTheReplacePromptKeepsExistingFiles() throws Exception {
        // Builds a completed transaction by hand, with body new and one client text message new,
        // and adds it to a session of its own.
        Transaction t = new Transaction();
        t.setStatus(ProxyEventStatus.COMPLETE);
        t.setProtocol("http");
        t.setHost("a.test");
        t.setPort(-1);
        t.setPath("/page.txt");
        HttpFields res = new HttpFields();
        res.setFirstLine("HTTP/1.1 200 OK");
        t.setResponseHeader(res);
        t.setResponseBody("new".getBytes());
        t.addWebSocketMessage(new WebSocketMessage(WebSocketMessage$Source.CLIENT, WebSocketMessage$Type.TEXT, "new".getBytes(), new Date()));
        new Session().addTransaction(t);
        // Each action runs twice into a fresh directory: the first run must write new, then the
        // file is overwritten with keep, and the second run's prompts are closed.
        for (AbstractAction action : new AbstractAction[]{new SaveTransactionsAction(t), new SaveWebSocketMessagesAction(t)}) {
            File dir = Files.createTempDirectory(tmp, "saved").toFile();
            ActionEvent event = new ActionEvent(new JPanel(), 0, null);
            // The chooser answer is queued before the action runs on the event thread.
            SettingsPanelsTest.answer(SettingsPanelsTest.choose(dir));
            SwingUtilities.invokeAndWait(() -> action.actionPerformed(event));
            // Waits first for a file to appear and then for it to have content, in case the write
            // finishes after actionPerformed returns.
            for (int i = 0; i < 100 && dir.list().length == 0; i++) Thread.sleep(20);
            File file = new File(dir, dir.list()[0]);
            for (int i = 0; i < 100 && file.length() == 0; i++) Thread.sleep(20);
            assertEquals("new", Files.readString(file.toPath()), action.getValue(AbstractAction.NAME).toString());
            Files.writeString(file.toPath(), "keep");
            // Closes a dialog with either of these two titles by a window-closing event rather
            // than a button, and returns false for any other window so answer keeps polling.
            Predicate<Window> close = w -> {
                if (!(w instanceof JDialog) || !List.of("替换现有文件", "全部保存").contains(((JDialog) w).getTitle())) return false;
                w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING));
                return true;
            };
            if (action instanceof SaveTransactionsAction) {
                SettingsPanelsTest.answer(SettingsPanelsTest.choose(dir), close, close); // then "no response saved"
            } else {
                // Saving WebSocket messages needs only one close step after the chooser.
                SettingsPanelsTest.answer(SettingsPanelsTest.choose(dir), close);
            }
            SwingUtilities.invokeAndWait(() -> action.actionPerformed(event));
            // Fixed pause before checking that the file still holds keep, in case a write is still
            // under way.
            Thread.sleep(500);
            assertEquals("keep", Files.readString(file.toPath()), action.getValue(AbstractAction.NAME).toString());
        }
    }
}
