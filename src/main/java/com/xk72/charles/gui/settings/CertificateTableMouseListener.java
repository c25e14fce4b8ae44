package com.xk72.charles.gui.settings;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JOptionPane;
import javax.swing.JTable;

/** A double click shows the certificate chain of the row. */
final class CertificateTableMouseListener extends MouseAdapter {
    private final ServerSSLCertificatesSettingsPanel panel;
    private final JTable table;

    CertificateTableMouseListener(ServerSSLCertificatesSettingsPanel panel, JTable table) {
        this.panel = panel;
        this.table = table;
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        // Row is -1 for a click below the last row.
        int row = table.rowAtPoint(e.getPoint());
        if (e.getClickCount() == 2 && row >= 0) {
            // The view row is converted to a model index because the table may be sorted.
            CertificateChainPanel chain = new CertificateChainPanel().setCertificates(panel.tableModel.getChainAt(table.convertRowIndexToModel(row)));
            chain.setPreferredSize(new java.awt.Dimension(600, 400));
            JOptionPane.showMessageDialog(table, chain, "证书", JOptionPane.PLAIN_MESSAGE);
        }
    }
}
