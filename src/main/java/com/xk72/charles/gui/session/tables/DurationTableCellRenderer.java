package com.xk72.charles.gui.session.tables;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.SwingConstants;

/** Durations in milliseconds, shown as "123 ms" or "4.56 s". */
public class DurationTableCellRenderer extends HighlightTableCellRenderer {
    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        setHorizontalAlignment(SwingConstants.RIGHT);
        if (value instanceof Number) {
            long ms = ((Number) value).longValue();
            // For example, 850 becomes "850 ms" and 4560 becomes "4.56 s". Values that are not a
            // Number keep the superclass text.
            setText(ms < 1000 ? ms + " ms" : String.format("%.2f s", ms / 1000.0));
        }
        return this;
    }
}
