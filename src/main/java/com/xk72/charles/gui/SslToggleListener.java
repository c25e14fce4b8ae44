package com.xk72.charles.gui;

import com.xk72.charles.ProxyManager;
import com.xk72.charles.config.ProxyConfiguration;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/** The SSL button: SSL proxying on or off for the selected locations. */
final class SslToggleListener implements ItemListener {
    private final ProxyConfiguration configuration;
    private final ProxyManager proxyManager;

    SslToggleListener(ToolBarBuilder builder, ProxyConfiguration configuration, ProxyManager proxyManager) {
        this.configuration = configuration;
        this.proxyManager = proxyManager;
    }

    public void itemStateChanged(ItemEvent e) {
        boolean on = e.getStateChange() == ItemEvent.SELECTED;
        // Writes and applies only on a real change, so syncing the button from the configuration
        // does not apply the change again.
        if (on != configuration.isDecryptSSL()) {
            configuration.setDecryptSSL(on);
            proxyManager.applyChanges();
        }
    }
}
