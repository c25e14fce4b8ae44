package com.xk72.charles.gui.lib;

import java.awt.Component;

import javax.swing.JLabel;

/** A label for a component that is enabled and disabled with it. */
public class EnableAwareJLabel extends JLabel {
    /**
     * The component must not be null; the label's enabled state follows it from construction on.
     */
    public EnableAwareJLabel(String text, Component component) {
        this(text, null, component);
    }

    public EnableAwareJLabel(String text, String toolTip, Component component) {
        super(text);
        setToolTipText(toolTip);
        setLabelFor(component);
        setEnabled(component.isEnabled());
        // Only "enabled" changes are listened for, so the label stays in step whenever the
        // component is switched.
        component.addPropertyChangeListener("enabled", e -> setEnabled(component.isEnabled()));
    }
}
