/*
 * Drives RewriteFilter without a running proxy, through the hooks the proxy would call:
 * receivedRequestHeader, receivedResponseHeader, receivedRequestURL and filterBody. Each filter is
 * built from one RewriteSet limited to a host and fed a ProxyEvent from event(), whose request
 * holds two X-Drop fields and a Keep field and whose response holds Server abc. The tests cover
 * header, status, URL, query and body rule types, host scoping, and a save and load of sets
 * through a file.
 */
package com.xk72.charles.tools.rewrite;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.LocationPatternConfiguration;
import com.xk72.net.Location;
import com.xk72.net.LocationRow;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.http.HttpFields;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Rule types through RewriteFilter, at the stages the proxy calls it. */
class RewriteRuleApplierTest {

    /**
     * One tool shared by every filter these tests build.
     */
    static RewriteTool tool;

    @BeforeAll
    static void context() {
        if (CharlesContext.getInstance() == null) {
            new CharlesContext() {
            };
        }
        // The tool is made after a context is known to exist.
        tool = new RewriteTool();
    }

    static RewriteRule rule(int type, String header, String value, String newHeader, String newValue) {
        RewriteRule r = new RewriteRule();
        r.setRuleType(type);
        // Both directions are on by default; a test turns one off where it needs to.
        r.setMatchRequest(true);
        r.setMatchResponse(true);
        r.setMatchHeader(header);
        r.setMatchValue(value);
        r.setNewHeader(newHeader);
        r.setNewValue(newValue);
        return r;
    }

    static RewriteFilter filter(String host, RewriteRule... rules) {
        RewriteSet set = new RewriteSet();
        // Only the host is set in the location; port, path and query are null.
        set.setHosts(new LocationPatternConfiguration(List.of(new LocationRow(new Location(null, host, null, null, null), true))));
        set.getRules().addAll(List.of(rules));
        RewriteConfiguration config = new RewriteConfiguration();
        config.getSets().add(set);
        RewriteFilter f = new RewriteFilter(tool);
        // The filter takes its rules from the configuration passed to update, so this call comes
        // before any hook.
        f.update(config);
        return f;
    }

    static ProxyEvent event(String file) {
        ProxyEvent e = new ProxyEvent(null);
        e.setProtocol("http");
        e.setHost("127.0.0.1");
        e.setPort(8080);
        e.setDefaultPort(80);
        e.setFile(file);
        HttpFields req = new HttpFields();
        req.setRequestLine("GET", file, "HTTP/1.1");
        req.addField("Host", "127.0.0.1:8080");
        // Two fields with one name, to show that removal takes every match and not just the first.
        req.addField("X-Drop", "1");
        req.addField("X-Drop", "2");
        req.addField("Keep", "3");
        e.setRequestHeader(req);
        HttpFields res = new HttpFields();
        res.setFirstLine("HTTP/1.1 200 OK");
        res.addField("Server", "abc");
        res.addField("Content-Type", "text/plain; charset=UTF-8");
        e.setResponseHeader(res);
        return e;
    }

    @SuppressWarnings("unchecked")
    static List<String> notes(ProxyEvent e) {
        return (List<String>) e.getAttribute("com.xk72.charles.NOTES");
    }

    @Test
    void headerAndStatusRules() throws Exception {
        // Type 3 with regex a(.)c and x$1 turns Server abc into xb: the group captures b.
        RewriteRule modify = rule(3, "server", "a(.)c", null, "x$1");
        modify.setMatchValueRegex(true);
        RewriteRule status = rule(11, null, "200 OK", null, "404 Not Found");
        // Adds X-Res to requests only, so the response below must not get it.
        RewriteRule requestOnly = rule(1, null, null, "X-Res", "no");
        requestOnly.setMatchResponse(false);
        RewriteFilter f = filter("127.0.0.1", rule(1, null, null, "X-A", "1"), rule(2, "x-drop", null, null, null), modify, status, requestOnly);
        ProxyEvent e = event("/p");
        f.receivedRequestHeader(e);
        f.receivedResponseHeader(e);
        HttpFields req = e.getRequestHeader();
        assertEquals("1", req.getField("X-A"));
        assertEquals(0, req.getFieldValues("X-Drop").length);
        assertEquals("3", req.getField("Keep"));
        HttpFields res = e.getResponseHeader();
        assertEquals("xb", res.getField("Server"));
        // The 404 Not Found replacement is split into a status code and a description.
        assertEquals(404, res.getResponseStatus());
        assertEquals("Not Found", res.getResponseStatusDescription());
        assertNull(res.getField("X-Res"));
        // The note names the tool, the part of the message, the action and the added field.
        assertTrue(notes(e).contains("重写工具: 请求标头 添加 \"X-A: 1\""), notes(e).toString());

        RewriteRule byValue = rule(2, null, "^[12]$", null, null);
        byValue.setMatchValueRegex(true);
        ProxyEvent v = event("/p");
        filter("127.0.0.1", byValue).receivedRequestHeader(v);
        assertEquals(0, v.getRequestHeader().getFieldValues("X-Drop").length, "every field whose value matches is removed");
        assertEquals("3", v.getRequestHeader().getField("Keep"));
        // The same event is reused; a value-only modify turns abc into xyz under the name Server.
        filter("127.0.0.1", rule(3, null, "abc", null, "xyz")).receivedResponseHeader(v);
        assertEquals("xyz", v.getResponseHeader().getField("Server"), "a value-only modify keeps the field's name");
    }

    @Test
    void urlRules() {
        RewriteRule path = rule(5, null, "^/old/(.*)$", null, "/new/$1");
        path.setMatchValueRegex(true);
        // Type 5 rewrites the path, 8 adds q with value a b, 9 sets x to 2, and 10 removes drop;
        // starting from x=1&drop=y the query ends as x=2&q=a+b, with the added parameter last and
        // the space encoded as +.
        RewriteFilter f = filter("127.0.0.1", path, rule(8, null, null, "q", "a b"), rule(9, "x", null, null, "2"), rule(10, "drop", null, null, null));
        ProxyEvent e = event("/old/z?x=1&drop=y");
        f.receivedRequestURL(e);
        assertEquals("/new/z", e.getPath());
        assertEquals("x=2&q=a+b", e.getQuery());

        ProxyEvent host = event("/");
        // A type 4 value of localhost:9090 sets both host and port and updates the Host request
        // header.
        filter("127.0.0.1", rule(4, null, "127.0.0.1", null, "localhost:9090")).receivedRequestURL(host);
        assertEquals("localhost", host.getHost());
        assertEquals(9090, host.getPort());
        assertEquals("localhost:9090", host.getRequestHeader().getHost());

        ProxyEvent url = event("/a");
        // Type 6 replaces the whole URL, protocol and query included.
        filter("127.0.0.1", rule(6, null, null, null, "https://example.org/b?c=1")).receivedRequestURL(url);
        assertEquals("https://example.org/b?c=1", url.toString());

        // sets apply only to their hosts
        ProxyEvent other = event("/old/z");
        filter("example.com", path).receivedRequestURL(other);
        assertEquals("/old/z", other.getPath());
    }

    @Test
    void setsSurviveXmlExportAndImport(@TempDir Path dir) {
        // Regex flag and replace type are set away from their defaults so the round trip shows
        // they are kept.
        RewriteRule r = rule(3, "a", "b(.)", "c", "d$1");
        r.setMatchValueRegex(true);
        r.setReplaceType(1);
        RewriteSet set = new RewriteSet();
        set.setName("集合");
        set.getRules().add(r);
        // A location with all five parts and a disabled row, so the round trip covers every part
        // and the enabled flag.
        set.setHosts(new LocationPatternConfiguration(List.of(new LocationRow(new Location("https", "h", "8443", "/p/*", "q"), false))));
        File file = dir.resolve("sets.xml").toFile();
        // saveSets returns true on success.
        assertTrue(RewriteTool.saveSets(new RewriteSet[] {set}, file));
        RewriteSet back = RewriteTool.loadSets(file)[0];
        assertEquals("集合", back.getName());
        assertEquals(r.toString(), back.getRules().get(0).toString());
        assertEquals(1, back.getRules().get(0).getReplaceType());
        LocationRow host = back.getHosts().getLocationPatterns()[0];
        assertEquals("https://h:8443/p/*?q", host.getLocation().toString());
        assertFalse(host.isEnabled());
    }

    @Test
    void bodyRules() {
        // Trace for "foo x foo": the literal FOO rule, not case sensitive here, gives "bar x bar";
        // the case-sensitive regex b(a+)r with replace type 1 turns only the first bar into <a>,
        // giving "<a> x bar"; the inactive rule leaves x alone.
        RewriteRule literal = rule(7, null, "FOO", null, "bar");
        RewriteRule regex = rule(7, null, "b(a+)r", null, "<$1>");
        regex.setMatchValueRegex(true);
        regex.setCaseSensitive(true);
        regex.setReplaceType(1);
        RewriteRule off = rule(7, null, "x", null, "y");
        off.setActive(false);
        RewriteFilter f = filter("127.0.0.1", literal, regex, off);
        ProxyEvent e = event("/");
        byte[] out = f.filterBody(e, "foo x foo".getBytes(StandardCharsets.UTF_8), false);
        assertEquals("<a> x bar", new String(out, StandardCharsets.UTF_8));
        // Two notes although the literal rule made two replacements: one for each rule that
        // changed the body.
        assertEquals(2, notes(e).size());
    }
}
