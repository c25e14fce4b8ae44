package com.xk72.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class CollectionUtils {
    private CollectionUtils() {
    }

    /** A mutable copy; null gives an empty list. */
    public static <T> List<T> toList(Collection<? extends T> items) {
        return items == null ? new ArrayList<>() : new ArrayList<>(items);
    }

    /**
     * Same as toList: a new mutable list, empty for null.
     */
    public static <T> List<T> copyOf(Collection<? extends T> items) {
        return toList(items);
    }
}
