package com.xk72.proxy.route;

import com.xk72.proxy.ClientSession;
import com.xk72.proxy.Connection;
import com.xk72.proxy.ProxyException;
import com.xk72.proxy.context.ProxyContext;
import com.xk72.proxy.ssl.SSLHttpProxyHandler;

import java.io.IOException;
import java.net.InetAddress;

/**
 * A SOCKS CONNECT to a web port, served by the HTTP proxy so that its requests are seen and
 * recorded (decrypted too where SSL proxying applies).
 */
public final class HttpRouteConnector {
    private final ProxyContext context;
    private final Connection.Route route;
    private final InetAddress address;
    private final String hostname;
    private final int port;

    public HttpRouteConnector(ProxyContext context, Connection.Route route, InetAddress address, String hostname, int port) {
        this.context = context;
        this.route = route;
        this.address = address;
        this.hostname = hostname;
        this.port = port;
    }

    public void handle(ClientSession session) throws ProxyException, IOException {
        ClientSession inner = new ClientSession(session.getSocket(), session.getInput(), session.getOutputStream());
        inner.setConnection(new Connection(inner, session.getSocket(), route, session.getConnection()));
        new SSLHttpProxyHandler(context, route).handleTarget(inner, address, hostname, port);
    }
}
