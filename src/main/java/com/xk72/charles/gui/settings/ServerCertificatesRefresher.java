package com.xk72.charles.gui.settings;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

/** When the list shows (e.g. the store was unlocked), it is read from the store again. */
final class ServerCertificatesRefresher extends ComponentAdapter {
    private final ServerSSLCertificatesSettingsPanel panel;

    ServerCertificatesRefresher(ServerSSLCertificatesSettingsPanel panel) {
        this.panel = panel;
    }

    @Override
    public void componentShown(ComponentEvent e) {
        // Re-reads on every show, so changes appear without reopening the dialog.
        panel.tableModel.refresh();
    }
}
