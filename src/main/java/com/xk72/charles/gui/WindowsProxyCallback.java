package com.xk72.charles.gui;

import java.awt.CheckboxMenuItem;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/** Keeps the tray item in step when the system proxy setting changes. */
final class WindowsProxyCallback implements PropertyChangeListener {
    private final CheckboxMenuItem item;

    WindowsProxyCallback(CheckboxMenuItem item) {
        this.item = item;
    }

    /**
     * A null or non-Boolean value leaves the item unchanged. setState fires no ItemEvent, so there
     * is no loop.
     */
    public void propertyChange(PropertyChangeEvent e) {
        if (e.getNewValue() instanceof Boolean) {
            item.setState((Boolean) e.getNewValue());
        }
    }
}
