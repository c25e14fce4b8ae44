package com.xk72.charles.nativesupport;

import java.util.Locale;

public final class PlatformDetector {
    /**
     * Read once at class load; Locale.ROOT keeps lowercasing independent of the default locale.
     */
    private static final String OS = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);

    private PlatformDetector() {
    }

    public static boolean isWindows() {
        return OS.startsWith("windows");
    }

    public static boolean isLinux() {
        return OS.startsWith("linux");
    }

    public static boolean isMacOS() {
        return OS.startsWith("mac");
    }
}
