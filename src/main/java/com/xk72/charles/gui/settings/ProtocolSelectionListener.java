package com.xk72.charles.gui.settings;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/** Choosing a protocol keeps the form's edits for the previous one and shows the chosen one. */
final class ProtocolSelectionListener implements ListSelectionListener {
    private final ExternalProxySettingsPanel panel;

    ProtocolSelectionListener(ExternalProxySettingsPanel panel) {
        this.panel = panel;
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        int row = panel.protocolsTable.getSelectedRow();
        // Skips intermediate drag events and the cleared selection (-1), so each final choice
        // loads once.
        if (!e.getValueIsAdjusting() && row >= 0) {
            panel.loadProtocol(row);
            // updateForm runs after the load so it sees the chosen protocol's values.
            panel.updateForm();
            panel.protocolsTable.repaint();
        }
    }
}
