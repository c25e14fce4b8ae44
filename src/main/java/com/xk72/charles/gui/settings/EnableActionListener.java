package com.xk72.charles.gui.settings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/** The proxy fields are editable only while external proxies are switched on. */
final class EnableActionListener implements ActionListener {
    private final ExternalProxySettingsPanel panel;

    EnableActionListener(ExternalProxySettingsPanel panel) {
        this.panel = panel;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The whole form is checked again whenever the switch is used.
        panel.updateForm();
    }
}
