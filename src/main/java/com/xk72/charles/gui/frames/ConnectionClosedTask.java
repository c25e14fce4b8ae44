package com.xk72.charles.gui.frames;

import com.xk72.proxy.Connection;

/** Applied to the Active Connections table on the event thread. */
final class ConnectionClosedTask extends ActiveTableTask {

    ConnectionClosedTask(ActiveConnectionsProxyListener listener, Connection value) {
        // Captures the connection now; removal happens when the task runs.
        super(listener, model -> model.remove(value));
    }
}
