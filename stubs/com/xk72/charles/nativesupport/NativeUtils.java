// Stand-in for the native support library (none ships for this machine): its lookups find nothing.
package com.xk72.charles.nativesupport;

/**
 * Native fallbacks. No native library ships with this build, so lookups that reach here find
 * nothing.
 */
public final class NativeUtils {
    private NativeUtils() {
    }

    /** Environment lookup used when System.getenv is not permitted; without native support, null. */
    public static String getenv(String name) {
        return null;
    }
}
