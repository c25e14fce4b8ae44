package com.xk72.proxy.route;

import com.xk72.proxy.ClientSession;
import com.xk72.proxy.Connection;
import com.xk72.proxy.ProxySocket;
import com.xk72.proxy.context.ProxyContext;
import com.xk72.proxy.http.HttpProxyHandler;
import com.xk72.proxy.socks.server.SocksReplyStream;

import java.io.IOException;
import java.net.InetAddress;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A SOCKS CONNECT served directly: connects to the target, replies, then relays the bytes unseen.
 */
public final class SocksRouteConnector {
    private static final Logger logger = Logger.getLogger("com.xk72.proxy.route.SocksRouteConnector");
    private final ProxyContext context;
    private final SocksReplyStream reply;
    private final InetAddress address;
    private final String hostname;
    private final int port;

    public SocksRouteConnector(ProxyContext context, Connection.Route route, SocksReplyStream reply, InetAddress address, String hostname, int port) {
        this.context = context;
        this.reply = reply;
        this.address = address;
        this.hostname = hostname;
        this.port = port;
    }

    public void handle(ClientSession session) {
        ProxySocket socket;
        try {
            socket = context.createSocket("socks", address, hostname != null ? hostname : address.getHostAddress(), port);
        } catch (IOException e) {
            logger.log(Level.INFO, "SOCKS 无法连接到 " + (hostname != null ? hostname : address) + ":" + port + ": " + e);
            try {
                reply.reject();
            } catch (IOException x) {
                // the client is gone
            }
            return;
        }
        try {
            reply.success(socket.getLocalAddress(), socket.getLocalPort());
            Connection connection = session.getConnection();
            if (connection != null) {
                connection.setType(Connection.Type.OPAQUE);
                connection.setRemote(socket);
            }
            HttpProxyHandler.relay(session.getSocket(), session.getInput(), session.getOutputStream(),
                    socket, socket.getInputStream(), socket.getOutputStream(), null, null);
        } catch (IOException e) {
            logger.log(Level.FINE, e.toString(), e);
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }
}
