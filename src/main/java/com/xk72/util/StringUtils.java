package com.xk72.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StringUtils {
    private StringUtils() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isBlank(String s) {
        // trim strips only characters up to U+0020, so other Unicode spaces count as content.
        return s == null || s.trim().isEmpty();
    }

    /** The extension with its leading dot ("a.pem" gives ".pem"), or "" when there is none. */
    public static String getExtension(String name) {
        // Dots in folder names are ignored: "a.b/c" gives "" while ".bashrc" gives ".bashrc". A
        // null name throws.
        int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        int dot = name.lastIndexOf('.');
        return dot > slash ? name.substring(dot) : "";
    }

    public static String removeExtension(String name) {
        // Cuts exactly what getExtension found: "a.pem" gives "a", "a.b/c" is unchanged.
        return name.substring(0, name.length() - getExtension(name).length());
    }

    /** Replaces every occurrence of target; a null or empty target leaves s as it is. */
    public static String replace(String s, String target, String replacement) {
        if (s == null || isEmpty(target)) {
            return s;
        }
        // A null replacement deletes every match.
        return s.replace(target, replacement == null ? "" : replacement);
    }

    public static String replaceIgnoreCase(String s, String target, String replacement) {
        if (s == null || isEmpty(target)) {
            return s;
        }
        // Target and replacement are quoted, so regex characters, "$" and "\" are taken literally.
        return Pattern.compile(Pattern.quote(target), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE)
                .matcher(s).replaceAll(Matcher.quoteReplacement(replacement == null ? "" : replacement));
    }

    /** Unifies line breaks to "\n"; null gives "". */
    public static String normalize(String s) {
        // CR LF is replaced first, so it becomes one break, not two.
        return s == null ? "" : s.replace("\r\n", "\n").replace('\r', '\n');
    }
}
