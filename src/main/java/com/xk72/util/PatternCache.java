package com.xk72.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * Compiled regular expressions, kept by expression and flags so that patterns applied to each
 * exchange are compiled once.
 */
public final class PatternCache {

    private static final int MAX_SIZE = 1000;
    private static final Map<String, Pattern> CACHE = new ConcurrentHashMap<>();

    private PatternCache() {
    }

    public static Pattern compile(String regex, int flags) {
        // Flags lead the key, so one expression compiled with different flags gets separate
        // entries.
        String key = flags + ":" + regex;
        Pattern pattern = CACHE.get(key);
        if (pattern == null) {
            pattern = Pattern.compile(regex, flags);
            // A full cache is emptied, not trimmed, so every pattern after it compiles again once.
            if (CACHE.size() >= MAX_SIZE) {
                CACHE.clear();
            }
            CACHE.put(key, pattern);
        }
        return pattern;
    }
}
