package com.xk72.charles.gui.frames;

import com.xk72.proxy.ProxyEvent;

/** Applied to the Active Connections table on the event thread: the transaction is over, as if completed. */
final class TransactionBlockedTask extends TransactionCompletedTask {

    TransactionBlockedTask(ActiveConnectionsProxyListener listener, ProxyEvent value) {
        // A blocked transaction is recorded exactly like a completed one.
        super(listener, value);
    }
}
