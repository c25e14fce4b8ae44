package com.xk72.proxy;

import java.io.IOException;

/**
 * Serves one accepted client connection.
 */
public interface ConnectionHandler {
    void handle(ClientSession session) throws ProxyException, IOException;

    /**
     * How the clients served by this handler reached the proxy.
     */
    Connection.Route getRoute();
}
