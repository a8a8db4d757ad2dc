/*
 * Runs Gist publishing end to end with the main window open. A GitHub stub runs as a separate Java
 * process, a daemon thread queues its output lines, and a GUI context is configured to use the
 * stub as an enterprise GitHub endpoint. One test publishes a two-transaction session, then reads
 * the gist back through the egit GistService and the gist's own page. The other test sets the size
 * limit to zero and expects a message dialog and no upload. Both tests share the static context,
 * configuration and line queue, so each line the stub prints must be taken by the test that caused
 * it.
 */
package com.xk72.charles.publish;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.*;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.GistIntegrationConfiguration;
import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.gui.CharlesGUIContext;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Session;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.http.HttpFields;

import java.awt.Window;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.eclipse.egit.github.core.Gist;
import org.eclipse.egit.github.core.client.GitHubClient;
import org.eclipse.egit.github.core.service.GistService;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Publish Gist against the GitHub stand-in (stubs/github), with the main window present. */
class GistPublisherTest {
    static Process stub;
    static CharlesGUIContext ctx;
    static CharlesFrame frame;
    /**
     * Filled from the stub's standard output; next() takes lines in order, and a successful
     * publish is expected to add one line starting "created ".
     */
    static final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
    static int port;
    static GistIntegrationConfiguration config;

    /** Lets this class make its own context when another test made one first. */
    static class Reset extends CharlesContext {
        static void clear() {
            instance = null;
        }
    }

    @BeforeAll
    static void start(@TempDir File data) throws Exception {
        // The stub source file is run by the same java launcher as this JVM, with 0 and the token
        // as arguments; the port it serves on is not assumed but read from its first output line.
        stub = new ProcessBuilder(ProcessHandle.current().info().command().get(), "stubs/github/GitHubStub.java", "0", "tok").start();
        BufferedReader r = new BufferedReader(new InputStreamReader(stub.getInputStream(), UTF_8));
        // Daemon, so a stub that never closes its output cannot keep the JVM alive after the
        // tests.
        Thread reader = new Thread(() -> r.lines().forEach(lines::add));
        reader.setDaemon(true);
        reader.start();
        // The second space-separated word of the first line is the base URL; its port is kept for
        // the egit client in the publish test.
        String base = next().split(" ")[1];
        port = new URL(base).getPort();

        // Set before the context is created, so the context is made while this class's temporary
        // folder is the data location.
        System.setProperty("charles.data", data.getPath());
        Reset.clear();
        ctx = new CharlesGUIContext();
        ctx.init();
        // Port 0 is the usual request for any free port, so the proxy cannot clash with one
        // already in use.
        ctx.getConfiguration().getProxyConfiguration().setPort(0);
        ctx.start();
        frame = CharlesFrame.open(ctx);
        config = ctx.getConfiguration().getGistIntegrationConfiguration();
        // Points the Gist integration at the stub as an enterprise GitHub server, with the same
        // token the stub was started with.
        config.setEnterpriseGitHub(true);
        config.setEnterpriseURL(base);
        config.setAuthToken("tok");
        config.setOpenGist(false);
        ctx.getConfiguration().getUserInterfaceConfiguration().setWarned(GistPublisher.urlWarningKey);
    }

    @AfterAll
    static void stop() {
        // The stub process is destroyed first, then the proxy stopped; the window is disposed on
        // the Swing thread.
        stub.destroy();
        ctx.getProxyManager().stop();
        SwingUtilities.invokeLater(frame::dispose);
    }

    static String next() throws InterruptedException {
        // Waits at most 30 seconds and fails the test instead of blocking when the stub prints
        // nothing.
        String line = lines.poll(30, SECONDS);
        assertNotNull(line, "stand-in said nothing");
        return line;
    }

    /**
     * A POST with both headers and bodies "req-" and "resp-" plus the given text, so each gist
     * file can be traced to its transaction and direction.
     */
    static Transaction tx(String host, long start, String body) throws Exception {
        Transaction t = new Transaction();
        t.setProtocol("http");
        t.setHost(host);
        t.setPath("/x");
        t.setMethod("POST");
        t.setStartTime(new Date(start));
        HttpFields req = new HttpFields();
        req.setRequestLine("POST", "/x", "HTTP/1.1");
        req.addField("Host", host);
        t.setRequestHeader(req);
        t.setRequestBody(("req-" + body).getBytes(UTF_8));
        HttpFields resp = new HttpFields();
        resp.setResponseStatus(200, "OK");
        t.setResponseHeader(resp);
        t.setResponseBody(("resp-" + body).getBytes(UTF_8));
        return t;
    }

    static ModelNode[] selection() throws Exception {
        Session s = new Session();
        // b.test is added first but starts later (2000 ms against 1000 ms); the test expects
        // a.test as file 001, so the numbering does not follow the order of adding.
        s.addTransaction(tx("b.test", 2000, "b"));
        s.addTransaction(tx("a.test", 1000, "a"));
        return new ModelNode[] { s };
    }

    @Test
    void publishesSelectionAsOneGist() throws Exception {
        // Secret is checked below as isPublic false; a limit of 5 lets the two-transaction
        // selection through.
        config.setSecret(true);
        config.setPublishLimit(5);
        new GistPublisher(selection()).publish();
        String htmlUrl = next().substring("created ".length());

        GitHubClient client = new GitHubClient("127.0.0.1", port, "http");
        client.setOAuth2Token("tok");
        // The gist id is the last path segment of the page URL printed by the stub.
        Gist gist = new GistService(client).getGist(htmlUrl.substring(htmlUrl.lastIndexOf('/') + 1));
        assertEquals("2 事务到 http://a.test 和 http://b.test", gist.getDescription());
        assertFalse(gist.isPublic());
        // One request file and one response file for each of the two transactions.
        assertEquals(4, gist.getFiles().size());
        String first = gist.getFiles().get("001 - http:\\\\a.test\\x - request.http").getContent();
        // A request file is the request line and header lines joined by CRLF, a blank line, then
        // the body.
        assertTrue(first.startsWith("POST /x HTTP/1.1\r\nHost: a.test\r\n") && first.endsWith("\r\n\r\nreq-a"), first);
        assertTrue(gist.getFiles().get("002 - http:\\\\b.test\\x - response.http").getContent().endsWith("resp-b"));
        try (var in = new URL(htmlUrl).openStream()) {
            assertTrue(new String(in.readAllBytes(), UTF_8).contains("resp-a"));
        }
    }

    @Test
    void refusesSelectionOverTheLimit() throws Exception {
        // With a limit of 0 any non-empty selection is over the limit.
        config.setPublishLimit(0);
        // Publish runs on its own thread because the test expects it to be held by the message
        // dialog until that dialog is disposed.
        Thread publish = new Thread(() -> {
            try {
                new GistPublisher(selection()).publish();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        publish.start();
        JOptionPane pane = null;
        // Up to 100 scans 100 ms apart, about 10 seconds, for a showing JDialog whose first
        // content component is a JOptionPane.
        for (int i = 0; i < 100 && pane == null; i++) {
            Thread.sleep(100);
            for (Window w : Window.getWindows())
                if (w.isShowing() && w instanceof JDialog && ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane)
                    pane = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
        }
        assertNotNull(pane, "no message shown");
        assertEquals("所选事务的大小大于配置的最大发布大小", pane.getMessage());
        Window dialog = SwingUtilities.getWindowAncestor(pane);
        // Disposing the dialog on the Swing thread lets the publish thread finish; the join waits
        // at most 10 seconds.
        SwingUtilities.invokeLater(dialog::dispose);
        publish.join(10000);
        assertFalse(publish.isAlive());
        // No line from the stub within a second means nothing reached it.
        assertNull(lines.poll(1, SECONDS), "published anyway");
    }
}
