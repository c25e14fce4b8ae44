package com.xk72.charles.gui.frames;

import com.xk72.proxy.Connection;
import com.xk72.proxy.ProxyEvent;

/** Applied to the Active Connections table on the event thread. */
final class TransactionCancelledTask implements Runnable {
    private final ActiveConnectionsProxyListener listener;
    private final ProxyEvent value;

    TransactionCancelledTask(ActiveConnectionsProxyListener listener, ProxyEvent value) {
        this.listener = listener;
        this.value = value;
    }

    public void run() {
        ActiveTableModel model = listener.frame.activeTableModel;
        if (model != null) {
            model.transactionCancelled(value.getConnection());
        }
    }
}
