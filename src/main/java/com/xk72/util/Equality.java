package com.xk72.util;

public final class Equality {
    private Equality() {
    }

    public static boolean equal(Object a, Object b) {
        // Two nulls are equal; otherwise a's equals decides.
        return a == null ? b == null : a.equals(b);
    }
}
