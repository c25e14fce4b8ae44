package com.xk72.charles.gui.menus;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JCheckBoxMenuItem;

/** Keeps a system proxy item in step when the setting changes elsewhere. */
abstract class ProxySettingsListener implements PropertyChangeListener {
    private final JCheckBoxMenuItem item;
    private final ProxyItemListener itemListener;

    ProxySettingsListener(JCheckBoxMenuItem item, ProxyItemListener itemListener) {
        this.item = item;
        this.itemListener = itemListener;
    }

    @Override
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
