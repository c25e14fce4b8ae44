package com.xk72.charles.gui.settings;

import com.xk72.charles.gui.lib.TableUtils;

import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

/** Sizes the columns to the certificates listed. */
final class CertificateTableModelListener implements TableModelListener {
    private final JTable table;

    CertificateTableModelListener(ServerSSLCertificatesSettingsPanel panel, JTable table) {
        this.table = table;
    }

    @Override
    public void tableChanged(TableModelEvent e) {
        // Packs on every change, including single-row updates, so the widths follow the longest
        // name.
        TableUtils.packColumns(table);
    }
}
