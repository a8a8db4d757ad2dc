/*
 * Opens the main window on a GUI context whose proxy listens on a free port, with a local HTTP
 * server as the origin. It sends requests through the proxy, then inspects the session's sequence
 * table, its structure tree and the record menu item. Setup runs once for the class. Each Swing
 * read runs inside invokeAndWait, on the event thread after the updates already queued there. The
 * test starts with the window recording into its selected session, then toggles recording off
 * through the frame.
 */
package com.xk72.charles.gui;

import com.sun.net.httpserver.HttpServer;
import com.xk72.charles.CharlesContext;
import com.xk72.charles.gui.session.SessionFrame;
import com.xk72.charles.model.Transaction;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.awt.Component;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.file.Files;

import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeModel;

import static org.junit.jupiter.api.Assertions.*;

/** The main window as the start opens it, with live traffic through the proxy (needs a display). */
class CharlesFrameTest {
    static HttpServer origin;
    static CharlesGUIContext ctx;
    static CharlesFrame frame;

    @BeforeAll
    static void open() throws Exception {
        System.setProperty("charles.data", Files.createTempDirectory("charles").toString());
        // Clears the static instance through reflection, so this JVM can create a new context even
        // if another test class made one.
        Field instance = CharlesContext.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        origin = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        origin.createContext("/", ex -> {
            byte[] body = "hello".getBytes();
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        origin.start();
        ctx = new CharlesGUIContext();
        ctx.init();
        // The port is set after init and before start, so start binds a free port, read later
        // through getPort.
        ctx.getConfiguration().getProxyConfiguration().setPort(0);
        ctx.start();
        frame = CharlesFrame.open(ctx);
    }

    @AfterAll
    static void close() {
        origin.stop(0);
        ctx.getProxyManager().stop();
        // Disposal is queued on the event thread, where Swing components are changed.
        SwingUtilities.invokeLater(frame::dispose);
    }

    /**
     * Reads the whole body and disconnects, so the exchange through the proxy finishes before rows
     * are counted.
     */
    static void get(String path) throws Exception {
        Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", ctx.getProxyManager().getPort()));
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + origin.getAddress().getPort() + path).openConnection(proxy);
        assertEquals(200, c.getResponseCode());
        c.getInputStream().readAllBytes();
        c.disconnect();
    }

    /** Rows of the sequence table once the session holds n transactions and the event queue has caught up. */
    static int tableRows(SessionFrame sf, int n) throws Exception {
        // Waits up to 100 × 50 ms for n transactions, then 200 ms more for table updates queued on
        // the event thread. When n is already reached, as after recording stops, the loop ends at
        // once and the pause still gives any new row time to show.
        for (int i = 0; i < 100 && sf.getSession().getTransactions().size() < n; i++) Thread.sleep(50);
        Thread.sleep(200);
        int[] rows = new int[1];
        SwingUtilities.invokeAndWait(() -> {
            // getNavigator returns the view currently shown, so the sequence view is selected
            // before its row count is read.
            sf.switchNavigator(SessionFrame.SEQUENCE, null);
            rows[0] = ((JTable) sf.getNavigator()).getRowCount();
        });
        return rows[0];
    }

    @Test
    void recordedTransactionShowsInTreeAndTableAndRecordingOffAddsNothing() throws Exception {
        SessionFrame sf = frame.getSelectedSessionFrame();
        assertNotNull(sf, "the start opens a session");
        assertSame(sf.getSession(), ctx.getProxyManager().getRecordingSession(), "and records into it");
        assertTrue(frame.recordingIndicatorLabel.isVisible());

        get("/a/page.html");
        assertEquals(1, tableRows(sf, 1));
        Object[] host = new Object[1];
        SwingUtilities.invokeAndWait(() -> {
            sf.switchNavigator(SessionFrame.STRUCTURE, null);
            TreeModel tree = ((JTree) sf.getNavigator()).getModel();
            Object root = tree.getRoot();
            // One host under the root; below it the "a" directory node, then the transaction
            // itself.
            assertEquals(1, tree.getChildCount(root));
            host[0] = tree.getChild(root, 0);
            Object dir = tree.getChild(host[0], 0);
            Transaction t = (Transaction) tree.getChild(dir, 0);
            assertEquals("/a/page.html", t.getPath());
            assertEquals(200, t.getResponseStatus());
        });
        // The host node's text is the scheme, host and port of the origin.
        assertEquals("http://127.0.0.1:" + origin.getAddress().getPort(), host[0].toString());

        // Toggled on the event thread; afterwards the proxy has no recording session and the
        // indicator is hidden.
        SwingUtilities.invokeAndWait(frame::toggleRecording);
        assertNull(ctx.getProxyManager().getRecordingSession());
        assertFalse(frame.recordingIndicatorLabel.isVisible());
        get("/b");
        // A request sent while recording is off must leave the table at one row.
        assertEquals(1, tableRows(sf, 1), "recording off adds nothing");
        SwingUtilities.invokeAndWait(() -> {
            sf.setName("renamed");
            // After the rename, the record item still shows the text it had once recording
            // stopped.
            assertEquals("开始记录", recordItem().getText(), "renaming the session that recorded leaves the label");
        });
    }

    /**
     * Searches every menu for an item whose text matches either record label, and throws an
     * AssertionError if no menu has one.
     */
    static JMenuItem recordItem() {
        for (int i = 0; i < frame.getJMenuBar().getMenuCount(); i++) {
            for (Component c : frame.getJMenuBar().getMenu(i).getMenuComponents()) {
                if (c instanceof JMenuItem && ((JMenuItem) c).getText().matches("开始记录|停止记录.*")) return (JMenuItem) c;
            }
        }
        throw new AssertionError("no record item");
    }
}
