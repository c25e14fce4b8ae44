package com.xk72.charles.gui.settings;

import com.xk72.charles.config.ProxyConfiguration;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

/** When the page shows again (e.g. the store was unlocked), it shows the configured root again. */
final class RootCertificateRefresher extends ComponentAdapter {
    private final RootSSLCertificateSettingsPanel panel;
    private final ProxyConfiguration configuration;

    RootCertificateRefresher(RootSSLCertificateSettingsPanel panel, ProxyConfiguration configuration) {
        this.panel = panel;
        this.configuration = configuration;
    }

    @Override
    public void componentShown(ComponentEvent e) {
        // The certificate is read again on each show, since it may have changed while the page was
        // hidden.
        panel.showRootCertificate(configuration.getSSLRootCertificate());
    }
}
