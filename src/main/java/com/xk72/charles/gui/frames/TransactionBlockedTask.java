package com.xk72.charles.gui.frames;

import com.xk72.proxy.Connection;
import com.xk72.proxy.ProxyEvent;

/** Applied to the Active Connections table on the event thread. */
final class TransactionBlockedTask implements Runnable {
    private final ActiveConnectionsProxyListener listener;
    private final ProxyEvent value;

    TransactionBlockedTask(ActiveConnectionsProxyListener listener, ProxyEvent value) {
        this.listener = listener;
        this.value = value;
    }

    public void run() {
        ActiveTableModel model = listener.frame.activeTableModel;
        if (model != null) {
            model.transactionComplete(value.getConnection());
        }
    }
}
