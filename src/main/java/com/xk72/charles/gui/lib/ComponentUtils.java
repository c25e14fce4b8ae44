package com.xk72.charles.gui.lib;

import java.awt.Color;
import java.awt.Component;

import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Light or dark appearance, judged from the background colour.
 */
public final class ComponentUtils {
    private ComponentUtils() {
    }

    /** True when the component's background (or the look and feel's, for null) is dark. */
    public static boolean isDarkMode(Component component) {
        Color bg = component != null ? component.getBackground() : null;
        if (bg == null) {
            bg = UIManager.getColor("Panel.background");
        }
        // No background anywhere counts as light. E.g. grey (128,128,128) gives 128, light;
        // (100,100,100) gives 100, dark.
        if (bg == null) {
            return false;
        }
        // perceived luminance, 0..255
        return (bg.getRed() * 299 + bg.getGreen() * 587 + bg.getBlue() * 114) / 1000 < 128;
    }

    /** Calls the listener, with the component as source, whenever the look and feel changes. */
    public static void addAppearanceListener(Component component, ChangeListener listener) {
        // Each call registers one more UIManager listener, independent of the component's
        // lifetime.
        UIManager.addPropertyChangeListener(evt -> {
            if ("lookAndFeel".equals(evt.getPropertyName())) {
                listener.stateChanged(new ChangeEvent(component));
            }
        });
    }
}
