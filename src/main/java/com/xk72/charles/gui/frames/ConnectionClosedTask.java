package com.xk72.charles.gui.frames;

import com.xk72.proxy.Connection;
import com.xk72.proxy.ProxyEvent;

/** Applied to the Active Connections table on the event thread. */
final class ConnectionClosedTask implements Runnable {
    private final ActiveConnectionsProxyListener listener;
    private final Connection value;

    ConnectionClosedTask(ActiveConnectionsProxyListener listener, Connection value) {
        this.listener = listener;
        this.value = value;
    }

    public void run() {
        ActiveTableModel model = listener.frame.activeTableModel;
        if (model != null) {
            model.remove(value);
        }
    }
}
