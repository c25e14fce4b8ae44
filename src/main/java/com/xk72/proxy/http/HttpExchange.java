package com.xk72.proxy.http;

import com.xk72.proxy.ClientSession;
import com.xk72.proxy.Connection;
import com.xk72.proxy.ProxyEvent;

/**
 * One request on a client connection: its event, the connection and the client side it came on.
 */
public final class HttpExchange {
    public final ProxyEvent event;
    /**
     * May be null; the handler checks it before setting the connection's type or TLS.
     */
    public final Connection connection;
    public final ClientSession session;

    public HttpExchange(ProxyEvent event, Connection connection, ClientSession session) {
        this.event = event;
        this.connection = connection;
        this.session = session;
    }
}
