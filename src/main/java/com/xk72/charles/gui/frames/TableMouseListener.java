package com.xk72.charles.gui.frames;

import com.xk72.proxy.Connection;

import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.JPopupMenu;
import javax.swing.JTable;

/** The popup on a connection: interrupt it, or terminate it (and its client connection). */
final class TableMouseListener extends MouseAdapter {
    private final ActiveConnectionsFrame frame;

    TableMouseListener(ActiveConnectionsFrame frame, int column) {
        this.frame = frame;
    }

    /**
     * Checked on both press and release because platforms differ in which one is the popup
     * trigger.
     */
    public void mousePressed(MouseEvent e) {
        popup(e);
    }

    public void mouseReleased(MouseEvent e) {
        popup(e);
    }

    private void popup(MouseEvent e) {
        JTable table = (JTable) e.getSource();
        int row = table.rowAtPoint(e.getPoint());
        if (!e.isPopupTrigger() || row < 0) {
            return;
        }
        // Selects the row under the pointer so the popup applies to what is highlighted.
        table.setRowSelectionInterval(row, row);
        // Column -1 asks the model for the row's Connection, not a shown cell; the sorted view row
        // is converted to the model row first.
        Connection connection = (Connection) frame.activeTableModel.getValueAt(table.convertRowIndexToModel(row), -1);
        if (connection == null) {
            return;
        }
        JPopupMenu menu = new JPopupMenu();
        // Both items are disabled once the connection is terminated.
        menu.add(new AbstractAction("中断") {
            public void actionPerformed(ActionEvent ev) {
                connection.interrupt();
            }
        }).setEnabled(!connection.isTerminated());
        menu.add(new AbstractAction("终止") {
            public void actionPerformed(ActionEvent ev) {
                connection.terminate();
            }
        }).setEnabled(!connection.isTerminated());
        menu.show(table, e.getX(), e.getY());
    }
}
