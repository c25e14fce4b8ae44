package com.xk72.charles.gui.frames;

import java.util.function.Consumer;

/** A change applied to the Active Connections table on the event thread; none while the table is not shown. */
abstract class ActiveTableTask implements Runnable {
    private final ActiveConnectionsProxyListener listener;
    private final Consumer<ActiveTableModel> change;

    ActiveTableTask(ActiveConnectionsProxyListener listener, Consumer<ActiveTableModel> change) {
        this.listener = listener;
        this.change = change;
    }

    @Override
    public final void run() {
        ActiveTableModel model = listener.frame.activeTableModel;
        // The model is null while the table is not shown; the change is then dropped, not queued
        // for later.
        if (model != null) {
            change.accept(model);
        }
    }
}
