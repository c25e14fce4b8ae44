package com.xk72.charles.lib;

import java.util.ArrayList;
import java.util.List;

/** Lists edited as text, one entry per line (commas also separate on input). */
public final class LineUtils {
    private LineUtils() {
    }

    /** Trimmed, non-empty entries. */
    public static List<String> parseLines(String text) {
        List<String> result = new ArrayList<>();
        if (text != null) {
            // Runs of CR, LF and commas separate entries, so "a,,b\n\n c" gives [a, b, c]. Null
            // gives an empty list.
            for (String part : text.split("[\\r\\n,]+")) {
                String s = part.trim();
                if (!s.isEmpty()) {
                    result.add(s);
                }
            }
        }
        return result;
    }

    public static String joinLines(List<String> lines) {
        // Entries are joined by newlines only, so an entry holding a comma splits when parsed
        // back.
        return lines == null ? "" : String.join("\n", lines);
    }
}
