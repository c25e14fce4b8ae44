/*
 * Shows Boolean cells as yes or no text while keeping the highlight renderer's styling; any other
 * value, null included, gives an empty cell.
 */
package com.xk72.charles.gui.session.tables;

import java.awt.Component;

import javax.swing.JTable;

public class YesNoTableCellRenderer extends HighlightTableCellRenderer {
    @Override
    public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected, final boolean hasFocus, final int row, final int column) {
        // The superclass runs first so its styling is applied before the text is overwritten
        // below.
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        if (value instanceof Boolean) {
            this.setText((boolean)value ? "是" : "否");
        }
        else {
            this.setText(null);
        }
        return this;
    }
}
