package com.xk72.charles.gui.settings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/** SOCKS proxy mode: the SOCKS proxy is switched on and the browser integrations use it. */
final class SOCKSProxyModeListener implements ActionListener {
    private final ProxySettingsPanel$ProxiesPanel proxiesPanel;
    private final ProxySettingsPanel owner;

    SOCKSProxyModeListener(ProxySettingsPanel$ProxiesPanel proxiesPanel, ProxySettingsPanel owner) {
        this.proxiesPanel = proxiesPanel;
        this.owner = owner;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The box is set first, because updateForm below enables fields from it.
        proxiesPanel.enableSOCKSProxy.setSelected(true);
        // Without Firefox there is no page to point at SOCKS.
        if (owner.firefoxPanel != null) {
            ProxySettingsPanel$ProxiesPanel.selectSOCKSProxy(owner.firefoxPanel);
        }
        owner.updateForm();
    }
}
