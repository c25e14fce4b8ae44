package com.xk72.proxy.ssl;

import com.xk72.proxy.Connection;
import com.xk72.proxy.ProxyEvent;

/**
 * A server that can decrypt CONNECT tunnels: decides per tunnel whether SSL proxying applies.
 * Each beginSslProxy is paired with an endSslProxy.
 */
public interface HandlerFactory {
    boolean beginSslProxy(ProxyEvent event, Connection connection);

    void endSslProxy(ProxyEvent event);
}
