package com.xk72.charles.gui.settings;

import com.xk72.charles.gui.transaction.general.ClientCertificate;

import java.awt.Component;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * A certificate chain as its subjects' names, leaf first. A wildcard leaf ("*") is the default
 * certificate, marked with a star; drawing it raises starToolTip for the table's tooltip.
 */
final class CertificateArrayTableCellRenderer extends DefaultTableCellRenderer {
    /**
     * Static, so it is shared by every instance and never reset here. Once any wildcard leaf is
     * drawn it stays true.
     */
    static boolean starToolTip;

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        StringBuilder text = new StringBuilder();
        if (value instanceof Certificate[]) {
            for (Certificate certificate : (Certificate[]) value) {
                if (certificate instanceof X509Certificate) {
                    String name = ClientCertificate.getCommonName(((X509Certificate) certificate).getSubjectX500Principal());
                    // Only the first named certificate can get the star; later ones follow arrows,
                    // as "★ * ← B ← C". Certificates that are not X.509 are skipped, and a value
                    // that is not an array draws empty text.
                    if (text.length() == 0 && "*".equals(name)) {
                        text.append("\u2605 ");
                        starToolTip = true;
                    } else if (text.length() > 0) {
                        text.append(" \u2190 ");
                    }
                    text.append(name);
                }
            }
        }
        return super.getTableCellRendererComponent(table, text.toString(), isSelected, hasFocus, row, column);
    }
}
