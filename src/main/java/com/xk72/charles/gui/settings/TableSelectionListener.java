package com.xk72.charles.gui.settings;

import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/** Remove is enabled while a removable row is selected. */
final class TableSelectionListener implements ListSelectionListener {
    private final JButton removeButton;
    private final JTable table;

    TableSelectionListener(ServerSSLCertificatesSettingsPanel panel, JButton removeButton, JTable table) {
        this.removeButton = removeButton;
        this.table = table;
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        // Runs on every change, adjusting ones included, so the button follows a drag selection.
        removeButton.setEnabled(ServerSSLCertificatesSettingsPanel.hasRemovableSelection(table));
    }
}
