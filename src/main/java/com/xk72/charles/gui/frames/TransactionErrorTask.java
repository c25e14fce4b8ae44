package com.xk72.charles.gui.frames;

import com.xk72.proxy.ProxyEvent;

/** Applied to the Active Connections table on the event thread: the transaction is over, as if completed. */
final class TransactionErrorTask extends TransactionCompletedTask {

    TransactionErrorTask(ActiveConnectionsProxyListener listener, ProxyEvent value) {
        // An error ends the transaction with the same handling as completion.
        super(listener, value);
    }
}
