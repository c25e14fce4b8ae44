package com.xk72.charles.gui.settings;

import com.xk72.charles.config.ClientSSLCertificatesConfiguration;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

/** When the list shows (e.g. the store was unlocked), the configured client certificates are listed again. */
final class CertificatesComponentListener extends ComponentAdapter {
    private final ClientSSLCertificatesSettingsPanel panel;
    private final ClientSSLCertificatesConfiguration configuration;

    CertificatesComponentListener(ClientSSLCertificatesSettingsPanel panel, ClientSSLCertificatesConfiguration configuration) {
        this.panel = panel;
        this.configuration = configuration;
    }

    @Override
    public void componentShown(ComponentEvent e) {
        // The list is read from the configuration on every show and replaces whatever the table
        // model held.
        panel.tableModel.setCertificates(configuration.getCertificates());
    }
}
