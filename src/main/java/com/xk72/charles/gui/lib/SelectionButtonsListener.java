package com.xk72.charles.gui.lib;

import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/** Enables the up and down buttons when the selection can move that way. */
final class SelectionButtonsListener implements ListSelectionListener {
    /**
     * Buttons are held, not owned; update only toggles their enabled state.
     */
    private final JTable table;
    private final JButton up;
    private final JButton down;

    SelectionButtonsListener(JTable table, JButton up, JButton down) {
        this.table = table;
        this.up = up;
        this.down = down;
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        update(table, up, down);
    }

    /**
     * Up needs a row above the first selected one and down a row below the last. With a row sorter
     * both stay off, because view order need not match model order.
     */
    static void update(JTable table, JButton up, JButton down) {
        int[] rows = table.getSelectedRows();
        // getSelectedRows is ascending, so rows[0] is the top of the selection and the last entry
        // is the bottom.
        boolean usable = table.isEnabled() && rows.length > 0 && table.getRowSorter() == null;
        up.setEnabled(usable && rows[0] > 0);
        down.setEnabled(usable && rows[rows.length - 1] < table.getRowCount() - 1);
    }

    /** Moves the selected rows of an EditableRowModel table by delta (-1 up, 1 down), keeping them selected. */
    @SuppressWarnings("unchecked")
    static void moveSelection(JTable table, int delta) {
        int[] rows = table.getSelectedRows();
        if (rows.length == 0) {
            return;
        }
        // Commit a pending edit before rows shift, so the value lands in the row being edited.
        if (table.isEditing()) {
            table.getCellEditor().stopCellEditing();
        }
        // Rows {3,4}: up gives target 2, down gives target 4.
        int target = delta < 0 ? rows[0] - 1 : rows[0] + 1;
        int[] moved = ((EditableRowModel<Object>) table.getModel()).moveRows(rows, target);
        // The model reports where the rows went; selection is rebuilt from that, not from the old
        // indices.
        table.clearSelection();
        for (int row : moved) {
            table.addRowSelectionInterval(row, row);
        }
        table.scrollRectToVisible(table.getCellRect(moved[0], 0, true));
    }
}
