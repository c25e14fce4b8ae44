package com.xk72.charles.gui.transaction.lib;

import com.xk72.charles.model.Transaction;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * A transaction as the name of its file (the last path part), with its URL as tool tip.
 */
public class TransactionFileNameTableCellRenderer extends DefaultTableCellRenderer {
    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        Object shown = value;
        String tip = null;
        if (value instanceof Transaction) {
            Transaction t = (Transaction) value;
            String name = t.getFileName();
            // Without a file name, either null or empty, the cell shows host plus path.
            shown = name == null || name.isEmpty() ? t.getHost() + t.getPath() : name;
            tip = t.toString();
        }
        super.getTableCellRendererComponent(table, shown, isSelected, hasFocus, row, column);
        // Set on every call, so a reused renderer clears the tip for rows that are not
        // transactions.
        setToolTipText(tip);
        return this;
    }
}
