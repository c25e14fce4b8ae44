package com.xk72.charles.gui.settings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/** HTTP proxy mode: the browser integrations use the HTTP proxy. */
final class HTTPProxyModeListener implements ActionListener {
    /**
     * Not read by actionPerformed; only owner is used.
     */
    private final ProxySettingsPanel$ProxiesPanel proxiesPanel;
    private final ProxySettingsPanel owner;

    HTTPProxyModeListener(ProxySettingsPanel$ProxiesPanel proxiesPanel, ProxySettingsPanel owner) {
        this.proxiesPanel = proxiesPanel;
        this.owner = owner;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // With no Firefox panel only the form is refreshed.
        if (owner.firefoxPanel != null) {
            ProxySettingsPanel$ProxiesPanel.selectHTTPProxy(owner.firefoxPanel);
        }
        // Runs whether or not a Firefox panel exists.
        owner.updateForm();
    }
}
