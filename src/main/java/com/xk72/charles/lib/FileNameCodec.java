package com.xk72.charles.lib;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Turns any name into a safe file name and back: bytes outside [A-Za-z0-9._-] (and spaces,
 * unless allowed) become %XX of their UTF-8 encoding. A leading dot is encoded too.
 */
public final class FileNameCodec {
    private FileNameCodec() {
    }

    /**
     * A leading dot is escaped so an encoded name is never hidden, "." or "..". For example, ".x"
     * gives "%2Ex" and "é" gives "%C3%A9".
     */
    public static String encode(String name, boolean allowSpaces) {
        StringBuilder sb = new StringBuilder();
        byte[] bytes = name.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < bytes.length; i++) {
            // Masking to 0..255 keeps non-ASCII bytes from going negative before the range tests
            // and the hex split.
            int b = bytes[i] & 0xff;
            boolean safe = (b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9')
                    || b == '-' || b == '_' || (b == '.' && i > 0) || (b == ' ' && allowSpaces);
            if (safe) {
                sb.append((char) b);
            } else {
                sb.append('%').append(Character.toUpperCase(Character.forDigit(b >> 4, 16)))
                        .append(Character.toUpperCase(Character.forDigit(b & 0xf, 16)));
            }
        }
        return sb.toString();
    }

    /**
     * Hex digits of either case are accepted. A '%' without two hex digits after it is kept as a
     * literal character.
     */
    public static String decode(String fileName) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < fileName.length(); i++) {
            char c = fileName.charAt(i);
            if (c == '%' && i + 2 < fileName.length()) {
                int hi = Character.digit(fileName.charAt(i + 1), 16);
                int lo = Character.digit(fileName.charAt(i + 2), 16);
                if (hi >= 0 && lo >= 0) {
                    out.write(hi << 4 | lo);
                    i += 2;
                    continue;
                }
            }
            byte[] raw = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
            out.write(raw, 0, raw.length);
        }
        return out.toString(StandardCharsets.UTF_8);
    }
}
