package com.xk72.charles.lib;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Turns the path of a URL into a relative file path.
 */
public final class PathUtils {

    private PathUtils() {
    }

    /** Decodes %XX escapes as UTF-8 ('+' stays '+'); '/' stays the separator, e.g. "a%20b/c" to "a b/c". */
    public static String toFilePath(String urlPath) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(urlPath.length());
        for (int i = 0; i < urlPath.length(); i++) {
            char c = urlPath.charAt(i);
            // A '%' without two hex digits after it is copied literally.
            if (c == '%' && i + 2 < urlPath.length() && Character.digit(urlPath.charAt(i + 1), 16) >= 0
                    && Character.digit(urlPath.charAt(i + 2), 16) >= 0) {
                bytes.write(Integer.parseInt(urlPath.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                // Whole code points are encoded, so a surrogate pair becomes one 4-byte UTF-8
                // sequence.
                int cp = urlPath.codePointAt(i);
                byte[] b = new String(Character.toChars(cp)).getBytes(StandardCharsets.UTF_8);
                bytes.write(b, 0, b.length);
                i += Character.charCount(cp) - 1;
            }
        }
        // Decoded bytes that are not valid UTF-8 become U+FFFD.
        return bytes.toString(StandardCharsets.UTF_8);
    }
}
