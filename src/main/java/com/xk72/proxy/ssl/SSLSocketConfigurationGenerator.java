package com.xk72.proxy.ssl;

import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.http.ConnectionInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;

/**
 * The TLS configurations to try towards a server, best first: the cipher suites the client offered
 * (those Java supports), then Java's defaults. The one that worked for a host is tried first next time.
 */
public final class SSLSocketConfigurationGenerator {
    /** Hosts for which the Java defaults worked where the client's suites failed. */
    private static final Map<String, Boolean> preferDefault = new ConcurrentHashMap<>();
    /**
     * Order of attempts; once built, the Java default (both arrays null) is the last entry.
     */
    private final List<SSLSnooper> configurations = new ArrayList<>();
    private int next;

    public SSLSocketConfigurationGenerator(ConnectionInfo info) {
        if (info != null && info.getCipherSuites() != null) {
            try {
                // Keeps the client's order but drops suites this Java cannot use; if none remain,
                // only the default is tried.
                List<String> supported = Arrays.asList(SSLContext.getDefault().getSupportedSSLParameters().getCipherSuites());
                List<String> offered = new ArrayList<>();
                for (ClientHello.Value suite : info.getCipherSuites()) {
                    if (supported.contains(suite.getName())) {
                        offered.add(suite.getName());
                    }
                }
                if (!offered.isEmpty()) {
                    configurations.add(new SSLSnooper(null, offered.toArray(new String[0])));
                }
            } catch (Exception e) {
                // only the default remains
            }
        }
        configurations.add(new SSLSnooper(null, null));
    }

    public SSLSnooper next(ProxyEvent event) {
        // Only before the first attempt: for a host where the default won before, the default
        // moves to the front.
        if (next == 0 && preferDefault.containsKey(event.getHost())) {
            configurations.add(0, configurations.remove(configurations.size() - 1));
        }
        // Null once every configuration has been handed out.
        return next < configurations.size() ? configurations.get(next++) : null;
    }

    public void markSucceeded(ProxyEvent event) {
        // Remembers the host only when the default succeeded after an earlier configuration was
        // tried.
        if (configurations.get(next - 1).getCipherSuites() == null && next > 1) {
            preferDefault.put(event.getHost(), Boolean.TRUE);
        }
    }

    public void markFailed(ProxyEvent event, SSLSnooper snooper) {
        // A failing default drops the host's preference, so the client's suites lead again next
        // time.
        if (snooper.getCipherSuites() == null) {
            preferDefault.remove(event.getHost());
        }
    }
}
