package com.xk72.charles.gui.frames;

import com.xk72.proxy.ProxyEvent;

/** Applied to the Active Connections table on the event thread. */
final class RemoteConnectedTask extends ActiveTableTask {

    RemoteConnectedTask(ActiveConnectionsProxyListener listener, ProxyEvent value) {
        super(listener, model -> {
            // Adds the connection before recording the remote endpoint against it, then refreshes
            // every row.
            model.add(value.getConnection());
            model.remoteConnection(value.getConnection(), value);
            model.fireTableDataChanged();
        });
    }
}
