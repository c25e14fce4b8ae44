package com.xk72.proxy;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;
import com.xk72.charles.CharlesContext;
import com.renleto.export.SessionJsonImporter;
import com.xk72.charles.ProxyManager;
import com.xk72.charles.RemoteControlPage;
import com.xk72.charles.config.ClientSSLCertificatesConfiguration;
import com.xk72.charles.config.ClientSSLCertificatesConfiguration.ClientSSLCertificate;
import com.xk72.charles.config.ExternalProxyConfiguration;
import com.xk72.charles.config.ProxyConfiguration;
import com.xk72.charles.config.RemoteControlConfiguration;
import com.xk72.charles.config.ThrottlingConfiguration;
import com.xk72.charles.config.ThrottlingConfiguration$ThrottleSetting;
import com.xk72.charles.gui.GuiTestSupport;
import com.xk72.charles.gui.transaction.general.ClientCertificate;
import com.xk72.charles.lib.DefaultLocationMatch;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.NodeCollector;
import com.xk72.charles.model.Session;
import com.xk72.charles.model.SessionProxyListener;
import com.xk72.charles.model.Transaction;
import com.xk72.charles.ssl.CertificateConfiguration;
import com.xk72.charles.ssl.SSLCertificateStore;
import com.xk72.charles.ssl.SSLCertificateStore$State;
import com.xk72.net.Location;
import com.xk72.proxy.http.HttpProxyContext;
import com.xk72.proxy.websocket.WebSocketMessage;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** SSL proxying, WebSockets, throttling and upstream proxies through a ProxyManager on a real port. */
class ProxyFeaturesTest {
    private static CharlesContext ctx;
    private static ProxyManager proxy;
    private static SSLContext trustsRootCa;
    /** Both origins answer with the request URI they were sent, /big with 10240 bytes. */
    private static HttpServer origin;
    private static HttpsServer tlsOrigin;
    /** Answers a WebSocket upgrade, echoes one frame and closes. */
    private static ServerSocket wsEcho;

    @BeforeAll
    static void start() throws Exception {
        ctx = GuiTestSupport.context();
        trustsRootCa = SSLContext.getInstance("TLS");
        // The client trusts only the proxy's root CA, so a handshake succeeds only against a
        // certificate the proxy issued; a tunnelled origin's own certificate fails.
        trustsRootCa.init(null, trusting(ctx.getSSLManager().getCACertificate()), null);

        InetSocketAddress local = new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);
        origin = HttpServer.create(local, 0);
        origin.createContext("/", ProxyFeaturesTest::answer);
        origin.start();
        tlsOrigin = HttpsServer.create(local, 0);
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        // The TLS origin presents a self-signed certificate that no client here trusts.
        tlsOrigin.setHttpsConfigurator(new HttpsConfigurator(tls(keys, selfSigned(keys), null)));
        tlsOrigin.createContext("/", ProxyFeaturesTest::answer);
        tlsOrigin.start();
        // Loopback only, backlog 5; the echo thread serves one connection at a time.
        wsEcho = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Thread t = new Thread(ProxyFeaturesTest::echoWebSocket);
        // Daemon, so a thread blocked in accept does not keep the JVM alive; closing wsEcho ends
        // its loop.
        t.setDaemon(true);
        t.start();

        ProxyConfiguration cfg = ctx.getConfiguration().getProxyConfiguration();
        boolean dynamic = cfg.isDynamicHTTPPort();
        boolean socks = cfg.isEnableSOCKSProxy();
        // A dynamic port keeps the proxy off any fixed port, and SOCKS stays off; both go back
        // once the proxy has started, so only it sees them.
        cfg.setDynamicHTTPPort(true);
        cfg.setEnableSOCKSProxy(false);
        proxy = new ProxyManager(ctx);
        try {
            proxy.start();
        } finally {
            cfg.setDynamicHTTPPort(dynamic);
            cfg.setEnableSOCKSProxy(socks);
        }
    }

    @AfterAll
    static void stop() throws Exception {
        if (proxy != null) {
            // the application never stops its proxy; the test does, so nothing is left listening
            java.lang.reflect.Method stop = ProxyManager.class.getDeclaredMethod("stop");
            stop.setAccessible(true);
            stop.invoke(proxy);
        }
        if (origin != null) {
            origin.stop(0);
            tlsOrigin.stop(0);
            wsEcho.close();
        }
    }

    private static void answer(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        // /big sends 10240 zero bytes for the throttling test; every other path echoes its URI so
        // tests can tell which request arrived.
        byte[] body = uri.getPath().equals("/big") ? new byte[10240] : uri.toString().getBytes(UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private static TrustManager[] trusting(Certificate certificate) throws Exception {
        KeyStore trust = KeyStore.getInstance("PKCS12");
        // load(null, null) creates an empty in-memory store that holds just this certificate.
        trust.load(null, null);
        trust.setCertificateEntry("ca", certificate);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        return tmf.getTrustManagers();
    }

    /** A self-signed certificate for 127.0.0.1 and localhost, unknown to the client. */
    private static X509Certificate selfSigned(KeyPair keys) throws Exception {
        X500Name name = new X500Name("CN=127.0.0.1");
        long now = System.currentTimeMillis();
        // Serial 1, valid from a day before to a day after now; issuer and subject are the same
        // name.
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.ONE,
                new Date(now - 86400000L), new Date(now + 86400000L), name, keys.getPublic());
        builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName[]{
                new GeneralName(GeneralName.iPAddress, "127.0.0.1"), new GeneralName(GeneralName.dNSName, "localhost")}));
        return new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
    }

    /** A context presenting the key and certificate, trusting peers as trust says (null: the default). */
    private static SSLContext tls(KeyPair keys, Certificate cert, TrustManager[] trust) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        // The key password "x" must match the one given to the KeyManagerFactory.
        ks.setKeyEntry("origin", keys.getPrivate(), "x".toCharArray(), new Certificate[]{cert});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "x".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), trust, null);
        return ssl;
    }

    @SuppressWarnings("deprecation")
    private static void echoWebSocket() {
        while (!wsEcho.isClosed()) {
            // The try closes the socket after one echoed frame, which the client sees as end of
            // stream.
            try (Socket s = wsEcho.accept()) {
                DataInputStream in = new DataInputStream(s.getInputStream());
                String key = null;
                for (String line; !(line = in.readLine()).isEmpty(); ) {
                    if (line.toLowerCase().startsWith("sec-websocket-key:")) {
                        // 18 is the length of "sec-websocket-key:".
                        key = line.substring(18).trim();
                    }
                }
                // The accept value of the WebSocket handshake: SHA-1 of the key with the
                // protocol's fixed GUID appended, in Base64.
                byte[] sha1 = MessageDigest.getInstance("SHA-1").digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(ISO_8859_1));
                OutputStream out = s.getOutputStream();
                out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: "
                        + Base64.getEncoder().encodeToString(sha1) + "\r\n\r\n").getBytes(ISO_8859_1));
                // The first frame byte is skipped; whatever the opcode, the echo goes back as
                // text.
                in.readUnsignedByte();
                // Mask bit dropped; only lengths up to 125 fit this byte, which a short test frame
                // meets.
                byte[] payload = new byte[in.readUnsignedByte() & 0x7f];
                byte[] mask = new byte[4];
                // A client frame carries a 4-byte mask; payload byte i is XORed with mask byte i
                // mod 4.
                in.readFully(mask);
                in.readFully(payload);
                for (int i = 0; i < payload.length; i++) {
                    payload[i] ^= mask[i % 4];
                }
                // 0x81 is a final text frame; server frames go unmasked, so the second byte is
                // just the length.
                out.write(new byte[]{(byte) 0x81, (byte) payload.length});
                out.write(payload);
            } catch (Exception e) {
                // closed
            }
        }
    }

    /** A GET through the proxy on a new client connection; the client trusts only the root CA. */
    private static HttpResponse<String> get(String url) throws Exception {
        // HTTP/1.1 and a new client each call, so no connection is reused between requests.
        HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).sslContext(trustsRootCa)
                .proxy(ProxySelector.of(new InetSocketAddress(InetAddress.getLoopbackAddress(), proxy.getActualHTTPPort()))).build();
        return client.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
    }

    /** The recorded transaction of the path, once complete (the client may see the end first). */
    private static Transaction recorded(String path) throws InterruptedException {
        // Polls 100 × 50 ms, up to 5 seconds.
        for (int i = 0; i < 100; i++) {
            for (Transaction t : new NodeCollector().collect(new ModelNode[]{proxy.getRecordingSession()})) {
                // The session keeps every transaction of the class, so each test needs its own
                // paths; the first complete match wins.
                if (path.equals(t.getPath()) && t.getStatus() == ProxyEventStatus.COMPLETE) {
                    return t;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("not recorded: " + path);
    }

    @Test
    void http2RequestThroughSslProxyingIsRecordedWithPseudoHeaders() throws Exception {
        int port = tlsOrigin.getAddress().getPort();
        ProxyConfiguration cfg = ctx.getConfiguration().getProxyConfiguration();
        // Saved and restored, as the configuration is shared by every test.
        boolean decrypt = cfg.isDecryptSSL();
        DefaultLocationMatch location = new DefaultLocationMatch(new Location("127.0.0.1:" + port));
        cfg.setDecryptSSL(true);
        // Only hosts in the SSL locations are decrypted; others are tunnelled.
        cfg.getSSLLocations().addLocationPattern(location);
        try {
            HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_2).sslContext(trustsRootCa)
                    .proxy(ProxySelector.of(new InetSocketAddress(InetAddress.getLoopbackAddress(), proxy.getActualHTTPPort()))).build();
            HttpResponse<String> response = client.send(HttpRequest.newBuilder(URI.create("https://127.0.0.1:" + port + "/h2"))
                    .POST(HttpRequest.BodyPublishers.ofString("hello")).build(), HttpResponse.BodyHandlers.ofString());
            // The client gets HTTP/2 from the proxy, and the recording keeps its pseudo-headers.
            assertEquals(HttpClient.Version.HTTP_2, response.version());
            assertEquals("/h2", response.body());
            Transaction t = recorded("/h2");
            assertEquals("HTTP/2.0", t.getProtocolVersion());
            assertEquals("POST", t.getRequestHeader().getField(":method"));
            assertEquals("/h2", t.getRequestHeader().getField(":path"));
            assertEquals("hello", new String(t.getRequestBody(), UTF_8));
        } finally {
            cfg.getSSLLocations().removeLocationPattern(location);
            cfg.setDecryptSSL(decrypt);
        }
    }

    @Test
    void sslProxiedRequestVerifiesAgainstRootCaAndIsRecordedDecrypted() throws Exception {
        int port = tlsOrigin.getAddress().getPort();
        String url = "https://127.0.0.1:" + port + "/secure";
        ProxyConfiguration cfg = ctx.getConfiguration().getProxyConfiguration();
        boolean decrypt = cfg.isDecryptSSL();
        DefaultLocationMatch location = new DefaultLocationMatch(new Location("127.0.0.1:" + port));
        cfg.setDecryptSSL(true);
        try {
            // host not selected: tunnelled, so the client meets the origin's own certificate
            assertThrows(SSLHandshakeException.class, () -> get(url));
            cfg.getSSLLocations().addLocationPattern(location);
            // With the host added, the proxy presents a certificate from its root CA, which the
            // client trusts.
            assertEquals("/secure", get(url).body());
            Transaction t = recorded("/secure");
            assertEquals("https", t.getProtocol());
            assertEquals("/secure", new String(t.getResponseBody(), UTF_8));
            assertNotNull(t.getSslDuration(), "TLS handshake time");
        } finally {
            cfg.getSSLLocations().removeLocationPattern(location);
            cfg.setDecryptSSL(decrypt);
        }
    }

    @Test
    void originAskingForClientCertificateGetsTheConfiguredOne() throws Exception {
        // the certificate, stored as the client certificates panel stores it
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        X509Certificate mine = selfSigned(keys);
        SSLCertificateStore store = ctx.getSSLManager().getCertificateStore();
        // A store is created only when it is not already unlocked.
        if (store.getState() != SSLCertificateStore$State.UNLOCKED) {
            store.create("secret".toCharArray());
        }
        CertificateConfiguration chosen = new CertificateConfiguration();
        // The configuration refers to the certificate by the name the store gives it.
        chosen.setStoreAlias(store.findCertificate(new ClientCertificate(null, mine, keys.getPrivate(), new Certificate[]{mine})).getName());
        // the origin completes a handshake only with that certificate
        HttpsServer needsCert = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The origin presents and trusts only mine, so the handshake completes only if the proxy
        // sends that certificate.
        needsCert.setHttpsConfigurator(new HttpsConfigurator(tls(keys, mine, trusting(mine))) {
            @Override
            public void configure(HttpsParameters params) {
                SSLParameters ssl = getSSLContext().getDefaultSSLParameters();
                // Need, not want: a handshake without a client certificate fails.
                ssl.setNeedClientAuth(true);
                params.setSSLParameters(ssl);
            }
        });
        needsCert.createContext("/", ProxyFeaturesTest::answer);
        needsCert.start();
        int port = needsCert.getAddress().getPort();
        ClientSSLCertificatesConfiguration clients = ctx.getConfiguration().getClientSSLCertificatesConfiguration();
        List<ClientSSLCertificate> old = clients.getCertificates();
        ClientSSLCertificate configured = new ClientSSLCertificate();
        configured.setCertificate(chosen);
        // The certificate applies to this origin's host and port only.
        configured.setLocation(new Location("127.0.0.1:" + port));
        ProxyConfiguration cfg = ctx.getConfiguration().getProxyConfiguration();
        boolean decrypt = cfg.isDecryptSSL();
        DefaultLocationMatch location = new DefaultLocationMatch(new Location("127.0.0.1:" + port));
        cfg.setDecryptSSL(true);
        cfg.getSSLLocations().addLocationPattern(location);
        clients.setCertificates(List.of(configured));
        try {
            assertEquals("/cert", get("https://127.0.0.1:" + port + "/cert").body());
        } finally {
            // Everything is undone in finally, the store entry included, so later tests meet the
            // configuration as before.
            clients.setCertificates(old);
            store.removeCertificate(chosen.getStoreAlias());
            cfg.getSSLLocations().removeLocationPattern(location);
            cfg.setDecryptSSL(decrypt);
            needsCert.stop(0);
        }
    }

    @Test
    @SuppressWarnings("deprecation")
    void webSocketEchoIsRecordedAsMessages() throws Exception {
        int port = wsEcho.getLocalPort();
        try (Socket s = new Socket(InetAddress.getLoopbackAddress(), proxy.getActualHTTPPort())) {
            OutputStream out = s.getOutputStream();
            // Absolute URI, as a plain HTTP proxy request to the proxy's port.
            out.write(("GET http://127.0.0.1:" + port + "/ws HTTP/1.1\r\nHost: 127.0.0.1:" + port + "\r\nUpgrade: websocket\r\n"
                    + "Connection: Upgrade\r\nSec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\nSec-WebSocket-Version: 13\r\n\r\n").getBytes(ISO_8859_1));
            // Written before the 101 is read; 0x84 is the mask bit with length 4, and the payload
            // is masked with 1, 2, 3, 4 as a client frame must be.
            out.write(new byte[]{(byte) 0x81, (byte) 0x84, 1, 2, 3, 4, 'p' ^ 1, 'i' ^ 2, 'n' ^ 3, 'g' ^ 4});
            DataInputStream in = new DataInputStream(s.getInputStream());
            String status = in.readLine();
            assertTrue(status.startsWith("HTTP/1.1 101"), status);
            while (!in.readLine().isEmpty()) {
                // headers
            }
            // Two header bytes, then the four payload bytes of the echo.
            byte[] echo = new byte[6];
            in.readFully(echo);
            assertEquals("ping", new String(echo, 2, 4, ISO_8859_1));
            // The echo server closes after one frame.
            assertEquals(-1, in.read());
        }
        List<WebSocketMessage> messages = recorded("/ws").getWebSocketMessages();
        // Both directions are recorded, client first, each as the text "ping".
        assertEquals(2, messages.size());
        assertEquals(WebSocketMessage.Source.CLIENT, messages.get(0).getSource());
        assertEquals(WebSocketMessage.Source.SERVER, messages.get(1).getSource());
        for (WebSocketMessage m : messages) {
            assertEquals(WebSocketMessage.Type.TEXT, m.getType());
            assertEquals("ping", m.getStringContent());
        }
    }

    @Test
    void throttledTransferIsSlowerThanUnthrottled() throws Exception {
        String url = "http://127.0.0.1:" + origin.getAddress().getPort() + "/big";
        ThrottlingConfiguration throttling = ctx.getConfiguration().getThrottlingConfiguration();
        // Saved so finally can restore it.
        ThrottlingConfiguration$ThrottleSetting old = throttling.getSetting();
        // 80 kbps down is 10240 bytes a second: the body alone takes a second
        throttling.setSetting(new ThrottlingConfiguration$ThrottleSetting(80, 0, 100, 1500));
        try {
            proxy.setThrottling(true);
            long start = System.nanoTime();
            assertEquals(10240, get(url).body().length());
            long throttled = (System.nanoTime() - start) / 1000000;
            // Off before the second request, so the same transfer is measured unthrottled.
            proxy.setThrottling(false);
            start = System.nanoTime();
            assertEquals(10240, get(url).body().length());
            long unthrottled = (System.nanoTime() - start) / 1000000;
            // At least the one second the body needs at 10240 bytes a second, and the unthrottled
            // run under a third of that.
            assertTrue(throttled >= 1000 && unthrottled < throttled / 3, throttled + " ms throttled, " + unthrottled + " ms not");
        } finally {
            proxy.setThrottling(false);
            throttling.setSetting(old);
        }
    }

    @Test
    void upstreamProxyIsUsedExceptForBypassedHosts() throws Exception {
        // the upstream is a second proxy of the engine, recording what it is sent
        Session seen = new Session();
        HttpProxyContext upstreamProxy = new HttpProxyContext();
        upstreamProxy.addListener(new SessionProxyListener(seen));
        // Started on port 0; the actual port is read back with getPort.
        upstreamProxy.start(0);
        ExternalProxyConfiguration ext = ctx.getConfiguration().getExternalProxyConfiguration();
        ProxyConfiguration cfg = ctx.getConfiguration().getProxyConfiguration();
        boolean enabled = ext.isEnabled();
        boolean bypassLocalhost = ext.isAlwaysBypassLocalhost();
        boolean decrypt = cfg.isDecryptSSL();
        // The prior settings, all restored in finally.
        List<String> bypass = ext.getBypassDomains();
        ProxyEntry oldHttp = ext.getConfiguration("http");
        ProxyEntry oldHttps = ext.getConfiguration("https");
        ProxyEntry upstream = new ProxyEntry();
        upstream.setHost("127.0.0.1");
        upstream.setPort(upstreamProxy.getPort());
        ext.setConfiguration("http", upstream);
        ext.setConfiguration("https", upstream);
        // Otherwise localhost would skip the upstream and nothing would be seen there.
        ext.setAlwaysBypassLocalhost(false);
        ext.setBypassDomains(List.of("127.0.0.1"));
        ext.setEnabled(true);
        int port = origin.getAddress().getPort();
        int tls = tlsOrigin.getAddress().getPort();
        // The https request is decrypted for localhost on the TLS port; the upstream still sees
        // only its CONNECT.
        DefaultLocationMatch location = new DefaultLocationMatch(new Location("localhost:" + tls));
        cfg.setDecryptSSL(true);
        cfg.getSSLLocations().addLocationPattern(location);
        try {
            assertEquals("/up", get("http://localhost:" + port + "/up").body());
            assertEquals("/ups", get("https://localhost:" + tls + "/ups").body());
            assertEquals("/direct", get("http://127.0.0.1:" + port + "/direct").body());
            Set<String> sent = new HashSet<>();
            for (Transaction t : new NodeCollector().collect(new ModelNode[]{seen})) {
                sent.add(t.getMethod() + " " + t.getHost() + ":" + t.getPort());
            }
            // The upstream sees a GET for plain http, a CONNECT for https, and nothing for the
            // bypassed host.
            assertEquals(Set.of("GET localhost:" + port, "CONNECT localhost:" + tls), sent);
        } finally {
            cfg.getSSLLocations().removeLocationPattern(location);
            cfg.setDecryptSSL(decrypt);
            ext.setEnabled(enabled);
            ext.setBypassDomains(bypass);
            ext.setAlwaysBypassLocalhost(bypassLocalhost);
            ext.setConfiguration("http", oldHttp);
            ext.setConfiguration("https", oldHttps);
            upstreamProxy.stop();
        }
    }

    @Test
    void controlPageStopsRecordingAndItsDownloadReimports() throws Exception {
        RemoteControlConfiguration remote = ctx.getConfiguration().getRemoteControlConfiguration();
        String control = "http://" + RemoteControlPage.CONTROL_HOST;
        String site = "http://127.0.0.1:" + origin.getAddress().getPort();
        remote.setEnabled(true);
        try {
            // The control page links the switch that turns recording off.
            assertTrue(get(control + "/").body().contains("/?recording=off"));
            get(site + "/before");
            // Waits until /before is recorded, so switching recording off cannot overtake it.
            recorded("/before");
            get(control + "/?recording=off");
            get(site + "/after");
            File file = File.createTempFile("session", ".chlsj");
            Files.writeString(file.toPath(), get(control + "/session.chlsj").body());
            Set<String> paths = new HashSet<>();
            for (Transaction t : new NodeCollector().collect(new ModelNode[]{new SessionJsonImporter().importSession(file, null)})) {
                paths.add(t.getPath());
            }
            // The download holds what was recorded before the switch and nothing after.
            assertTrue(paths.contains("/before") && !paths.contains("/after"), paths.toString());
        } finally {
            get(control + "/?recording=on");
            remote.setEnabled(false);
        }
    }

    @Test
    void certsHostAnswersWithTheRootCertificate() throws Exception {
        HttpResponse<String> r = get("http://" + RemoteControlPage.CERTS_HOST + "/ssl");
        assertEquals("application/x-x509-ca-cert", r.headers().firstValue("Content-Type").orElse(null));
        // The body is the stored root certificate file, character for character.
        assertEquals(Files.readString(ctx.getSSLManager().getCACertificateFile().toPath()), r.body());
    }

    @Test
    void transparentRequestToTheProxyItselfIsRefused() throws Exception {
        ProxyConfiguration cfg = ctx.getConfiguration().getProxyConfiguration();
        boolean transparent = cfg.isTransparentProxy();
        cfg.setTransparentProxy(true);
        // Reloaded so the running proxy picks up the change.
        proxy.reloadConfiguration();
        int port = proxy.getActualHTTPPort();
        try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
            // A hang fails after 10 seconds instead of blocking the run.
            s.setSoTimeout(10000);
            // Origin-form request whose Host is the proxy's own port, so forwarding it would reach
            // the proxy again; Connection: close lets readAllBytes end.
            s.getOutputStream().write(("GET /loop HTTP/1.1\r\nHost: 127.0.0.1:" + port + "\r\nConnection: close\r\n\r\n").getBytes(ISO_8859_1));
            String response = new String(s.getInputStream().readAllBytes(), ISO_8859_1);
            assertTrue(response.startsWith("HTTP/1.1 403"), response);
        } finally {
            cfg.setTransparentProxy(transparent);
            // Reloaded again so the restored setting is live for later tests.
            proxy.reloadConfiguration();
        }
    }
}
