package com.xk72.charles.gui.menus;

import com.xk72.charles.mozilla.MozillaProxySettings;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/** The Firefox proxy item sets the system proxy to this one, or restores it. */
final class FirefoxProxyItemListener implements ItemListener {
    /** Set while the item follows an outside change, so that change is not applied again. */
    boolean updating;

    FirefoxProxyItemListener(ProxyMenu menu) {
    }

    public void itemStateChanged(ItemEvent e) {
        if (updating) {
            return;
        }
        boolean on = e.getStateChange() == ItemEvent.SELECTED;
        if (on) {
            MozillaProxySettings.enableProxy();
        } else {
            MozillaProxySettings.disableProxy();
        }
    }
}
