package com.xk72.charles.gui.transaction.lib;

import com.xk72.charles.gui.session.selection.SelectionListener;
import com.xk72.charles.model.Transaction;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTable;

/**
 * Double-click on a row shows its transaction (the first Transaction cell of the row) in the
 * session, through the host when it is a SelectionListener.
 */
public class TransactionTableMouseListener extends MouseAdapter {
    private final JTable table;
    private final Object host;

    public TransactionTableMouseListener(JTable table, Object host) {
        this.table = table;
        this.host = host;
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        // Double-clicks do nothing unless the host is a SelectionListener.
        if (e.getClickCount() != 2 || !(host instanceof SelectionListener)) {
            return;
        }
        int row = table.rowAtPoint(e.getPoint());
        // -1 means the click was below the last row.
        if (row < 0) {
            return;
        }
        // Scans columns in view order, and the first Transaction cell found is selected.
        for (int column = 0; column < table.getColumnCount(); column++) {
            Object value = table.getValueAt(row, column);
            if (value instanceof Transaction) {
                ((SelectionListener) host).select((Transaction) value);
                return;
            }
        }
    }
}
