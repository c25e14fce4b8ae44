package com.xk72.charles.repeat;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.ProxyManager;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.NodeCollector;
import com.xk72.charles.model.Session;
import com.xk72.charles.model.SessionProxyListener;
import com.xk72.charles.model.Transaction;
import com.xk72.charles.model.TransactionUtils;
import com.xk72.proxy.Fields;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.ProxyListener;
import com.xk72.proxy.context.ProxyContext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Sends recorded requests again through the running proxy, as a client would, so the tools apply
 * and the proxy records each exchange. Iterations run at most {@code concurrency} at a time; the
 * request delay falls between the requests of one iteration, the repeat delay between the
 * iterations a worker runs. Results go to the session set, else to the session of the first
 * request.
 */
public class RepeatEngine implements Runnable {
    private static final Logger logger = Logger.getLogger(RepeatEngine.class.getName());
    /**
     * Compared in lower case; these describe the recorded connection, and each resent request sets
     * its own Connection: close.
     */
    private static final Set<String> HOP_HEADERS = Set.of("connection", "proxy-connection", "keep-alive",
            "transfer-encoding", "te", "upgrade");

    private final List<Transaction> transactions;
    /**
     * Both default to one; the delays default to zero, which means no pause.
     */
    private int iterations = 1, concurrency = 1;
    private int minRequestDelay, maxRequestDelay, minRepeatDelay, maxRepeatDelay;
    private Session session;
    /** The proxy sent through; null is the application's proxy. */
    ProxyContext proxy;
    /**
     * Local ports of the sockets opened here; the recorder passes on only events whose client port
     * is in this set.
     */
    private final Set<Integer> clientPorts = ConcurrentHashMap.newKeySet();

    /**
     * The collected order is the order each iteration sends in.
     */
    public RepeatEngine(ModelNode[] nodes) {
        transactions = new NodeCollector().collect(nodes);
    }

    public int getRequestCount() {
        return transactions.size();
    }

    /**
     * Zero or less sends nothing: one worker still starts and finds no iteration to claim.
     */
    public void setIterations(int iterations) {
        this.iterations = iterations;
    }

    /**
     * Capped at the iteration count and raised to at least one when threads are made.
     */
    public void setConcurrency(int concurrency) {
        this.concurrency = concurrency;
    }

    /**
     * Delays are milliseconds; when the max is not above the min, the min is used exactly.
     */
    public void setMinRequestDelay(int minRequestDelay) {
        this.minRequestDelay = minRequestDelay;
    }

    public void setMaxRequestDelay(int maxRequestDelay) {
        this.maxRequestDelay = maxRequestDelay;
    }

    public void setMinRepeatDelay(int minRepeatDelay) {
        this.minRepeatDelay = minRepeatDelay;
    }

    public void setMaxRepeatDelay(int maxRepeatDelay) {
        this.maxRepeatDelay = maxRepeatDelay;
    }

    /**
     * Null files results into the session of the first request, if it has one.
     */
    public void setSession(Session session) {
        this.session = session;
    }

    /** Starts sending in the background and returns at once. */
    public void execute() {
        // A daemon, so unfinished sending does not keep the JVM alive.
        Thread thread = new Thread(this, "重复");
        thread.setDaemon(true);
        thread.start();
    }

    /** Sends every iteration and returns when all are answered. */
    public void run() {
        if (transactions.isEmpty()) {
            return;
        }
        // Null when the first request has no Session above it; then no recorder is added.
        Session target = session != null ? session : sessionOf(transactions.get(0));
        // The manager is used only when no proxy is set; otherwise it stays null and the proxy is
        // used.
        ProxyManager manager = proxy == null ? CharlesContext.getInstance().getProxyManager() : null;
        // The recording already files into its own session; any other session gets its own recorder
        // for the connections opened here.
        ProxyListener recorder = null;
        if (target != null && (manager == null || manager.getRecordingSession() != target)) {
            recorder = recorderFor(target);
            if (manager != null) {
                manager.addProxyListener(recorder);
            } else {
                proxy.addListener(recorder);
            }
        }
        // Requests go to this port on loopback.
        int port = manager != null ? manager.getActualHTTPPort() : proxy.getPort();
        // Each worker claims an iteration by decrementing; it may go below zero once all are
        // claimed. With 5 iterations and 2 workers, the split between them is not fixed.
        AtomicInteger remaining = new AtomicInteger(iterations);
        // Concurrency 4 with 2 iterations gives 2 workers; concurrency 0 gives 1.
        Thread[] workers = new Thread[Math.max(1, Math.min(concurrency, iterations))];
        for (int i = 0; i < workers.length; i++) {
            workers[i] = new Thread(() -> {
                boolean first = true;
                while (remaining.getAndDecrement() > 0) {
                    // The repeat delay comes only between a worker's iterations, never before its
                    // first.
                    if (!first) {
                        pause(minRepeatDelay, maxRepeatDelay);
                    }
                    first = false;
                    for (int r = 0; r < transactions.size(); r++) {
                        if (r > 0) {
                            pause(minRequestDelay, maxRequestDelay);
                        }
                        // A failed send is logged and the loop goes on with the next request.
                        send(transactions.get(r), port);
                    }
                }
            }, "重复 " + (i + 1));
            workers[i].start();
        }
        for (Thread worker : workers) {
            try {
                // After an interrupt the flag is set again, so any later joins throw at once and
                // are not waited on.
                worker.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // Removed only after the joins, so it stays registered while any send can still be
        // running.
        if (recorder != null) {
            if (manager != null) {
                manager.removeProxyListener(recorder);
            } else {
                proxy.removeListener(recorder);
            }
        }
    }

    /**
     * Walks up the parents; null when no Session is above the node.
     */
    private static Session sessionOf(ModelNode node) {
        while (node != null && !(node instanceof Session)) {
            node = node.getParent();
        }
        return (Session) node;
    }

    /** Records into the session only the exchanges of the connections opened here. */
    private ProxyListener recorderFor(Session target) {
        SessionProxyListener recorder = new SessionProxyListener(target);
        // A listener proxy so every callback is filtered by client port before it reaches the
        // SessionProxyListener.
        return (ProxyListener) Proxy.newProxyInstance(ProxyListener.class.getClassLoader(), new Class<?>[]{ProxyListener.class},
                (p, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        // Identity equals and hashCode, so removing the listener finds this exact
                        // instance.
                        return method.getName().equals("equals") ? p == args[0] : method.getName().equals("hashCode") ? System.identityHashCode(p) : "RepeatRecorder";
                    }
                    // The event is taken to be the first argument; calls that fail the check are
                    // dropped and return null.
                    if (args[0] instanceof ProxyEvent && clientPorts.contains(((ProxyEvent) args[0]).getClientPort())) {
                        try {
                            method.invoke(recorder, args);
                        } catch (InvocationTargetException e) {
                            // Rethrows the listener's own exception rather than the reflection
                            // wrapper.
                            throw e.getCause();
                        }
                    }
                    return null;
                });
    }

    private static void pause(int min, int max) {
        // Inclusive of max: min 100 and max 300 pick from 100 to 300.
        int delay = max > min ? ThreadLocalRandom.current().nextInt(min, max + 1) : min;
        // A zero or negative delay does not sleep; an interrupt ends the sleep early and sets the
        // flag again.
        if (delay > 0) {
            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void send(Transaction t, int port) {
        boolean https = "https".equalsIgnoreCase(t.getProtocol());
        // A recorded port of zero or less means the scheme's default.
        int remotePort = t.getPort() > 0 ? t.getPort() : https ? 443 : 80;
        // The connection is to the proxy, not the remote host, so the proxy's tools see the
        // request.
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
            // Added before any byte is sent, so the recorder accepts events from the first one.
            clientPorts.add(socket.getLocalPort());
            // Two minutes; a stalled reply ends in a timeout that is logged like any other
            // failure.
            socket.setSoTimeout(120000);
            Socket channel = socket;
            if (https) {
                OutputStream out = socket.getOutputStream();
                String authority = t.getHost() + ":" + remotePort;
                out.write(("CONNECT " + authority + " HTTP/1.1\r\nHost: " + authority + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                // Consumes the whole reply head, so the TLS handshake starts right after the blank
                // line.
                String status = readHead(socket.getInputStream());
                // Any 2xx is accepted, e.g. "HTTP/1.1 200 Connection established".
                if (!status.matches("HTTP/\\S+ 2\\d\\d.*")) {
                    throw new IOException("CONNECT " + authority + ": " + status);
                }
                // Layered on the tunnel socket; the host name is given for SNI and for checking
                // the certificate.
                SSLSocket ssl = (SSLSocket) sslContext().getSocketFactory().createSocket(socket, t.getHost(), remotePort, false);
                SSLParameters params = ssl.getSSLParameters();
                // Checks that the certificate names the host, not just that it chains to a trusted
                // root.
                params.setEndpointIdentificationAlgorithm("HTTPS");
                ssl.setSSLParameters(params);
                ssl.startHandshake();
                channel = ssl;
            }
            OutputStream out = channel.getOutputStream();
            out.write(requestBytes(t, https));
            out.flush();
            // The proxy closes after the response (Connection: close); it records what passed.
            channel.getInputStream().transferTo(OutputStream.nullOutputStream());
        } catch (IOException e) {
            logger.log(Level.WARNING, "重复 " + t.toURL() + " 失败: " + e, e);
            // The error is shown only when sending through the application's proxy.
            if (proxy == null) {
                CharlesContext.getInstance().error("重复失败", t.toURL() + ": " + e.getMessage());
            }
        }
    }

    /** The status line of a CONNECT reply, its header lines read and dropped. */
    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        String first = null;
        int c;
        // Reads one byte at a time so nothing after the head is taken from the stream the TLS
        // layer reads next.
        while ((c = in.read()) != -1) {
            if (c == '\n') {
                // trim also drops the carriage return before the newline.
                String s = line.toString(StandardCharsets.ISO_8859_1).trim();
                line.reset();
                if (first == null) {
                    first = s;
                } else if (s.isEmpty()) {
                    return first;
                }
            } else {
                line.write(c);
            }
        }
        // The stream ended before the blank line that ends the head.
        throw new IOException("代理关闭了连接");
    }

    /** The request as sent to a proxy: absolute URL for http, origin form inside a tunnel; HTTP/2 as HTTP/1.1. */
    static byte[] requestBytes(Transaction t, boolean tunnelled) {
        Fields fields = t.getRequestHeader() != null ? t.getRequestHeader().clone() : new Fields();
        byte[] body = t.getRequestBody();
        // Adjusts the length and encoding headers in these fields to the body that is sent.
        TransactionUtils.fitBodyHeaders(fields, t.getMethod(), body, t.isRequestBodyDecoded());
        // Anything but HTTP/1.0, HTTP/2 included, goes as HTTP/1.1, since the request is written
        // as text.
        String version = "HTTP/1.0".equals(t.getProtocolVersion()) ? "HTTP/1.0" : "HTTP/1.1";
        String file = t.getFile() == null || t.getFile().isEmpty() ? "/" : t.getFile();
        String target = tunnelled ? file : t.getProtocol() + "://" + t.getHost() + (t.getPort() > 0 ? ":" + t.getPort() : "") + file;
        StringBuilder head = new StringBuilder(t.getMethod()).append(' ').append(target).append(' ').append(version).append("\r\n");
        boolean hasHost = false;
        for (int i = 0; i < fields.getFieldCount(); i++) {
            String name = fields.getFieldName(i);
            String lower = name.toLowerCase();
            // Names starting with a colon are HTTP/2 pseudo-headers, which HTTP/1.1 does not
            // allow.
            if (name.startsWith(":") || HOP_HEADERS.contains(lower)) {
                continue;
            }
            hasHost |= lower.equals("host");
            String value = fields.getFieldValue(i);
            head.append(name).append(": ").append(value == null ? "" : value).append("\r\n");
        }
        // HTTP/1.1 needs a Host header; it comes from the fields when they give one, else from the
        // recorded host and port.
        if (!hasHost) {
            String host = fields.getHost();
            head.append("Host: ").append(host != null ? host : t.getHost() + (t.getPort() > 0 ? ":" + t.getPort() : "")).append("\r\n");
        }
        // Makes the proxy close after the response, which is what ends the read in send.
        head.append("Connection: close\r\n\r\n");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // ISO-8859-1 writes each character of the head as one byte.
        out.writeBytes(head.toString().getBytes(StandardCharsets.ISO_8859_1));
        if (body != null) {
            // The body goes as recorded, right after the blank line.
            out.writeBytes(body);
        }
        return out.toByteArray();
    }

    /** Trusts what the JVM trusts, and certificates the proxy signs with its root when SSL proxying. */
    private static SSLContext sslContext() throws IOException {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null key store means the JVM's default trusted certificates.
            tmf.init((KeyStore) null);
            X509TrustManager system = (X509TrustManager) tmf.getTrustManagers()[0];
            // The custom root from the store when one is set and readable, else the built-in root.
            X509Certificate root = CharlesContext.getInstance().getSSLManager().getCACertificate();
            X509TrustManager trust = new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    system.checkClientTrusted(chain, authType);
                }

                public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    try {
                        system.checkServerTrusted(chain, authType);
                    } catch (CertificateException e) {
                        try {
                            for (int i = 0; i < chain.length - 1; i++) {
                                chain[i].verify(chain[i + 1].getPublicKey());
                            }
                            chain[chain.length - 1].verify(root.getPublicKey());
                            chain[0].checkValidity();
                        } catch (Exception notOurs) {
                            // Any fallback failure, a null root included, rethrows the JVM's own
                            // rejection.
                            throw e;
                        }
                    }
                }

                public X509Certificate[] getAcceptedIssuers() {
                    return system.getAcceptedIssuers();
                }
            };
            SSLContext context = SSLContext.getInstance("TLS");
            // No key managers, so no client certificate is offered on these connections.
            context.init(null, new TrustManager[]{trust}, null);
            return context;
        } catch (Exception e) {
            throw new IOException("无法建立 SSL: " + e.getMessage(), e);
        }
    }
}
