/*
 * Checks two limits read from the shared configuration. The first is the recording limit: a
 * session recorded through a live local proxy keeps only its newest transactions. The second is
 * the sequence table's row cap and its filter. One context is built before any test, in a
 * temporary data directory, and each test sets its preferences on that context's configuration.
 * The proxy test sets the port and the limit before starting the proxy, then attaches a session
 * and sends four requests through it.
 */
package com.xk72.charles;

import com.sun.net.httpserver.HttpServer;
import com.xk72.charles.config.UserInterfaceConfiguration;
import com.xk72.charles.gui.session.tables.SessionSequenceTable;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Session;
import com.xk72.charles.model.Transaction;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** The recording limit and the sequence preferences, as the settings panels store them. */
class RecordingLimitsTest {
    static CharlesContext ctx;

    @BeforeAll
    static void context() throws Exception {
        // Set before the context is created, so this run's data directory is a fresh temporary
        // one.
        System.setProperty("charles.data", Files.createTempDirectory("charles").toString());
        // Clears any context left in the static instance by an earlier test class in the same JVM
        // before a new one is made.
        CharlesContext.instance = null;
        ctx = new CharlesContext();
        ctx.init();
    }

    @Test
    void transactionLimitKeepsNewestThroughProxy() throws Exception {
        // Port 0 lets the system choose a free port; each URL reads the real one back through
        // getAddress.
        HttpServer origin = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        origin.createContext("/", ex -> {
            ex.sendResponseHeaders(200, 2);
            ex.getResponseBody().write("ok".getBytes());
            ex.close();
        });
        origin.start();
        // Port 0 must be set before start; the port actually bound is read later through getPort.
        ctx.getConfiguration().getProxyConfiguration().setPort(0);
        // With a limit of 2 and four requests, the first two transactions are the ones expected to
        // go.
        ctx.getConfiguration().getRecordingConfiguration().setMaxTransactions(2);
        ctx.getProxyManager().start();
        Session session = new Session();
        List<String> removed = new ArrayList<>();
        // Keeps the old value of each removal event as text; the assertions expect these to be the
        // emptied path nodes d1 and d2, in that order.
        session.addPropertyChangeListener(e -> {
            if ("transactionRemoved".equals(e.getPropertyName())) removed.add(String.valueOf(e.getOldValue()));
        });
        ctx.getProxyManager().setRecordingSession(session);
        try {
            Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", ctx.getProxyManager().getPort()));
            // Each request has its own first path segment, d1 to d4, so removing a transaction
            // empties its own path node.
            for (int i = 1; i <= 4; i++) {
                HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + origin.getAddress().getPort() + "/d" + i + "/x").openConnection(proxy);
                assertEquals(200, c.getResponseCode());
                c.getInputStream().readAllBytes();
                // Removal happens off the test thread, so this polls up to 200 × 25 ms until i − 2
                // removals are seen: none for requests 1 and 2, one after request 3, two after
                // request 4.
                for (int w = 0; w < 200 && removed.size() < i - 2; w++) Thread.sleep(25);
            }
        } finally {
            // Stopped in finally so a failed request does not leave the proxy and the origin
            // listening.
            ctx.getProxyManager().stop();
            origin.stop(0);
        }
        List<?> txs = session.getTransactions();
        assertEquals(2, txs.size());
        assertEquals("/d3/x", ((Transaction) txs.get(0)).getPath());
        assertEquals("/d4/x", ((Transaction) txs.get(1)).getPath());
        // the emptied paths left the tree with their transactions
        assertEquals(List.of("d1", "d2"), removed);
        // The first contained node is the single host; only d3 and d4 remain under it.
        assertEquals(2, ((com.xk72.charles.model.Path) session.getContained().get(0)).getChildren().size());
    }

    @Test
    void sequenceTableShowsAtMostMaxRowsAndFilters() {
        UserInterfaceConfiguration ui = ctx.getConfiguration().getUserInterfaceConfiguration();
        // The cap is set before the table is constructed.
        ui.setIntProperty("sequence.maxTransactions", 2);
        SessionSequenceTable table = new SessionSequenceTable(new ArrayList<>());
        for (String p : new String[]{"/a1", "/b2", "/b3"}) {
            Transaction t = new Transaction();
            t.setHost("h");
            t.setPath(p);
            // Three rows added against a cap of 2: row 0 becomes /b2, so the oldest, /a1, is the
            // one dropped.
            table.nodeAdded(t);
        }
        assertEquals(2, table.getRowCount());
        assertEquals("/b2", ((Transaction) table.getModel().getValueAt(0, -1)).getPath());
        // "B3" matches /b3 despite the case, so plain-text filtering ignores case.
        table.setFilter("B3");
        assertEquals(1, table.getRowCount());
        // With the regex preference off, the brackets are taken literally and nothing matches.
        table.setFilter("b[0-9]");
        assertEquals(0, table.getRowCount());
        // With the preference on, the same pattern is set again and matches both /b2 and /b3.
        ui.setBooleanProperty("sequence.filterRegex", true);
        table.setFilter("b[0-9]");
        assertEquals(2, table.getRowCount());
    }
}
