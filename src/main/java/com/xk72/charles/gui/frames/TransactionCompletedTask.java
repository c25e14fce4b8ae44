package com.xk72.charles.gui.frames;

import com.xk72.proxy.ProxyEvent;

/** Applied to the Active Connections table on the event thread. */
class TransactionCompletedTask extends ActiveTableTask {

    /**
     * Not final: the blocked and error tasks reuse this completion handling.
     */
    TransactionCompletedTask(ActiveConnectionsProxyListener listener, ProxyEvent value) {
        super(listener, model -> model.transactionComplete(value.getConnection()));
    }
}
