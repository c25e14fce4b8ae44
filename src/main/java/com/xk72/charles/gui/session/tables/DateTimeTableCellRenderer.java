package com.xk72.charles.gui.session.tables;

import java.awt.Component;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JTable;

/** Dates as time of day (with the date when not today). */
public class DateTimeTableCellRenderer extends HighlightTableCellRenderer {
    /**
     * Each renderer owns its formats because SimpleDateFormat instances are not thread-safe.
     */
    private final SimpleDateFormat time = new SimpleDateFormat("HH:mm:ss");
    private final SimpleDateFormat dateTime = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    private final SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd");

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        if (value instanceof Date) {
            Date date = (Date) value;
            // Both dates are compared as yyyyMMdd. A time from today shows as "14:03:22"; one from
            // an earlier day shows as "2023/01/05 14:03:22".
            setText((day.format(date).equals(day.format(new Date())) ? time : dateTime).format(date));
        }
        return this;
    }
}
