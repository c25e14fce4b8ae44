package com.xk72.charles.lib;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/** application/x-www-form-urlencoded encoding in UTF-8; null stays null. */
public final class UrlCodec {
    private UrlCodec() {
    }

    public static String encode(String value) {
        // Spaces become '+', which decode turns back into spaces.
        return value == null ? null : URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /** Malformed escapes are left as they are rather than refused. */
    public static String decode(String value) {
        if (value == null) {
            return null;
        }
        // URLDecoder refuses an incomplete or non-hex escape, and then the whole value comes back
        // undecoded. For example, "a+b%zz" stays "a+b%zz", with its '+' kept.
        try {
            return URLDecoder.decode(value, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return value;
        }
    }
}
