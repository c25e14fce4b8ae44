package com.xk72.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class ListUtils {
    private ListUtils() {
    }

    /** A new list of the items, in their order. */
    public static <T> List<T> toList(Collection<? extends T> items) {
        // Always a new, modifiable ArrayList; a null collection throws NullPointerException.
        return new ArrayList<>(items);
    }
}
