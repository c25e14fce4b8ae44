package com.xk72.charles.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.xk72.charles.CharlesContext;
import com.xk72.charles.ProxyManager;
import com.xk72.charles.config.LocationPatternConfiguration;
import com.xk72.charles.config.ProxyConfiguration;
import com.xk72.charles.config.RecordingConfiguration;
import com.xk72.charles.gui.GuiTestSupport;
import com.xk72.charles.lib.DefaultLocationMatch;
import com.xk72.net.Location;
import com.xk72.proxy.http.HttpProxyContext;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** The recording's limits and include/exclude lists, through the proxy to a local server. */
class RecordingLimitsTest {

    /**
     * Sends an absolute-URI request, as a proxy expects. Connection: close lets readAllBytes
     * return at the end of the response.
     */
    private static String get(int proxyPort, int port, String query) throws IOException {
        try (Socket s = new Socket(InetAddress.getLoopbackAddress(), proxyPort)) {
            s.getOutputStream().write(("GET http://127.0.0.1:" + port + "/?" + query + " HTTP/1.1\r\nHost: 127.0.0.1:" + port
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            return new String(s.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
        }
    }

    /** A started origin that answers ?n=N&... with N bytes. */
    private static HttpServer origin() throws IOException {
        // Port 0 binds a free port; getAddress() gives the real one.
        HttpServer origin = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        origin.createContext("/", exchange -> {
            String q = exchange.getRequestURI().getQuery();
            // The size sits between "n=" and the first '&': "n=100&i=1" gives 100. A query without
            // '&' throws here, so every request carries an i= part.
            byte[] body = new byte[Integer.parseInt(q.substring(2, q.indexOf('&')))];
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        origin.start();
        return origin;
    }

    @Test
    void sizeLimitDropsOldestAndKeepsNoBodyOverIt() throws Exception {
        HttpServer origin = origin();
        Session session = new Session();
        SessionProxyListener recorder = new SessionProxyListener(session);
        // 250 bytes holds two 100-byte bodies (200). A third makes 300, so the oldest has to go.
        recorder.setLimit(250);
        HttpProxyContext proxy = new HttpProxyContext();
        proxy.addListener(recorder);
        proxy.start(0);
        try {
            int port = origin.getAddress().getPort();
            get(proxy.getPort(), port, "n=100&i=1");
            get(proxy.getPort(), port, "n=100&i=2");
            assertEquals(2, new NodeCollector().collect(new ModelNode[]{session}).size());
            get(proxy.getPort(), port, "n=100&i=3");
            List<Transaction> kept = new NodeCollector().collect(new ModelNode[]{session});
            assertEquals(2, kept.size());
            assertFalse(kept.stream().anyMatch(t -> t.getQuery().endsWith("i=1")));

            // one body over the whole limit still reaches the client but is not recorded
            String response = get(proxy.getPort(), port, "n=300&i=4");
            // The 300 zero bytes follow the headers in full, even though the recording cannot hold
            // them.
            assertTrue(response.endsWith("\r\n\r\n" + "\0".repeat(300)), response);
            kept = new NodeCollector().collect(new ModelNode[]{session});
            // i=2, i=3 and i=4 are kept. The oversized i=4 is kept without its body, so it takes
            // none of the limit and evicts nothing.
            assertEquals(3, kept.size());
            Transaction big = kept.stream().filter(t -> t.getQuery().endsWith("i=4")).findFirst().orElseThrow();
            assertNull(big.getResponseBody());
            assertEquals(300, big.getResponseSize());
        } finally {
            proxy.stop();
            origin.stop(0);
        }
    }

    @Test
    void includeListRecordsOnlyItsEnabledMatchesAndExcludeWins() throws Exception {
        CharlesContext ctx = GuiTestSupport.context();
        RecordingConfiguration cfg = ctx.getConfiguration().getRecordingConfiguration();
        // The configuration belongs to the shared context, so both lists are saved here and
        // restored in finally.
        LocationPatternConfiguration oldInclude = cfg.getIncludeHosts();
        LocationPatternConfiguration oldExclude = cfg.getIgnoreHosts();
        // Only the last field of the location holds a pattern. The results show it is matched
        // against the query, so only queries containing "in" pass.
        DefaultLocationMatch include = new DefaultLocationMatch(new Location(null, "127.0.0.1", null, null, "*in*"));
        cfg.setIncludeHosts(new LocationPatternConfiguration(List.of(include)));
        cfg.setIgnoreHosts(new LocationPatternConfiguration(List.of(new DefaultLocationMatch(new Location(null, null, null, null, "*skip*")))));
        ProxyConfiguration proxyCfg = ctx.getConfiguration().getProxyConfiguration();
        boolean dynamic = proxyCfg.isDynamicHTTPPort();
        boolean socks = proxyCfg.isEnableSOCKSProxy();
        // A dynamic port makes the proxy take a free port, read back through getActualHTTPPort.
        // Both settings are restored in finally.
        proxyCfg.setDynamicHTTPPort(true);
        proxyCfg.setEnableSOCKSProxy(false);
        ProxyManager proxy = new ProxyManager(ctx);
        HttpServer origin = origin();
        try {
            proxy.start();
            int proxyPort = proxy.getActualHTTPPort();
            int port = origin.getAddress().getPort();
            for (String i : new String[]{"in", "out", "in-skip"}) {
                get(proxyPort, port, "n=0&i=" + i);
            }
            // a disabled entry leaves the include list without effect; the exclude list still applies
            include.setEnabled(false);
            for (String i : new String[]{"out2", "in-skip2"}) {
                get(proxyPort, port, "n=0&i=" + i);
            }
            // Sorted so the check does not depend on the order of the recording's tree. "in-skip"
            // and "in-skip2" are missing because the exclude list applies in both phases.
            assertEquals(List.of("n=0&i=in", "n=0&i=out2"), new NodeCollector().collect(new ModelNode[]{proxy.getRecordingSession()})
                    .stream().map(Transaction::getQuery).sorted().collect(Collectors.toList()));
        } finally {
            // the application never stops its proxy; the test does
            java.lang.reflect.Method stop = ProxyManager.class.getDeclaredMethod("stop");
            stop.setAccessible(true);
            stop.invoke(proxy);
            origin.stop(0);
            proxyCfg.setDynamicHTTPPort(dynamic);
            proxyCfg.setEnableSOCKSProxy(socks);
            cfg.setIncludeHosts(oldInclude);
            cfg.setIgnoreHosts(oldExclude);
        }
    }
}
