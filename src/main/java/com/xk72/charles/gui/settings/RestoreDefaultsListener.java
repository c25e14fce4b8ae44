package com.xk72.charles.gui.settings;

import com.xk72.charles.config.ProxyConfiguration;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/** Puts the default proxy ports and options back on the proxies page (saved only with OK). */
final class RestoreDefaultsListener implements ActionListener {
    private final ProxySettingsPanel$ProxiesPanel proxiesPanel;
    private final ProxySettingsPanel owner;

    RestoreDefaultsListener(ProxySettingsPanel$ProxiesPanel proxiesPanel, ProxySettingsPanel owner) {
        this.proxiesPanel = proxiesPanel;
        this.owner = owner;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // A new ProxyConfiguration carries the defaults. The stored settings stay as they are
        // until the page is saved.
        proxiesPanel.loadConfiguration(new ProxyConfiguration());
        // Then fields are enabled to match the restored boxes, on the Firefox page as well.
        owner.updateForm();
    }
}
