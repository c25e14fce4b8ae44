package com.xk72.proxy.http;

/**
 * Facts about the protocols the proxy speaks.
 */
public final class HttpUtils {

    /** A protocol with no known default port. */
    public static class UnsupportedProtocolException extends Exception {
        public UnsupportedProtocolException(String protocol) {
            super("不支持的协议: " + protocol);
        }
    }

    private HttpUtils() {
    }

    /**
     * Maps the scheme to its default port, case ignored: http and ws give 80, https and wss give
     * 443. Any other value, null included, throws.
     */
    public static int getDefaultPort(String protocol) throws UnsupportedProtocolException {
        if ("http".equalsIgnoreCase(protocol) || "ws".equalsIgnoreCase(protocol)) {
            return 80;
        }
        if ("https".equalsIgnoreCase(protocol) || "wss".equalsIgnoreCase(protocol)) {
            return 443;
        }
        throw new UnsupportedProtocolException(protocol);
    }

    /** Whether the protocol runs over TLS (https, wss). */
    public static boolean isHttps(String protocol) {
        return "https".equalsIgnoreCase(protocol) || "wss".equalsIgnoreCase(protocol);
    }
}
