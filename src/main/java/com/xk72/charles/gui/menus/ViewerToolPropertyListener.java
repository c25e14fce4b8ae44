package com.xk72.charles.gui.menus;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JCheckBoxMenuItem;

/** Keeps the viewer mappings item checked while the mappings are on. */
final class ViewerToolPropertyListener implements PropertyChangeListener {
    private final JCheckBoxMenuItem item;

    ViewerToolPropertyListener(ViewMenu menu, JCheckBoxMenuItem item) {
        this.item = item;
    }

    public void propertyChange(PropertyChangeEvent e) {
        if ("toolEnabled".equals(e.getPropertyName()) && e.getNewValue() instanceof Boolean) {
            item.setSelected((Boolean) e.getNewValue());
        }
    }
}
