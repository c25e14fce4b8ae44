package com.xk72.charles.gui.menus;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JCheckBoxMenuItem;

/** Keeps the Windows proxy item in step when the setting changes elsewhere. */
final class WindowsProxySettingsListener implements PropertyChangeListener {
    private final JCheckBoxMenuItem item;
    private final WindowsProxyItemListener itemListener;

    WindowsProxySettingsListener(ProxyMenu menu, JCheckBoxMenuItem item, WindowsProxyItemListener itemListener) {
        this.item = item;
        this.itemListener = itemListener;
    }

    public void propertyChange(PropertyChangeEvent e) {
        if (e.getNewValue() instanceof Boolean) {
            itemListener.updating = true;
            try {
                item.setSelected((Boolean) e.getNewValue());
            } finally {
                itemListener.updating = false;
            }
        }
    }
}
