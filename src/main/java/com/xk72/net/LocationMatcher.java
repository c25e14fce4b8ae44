package com.xk72.net;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Matches locations against location patterns. A null or empty part of a pattern matches
 * anything; otherwise '*' stands for any run of characters and '?' for one. Protocol and host
 * compare ignoring case, path and query exactly. A location without a port has its protocol's
 * default port.
 */
public final class LocationMatcher {

    private LocationMatcher() {
    }

    /**
     * All five parts must match. A null location or pattern never matches.
     */
    public static boolean matches(Location location, Location pattern) {
        return location != null && pattern != null
                && part(pattern.getProtocol(), location.getProtocol(), true)
                && part(pattern.getHost(), location.getHost(), true)
                && part(pattern.getPort(), portOf(location), false)
                && part(pattern.getPath(), location.getPath(), false)
                && part(pattern.getQuery(), location.getQuery(), false);
    }

    /** Whether any enabled item's pattern matches the location. */
    public static boolean matches(Location location, Collection<? extends RewriteTool> items) {
        return findMatch(location, items) != null;
    }

    /** The first enabled item whose pattern matches, or null. */
    public static <T extends RewriteTool> T findMatch(Location location, Collection<? extends T> items) {
        return findMatch(location, items, true);
    }

    /** The first item whose pattern matches (only enabled items when enabledOnly), or null. */
    public static <T extends RewriteTool> T findMatch(Location location, Collection<? extends T> items, boolean enabledOnly) {
        if (items != null) {
            for (T item : items) {
                // The first match in iteration order wins, so the order of items sets precedence.
                if ((!enabledOnly || item.isEnabled()) && matches(location, item.getLocation())) {
                    return item;
                }
            }
        }
        return null;
    }

    /** Every enabled item whose pattern matches, in order. */
    public static <T extends RewriteTool> List<T> findMatches(Location location, Collection<? extends T> items) {
        List<T> found = new ArrayList<>();
        if (items != null) {
            for (T item : items) {
                if (item.isEnabled() && matches(location, item.getLocation())) {
                    found.add(item);
                }
            }
        }
        return found;
    }

    /** The item whose pattern is this very location, enabled or not, or null. */
    public static <T extends RewriteTool> T findExactMatch(Location location, Collection<? extends T> items) {
        if (items != null) {
            for (T item : items) {
                // Equality of all five parts, not a wildcard match.
                if (location != null && location.equals(item.getLocation())) {
                    return item;
                }
            }
        }
        return null;
    }

    /** Whether some item, enabled or not, applies to the location. */
    public static boolean hasMapping(Location location, Collection<? extends RewriteTool> items) {
        return findMatch(location, items, false) != null;
    }

    /**
     * The part of the path past the fixed start of the pattern's path (up to its first wildcard),
     * e.g. "js/a.js" for pattern "/static/*" and path "/static/js/a.js"; null when the path does
     * not start so or nothing remains.
     */
    public static String remainingPath(Location pattern, boolean ignoreCase, String path) {
        if (path == null) {
            return null;
        }
        // A null pattern path acts as an empty prefix, giving the whole path. For pattern "/a?c"
        // and path "/abc/d" the prefix is "/a" and the rest "bc/d".
        String prefix = pattern.getPath() == null ? "" : pattern.getPath();
        int wildcard = indexOfWildcard(prefix);
        if (wildcard != -1) {
            prefix = prefix.substring(0, wildcard);
        }
        if (!path.regionMatches(ignoreCase, 0, prefix, 0, prefix.length())) {
            return null;
        }
        String rest = path.substring(prefix.length());
        // A path equal to the prefix leaves nothing and gives null, not "".
        return rest.isEmpty() ? null : rest;
    }

    private static int indexOfWildcard(String s) {
        int star = s.indexOf('*');
        int any = s.indexOf('?');
        // The earlier of '*' and '?', or -1 when neither occurs.
        return star == -1 ? any : any == -1 ? star : Math.min(star, any);
    }

    /**
     * Fills only a missing port, from the protocol: http and ws give 80, https and wss give 443.
     * Other protocols keep the missing port, which no pattern port other than '*' matches.
     */
    private static String portOf(Location location) {
        String port = location.getPort();
        if ((port == null || port.isEmpty()) && location.getProtocol() != null) {
            String protocol = location.getProtocol().toLowerCase();
            if (protocol.equals("http") || protocol.equals("ws")) {
                return "80";
            }
            if (protocol.equals("https") || protocol.equals("wss")) {
                return "443";
            }
        }
        return port;
    }

    private static boolean part(String pattern, String value, boolean ignoreCase) {
        // Null, empty and "*" match anything, even a missing value. Any other pattern is matched
        // against "" when the value is missing, so "?" fails.
        if (pattern == null || pattern.isEmpty() || pattern.equals("*")) {
            return true;
        }
        if (value == null) {
            value = "";
        }
        if (ignoreCase) {
            pattern = pattern.toLowerCase();
            value = value.toLowerCase();
        }
        return wildcardMatch(pattern, value);
    }

    /** '*' matches any run of characters, '?' one character; iterative with backtracking to the last '*'. */
    static boolean wildcardMatch(String pattern, String value) {
        int p = 0;
        int v = 0;
        int star = -1;
        int mark = 0;
        while (v < value.length()) {
            if (p < pattern.length() && (pattern.charAt(p) == '?' || pattern.charAt(p) == value.charAt(v))) {
                p++;
                v++;
            } else if (p < pattern.length() && pattern.charAt(p) == '*') {
                // Remember the star and where in the value it began, and first let it match
                // nothing.
                star = p++;
                mark = v;
            } else if (star != -1) {
                // On a mismatch after a star, that star takes one more character and the rest of
                // the pattern is retried. E.g. "a*c" on "abxc" tries 'c' against b, then x, then
                // matches c.
                p = star + 1;
                v = ++mark;
            } else {
                return false;
            }
        }
        // The value is used up, so only trailing stars may remain: "a*" matches "a".
        while (p < pattern.length() && pattern.charAt(p) == '*') {
            p++;
        }
        return p == pattern.length();
    }
}
