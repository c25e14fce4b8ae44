package com.xk72.charles.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.xk72.proxy.http.HttpProxyContext;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The recording size limit, through the proxy to a local server. */
class RecordingLimitsTest {

    private static String get(int proxyPort, int port, String query) throws IOException {
        try (Socket s = new Socket(InetAddress.getLoopbackAddress(), proxyPort)) {
            s.getOutputStream().write(("GET http://127.0.0.1:" + port + "/?" + query + " HTTP/1.1\r\nHost: 127.0.0.1:" + port
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            return new String(s.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
        }
    }

    @Test
    void sizeLimitDropsOldestAndKeepsNoBodyOverIt() throws Exception {
        // the origin answers ?n=N with N bytes
        HttpServer origin = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        origin.createContext("/", exchange -> {
            String q = exchange.getRequestURI().getQuery();
            byte[] body = new byte[Integer.parseInt(q.substring(2, q.indexOf('&')))];
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        origin.start();
        Session session = new Session();
        SessionProxyListener recorder = new SessionProxyListener(session);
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
            assertTrue(response.endsWith("\r\n\r\n" + "\0".repeat(300)), response);
            kept = new NodeCollector().collect(new ModelNode[]{session});
            assertEquals(3, kept.size());
            Transaction big = kept.stream().filter(t -> t.getQuery().endsWith("i=4")).findFirst().orElseThrow();
            assertNull(big.getResponseBody());
            assertEquals(300, big.getResponseSize());
        } finally {
            proxy.stop();
            origin.stop(0);
        }
    }
}
