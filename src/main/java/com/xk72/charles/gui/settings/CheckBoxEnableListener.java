package com.xk72.charles.gui.settings;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/** A field that can be edited only while its check box is ticked (and the page is enabled). */
final class CheckBoxEnableListener implements ChangeListener {
    private final SettingsPanel panel;
    private final Component component;
    private final JCheckBox box;

    CheckBoxEnableListener(SettingsPanel panel, Component component, JCheckBox box) {
        this.panel = panel;
        this.component = component;
        this.box = box;
    }

    @Override
    public void stateChanged(ChangeEvent e) {
        // Both must hold: ticking the box on a disabled page leaves the field disabled.
        component.setEnabled(panel.isEnabled() && box.isSelected());
    }
}
