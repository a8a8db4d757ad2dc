package com.xk72.net;

import com.xk72.util.PatternUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Matches concrete locations against location patterns. An empty part of a pattern matches
 * anything; parts may use the wildcards * and ?. Host and protocol compare without case.
 */
public final class LocationMatcher {

    private LocationMatcher() {
    }

    public static boolean matches(Location pattern, Location location) {
        if (pattern == null || location == null) {
            return false;
        }
        return part(pattern.getProtocol(), location.getProtocol(), true)
                && part(pattern.getHost(), location.getHost(), true)
                && part(pattern.getPort(), portOf(location), false)
                && part(pattern.getPath(), location.getPath() != null ? location.getPath() : "/", false)
                && part(pattern.getQuery(), location.getQuery() != null ? location.getQuery() : "", false);
    }

    public static boolean matchesAny(Location location, LocationRow[] rows) {
        if (rows != null) {
            for (LocationRow row : rows) {
                if (row != null && row.isEnabled() && matches(row.getLocation(), location)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The enabled mappings whose source matches, in list order. */
    public static <T extends LocationMapping> List<T> matchMappings(Location location, List<T> mappings) {
        List<T> result = new ArrayList<T>();
        if (mappings != null) {
            for (T mapping : mappings) {
                if (mapping.isEnabled() && matches(mapping.getSourceLocation(), location)) {
                    result.add(mapping);
                }
            }
        }
        return result;
    }

    public static <T extends LocationMapping> T findMatch(Location location, List<T> mappings) {
        List<T> matches = matchMappings(location, mappings);
        return matches.isEmpty() ? null : matches.get(0);
    }

    /** The literal start of the source path pattern, up to its first wildcard; "/" when it has no path. */
    public static String getPathPrefix(Location source) {
        String path = source.getPath();
        if (path == null || path.isEmpty()) {
            return "/";
        }
        int wild = firstWildcard(path);
        return wild == -1 ? path : path.substring(0, wild);
    }

    /**
     * The part of the path after the prefix, or null when the source path has no wildcard (an
     * exact path) or the path does not start with the prefix.
     */
    public static String getPathRemainder(Location source, String prefix, String path) {
        String pattern = source.getPath();
        boolean wild = pattern == null || pattern.isEmpty() || firstWildcard(pattern) != -1;
        if (!wild || path == null || !path.startsWith(prefix)) {
            return null;
        }
        return path.substring(prefix.length());
    }

    /** The path relative to the source's prefix, without a leading slash when stripSlash is set. */
    public static String relativePath(Location source, boolean stripSlash, String path) {
        String rest = getPathRemainder(source, getPathPrefix(source), path);
        if (rest != null && stripSlash) {
            while (rest.startsWith("/")) {
                rest = rest.substring(1);
            }
        }
        return rest == null || rest.isEmpty() ? null : rest;
    }

    private static String portOf(Location location) {
        String port = location.getPort();
        if (port != null && !port.isEmpty() && !"-1".equals(port)) {
            return port;
        }
        return "https".equalsIgnoreCase(location.getProtocol()) ? "443" : "80";
    }

    private static boolean part(String pattern, String value, boolean ignoreCase) {
        if (pattern == null || pattern.isEmpty() || "*".equals(pattern)) {
            return true;
        }
        if (value == null) {
            return false;
        }
        return Pattern.compile(PatternUtils.toRegex(pattern), ignoreCase ? Pattern.CASE_INSENSITIVE : 0).matcher(value).matches();
    }

    private static int firstWildcard(String s) {
        int star = s.indexOf('*'), q = s.indexOf('?');
        return star == -1 ? q : (q == -1 ? star : Math.min(star, q));
    }
}
