package com.xk72.charles.gui;

import com.xk72.charles.win32.WindowsProxySettings;

import java.awt.CheckboxMenuItem;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * Tray item that turns the Windows system proxy on or off.
 */
final class WindowsProxyItemListener implements ItemListener {
    WindowsProxyItemListener(CheckboxMenuItem item) {
    }

    public void itemStateChanged(ItemEvent e) {
        boolean on = e.getStateChange() == ItemEvent.SELECTED;
        WindowsProxySettings.setProxyEnabled(on);
    }
}
