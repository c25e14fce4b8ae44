package com.xk72.charles.gui.lib;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;
import javax.swing.JTable;

/**
 * Popup menu of a name/value table (or tree table): copy the rows, the value or the name of the
 * row clicked.
 */
public class TableMouseListener extends MouseAdapter {
    private final int valueColumn;
    private final int nameColumn;

    public TableMouseListener(int valueColumn, int nameColumn) {
        this.valueColumn = valueColumn;
        this.nameColumn = nameColumn;
    }

    /**
     * Platforms differ on whether press or release is the popup trigger, so both are checked.
     */
    @Override
    public void mousePressed(MouseEvent e) {
        popup(e);
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        popup(e);
    }

    private void popup(MouseEvent e) {
        if (!e.isPopupTrigger() || !(e.getSource() instanceof JTable)) {
            return;
        }
        JTable table = (JTable) e.getSource();
        int row = table.rowAtPoint(e.getPoint());
        if (row < 0) {
            return;
        }
        // A right click inside a multi-row selection keeps it; elsewhere it selects just the
        // clicked row.
        if (!table.isRowSelected(row)) {
            table.setRowSelectionInterval(row, row);
        }
        JPopupMenu menu = new JPopupMenu();
        menu.add("复制").addActionListener(a -> copy(selectedRows(table)));
        // The value and name items appear only when the model has those columns.
        if (valueColumn < table.getModel().getColumnCount()) {
            menu.add("复制值").addActionListener(a -> copy(text(table, row, valueColumn)));
        }
        if (nameColumn < table.getModel().getColumnCount()) {
            menu.add("复制名称").addActionListener(a -> copy(text(table, row, nameColumn)));
        }
        menu.show(table, e.getX(), e.getY());
    }

    /**
     * One line per selected row, every model column in model order, tab separated. Two rows give
     * "a\t1\nb\t2\n".
     */
    private static String selectedRows(JTable table) {
        StringBuilder sb = new StringBuilder();
        for (int row : table.getSelectedRows()) {
            for (int c = 0; c < table.getModel().getColumnCount(); c++) {
                sb.append(c > 0 ? "\t" : "").append(text(table, row, c));
            }
            sb.append('\n');
        }
        return sb.toString();
    }

    /**
     * The row is a view index and may be sorted, so it is converted; the column is already a model
     * index. Null copies as "".
     */
    private static String text(JTable table, int viewRow, int modelColumn) {
        Object value = table.getModel().getValueAt(table.convertRowIndexToModel(viewRow), modelColumn);
        return value == null ? "" : value.toString();
    }

    private static void copy(String text) {
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(text), null);
    }
}
