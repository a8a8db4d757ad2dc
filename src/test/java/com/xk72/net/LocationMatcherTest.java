package com.xk72.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class LocationMatcherTest {

    private static Location loc(String protocol, String host, String port, String path, String query) {
        return new Location(protocol, host, port, path, query);
    }

    @Test
    void matchingRules() {
        Location req = loc("http", "api.Example.com", null, "/x/y.png", "a=1&b=2");
        // empty parts match anything; host is case-insensitive with wildcards
        assertTrue(LocationMatcher.matches(loc(null, "*.example.com", null, null, null), req));
        assertTrue(LocationMatcher.matches(loc("HTTP", "api.exampl?.com", "", "", ""), req));
        assertFalse(LocationMatcher.matches(loc(null, "example.com", null, null, null), req));
        assertFalse(LocationMatcher.matches(loc("https", null, null, null, null), req));
        // no port means the protocol's default
        assertTrue(LocationMatcher.matches(loc(null, null, "80", null, null), req));
        assertFalse(LocationMatcher.matches(loc(null, null, "443", null, null), req));
        assertTrue(LocationMatcher.matches(loc(null, null, "443", null, null), loc("https", "h", null, "/", null)));
        assertTrue(LocationMatcher.matches(loc(null, null, "80*", null, null), loc("http", "h", "8080", "/", null)));
        // paths: wildcard against the whole path, exact otherwise; case-sensitive
        assertTrue(LocationMatcher.matches(loc(null, null, null, "/x/*", null), req));
        assertFalse(LocationMatcher.matches(loc(null, null, null, "/x", null), req));
        assertFalse(LocationMatcher.matches(loc(null, null, null, "/X/*", null), req));
        // queries
        assertTrue(LocationMatcher.matches(loc(null, null, null, null, "*b=2"), req));
        assertFalse(LocationMatcher.matches(loc(null, null, null, null, "a=2*"), req));
        assertFalse(LocationMatcher.matches(loc(null, null, null, null, "a=1"), loc("http", "h", null, "/", null)));

        // only enabled rows count
        LocationRow off = new LocationRow(loc(null, "*", null, null, null), false);
        assertFalse(LocationMatcher.matchesAny(req, new LocationRow[] {off}));
        assertTrue(LocationMatcher.matchesAny(req, new LocationRow[] {off, new LocationRow(loc(null, "api.*", null, null, null), true)}));
    }

    static class M implements LocationMapping {
        final Location source;
        boolean enabled = true;

        M(Location source) {
            this.source = source;
        }

        public Location getSourceLocation() {
            return source;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }
    }

    @Test
    void mappingsAndPathRemainders() {
        M disabled = new M(loc(null, "h", null, "/x/*", null));
        disabled.enabled = false;
        M wild = new M(loc(null, "h", null, "/x/*", null));
        M all = new M(loc(null, "h", null, null, null));
        Location req = loc("http", "h", null, "/x/a/b.txt", null);
        assertEquals(List.of(wild, all), LocationMatcher.matchMappings(req, List.of(disabled, wild, all)));
        assertSame(wild, LocationMatcher.findMatch(req, List.of(disabled, wild, all)));
        assertNull(LocationMatcher.findMatch(loc("http", "other", null, "/", null), List.of(wild, all)));

        Location src = wild.getSourceLocation();
        assertEquals("/x/", LocationMatcher.getPathPrefix(src));
        assertEquals("a/b.txt", LocationMatcher.getPathRemainder(src, "/x/", "/x/a/b.txt"));
        assertEquals("a/b.txt", LocationMatcher.relativePath(src, true, "/x/a/b.txt"));
        assertNull(LocationMatcher.relativePath(src, true, "/x/"));
        // a source without a path maps the whole path; an exact path leaves no remainder
        assertEquals("x/a/b.txt", LocationMatcher.relativePath(all.getSourceLocation(), true, "/x/a/b.txt"));
        assertNull(LocationMatcher.getPathRemainder(loc(null, "h", null, "/x/a", null), "/x/a", "/x/a"));
    }
}
