package com.xk72.charles.lib;

import com.xk72.proxy.Fields;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Reads the Content-Type of a header block and turns text to body bytes and back by its charset.
 */
public final class HeaderFormatter {

    private HeaderFormatter() {
    }

    /** The Content-Type value with its parameters, or null. */
    public static String getContentType(Fields fields) {
        // A null block gives null instead of throwing.
        return fields != null ? fields.getField("Content-Type") : null;
    }

    public static String getContentType(Fields fields, String defaultValue) {
        String contentType = getContentType(fields);
        return contentType != null ? contentType : defaultValue;
    }

    /** The media type alone, lower case, e.g. "text/html" for "text/html; charset=UTF-8"; or null. */
    public static String getMimeType(Fields fields) {
        String contentType = getContentType(fields);
        if (contentType == null) {
            return null;
        }
        // For example, "Text/HTML ; charset=UTF-8" gives "text/html"; a value with no ';' is used
        // whole.
        int semi = contentType.indexOf(';');
        return (semi != -1 ? contentType.substring(0, semi) : contentType).trim().toLowerCase(Locale.ROOT);
    }

    /** A Content-Type value trimmed, its media type in lower case, parameters kept; null stays null. */
    public static String normalizeContentType(String contentType) {
        if (contentType == null) {
            return null;
        }
        String s = contentType.trim();
        int semi = s.indexOf(';');
        // Only the media type is lowered, and the parameter text is kept as written. For example,
        // " Text/HTML; charset=UTF-8" gives "text/html; charset=UTF-8".
        return semi != -1 ? s.substring(0, semi).trim().toLowerCase(Locale.ROOT) + s.substring(semi)
                : s.toLowerCase(Locale.ROOT);
    }

    /** Whether a media type (without parameters) is a JSON type, e.g. application/json or application/x+json. */
    public static boolean isSupportedBaseType(String baseType) {
        if (baseType == null) {
            return false;
        }
        String t = baseType.toLowerCase(Locale.ROOT);
        // The comparison ignores case. application/json+protobuf is listed on its own because it
        // does not end in "+json".
        return t.equals("application/json") || t.equals("text/json") || t.equals("application/x-json")
                || t.equals("application/json+protobuf") || t.endsWith("+json");
    }

    /** The charset parameter of a Content-Type value, unquoted, or null. */
    public static String getCharset(String contentType) {
        if (contentType == null) {
            return null;
        }
        // The parameter name is matched ignoring case, and the first charset parameter wins.
        // Quotes are stripped only when both ends have one.
        for (String param : contentType.split(";")) {
            int eq = param.indexOf('=');
            if (eq != -1 && param.substring(0, eq).trim().equalsIgnoreCase("charset")) {
                String value = param.substring(eq + 1).trim();
                if (value.length() > 1 && value.startsWith("\"") && value.endsWith("\"")) {
                    value = value.substring(1, value.length() - 1);
                }
                return value;
            }
        }
        return null;
    }

    /** The text as bytes in the named charset; UTF-8 when none is named or it is unknown. */
    public static byte[] format(String charset, String text) {
        // text must not be null.
        return text.getBytes(toCharset(charset));
    }

    /** The body as text in the charset its Content-Type names (UTF-8 when none is named). */
    public static String decodeBody(Fields fields, byte[] body) {
        return new String(body, toCharset(getCharset(getContentType(fields))));
    }

    /**
     * Charset.forName throws IllegalCharsetNameException or UnsupportedCharsetException, both
     * IllegalArgumentExceptions. So a malformed or unsupported name falls back to UTF-8 instead of
     * failing.
     */
    private static Charset toCharset(String name) {
        try {
            return name != null ? Charset.forName(name) : StandardCharsets.UTF_8;
        } catch (IllegalArgumentException e) {
            return StandardCharsets.UTF_8;
        }
    }
}
