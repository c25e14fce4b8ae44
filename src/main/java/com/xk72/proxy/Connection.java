package com.xk72.proxy;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * One client connection to the proxy. A connection opened inside another (the decrypted stream of
 * a CONNECT, HTTP inside SOCKS) has that one as its parent.
 */
public class Connection {

    private static final Logger logger = Logger.getLogger("com.xk72.proxy.Connection");

    /** How the client reached the proxy. */
    public enum Route {
        HTTP("HTTP"), SOCKS("SOCKS"), SOCKS_HTTP("SOCKS (HTTP)");

        private final String displayName;

        Route(String displayName) {
            this.displayName = displayName;
        }

        /**
         * The connection argument is ignored by every route here.
         */
        public String getDisplayName(Connection connection) {
            return displayName;
        }
    }

    /** What the connection carries. */
    public enum Type {
        HTTP("HTTP"), HTTP2("HTTP/2"), WEBSOCKET("WebSocket"), OPAQUE("不透明");

        private final String displayName;

        Type(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayName(Connection connection) {
            return displayName;
        }
    }

    private final ClientSession session;
    private final Socket socket;
    private final Route route;
    private final Connection parent;
    /**
     * Guarded by synchronizing on the map itself.
     */
    private final Map<String, InetAddress> addresses = new HashMap<>();
    private volatile Type type;
    private volatile String tls;
    private volatile String processName;
    private volatile Closeable remote;
    private volatile boolean terminated;

    public Connection(ClientSession session, Socket socket, Route route, Connection parent) {
        this.session = session;
        this.socket = socket;
        this.route = route;
        this.parent = parent;
    }

    public ClientSession getSession() { return session; }
    public Socket getSocket() { return socket; }
    public Route getRoute() { return route; }
    public Connection getParentConnection() { return parent; }
    public Type getType() { return type; }
    public void setType(Type type) { this.type = type; }
    /** The TLS protocol spoken with the client, e.g. "TLSv1.3"; null when plain. */
    public String getTls() { return tls; }
    public void setTls(String tls) { this.tls = tls; }
    public String getProcessName() { return processName; }
    public void setProcessName(String processName) { this.processName = processName; }
    public boolean isTerminated() { return terminated; }

    /** The remote connection in use, closed by interrupt. */
    public void setRemote(Closeable remote) {
        this.remote = remote;
    }

    /** Stops the exchange in progress by closing its remote side; the client connection stays. */
    public void interrupt() {
        // The remote is not cleared. A later interrupt or terminate closes the same object again,
        // and Closeable permits a repeated close.
        close(remote);
    }

    /** Closes both sides: the connection ends. */
    public void terminate() {
        // Set before anything is closed, so a thread that fails on a closing socket already sees
        // isTerminated as true.
        terminated = true;
        close(remote);
        close(socket);
        if (parent != null) {
            // Ending an inner connection also ends every connection it is nested in, up to the
            // outermost. A parent never calls back into a child, so the recursion ends.
            parent.terminate();
        }
    }

    /**
     * Close failures are logged at FINE and swallowed, so terminate always runs every step.
     */
    private static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                logger.log(Level.FINE, "关闭连接时出错", e);
            }
        }
    }

    /** An address already resolved for the host on this connection (or its parent), or null. */
    public InetAddress lookupAddress(String host) {
        synchronized (addresses) {
            InetAddress address = addresses.get(host);
            if (address != null) {
                return address;
            }
        }
        // The lock is released before asking the parent, so at most one map lock is held at a
        // time. The nearest connection wins.
        return parent == null ? null : parent.lookupAddress(host);
    }

    /**
     * Stores on this connection only. Parents never see the entry, but children find it through
     * lookupAddress.
     */
    public void cacheAddress(String host, InetAddress address) {
        synchronized (addresses) {
            addresses.put(host, address);
        }
    }
}
