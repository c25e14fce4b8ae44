package com.xk72.proxy.http;

import com.xk72.proxy.Connection;
import com.xk72.proxy.ConnectionHandler;
import com.xk72.proxy.context.ProxyContext;

/**
 * A plain HTTP proxy: each client connection is served by an HttpProxyHandler.
 */
public class HttpProxyContext extends ProxyContext {
    @Override
    protected ConnectionHandler createHandler() {
        // A new handler per connection, since a handler keeps that connection's remote, porter and
        // TLS state.
        return new HttpProxyHandler(this, Connection.Route.HTTP);
    }
}
