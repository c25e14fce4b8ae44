package com.xk72.charles.gui.menus;

import com.xk72.charles.win32.WindowsProxySettings;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/** The Windows proxy item sets the system proxy to this one, or restores it. */
final class WindowsProxyItemListener implements ItemListener {
    /** Set while the item follows an outside change, so that change is not applied again. */
    boolean updating;

    WindowsProxyItemListener(ProxyMenu menu) {
    }

    public void itemStateChanged(ItemEvent e) {
        if (updating) {
            return;
        }
        boolean on = e.getStateChange() == ItemEvent.SELECTED;
        WindowsProxySettings.setProxyEnabled(on);
    }
}
