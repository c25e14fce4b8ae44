package com.xk72.charles.gui.settings;

import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

/** Remove follows the rows too: removed or re-read rows may leave nothing removable selected. */
final class RemoveButtonStateListener implements TableModelListener {
    private final JButton removeButton;
    private final JTable table;

    RemoveButtonStateListener(ServerSSLCertificatesSettingsPanel panel, JButton removeButton, JTable table) {
        this.removeButton = removeButton;
        this.table = table;
    }

    @Override
    public void tableChanged(TableModelEvent e) {
        // Uses the same test as the selection listener, so the button state agrees whichever event
        // came last.
        removeButton.setEnabled(ServerSSLCertificatesSettingsPanel.hasRemovableSelection(table));
    }
}
