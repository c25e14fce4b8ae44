package com.xk72.charles.gui.lib;

import java.awt.Component;
import java.awt.Container;
import java.awt.LayoutManager;

import javax.swing.JPanel;

/** A panel whose enabled state is passed on to everything inside it. */
public class EnableAwareJPanel extends JPanel {
    public EnableAwareJPanel(LayoutManager layout) {
        super(layout);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // This panel is switched first, then everything inside it.
        super.setEnabled(enabled);
        setEnabled(this, enabled);
    }

    /**
     * Walks the whole tree below the container, down to leaf components.
     */
    private static void setEnabled(Container container, boolean enabled) {
        for (Component c : container.getComponents()) {
            c.setEnabled(enabled);
            // nested enable-aware panels pass it on themselves
            if (c instanceof Container && !(c instanceof EnableAwareJPanel)) {
                setEnabled((Container) c, enabled);
            }
        }
    }
}
