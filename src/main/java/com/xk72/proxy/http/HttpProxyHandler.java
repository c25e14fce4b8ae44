package com.xk72.proxy.http;

import com.xk72.proxy.ClientSession;
import com.xk72.proxy.Connection;
import com.xk72.proxy.ErrorResponse;
import com.xk72.proxy.ProxyAbortException;
import com.xk72.proxy.ProxyDenyException;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.ProxyEventStatus;
import com.xk72.proxy.ProxyException;
import com.xk72.proxy.context.ProxyContext;
import com.xk72.proxy.handler.BaseProtocolHandler;
import com.xk72.proxy.http2.Http2Fields;
import com.xk72.proxy.http2.Http2ProxyHandler;
import com.xk72.proxy.io.OutputWriter;
import com.xk72.proxy.ssl.SSLRemoteConnection;
import com.xk72.proxy.util.AddressUtils;
import com.xk72.proxy.websocket.WebSocketExtension;
import com.xk72.proxy.websocket.WebSocketListener;
import com.xk72.proxy.websocket.WebSocketMessage;
import com.xk72.proxy.websocket.WebSocketMessageParser;

import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The HTTP proxy on one client connection: reads each request (absolute URL, CONNECT, or a bare
 * path with a Host header), tells the listeners, sends it on over a kept remote connection and
 * relays the response. A CONNECT becomes a tunnel, or with SSL proxying a decrypted stream of
 * requests; a 101 response becomes a WebSocket relay.
 */
public class HttpProxyHandler extends BaseProtocolHandler {
    private static final Logger logger = Logger.getLogger("com.xk72.proxy.http.HttpProxyHandler");
    /**
     * Only read and copied in this class: a non-null value on a CONNECT's event makes handle
     * decrypt instead of tunnelling.
     */
    private static final String SSL_PROXIED = "SSLHttpProxyHandler.SSLProxied";
    /**
     * Marks a SOCKS target given only as an address, so the TLS server name may replace it as
     * host.
     */
    private static final String HOST_NAME_IS_RAW = "HttpProxyHandler.HOST_NAME_IS_RAW";

    protected final ProxyContext proxyContext;
    private ConnectRemoteConnection remote;
    /**
     * TLS details of the decrypted connection; every remote connection opened afterwards uses
     * them.
     */
    private ConnectionInfo connectionInfo;
    /** The client side requests are read from now, for error responses. */
    private ClientSession current;
    /**
     * The current request's porter; fail reads it to know whether response bytes went out. Null
     * until the request is sent.
     */
    private RequestPorter porter;
    /** Set for a SOCKS target: the CONNECT is implied and gets no reply. */
    private boolean impliedConnect;

    protected interface ExchangeFunction<T> {
        T apply(HttpExchange exchange) throws ProxyException, IOException;
    }

    /** Receives the bytes relayed one way. */
    public interface DataObserver {
        void onData(byte[] b, int off, int len);
    }

    public HttpProxyHandler(ProxyContext context, Connection.Route route) {
        super(context, route);
        this.proxyContext = context;
    }

    @Override
    public void handle(ClientSession session) throws ProxyException, IOException {
        try {
            // No scheme or host: requests must name their target, unless the proxy is transparent.
            serve(session, null, null, -1, null, null);
        } finally {
            // The remote connection is kept across requests and belongs to this handler, so it
            // closes only when the client connection ends.
            closeRemote();
        }
    }

    /**
     * Serves a connection whose target is known already (SOCKS): TLS from the client is handled as
     * after a CONNECT, anything else as requests for that target.
     */
    public void handleTarget(ClientSession session, InetAddress address, String hostname, int port) throws ProxyException, IOException {
        String host = hostname != null ? hostname : address.getHostAddress();
        try {
            // One byte is read to tell TLS from HTTP, then pushed back so either parser sees the
            // input whole. A negative read means the client closed without sending.
            int first = session.getInput().read();
            if (first < 0) {
                return;
            }
            session.getInput().unread(new byte[]{(byte) first}, 0, 1);
            // 22 is the TLS handshake record type, the first byte a ClientHello arrives with.
            if (first == 22) {
                HttpFields connect = new HttpFields();
                // An IPv6 address is bracketed so setAuthority finds the port after the last ':':
                // "::1" and 443 give "[::1]:443".
                connect.setFirstLine("CONNECT " + (host.indexOf(':') >= 0 ? "[" + host + "]" : host) + ":" + port + " HTTP/1.1");
                ProxyEvent ev = newEvent(session, connect, false);
                if (hostname == null) {
                    ev.setAttribute(HOST_NAME_IS_RAW, Boolean.TRUE);
                }
                // The client never sent a CONNECT, so it must get no "200 Connection established".
                impliedConnect = true;
                exchange(new HttpExchange(ev, session.getConnection(), session), connect, null, host, port, address);
            } else {
                // Plain HTTP to the SOCKS target: a bare path with no Host header goes to this
                // host and port.
                serve(session, "http", host, port, address, null);
            }
        } finally {
            closeRemote();
        }
    }

    private void serve(ClientSession session, String scheme, String host, int port, InetAddress address, ProxyEvent parent)
            throws ProxyException, IOException {
        boolean keptAlive = false;
        while (true) {
            current = session;
            HttpFields request;
            try {
                request = session.getInput().readHeaders(true);
            } catch (IOException e) {
                // Only a failed first read on a decrypted connection is reported; otherwise the
                // client simply closed between requests.
                if (!keptAlive && parent != null) {
                    handleClientReadException(parent, e);
                }
                return;
            }
            if (!serveRequest(session, request, scheme, host, port, address, parent, keptAlive)) {
                return;
            }
            keptAlive = true;
        }
    }

    /**
     * One request read from the session, parent the CONNECT of a decrypted connection; an HTTP/2
     * stream's request comes here too. Returns whether the client connection stays open for another.
     */
    public boolean serveRequest(ClientSession session, HttpFields request, String scheme, String host, int port,
                                InetAddress address, ProxyEvent parent, boolean keptAlive) throws ProxyException, IOException {
        current = session;
        ProxyEvent ev = newEvent(session, request, keptAlive);
        if (parent != null) {
            copyTls(parent, ev);
            if (!keptAlive) {
                // the first request has the timings of the connection made for the CONNECT
                ev.setDnsDuration(parent.getDnsDuration());
                ev.setConnectDuration(parent.getConnectDuration());
                ev.setSslDuration(parent.getSslDuration());
            }
        }
        return exchange(new HttpExchange(ev, session.getConnection(), session), request, scheme, host, port, address);
    }

    /**
     * A handler for the streams of an HTTP/2 client connection, one stream at a time, with this
     * decrypted connection's TLS details; the first takes over the remote connection made for the CONNECT.
     */
    public HttpProxyHandler newStreamHandler() {
        HttpProxyHandler handler = new HttpProxyHandler(proxyContext, getRoute());
        handler.connectionInfo = connectionInfo;
        // Moved, not shared: with remote null here, this handler's closeRemote no longer closes
        // the one the stream handler uses, and later calls hand over null.
        handler.remote = remote;
        remote = null;
        return handler;
    }

    private ProxyEvent newEvent(ClientSession session, HttpFields request, boolean keptAlive) {
        ProxyEvent ev = new ProxyEvent(proxyContext);
        // One timestamp for both, so the request begins when the event starts.
        Date now = new Date();
        ev.setStartTime(now);
        ev.setRequestBeginTime(now);
        ev.setStatus(ProxyEventStatus.RECEIVING_REQUEST_HEADER);
        ev.setConnection(session.getConnection());
        ev.setClientAddress(session.getClientAddress());
        ev.setClientPort(session.getClientPort());
        ev.setClientKeptAlive(keptAlive);
        ev.setRequestHeader(request);
        ev.setMethod(request.getRequestMethod());
        ev.setProtocolVersion(request.getRequestProtocolVersion());
        return ev;
    }

    /** One request; returns whether the client connection stays open for another. */
    private boolean exchange(HttpExchange ex, HttpFields request, String scheme, String host, int port, InetAddress address)
            throws ProxyException, IOException {
        ProxyEvent ev = ex.event;
        // Cleared so fail does not consult the previous request's porter.
        porter = null;
        if (!parseTarget(ev, request, scheme, host, port)) {
            // When bare paths are accepted, the host is what is missing; otherwise the client used
            // the proxy as an ordinary server.
            ErrorResponse.write(400, proxyContext.isTransparent() || scheme != null ? "无法确定请求的主机: " + request.getFirstLine()
                    : "这是一个代理服务器, 透明代理未启用: " + request.getFirstLine(), null, ex.session.getOutputStream());
            return false;
        }
        // The SOCKS address applies only while the request still targets the SOCKS host; a Host
        // header naming another host is resolved afresh.
        if (address != null && ev.getHost().equals(host)) {
            ev.setRemoteAddress(address);
        }
        byte[] local = proxyContext.localResponse(ev);
        // A listener's ready response is written as is and the connection closed; nothing is sent
        // on.
        if (local != null) {
            ex.session.getOutputStream().write(local);
            ex.session.getOutputStream().flush();
            return false;
        }
        try {
            proxyContext.onRequestHeader(ev);
            proxyContext.onRequestParsed(ev);
            if ("CONNECT".equalsIgnoreCase(ev.getMethod())) {
                handle(ex);
                // A CONNECT always ends the loop: its tunnel or decrypted requests are served
                // inside handle.
                return false;
            }
            // A type set earlier is kept.
            if (ex.connection != null && ex.connection.getType() == null) {
                ex.connection.setType(Connection.Type.HTTP);
            }
            return handleRequest(ex, request);
        } catch (ProxyDenyException e) {
            blocked(ev, e, true);
        } catch (ProxyAbortException e) {
            blocked(ev, e, false);
        } catch (ProxyException e) {
            fail(ev, e, true);
        } catch (SocketException | EOFException e) {
            // the client went away, or the exchange was interrupted
            fail(ev, e, false);
        } catch (IOException e) {
            fail(ev, e, true);
        }
        // Every failure closes the client connection.
        return false;
    }

    private boolean parseTarget(ProxyEvent ev, HttpFields request, String scheme, String host, int port) {
        String target = request.getRequestString();
        String protocol;
        if (target == null) {
            return false;
        }
        if ("CONNECT".equalsIgnoreCase(ev.getMethod())) {
            protocol = "https";
            // The CONNECT target is an authority; without a port, 443.
            setAuthority(ev, target, 443);
        } else if (target.startsWith("/") || target.equals("*")) {
            // An origin-form or "*" target needs a scheme from the caller or a transparent proxy.
            if (scheme == null && !proxyContext.isTransparent()) {
                return false;
            }
            protocol = scheme != null ? scheme : "http";
            // A Host header wins over the host given by the caller.
            if (request.getHost() != null) {
                setAuthority(ev, request.getHost(), -1);
            } else if (host != null) {
                ev.setHost(host);
                ev.setPort(port);
            } else {
                return false;
            }
            ev.setFile(target);
        } else {
            int schemeEnd = target.indexOf("://");
            // Rejects a target with no scheme before "://".
            if (schemeEnd <= 0) {
                return false;
            }
            protocol = target.substring(0, schemeEnd).toLowerCase();
            String rest = target.substring(schemeEnd + 3);
            int pathStart = rest.length();
            for (char c : new char[]{'/', '?', '#'}) {
                int i = rest.indexOf(c);
                if (i >= 0 && i < pathStart) {
                    pathStart = i;
                }
            }
            String authority = rest.substring(0, pathStart);
            setAuthority(ev, authority.substring(authority.lastIndexOf('@') + 1), -1);
            String file = rest.substring(pathStart);
            ev.setFile(file.startsWith("/") ? file : "/" + file);
        }
        ev.setProtocol(protocol);
        try {
            // An unsupported scheme gets the same 400 as a missing host.
            ev.setDefaultPort(HttpUtils.getDefaultPort(protocol));
        } catch (HttpUtils.UnsupportedProtocolException e) {
            return false;
        }
        return ev.getHost() != null && !ev.getHost().isEmpty();
    }

    /** host, host:port, [v6] or [v6]:port */
    private static void setAuthority(ProxyEvent ev, String authority, int defaultPort) {
        String host = authority;
        int port = defaultPort;
        int colon = authority.lastIndexOf(':');
        // A ':' after the last ']' starts a port; in "[::1]" every ':' lies inside the brackets,
        // so no port is taken. "[::1]:8443" gives host "::1" and port 8443; a non-numeric port
        // leaves defaultPort.
        if (colon > authority.lastIndexOf(']')) {
            host = authority.substring(0, colon);
            try {
                port = Integer.parseInt(authority.substring(colon + 1));
            } catch (NumberFormatException e) {
                port = defaultPort;
            }
        }
        if (host.startsWith("[") && host.endsWith("]")) {
            host = host.substring(1, host.length() - 1);
        }
        ev.setHost(host);
        ev.setPort(port);
    }

    /** A CONNECT: a tunnel, or the decrypted requests when SSL proxying applies. */
    public boolean handle(HttpExchange ex) throws ProxyException, IOException {
        if (ex.event.getAttribute(SSL_PROXIED) == null) {
            tunnel(ex);
        } else {
            intercept(ex);
        }
        return false;
    }

    private void tunnel(HttpExchange ex) throws ProxyException, IOException {
        ProxyEvent ev = ex.event;
        ev.setStatus(ProxyEventStatus.CONNECTING);
        ConnectRemoteConnection r = new ConnectRemoteConnection(proxyContext);
        try {
            resolve(ev);
            // Null TLS details: the tunnel's remote connection carries the client's bytes as they
            // are.
            r.connect(ev, null);
        } catch (ProxyException e) {
            throw e;
        } catch (Exception e) {
            r.closeConnection();
            remoteFailure(ev, e);
            return;
        }
        try {
            proxyContext.onConnected(ev);
            // The 200 is sent only once the server is connected, so a failed connect is answered
            // with an error instead.
            if (!impliedConnect) {
                OutputStream out = ex.session.getOutputStream();
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
            }
            proxyContext.onConnect(ev);
            if (ex.connection != null) {
                ex.connection.setType(Connection.Type.OPAQUE);
            }
            ev.setResponseBeginTime(new Date());
            long[] sizes = relay(ex.session.getSocket(), ex.session.getInput(), ex.session.getOutputStream(),
                    r.plainSocket, r.plainInput, r.plainOutput, null, null);
            // sizes[0] is what the client sent, sizes[1] what it received.
            ev.setRequestSize(sizes[0]);
            ev.setResponseSize(sizes[1]);
            ev.setRequestCompleteTime(new Date());
            ev.setEndTime(new Date());
            proxyContext.onComplete(ev);
        } finally {
            r.closeConnection();
        }
    }

    private void intercept(HttpExchange ex) throws ProxyException, IOException {
        ProxyEvent ev = ex.event;
        ClientSession session = ex.session;
        // The 200 must go out before the client's TLS is read: a client sends its handshake only
        // after it.
        if (!impliedConnect) {
            OutputStream out = session.getOutputStream();
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
        }
        ConnectionInfo info;
        try {
            info = createConnectionInfo(ev, session);
        } catch (IOException e) {
            proxyContext.eventAborted(ev);
            return;
        }
        // A raw address from SOCKS gives way to the server name the client asked for.
        if (ev.getAttribute(HOST_NAME_IS_RAW) != null && info.getServerName() != null) {
            ev.setHost(info.getServerName());
        }
        // Set before connecting, so remote connections opened later for this client use the same
        // TLS details.
        connectionInfo = info;
        ConnectRemoteConnection r = new SSLRemoteConnection(proxyContext);
        try {
            resolve(ev);
            long start = System.currentTimeMillis();
            r.connect(ev, info);
            // Elapsed time minus the connect duration, a negative one counting as 0: 180 ms in all
            // with 40 ms to connect gives 140. Resolving ran before start, so DNS time is not in
            // it.
            ev.setSslDuration(System.currentTimeMillis() - start - Math.max(0, ev.getConnectDuration()));
        } catch (ProxyException e) {
            throw e;
        } catch (Exception e) {
            r.closeConnection();
            // The client already has its 200 and expects TLS, so fail must write no HTTP 502 to
            // it.
            current = null;
            remoteFailure(ev, e);
            return;
        }
        // Kept so the first decrypted request reuses it, unless needsReconnect says otherwise.
        remote = r;
        ClientSession tls;
        try {
            tls = createClientSession(r, ev, session, ex.connection);
        } catch (Exception e) {
            // No HTTP error is written here; a throwing handleClientConnectException falls back to
            // fail.
            if (e instanceof IOException) {
                try {
                    handleClientConnectException(ev, (IOException) e);
                } catch (Throwable t) {
                    fail(ev, e, false);
                }
            } else {
                fail(ev, e, false);
            }
            return;
        }
        if (ex.connection != null) {
            ex.connection.setTls(ev.getClientSslProtocol());
        }
        // the CONNECT itself is not an exchange of its own once its requests follow
        proxyContext.eventAborted(ev);
        // HTTP/2 when the client's TLS agreed on it; otherwise HTTP/1 requests, each with ev as
        // parent.
        if (Http2ProxyHandler.isNegotiated(tls)) {
            new Http2ProxyHandler(this, tls, ev).serve();
        } else {
            serve(tls, "https", ev.getHost(), ev.getPort(), null, ev);
        }
    }

    private void copyTls(ProxyEvent parent, ProxyEvent ev) {
        ev.setAttribute(SSL_PROXIED, parent.getAttribute(SSL_PROXIED));
        for (String tag : parent.getTags()) {
            ev.addTag(tag);
        }
        ev.setClientProposedSslProtocol(parent.getClientProposedSslProtocol());
        ev.setClientProposedSslSessionID(parent.getClientProposedSslSessionID());
        ev.setClientProposedAlpnProtocols(parent.getClientProposedAlpnProtocols());
        ev.setClientProposedCipherSuites(parent.getClientProposedCipherSuites());
        ev.setClientProposedExtensions(parent.getClientProposedExtensions());
        ev.setClientSslProtocol(parent.getClientSslProtocol());
        ev.setClientCipherSuite(parent.getClientCipherSuite());
        ev.setClientSslSessionID(parent.getClientSslSessionID());
        ev.setServerCertificates(parent.getServerCertificates());
        ev.setProposedSslSessionID(parent.getProposedSslSessionID());
        ev.setProposedAlpnProtocols(parent.getProposedAlpnProtocols());
        ev.setProposedExtensions(parent.getProposedExtensions());
        ev.setServerExtensions(parent.getServerExtensions());
        ev.setRequestHandshakeSize(parent.getRequestHandshakeSize());
        ev.setResponseHandshakeSize(parent.getResponseHandshakeSize());
        // The agreed values come from connectionInfo, not the parent; intercept sets it, or
        // newStreamHandler hands it on.
        ev.setSslProtocol(connectionInfo.getNegotiatedProtocol());
        ev.setCipherSuite(connectionInfo.getNegotiatedCipherSuite());
        ev.setAlpnProtocol(connectionInfo.getNegotiatedAlpnProtocol());
    }

    private boolean handleRequest(HttpExchange ex, HttpFields request) throws ProxyException, IOException {
        ProxyEvent ev = ex.event;
        ClientSession session = ex.session;
        boolean http10 = "HTTP/1.0".equalsIgnoreCase(ev.getProtocolVersion());
        boolean h2 = request instanceof Http2Fields;
        String connectionField = request.getField("Connection");
        // Any value containing "close", in any case, counts.
        boolean clientClose = connectionField != null && connectionField.toLowerCase().contains("close");
        boolean upgrade = "websocket".equalsIgnoreCase(request.getField("Upgrade"));
        // Decides whether a request on a closed kept-alive connection may be retried.
        boolean hasBody = request.getField("Transfer-Encoding") != null || request.getLongField("Content-Length") > 0;
        OutputWriter clientOut = new OutputWriter(new BufferedOutputStream(session.getOutputStream()));

        ev.setStatus(ProxyEventStatus.CONNECTING);
        boolean reused;
        try {
            resolve(ev);
            reused = connectRemote(ev);
        } catch (ProxyException e) {
            throw e;
        } catch (Exception e) {
            remoteFailure(ev, e);
            return false;
        }
        proxyContext.onConnect(ev);
        HttpFields response;
        while (true) {
            // A fresh porter per attempt, so fail sees the state of the one in use.
            porter = new RequestPorter(proxyContext, ev, session.getInput(), clientOut, remote, remote.getHttpProxy() != null, false);
            porter.sendRequest(request, upgrade, false);
            try {
                response = porter.readResponseHeader(true);
                break;
            } catch (RemoteServerClosedConnectionException e) {
                // a kept-alive connection the server had closed meanwhile: once more on a new one
                closeRemote();
                // Only a reused connection is retried, and only without a body, since the body was
                // already taken from the client input. At most once, as reused is false
                // afterwards.
                if (!reused || hasBody) {
                    throw e;
                }
                reused = false;
                try {
                    connectRemote(ev);
                } catch (Exception x) {
                    remoteFailure(ev, x);
                    return false;
                }
            }
        }
        boolean switching = upgrade && response.getResponseStatus() == 101;
        // an HTTP/2 stream, like an HTTP/1.0 client, takes the body without chunk framing
        boolean close = porter.transferResponse(request, response, clientClose, switching, http10 || h2);
        // The server will close its side; the next request connects afresh.
        if (porter.isRemoteWillClose()) {
            closeRemote();
        }
        if (switching) {
            // The client connection is not reused after the relay ends.
            relayWebSocket(ev, session, response);
            close = true;
        }
        proxyContext.onComplete(ev);
        // for a stream: the handler may serve the next one
        return h2 || !close;
    }

    /** Resolves the remote address, unless a listener set one or an upstream proxy resolves it. */
    private void resolve(ProxyEvent ev) throws ProxyException, IOException {
        // Listeners run first, so one may set the remote address or change the host.
        proxyContext.onBeforeConnect(ev);
        String host = ev.getHost();
        // An upstream proxy resolves the name itself.
        if (ev.getRemoteAddress() != null || proxyContext.getUpstream("socks", host) != null
                || proxyContext.getUpstream(HttpUtils.isHttps(ev.getProtocol()) ? "https" : "http", host) != null) {
            return;
        }
        Connection connection = ev.getConnection();
        // Addresses are cached per client connection; only a successful lookup is cached, and the
        // DNS time is recorded even when it fails.
        InetAddress address = connection == null ? null : connection.lookupAddress(host);
        if (address == null) {
            long start = System.currentTimeMillis();
            try {
                address = AddressUtils.resolve(host);
            } finally {
                ev.setDnsDuration(System.currentTimeMillis() - start);
            }
            if (connection != null) {
                connection.cacheAddress(host, address);
            }
        }
        ev.setRemoteAddress(address);
    }

    /** Connects, or keeps the remote connection when it serves this request too; returns whether it was kept. */
    private boolean connectRemote(ProxyEvent ev) throws ProxyException {
        // On reuse the port is recorded and the client connection pointed at the kept remote.
        if (remote != null && !remote.needsReconnect(ev)) {
            ev.setKeptAlive(true);
            ev.setRemotePort(ev.getPortOrDefault());
            if (ev.getConnection() != null) {
                ev.getConnection().setRemote(remote);
            }
            return true;
        }
        // Any kept connection is closed first, so a handler holds at most one.
        closeRemote();
        ConnectRemoteConnection r = new SSLRemoteConnection(proxyContext);
        boolean connected = false;
        try {
            // connectionInfo is null until a CONNECT has been decrypted.
            r.connect(ev, connectionInfo);
            connected = true;
        } finally {
            // Closes on failure without catching, so the exception still reaches the caller.
            if (!connected) {
                r.closeConnection();
            }
        }
        remote = r;
        // onConnected hears only of new connections.
        proxyContext.onConnected(ev);
        return false;
    }

    public void closeRemote() {
        if (remote != null) {
            remote.closeConnection();
            remote = null;
        }
    }

    private void relayWebSocket(ProxyEvent ev, ClientSession session, HttpFields response) {
        if (ev.getConnection() != null) {
            ev.getConnection().setType(Connection.Type.WEBSOCKET);
        }
        WebSocketListener recorder = new WebSocketListener() {
            @Override
            public void onMessage(WebSocketMessage message) {
                // a listener (the recording) that wants the messages leaves its own under this key
                Object target = ev.getAttribute(WebSocketListener.class);
                // Looked up per message, so a listener that sets the attribute after the upgrade
                // still gets the rest.
                if (target instanceof WebSocketListener) {
                    ((WebSocketListener) target).onMessage(message);
                }
            }

            @Override
            public void onFailure() {
                logger.fine("无法解析WebSocket消息: " + ev);
            }
        };
        WebSocketExtension[] extensions = WebSocketExtension.parse(response.getField("Sec-WebSocket-Extensions"));
        WebSocketMessageParser fromClient = new WebSocketMessageParser(WebSocketMessage.Source.CLIENT, extensions, recorder);
        WebSocketMessageParser fromServer = new WebSocketMessageParser(WebSocketMessage.Source.SERVER, extensions, recorder);
        ConnectRemoteConnection r = remote;
        // Taken from the handler so it is neither reused nor closed again by closeRemote.
        remote = null;
        long[] sizes = relay(session.getSocket(), session.getInput(), session.getOutputStream(), r.socket, r.input, r.output,
                fromClient::onData, fromServer::onData);
        r.closeConnection();
        ev.setEndTime(new Date());
        // Only the server-to-client bytes are added to the response size.
        ev.setResponseSize(ev.getResponseSize() + sizes[1]);
    }

    /**
     * Copies both ways until the server side ends, then closes both; returns the bytes sent
     * {client to server, server to client}.
     */
    public static long[] relay(Socket clientSocket, InputStream clientIn, OutputStream clientOut,
                               Socket serverSocket, InputStream serverIn, OutputStream serverOut,
                               DataObserver toServer, DataObserver toClient) {
        // Each thread writes its own slot; the join makes sizes[0] visible before returning.
        long[] sizes = new long[2];
        Thread up = new Thread(() -> {
            sizes[0] = copy(clientIn, serverOut, toServer);
            try {
                // Half-close: the server sees the end of the client's data yet may still answer.
                // If that fails the socket is closed outright.
                serverSocket.shutdownOutput();
            } catch (IOException | UnsupportedOperationException e) {
                close(serverSocket);
            }
        }, "中继 " + clientSocket.getRemoteSocketAddress());
        // Daemon, so a stuck relay does not keep the JVM alive.
        up.setDaemon(true);
        up.start();
        sizes[1] = copy(serverIn, clientOut, toClient);
        // Once the server side ends both sockets close, which also ends the other thread's blocked
        // read.
        close(serverSocket);
        close(clientSocket);
        try {
            // Waits so sizes[0] is complete.
            up.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return sizes;
    }

    private static long copy(InputStream in, OutputStream out, DataObserver observer) {
        byte[] buffer = new byte[16384];
        long total = 0;
        try {
            int n;
            // Each chunk reaches the observer before the peer and is flushed at once, so
            // interactive traffic is not held back.
            while ((n = in.read(buffer)) > 0) {
                if (observer != null) {
                    observer.onData(buffer, 0, n);
                }
                out.write(buffer, 0, n);
                out.flush();
                total += n;
            }
        } catch (IOException e) {
            // A read or write error ends the copy; the count is what was written so far.
            logger.log(Level.FINEST, e.toString(), e);
        }
        return total;
    }

    private static void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }

    private void remoteFailure(ProxyEvent ev, Exception e) {
        // Only an IOException goes to the overridable hook; anything else answers 502 directly.
        if (!(e instanceof IOException)) {
            fail(ev, e, true);
            return;
        }
        try {
            handleRemoteException(ev, (IOException) e);
        } catch (Throwable t) {
            // A throwing hook falls back to fail, unless a failure was recorded already.
            if (ev.getException() == null) {
                fail(ev, e, true);
            }
        }
    }

    /** Records the failure and, while nothing of the response went out, answers 502. */
    private void fail(ProxyEvent ev, Exception e, boolean respond) {
        logger.log(Level.FINE, "代理 " + ev + " 失败: " + e, e);
        ev.setException(e);
        try {
            proxyContext.eventFailed(ev);
        } catch (ProxyException x) {
            logger.log(Level.WARNING, x.toString(), x);
        }
        // No 502 once any response byte went out, as it would land inside the response in
        // progress.
        if (respond && current != null && (porter == null || !porter.isResponseStarted())) {
            try {
                ErrorResponse.write(502, "代理 " + ev.getHost() + " 时出错", e, current.getOutputStream());
            } catch (IOException x) {
                // the client is gone too
            }
        }
    }

    private void blocked(ProxyEvent ev, ProxyException e, boolean respond) throws IOException {
        ev.setException(e);
        try {
            proxyContext.eventBlocked(ev);
        } catch (ProxyException x) {
            logger.log(Level.WARNING, x.toString(), x);
        }
        if (respond && current != null) {
            // An IOException writing the 403 goes up to the caller.
            ErrorResponse.write(403, e.getMessage(), null, current.getOutputStream());
        }
    }

    public ConnectionInfo createConnectionInfo(ProxyEvent event, ClientSession session) throws EOFException, SocketException {
        // Here no TLS details are read from the client.
        return new ConnectionInfo();
    }

    public ClientSession createClientSession(ConnectRemoteConnection connection, ProxyEvent event, ClientSession session, Connection clientConnection) throws IOException {
        // Returns the same session, so requests are read as sent, without decryption.
        return session;
    }

    /** Connecting to the server failed. */
    public void handleRemoteException(ProxyEvent event, IOException exception) {
        fail(event, exception, true);
    }

    /** The client failed while the decrypted connection was set up. */
    public void handleClientConnectException(ProxyEvent event, IOException exception) {
        fail(event, exception, false);
    }

    /** The client failed before its first request on a decrypted connection. */
    public void handleClientReadException(ProxyEvent event, IOException exception) {
        logger.log(Level.FINE, "客户端在发出请求之前关闭了连接: " + exception);
    }
}
