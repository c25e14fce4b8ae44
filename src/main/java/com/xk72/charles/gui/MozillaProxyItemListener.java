package com.xk72.charles.gui;

import com.xk72.charles.mozilla.MozillaProxySettings;

import java.awt.CheckboxMenuItem;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * Tray item that turns the Mozilla proxy setting on or off.
 */
final class MozillaProxyItemListener implements ItemListener {
    MozillaProxyItemListener(CheckboxMenuItem item) {
    }

    public void itemStateChanged(ItemEvent e) {
        // Only the event's own state decides, not the current Mozilla setting.
        boolean on = e.getStateChange() == ItemEvent.SELECTED;
        if (on) {
            MozillaProxySettings.enableProxy();
        } else {
            MozillaProxySettings.disableProxy();
        }
    }
}
