package com.xk72.proxy.context;

import com.xk72.proxy.ClientSession;
import com.xk72.proxy.Connection;
import com.xk72.proxy.ConnectionHandler;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.ProxyException;
import com.xk72.proxy.ProxyListener;
import com.xk72.proxy.ProxySocket;
import com.xk72.proxy.socks.ChainedSocksClient;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiFunction;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The base of every proxy server: a listening socket with one thread per client connection, the
 * access check, the listeners told of each exchange, the SSL decision, throttling and the choice of
 * upstream proxy for outbound connections. Without start it serves offline use (pcap import).
 */
public abstract class ProxyContext {
    private static final Logger logger = Logger.getLogger("com.xk72.proxy.context.ProxyContext");

    /** An upstream proxy: type is "http", "https" or "socks". */
    public static final class Upstream {
        public final String type;
        public final InetAddress address;
        public final int port;
        public final String username;
        public final String password;

        public Upstream(String type, InetAddress address, int port, String username, String password) {
            this.type = type;
            this.address = address;
            this.port = port;
            this.username = username;
            this.password = password;
        }
    }

    /** Answers some requests itself, before the listeners hear of them and without going upstream. */
    public interface LocalResponder {
        /** The whole response (head and body) for the request, or null to proxy it. */
        byte[] respond(ProxyEvent event) throws IOException;
    }

    /**
     * The default list tolerates adds and removes while an exchange is firing. A list passed to
     * setListeners needs the same if it changes while connections run.
     */
    private List<ProxyListener> listeners = new CopyOnWriteArrayList<>();
    private ServerSocket serverSocket;
    private boolean daemon;
    private boolean transparent;
    /**
     * Volatile because setters run on other threads while connection threads read these fields.
     */
    private volatile Predicate<InetAddress> accessControl;
    private volatile Predicate<ProxyEvent> sslDecision;
    private volatile BiFunction<String, String, Upstream> upstreams;
    private volatile long[] throttle;
    private volatile LocalResponder localResponder;
    private volatile boolean supportsH2;

    protected abstract ConnectionHandler createHandler();

    // -- server

    public void start(int port) throws IOException {
        serverSocket = new ServerSocket();
        // Lets a restarted server bind the port while old connections linger in TIME_WAIT.
        serverSocket.setReuseAddress(true);
        // Up to 100 pending connections wait in the backlog.
        serverSocket.bind(new InetSocketAddress(port), 100);
        // not a daemon, so a server started on its own keeps running
        new Thread(this::acceptLoop, getClass().getSimpleName() + " " + serverSocket.getLocalPort()).start();
    }

    public void stop() {
        try {
            if (serverSocket != null) {
                // Closing makes accept throw in the accept loop, which then sees the socket closed
                // and ends.
                serverSocket.close();
            }
        } catch (IOException e) {
            logger.log(Level.FINE, e.toString(), e);
        }
    }

    /** The port listened on, or -1 before start. */
    public int getPort() {
        return serverSocket == null ? -1 : serverSocket.getLocalPort();
    }

    /** Whether the threads serving connections are daemons. */
    public final void setDaemon(boolean daemon) {
        this.daemon = daemon;
    }

    /** Transparent mode accepts requests with a bare path and Host header, as from a redirect. */
    public final void configure(boolean transparent) {
        this.transparent = transparent;
    }

    public final boolean isTransparent() {
        return transparent;
    }

    private void acceptLoop() {
        // Kept locally so the loop stays on the socket it began with if start runs again.
        ServerSocket ss = serverSocket;
        while (!ss.isClosed()) {
            final Socket socket;
            try {
                socket = ss.accept();
            } catch (IOException e) {
                if (!ss.isClosed()) {
                    logger.log(Level.WARNING, "接受连接时出错: " + e, e);
                }
                // An accept failure on a still-open socket is logged and the loop retries; after
                // stop the loop ends quietly.
                continue;
            }
            Thread thread = new Thread(() -> serve(socket), "代理连接 " + socket.getRemoteSocketAddress());
            // The daemon flag is read per connection, so a change applies to later clients only.
            thread.setDaemon(daemon);
            thread.start();
        }
    }

    private void serve(Socket socket) {
        Connection connection = null;
        try {
            // A refused client is closed in finally without any listener hearing of it, since
            // connection is still null.
            if (!isAllowed(socket)) {
                logger.warning("拒绝来自未授权地址的连接: " + socket.getInetAddress().getHostAddress());
                return;
            }
            socket.setTcpNoDelay(true);
            ClientSession session = new ClientSession(socket);
            ConnectionHandler handler = createHandler();
            connection = new Connection(session, socket, handler.getRoute(), null);
            session.setConnection(connection);
            connectionEstablished(connection);
            handler.handle(session);
        } catch (SocketException | java.io.EOFException e) {
            logger.log(Level.FINE, e.toString(), e);
        } catch (Exception e) {
            logger.log(Level.INFO, "代理连接出错: " + e, e);
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                // ignore
            }
            // Only connections that were created get a termination event, and their socket is
            // already closed by then.
            if (connection != null) {
                connectionTerminated(connection);
            }
        }
    }

    /** Loopback and this machine's own addresses are always allowed, others by the access control. */
    protected boolean isAllowed(Socket socket) {
        InetAddress address = socket.getInetAddress();
        if (address.isLoopbackAddress() || address.isAnyLocalAddress()) {
            return true;
        }
        try {
            // An address of one of this machine's interfaces counts as local.
            if (java.net.NetworkInterface.getByInetAddress(address) != null) {
                return true;
            }
        } catch (SocketException e) {
            // not local
        }
        Predicate<InetAddress> acl = accessControl;
        // With no access control set, every non-local address is refused.
        return acl != null && acl.test(address);
    }

    public final void setAccessControl(Predicate<InetAddress> accessControl) {
        this.accessControl = accessControl;
    }

    // -- outbound

    /**
     * Opens a connection to the remote host, through the SOCKS upstream proxy when one applies.
     * HTTP upstream proxies are handled by the remote connection, which sees the request.
     */
    public ProxySocket createSocket(String protocol, InetAddress address, String host, int port) throws IOException {
        // Only a SOCKS upstream is applied here; host is passed to the SOCKS client as it is.
        Upstream upstream = getUpstream("socks", host);
        ProxySocket socket;
        if (upstream != null) {
            ChainedSocksClient client = new ChainedSocksClient(upstream.address, upstream.port);
            client.setUsername(upstream.username);
            client.setPassword(upstream.password);
            socket = client.connect(null, address, host, port);
        } else {
            if (address == null) {
                // Resolves the name here when the caller gave no address.
                address = InetAddress.getByName(host);
            }
            socket = new ProxySocket(address, port);
        }
        // Read once, so a concurrent setThrottle(null) cannot slip in between the check and the
        // use. The layout is {down, up, latency ms}.
        long[] t = throttle;
        if (t != null) {
            socket.setThrottle(t[0], t[1], (int) t[2]);
        }
        return socket;
    }

    /** The upstream proxy of the given type ("http", "https", "socks") to use for host, or null. */
    public Upstream getUpstream(String type, String host) {
        BiFunction<String, String, Upstream> u = upstreams;
        // With no upstream function set, every host is reached directly.
        return u == null ? null : u.apply(type, host);
    }

    public final void setUpstreams(BiFunction<String, String, Upstream> upstreams) {
        this.upstreams = upstreams;
    }

    /** Bandwidth down and up in bytes per second (0 = unlimited) and latency in ms; null for none. */
    public final void setThrottle(long[] throttle) {
        this.throttle = throttle;
    }

    /** The response the proxy gives itself for the request, or null to proxy it. */
    public byte[] localResponse(ProxyEvent event) throws IOException {
        LocalResponder r = localResponder;
        return r == null ? null : r.respond(event);
    }

    public final void setLocalResponder(LocalResponder localResponder) {
        this.localResponder = localResponder;
    }

    /** Whether decrypted client connections are offered HTTP/2 (h2) by ALPN besides http/1.1. */
    public final boolean isSupportsH2() {
        return supportsH2;
    }

    public final void setSupportsH2(boolean supportsH2) {
        this.supportsH2 = supportsH2;
    }

    // -- SSL decision (HandlerFactory)

    public boolean beginSslProxy(ProxyEvent event, Connection connection) {
        Predicate<ProxyEvent> d = sslDecision;
        // With no decision set, nothing is decrypted.
        return d != null && d.test(event);
    }

    /**
     * Does nothing here; subclasses may override it.
     */
    public void endSslProxy(ProxyEvent event) {
    }

    public final void setSslDecision(Predicate<ProxyEvent> sslDecision) {
        this.sslDecision = sslDecision;
    }

    // -- listeners

    public void addListener(ProxyListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ProxyListener listener) {
        listeners.remove(listener);
    }

    /** Shares one listener list between several servers. */
    public final void setListeners(List<ProxyListener> listeners) {
        this.listeners = listeners;
    }

    public void connectionEstablished(Connection connection) {
        // Connection events cannot stop anything, so failures are only logged.
        fireLogged(l -> l.connectionEstablished(connection));
    }

    public void connectionTerminated(Connection connection) {
        fireLogged(l -> l.connectionTerminated(connection));
    }

    public void onRequestHeader(ProxyEvent event) throws ProxyException {
        fire(l -> l.receivedRequestHeader(event));
    }

    public void onRequestParsed(ProxyEvent event) throws ProxyException {
        fire(l -> l.receivedRequestURL(event));
    }

    public void onBeforeConnect(ProxyEvent event) throws ProxyException {
        fire(l -> l.receivedRequestAddress(event));
    }

    public void onRequestBody(ProxyEvent event, byte[] buffer, int length) throws ProxyException {
        fire(l -> l.receivingRequestBody(event, buffer, length));
    }

    public void onRequest(ProxyEvent event) throws ProxyException {
        fire(l -> l.receivedRequest(event));
    }

    public void onConnected(ProxyEvent event) throws ProxyException {
        fire(l -> l.connectedToRemote(event));
    }

    public void onConnect(ProxyEvent event) throws ProxyException {
        fire(l -> l.transactionConnect(event));
    }

    public void onResponseHeader(ProxyEvent event) throws ProxyException {
        fire(l -> l.receivedResponseHeader(event));
    }

    public void onResponseBody(ProxyEvent event, byte[] buffer, int length) throws ProxyException {
        fire(l -> l.receivingResponseBody(event, buffer, length));
    }

    public void onResponse(ProxyEvent event) throws ProxyException {
        fire(l -> l.receivedResponse(event));
    }

    public void onComplete(ProxyEvent event) throws ProxyException {
        fire(l -> l.transactionComplete(event));
    }

    public void eventFailed(ProxyEvent event) throws ProxyException {
        fire(l -> l.transactionException(event));
    }

    public void eventBlocked(ProxyEvent event) throws ProxyException {
        fire(l -> l.transactionBlocked(event));
    }

    public void eventAborted(ProxyEvent event) throws ProxyException {
        fire(l -> l.cancelTransaction(event));
    }

    private interface ListenerCall {
        void on(ProxyListener l) throws ProxyException;
    }

    /**
     * The first throw stops the loop and reaches the caller, which ends the exchange.
     */
    private void fire(ListenerCall call) throws ProxyException {
        for (ProxyListener l : listeners) {
            call.on(l);
        }
    }

    /** Tells every listener, logging a listener's failure so the rest still hear. */
    private void fireLogged(ListenerCall call) {
        for (ProxyListener l : listeners) {
            try {
                call.on(l);
            } catch (Exception e) {
                logger.log(Level.WARNING, e.toString(), e);
            }
        }
    }
}
