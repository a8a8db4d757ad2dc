/*
 * Builds a session of three transactions under one host, runs the find dialog's search over it and
 * checks hit totals, per-node labels and the status text for each searched part and scope. The
 * helper run starts a search on the event thread. It then polls until the find button is enabled
 * again, which it takes as the end of the background search, and returns the dialog's result
 * model. All four searches reuse one dialog, so each check reads the model that run returns.
 */
package com.xk72.charles.gui.find;

import com.xk72.charles.model.Session;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.http.HttpFields;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.SwingUtilities;

import static org.junit.jupiter.api.Assertions.*;

/** The search engine on a built session (needs a display for the dialog). */
class AdvancedFindDialogTest {
    /**
     * Adds a GET to a.test whose response is a plain-text UTF-8 body, with a Cookie request header
     * only when cookie is non-null; adding it to the session places it under a host node and a
     * path node, which the test reaches through getParent.
     */
    static Transaction add(Session s, String path, String body, String cookie) {
        Transaction t = new Transaction();
        t.setMethod("GET");
        t.setProtocol("http");
        t.setHost("a.test");
        t.setPort(-1);
        t.setPath(path);
        HttpFields req = new HttpFields();
        req.setRequestLine("GET", path, "HTTP/1.1");
        if (cookie != null) req.addField("Cookie", cookie);
        t.setRequestHeader(req);
        HttpFields res = new HttpFields();
        res.setFirstLine("HTTP/1.1 200 OK");
        res.addField("Content-Type", "text/plain; charset=utf-8");
        t.setResponseHeader(res);
        t.setResponseBody(body.getBytes(StandardCharsets.UTF_8));
        s.addTransaction(t);
        return t;
    }

    static SearchResultTreeModel run(AdvancedFindDialog d, Session s, FindOptions o) throws Exception {
        SwingUtilities.invokeAndWait(() -> d.search(s, null, o));
        AtomicBoolean done = new AtomicBoolean();
        // Polls at most 200 times with 20 ms sleeps, about four seconds in all, and reads the
        // button on the event thread; if the search never finishes, assertTrue fails the test.
        for (int i = 0; i < 200 && !done.get(); i++) {
            Thread.sleep(20);
            SwingUtilities.invokeAndWait(() -> done.set(d.findButton.isEnabled()));
        }
        assertTrue(done.get());
        return d.results;
    }

    /**
     * All flags off and 0 for the number; the expected strings show a transaction labelled by its
     * last path segment followed by its hit count.
     */
    static String label(SearchResultTreeModel m, Object node) {
        return m.getLabel(node, false, false, false, 0, false);
    }

    @Test
    void findsHitsWithCountsWithinWhereAndScope() throws Exception {
        Session s = new Session();
        Transaction a = add(s, "/fruit/a", "banana split and Banana bread", null);
        Transaction b = add(s, "/fruit/b", "one banana", null);
        Transaction c = add(s, "/veg/c", "carrot", "banana=1");
        AdvancedFindDialog[] d = new AdvancedFindDialog[1];
        SwingUtilities.invokeAndWait(() -> d[0] = new AdvancedFindDialog(null));

        // Response bodies only: a holds "banana" and "Banana", so both cases count and a gets 2, b
        // gets 1, and the total is 3; c's body has no match and its cookie is not searched here.
        SearchResultTreeModel m = run(d[0], s, new FindOptions("banana", FindOptions.Scope.SESSION, null, FindOptions.RESPONSE_BODY));
        assertEquals(3, m.getHitTotal());
        assertEquals("a (2 匹配)", label(m, a));
        assertEquals("b (1 匹配)", label(m, b));
        assertTrue(label(m, a.getParent().getParent()).endsWith("(3 匹配)"), "host sums its paths");
        assertEquals(-1, m.getIndexOfChild(c.getParent().getParent(), c.getParent()), "no hit under /veg");
        assertEquals("显示 3 结果", d[0].statusLabel.getText());

        // Request headers only, so c's Cookie header is the one hit.
        m = run(d[0], s, new FindOptions("banana", FindOptions.Scope.SESSION, null, FindOptions.REQUEST_HEADER));
        assertEquals(1, m.getHitTotal());
        assertEquals("c (1 匹配)", label(m, c));

        // PATH scope narrows the search to /fruit/b, so only b's body counts even though URLs are
        // searched too.
        m = run(d[0], s, new FindOptions("banana", FindOptions.Scope.PATH, "http://a.test/fruit/b", FindOptions.RESPONSE_BODY | FindOptions.URL));
        assertEquals(1, m.getHitTotal());

        // A term found nowhere gives zero hits and switches the status label to its no-results
        // text.
        m = run(d[0], s, new FindOptions("kiwi", FindOptions.Scope.SESSION, null, 31));
        assertEquals(0, m.getHitTotal());
        assertEquals("未找到结果.", d[0].statusLabel.getText());
        SwingUtilities.invokeAndWait(d[0]::dispose);
    }
}
