package com.xk72.charles.gui.transaction.viewers;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JPanel;

/**
 * Enables the message kind choices only while the binary encoding is selected.
 */
final class PanelToggleListener implements ItemListener {
    private final JPanel panel;

    /**
     * Only the panel is kept; owner is not used.
     */
    PanelToggleListener(ProtobufViewerOptionsPanel owner, JPanel panel) {
        this.panel = panel;
    }

    @Override
    public void itemStateChanged(ItemEvent e) {
        // Selecting the watched item enables the panel, and deselecting it disables the panel.
        panel.setEnabled(e.getStateChange() == ItemEvent.SELECTED);
    }
}
