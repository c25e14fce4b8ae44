package com.xk72.charles.gui;

import java.awt.CheckboxMenuItem;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

final class ExternalProxyPropertyListener implements PropertyChangeListener {
    private final CheckboxMenuItem item;

    ExternalProxyPropertyListener(CheckboxMenuItem item) {
        this.item = item;
    }

    public void propertyChange(PropertyChangeEvent e) {
        // Other properties are ignored. A null or non-Boolean value clears the checkbox.
        if ("enabled".equals(e.getPropertyName())) {
            item.setState(Boolean.TRUE.equals(e.getNewValue()));
        }
    }
}
