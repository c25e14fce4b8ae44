package com.xk72.charles.gui.menus;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.macos.MacOSProvider;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/** The MacOS proxy item sets the system proxy to this one, or restores it. */
final class MacOSProxyItemListener implements ItemListener {
    /** Set while the item follows an outside change, so that change is not applied again. */
    boolean updating;

    MacOSProxyItemListener(ProxyMenu menu) {
    }

    public void itemStateChanged(ItemEvent e) {
        if (updating) {
            return;
        }
        boolean on = e.getStateChange() == ItemEvent.SELECTED;
        if (on) {
            int port = CharlesContext.getInstance().getProxyManager().getActualHTTPPort();
            MacOSProvider.getInstance().enableProxies(port, port, CharlesContext.getInstance().getConfiguration().getProxyConfiguration().getBypassDomains());
        } else {
            MacOSProvider.getInstance().restoreProxies();
        }
    }
}
