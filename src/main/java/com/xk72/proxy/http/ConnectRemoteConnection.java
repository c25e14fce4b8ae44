package com.xk72.proxy.http;

import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.WritableInputReader;
import com.xk72.proxy.context.ProxyContext;
import com.xk72.proxy.io.InputReader;
import com.xk72.proxy.io.OutputWriter;

import java.io.BufferedOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * The proxy's connection to a remote server (or to the upstream proxy that reaches it), kept for
 * the following requests of the same client while they go to the same place.
 */
public class ConnectRemoteConnection extends WritableInputReader {
    protected final ProxyContext context;
    protected InputStream plainInput;
    protected OutputStream plainOutput;
    /**
     * Starts closed so that the first request always connects.
     */
    protected boolean closed = true;
    private ConnectionInfo connectionInfo;
    private String host;
    private int port;
    /** An upstream HTTP proxy takes plain requests with the absolute URL. */
    private ProxyContext.Upstream httpProxy;

    public ConnectRemoteConnection(ProxyContext context) {
        // The sockets and streams stay null until openConnection fills them.
        super(null, null, null, null);
        this.context = context;
    }

    public ConnectionInfo getConnectionInfo() {
        return connectionInfo;
    }

    public boolean isSslConnection() {
        return false;
    }

    /** Whether plain requests go to an upstream HTTP proxy, needing the absolute URL. */
    public final ProxyContext.Upstream getHttpProxy() {
        return httpProxy;
    }

    public void connect(ProxyEvent event, ConnectionInfo info) {
        this.connectionInfo = info;
        openConnection(event);
    }

    protected boolean isSecureEvent(ProxyEvent event) {
        // CONNECT requests count as secure and pick the "https" upstream.
        return "CONNECT".equalsIgnoreCase(event.getMethod());
    }

    public boolean needsReconnect(ProxyEvent event) {
        // Reconnects when closed, on another host (case-insensitive) or port, or with no socket
        // yet. A remote address set by a listener forces a reconnect only when no HTTP upstream is
        // used, because the socket then points at the proxy.
        return closed || !event.getHost().equalsIgnoreCase(host) || targetPort(event) != port
                || plainSocket == null || event.getRemoteAddress() != null && !event.getRemoteAddress().equals(plainSocket.getInetAddress()) && httpProxy == null;
    }

    /** The port a listener chose (Map Local's file server), else the request's own. */
    private static int targetPort(ProxyEvent event) {
        return event.getRemotePort() > 0 ? event.getRemotePort() : event.getPortOrDefault();
    }

    public void openConnection(ProxyEvent event) {
        try {
            host = event.getHost();
            port = targetPort(event);
            boolean secure = isSecureEvent(event);
            ProxyContext.Upstream upstream = context.getUpstream(secure ? "https" : "http", host);
            long start = System.currentTimeMillis();
            if (upstream != null) {
                // Connects to the proxy itself, with a null host, so the target name is not looked
                // up here.
                plainSocket = context.createSocket("http", upstream.address, null, upstream.port);
                event.setExternalProxyProtocol(upstream.type);
                event.setProxyAddress(upstream.address);
                event.setProxyPort(upstream.port);
            } else {
                plainSocket = context.createSocket(event.getProtocol(), event.getRemoteAddress(), host, port);
            }
            // Timed around createSocket, so a DNS lookup done there counts as connect time.
            event.setConnectDuration(System.currentTimeMillis() - start);
            // Through an upstream the socket's address is the proxy's, so it is not recorded as
            // the remote.
            if (upstream == null) {
                event.setRemoteAddress(plainSocket.getInetAddress());
            }
            event.setRemotePort(port);
            plainInput = plainSocket.getInputStream();
            plainOutput = plainSocket.getOutputStream();
            socket = plainSocket;
            // Wrapped so that end of stream marks this connection closed. Output is buffered and
            // must be flushed.
            input = new InputReader(new RemoteInputStream(this, plainInput));
            output = new OutputWriter(new BufferedOutputStream(plainOutput));
            closed = false;
            // Cleared first so a reused connection does not keep an earlier upstream.
            httpProxy = null;
            if (upstream != null) {
                // Secure traffic is tunnelled and then flows raw. Plain requests keep the upstream
                // so they are sent with the absolute URL.
                if (secure) {
                    tunnelThrough(upstream);
                } else {
                    httpProxy = upstream;
                }
            }
            if (event.getConnection() != null) {
                event.getConnection().setRemote(this);
            }
        } catch (IOException e) {
            // Rethrows the IOException itself, unwrapped, though openConnection declares no
            // checked exception.
            throw sneakyThrow(e);
        }
    }

    /** Asks the upstream HTTP proxy for a tunnel to the host. */
    private void tunnelThrough(ProxyContext.Upstream upstream) throws IOException {
        StringBuilder request = new StringBuilder("CONNECT ").append(host).append(':').append(port).append(" HTTP/1.1\r\nHost: ")
                .append(host).append(':').append(port).append("\r\n");
        String auth = proxyAuthorization(upstream);
        if (auth != null) {
            request.append("Proxy-Authorization: ").append(auth).append("\r\n");
        }
        plainOutput.write(request.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
        plainOutput.flush();
        // read the reply straight from the socket, so no byte of the tunnel is buffered away
        InputReader reader = new InputReader(new InputStream() {
            @Override
            public int read() throws IOException {
                return plainInput.read();
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                return plainInput.read(b, off, Math.min(len, 1));
            }
        });
        HttpFields reply = reader.readHeaders(false);
        // Any 2xx opens the tunnel; anything else fails with the reply's first line.
        if (reply.getResponseStatus() / 100 != 2) {
            throw new IOException("外部代理拒绝了隧道: " + reply.getFirstLine());
        }
    }

    /** The Basic credentials for the upstream proxy, or null. */
    public static String proxyAuthorization(ProxyContext.Upstream upstream) {
        // A null or empty username sends no header, even when a password is set.
        if (upstream.username == null || upstream.username.isEmpty()) {
            return null;
        }
        // With username "a" and a null password, the pair is "a:" and the result is "Basic YTo=".
        String pair = upstream.username + ":" + (upstream.password == null ? "" : upstream.password);
        return "Basic " + Base64.getEncoder().encodeToString(pair.getBytes(StandardCharsets.UTF_8));
    }

    public void closeConnection() {
        // Marked closed first, so needsReconnect sees it even if close fails.
        closed = true;
        try {
            close();
        } catch (IOException e) {
            // already closed
        }
    }

    /** Marks the connection closed when the server closes its side. */
    protected static final class RemoteInputStream extends FilterInputStream {
        private final ConnectRemoteConnection connection;

        public RemoteInputStream(ConnectRemoteConnection connection, InputStream in) {
            super(in);
            this.connection = connection;
        }

        @Override
        public int read() throws IOException {
            int c = in.read();
            if (c < 0) {
                // The server ended the stream, so the next request reconnects instead of writing
                // to a dead socket.
                connection.closed = true;
            }
            return c;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            int n = in.read(b, off, len);
            if (n < 0) {
                connection.closed = true;
            }
            return n;
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased, so the checked exception passes through as is; the return type only
        // lets callers write throw.
        throw (T) thrown;
    }
}
