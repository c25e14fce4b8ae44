package com.xk72.charles.gui;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.macos.MacOSProvider;

import java.awt.CheckboxMenuItem;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * Tray item that turns the macOS system proxy on or off.
 */
final class MacOsProxyItemListener implements ItemListener {
    MacOsProxyItemListener(CheckboxMenuItem item) {
    }

    public void itemStateChanged(ItemEvent e) {
        boolean on = e.getStateChange() == ItemEvent.SELECTED;
        if (on) {
            // The port the proxy is actually listening on is used, not the configured one; it is
            // passed twice.
            int port = CharlesContext.getInstance().getProxyManager().getActualHTTPPort();
            MacOSProvider.getInstance().enableProxies(port, port, CharlesContext.getInstance().getConfiguration().getProxyConfiguration().getBypassDomains());
        } else {
            // Unchecking restores the earlier proxy settings rather than clearing them.
            MacOSProvider.getInstance().restoreProxies();
        }
    }
}
