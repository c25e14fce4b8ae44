package com.xk72.charles.macos;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

/**
 * Stand-in for the macOS native proxy helper (a privileged tool that reads and sets the system's
 * network proxy settings). This machine has no such helper, so every call reports it unavailable:
 * futures complete with false or null, and installing fails.
 */
final class MacOSNative {
    private MacOSNative() {
    }

    static final class MacOSProxyHelperException extends Exception {
        MacOSProxyHelperException(String message) {
            super(message);
        }
    }

    static Future<Boolean> isProxyHelperAvailable() {
        return CompletableFuture.completedFuture(Boolean.FALSE);
    }

    static void installProxyHelper() throws MacOSProxyHelperException {
        throw new MacOSProxyHelperException("此系统上没有macOS代理助手.");
    }

    static Future<Boolean> enableProxies(int httpPort, int httpsPort, String bypass) {
        return CompletableFuture.completedFuture(Boolean.FALSE);
    }

    static Future<String> dumpProxies() {
        return CompletableFuture.completedFuture(null);
    }

    static Future<Boolean> restoreProxies(String saved) {
        return CompletableFuture.completedFuture(Boolean.FALSE);
    }
}
