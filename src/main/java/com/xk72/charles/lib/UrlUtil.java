package com.xk72.charles.lib;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * URLs of any scheme the proxy meets (ws, wss ... as well as http and https).
 */
public final class UrlUtil {

    /** Lets java.net.URL parse every scheme; such URLs are only parsed, never opened. */
    private static final URLStreamHandler HANDLER = new URLStreamHandler() {
        @Override
        protected URLConnection openConnection(URL u) throws java.io.IOException {
            throw new java.io.IOException("不支持打开: " + u);
        }

        @Override
        protected int getDefaultPort() {
            // -1 makes URL.getDefaultPort() report no default for these schemes; defaultPort
            // supplies the ports for ws and wss.
            return -1;
        }
    };

    private UrlUtil() {
    }

    /** Parses an absolute URL; a relative one (e.g. "/path" or "host:443") is malformed. */
    public static URL toUrl(String url) throws MalformedURLException {
        int colon = url.indexOf("://");
        // Also refuses "://host", which has an empty scheme.
        if (colon <= 0) {
            throw new MalformedURLException("没有协议: " + url);
        }
        String protocol = url.substring(0, colon).toLowerCase();
        // http and https keep the platform handler. Every other scheme gets HANDLER, since new
        // URL(String) throws for a scheme with no installed handler.
        if (protocol.equals("http") || protocol.equals("https")) {
            return new URL(url);
        }
        return new URL(null, url, HANDLER);
    }

    /** The protocol's default port, or -1 when none is known. */
    public static int defaultPort(URL url) {
        // The protocol is matched ignoring case; ws and wss share the ports of http and https.
        switch (url.getProtocol().toLowerCase()) {
            case "http":
            case "ws":
                return 80;
            case "https":
            case "wss":
                return 443;
            default:
                return -1;
        }
    }
}
