package com.xk72.charles.repeat;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.HttpServer;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.NodeCollector;
import com.xk72.charles.model.Session;
import com.xk72.charles.model.SessionProxyListener;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.http.HttpProxyContext;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

/** A request recorded through the proxy is sent again through it, N times, and each copy recorded. */
class RepeatEngineTest {
    @Test
    void repeatsRecordedRequestThroughProxy() throws Exception {
        // The origin's handler runs on server threads while the test thread reads, so the list
        // must tolerate both.
        List<String> received = new CopyOnWriteArrayList<>();
        HttpServer origin = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        origin.createContext("/", exchange -> {
            // The body is recorded too, to prove that every repeat resends "hello".
            received.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] body = "ok".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        origin.start();
        Session recording = new Session();
        HttpProxyContext proxy = new HttpProxyContext();
        proxy.addListener(new SessionProxyListener(recording));
        proxy.start(0);
        try {
            int port = origin.getAddress().getPort();
            try (Socket s = new Socket(InetAddress.getLoopbackAddress(), proxy.getPort())) {
                OutputStream out = s.getOutputStream();
                // Content-Length 5 matches "hello". Connection: close ends the read when the
                // response is done.
                out.write(("POST http://127.0.0.1:" + port + "/form?a=1 HTTP/1.1\r\nHost: 127.0.0.1:" + port
                        + "\r\nContent-Type: text/plain\r\nContent-Length: 5\r\nConnection: close\r\n\r\nhello").getBytes(StandardCharsets.ISO_8859_1));
                s.getInputStream().readAllBytes();
            }
            Transaction recorded = waitFor(recording, 1).get(0);

            Session results = new Session();
            RepeatEngine engine = new RepeatEngine(new ModelNode[]{recorded});
            // The repeats go through this proxy, so they reach the same origin.
            engine.proxy = proxy;
            // Three sends in all, no more than two at once.
            engine.setIterations(3);
            engine.setConcurrency(2);
            engine.setSession(results);
            engine.run();

            List<Transaction> repeated = waitFor(results, 3);
            // 4 is the original request plus the three repeats.
            assertEquals(4, received.size());
            for (String r : received) {
                assertEquals("POST /form?a=1 hello", r);
            }
            for (Transaction t : repeated) {
                assertEquals(200, t.getResponseStatus());
                assertEquals("ok", new String(t.getResponseBody(), StandardCharsets.UTF_8));
            }
        } finally {
            proxy.stop();
            origin.stop(0);
        }
    }

    /** The proxy records as the exchange completes, so the transactions are awaited briefly. */
    private static List<Transaction> waitFor(Session session, int count) throws InterruptedException {
        List<Transaction> transactions = null;
        // Up to 100 tries 50 ms apart, about 5 s. A transaction can appear before its response
        // body, so the bodies are awaited too.
        for (int i = 0; i < 100; i++) {
            transactions = new NodeCollector().collect(new ModelNode[]{session});
            if (transactions.size() >= count && transactions.stream().allMatch(t -> t.getResponseBody() != null)) {
                break;
            }
            Thread.sleep(50);
        }
        // Fails with the count last seen, both on timeout and when more than count were recorded.
        assertEquals(count, transactions.size());
        return transactions;
    }
}
