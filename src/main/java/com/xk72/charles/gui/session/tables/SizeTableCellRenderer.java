package com.xk72.charles.gui.session.tables;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.SwingConstants;

/** Byte counts, right aligned. */
public class SizeTableCellRenderer extends HighlightTableCellRenderer {
    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        // The text comes from SizeValue.toString through the superclass. Only the alignment
        // changes here.
        setHorizontalAlignment(SwingConstants.RIGHT);
        return this;
    }
}
