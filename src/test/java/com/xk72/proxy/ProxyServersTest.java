package com.xk72.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.NodeCollector;
import com.xk72.charles.model.Session;
import com.xk72.charles.model.SessionProxyListener;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.http.HttpProxyContext;
import com.xk72.proxy.socks.server.SOCKSProxyServer;
import com.xk72.proxy.transparent.TransparentProxyServer;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Each proxy server relays to local servers on 127.0.0.1. */
class ProxyServersTest {
    private HttpServer origin;
    private ServerSocket echo;

    @BeforeEach
    void startServers() throws IOException {
        // Port 0 lets the system pick a free port, and backlog 0 takes the system default, so
        // tests never clash over a fixed port.
        origin = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        origin.createContext("/", exchange -> {
            byte[] body = "hello".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        origin.start();
        // This echo server accepts one connection only, so each test may open at most one socket
        // to it; @BeforeEach gives every test a new one.
        echo = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        // transferTo echoes bytes back until the client closes its side.
        Thread t = new Thread(() -> {
            try (Socket s = echo.accept()) {
                s.getInputStream().transferTo(s.getOutputStream());
            } catch (IOException e) {
                // closed
            }
        });
        // Daemon, so an accept still blocked at the end cannot keep the JVM alive; closing echo in
        // stopServers makes accept throw, and the catch ends the thread.
        t.setDaemon(true);
        t.start();
    }

    @AfterEach
    void stopServers() throws IOException {
        origin.stop(0);
        echo.close();
    }

    /**
     * readAllBytes returns only when the server closes the connection, so every request sent here
     * must carry "Connection: close" or the call blocks.
     */
    private static String exchange(int port, String request) throws IOException {
        try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
            s.getOutputStream().write(request.getBytes(StandardCharsets.ISO_8859_1));
            return new String(s.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
        }
    }

    private static void assertEchoes(Socket s) throws IOException {
        s.getOutputStream().write("ping".getBytes(StandardCharsets.ISO_8859_1));
        byte[] reply = new byte[4];
        // readFully waits for exactly four bytes, where a single read may return fewer.
        new DataInputStream(s.getInputStream()).readFully(reply);
        assertEquals("ping", new String(reply, StandardCharsets.ISO_8859_1));
    }

    @Test
    void httpProxyReturnsBodyAndRecordsTransaction() throws Exception {
        Session session = new Session();
        HttpProxyContext proxy = new HttpProxyContext();
        proxy.addListener(new SessionProxyListener(session));
        proxy.start(0);
        try {
            int port = origin.getAddress().getPort();
            // Absolute-form request line, as a client sends to a forward proxy.
            String response = exchange(proxy.getPort(), "GET http://127.0.0.1:" + port + "/a?b=1 HTTP/1.1\r\nHost: 127.0.0.1:" + port + "\r\nConnection: close\r\n\r\n");
            assertTrue(response.startsWith("HTTP/1.1 200"), response);
            assertTrue(response.endsWith("hello"), response);
            List<Transaction> recorded = new NodeCollector().collect(new ModelNode[]{session});
            assertEquals(1, recorded.size());
            // The recorded path leaves out the query "?b=1".
            assertEquals("/a", recorded.get(0).getPath());
            assertEquals("hello", new String(recorded.get(0).getResponseBody(), StandardCharsets.UTF_8));
        } finally {
            proxy.stop();
        }
    }

    @Test
    void connectTunnelRelays() throws Exception {
        HttpProxyContext proxy = new HttpProxyContext();
        proxy.start(0);
        try (Socket s = new Socket(InetAddress.getLoopbackAddress(), proxy.getPort())) {
            s.getOutputStream().write(("CONNECT 127.0.0.1:" + echo.getLocalPort() + " HTTP/1.1\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            // Reading exactly this many bytes leaves any tunnelled data for assertEchoes; this
            // assumes the proxy's reply has no further header lines.
            byte[] reply = new byte["HTTP/1.1 200 Connection established\r\n\r\n".length()];
            new DataInputStream(s.getInputStream()).readFully(reply);
            assertTrue(new String(reply, StandardCharsets.ISO_8859_1).startsWith("HTTP/1.1 200"));
            assertEchoes(s);
        } finally {
            proxy.stop();
        }
    }

    @Test
    void socks5Relays() throws Exception {
        SOCKSProxyServer proxy = new SOCKSProxyServer();
        proxy.start(0);
        try (Socket s = new Socket(InetAddress.getLoopbackAddress(), proxy.getPort())) {
            OutputStream out = s.getOutputStream();
            InputStream in = s.getInputStream();
            // SOCKS5 greeting: version 5, one method offered, method 0 (no authentication). The
            // server must answer 5, 0 to pick it.
            out.write(new byte[]{5, 1, 0});
            assertEquals(5, in.read());
            assertEquals(0, in.read());
            int port = echo.getLocalPort();
            out.write(new byte[]{5, 1, 0, 1, 127, 0, 0, 1, (byte) (port >> 8), (byte) port});
            // A reply with an IPv4 bound address is 10 bytes: version, status, reserved, type,
            // four address bytes and two port bytes. Status 0 means success.
            byte[] reply = new byte[10];
            new DataInputStream(in).readFully(reply);
            assertEquals(0, reply[1]);
            assertEchoes(s);
        } finally {
            proxy.stop();
        }
    }

    @Test
    void transparentProxyServesBarePath() throws Exception {
        TransparentProxyServer proxy = new TransparentProxyServer();
        proxy.start(0);
        try {
            // Origin-form path only: the target comes from the Host header.
            String response = exchange(proxy.getPort(), "GET /x HTTP/1.1\r\nHost: 127.0.0.1:" + origin.getAddress().getPort() + "\r\nConnection: close\r\n\r\n");
            assertTrue(response.startsWith("HTTP/1.1 200"), response);
            assertTrue(response.endsWith("hello"), response);
        } finally {
            proxy.stop();
        }
    }
}
