package com.xk72.charles.tools.rewrite;

import java.awt.Component;
import java.awt.Container;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/** Greys out the set editor while the tool is switched off. */
final class ModeChangeListener implements ChangeListener {
    private final RewriteTool$MySettingsPanel panel;

    ModeChangeListener(RewriteTool$MySettingsPanel panel, RewriteTool tool) {
        this.panel = panel;
    }

    @Override
    public void stateChanged(ChangeEvent e) {
        // Follows only the enable box, whatever the other mode boxes show.
        setEnabled(panel.rightPanel, panel.pMode.isEnabled());
    }

    /**
     * Recurses, as disabling a Swing container leaves its children enabled.
     */
    private static void setEnabled(Component component, boolean enabled) {
        component.setEnabled(enabled);
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                setEnabled(child, enabled);
            }
        }
    }
}
