package com.xk72.charles.gui;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.ExternalProxyConfiguration;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

final class ExternalProxyItemListener implements ItemListener {
    private final ExternalProxyConfiguration configuration;

    ExternalProxyItemListener(ExternalProxyConfiguration configuration) {
        this.configuration = configuration;
    }

    public void itemStateChanged(ItemEvent e) {
        configuration.setEnabled(e.getStateChange() == ItemEvent.SELECTED);
        // The reload follows setEnabled so that it picks up the new value.
        CharlesContext.getInstance().getProxyManager().reloadConfiguration();
    }
}
