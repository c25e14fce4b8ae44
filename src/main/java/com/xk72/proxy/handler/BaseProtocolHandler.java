package com.xk72.proxy.handler;

import com.xk72.proxy.Connection;
import com.xk72.proxy.ConnectionHandler;
import com.xk72.proxy.context.ProxyContext;

/**
 * A handler of one client connection for one protocol, on its server's context.
 */
public abstract class BaseProtocolHandler implements ConnectionHandler {
    protected final ProxyContext context;
    private final Connection.Route route;

    /**
     * Without a route given, connections are reported on the SOCKS route.
     */
    protected BaseProtocolHandler(ProxyContext context) {
        this(context, Connection.Route.SOCKS);
    }

    protected BaseProtocolHandler(ProxyContext context, Connection.Route route) {
        this.context = context;
        this.route = route;
    }

    @Override
    public final Connection.Route getRoute() {
        return route;
    }
}
