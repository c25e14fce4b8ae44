package com.xk72.charles.probes;

import com.xk72.proxy.Connection;
import com.xk72.proxy.ProxyAdapter;

import java.util.logging.Logger;

/** Logs client connections as they open and close. */
public class ConnectionProbe extends ProxyAdapter {
    private static final Logger logger = Logger.getLogger("com.xk72.charles.probes.ConnectionProbe");

    @Override
    public void connectionEstablished(Connection connection) {
        // The message is built before fine() checks the level; a null socket or route throws here.
        logger.fine("连接打开: " + connection.getSocket().getRemoteSocketAddress() + " (" + connection.getRoute().getDisplayName(connection) + ")");
    }

    @Override
    public void connectionTerminated(Connection connection) {
        logger.fine("连接关闭: " + connection.getSocket().getRemoteSocketAddress());
    }
}
