package com.xk72.charles.gui.transaction.chart;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/** A MIME type, with its full text as tool tip. */
class MimeTypeTableCellRenderer extends DefaultTableCellRenderer {
    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        // The full text shows as a tool tip when the column cuts it off. A null value clears the
        // tool tip.
        setToolTipText(value == null ? null : value.toString());
        return this;
    }
}
