package com.xk72.charles.lib;

import java.util.Collection;
import java.util.StringJoiner;

public final class TextUtils {
    private TextUtils() {
    }

    /** The items' texts separated by ", ". */
    public static String join(Collection<?> items) {
        // Null items print as "null"; the collection itself must not be null.
        StringJoiner joiner = new StringJoiner(", ");
        for (Object item : items) {
            joiner.add(String.valueOf(item));
        }
        return joiner.toString();
    }
}
