package com.xk72.charles.gui.settings;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/** The table's own text renderer, showing "无证书" for a row without a certificate. */
final class ClientCertificateCellRenderer implements TableCellRenderer {
    private final TableCellRenderer renderer;

    ClientCertificateCellRenderer(ClientSSLCertificatesSettingsPanel panel, TableCellRenderer renderer) {
        this.renderer = renderer;
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        // The check uses model column 1, so the placeholder stays with that column after columns
        // are moved. Other null cells pass through unchanged.
        Object shown = value == null && table.convertColumnIndexToModel(column) == 1 ? "无证书" : value;
        return renderer.getTableCellRendererComponent(table, shown, isSelected, hasFocus, row, column);
    }
}
