package com.xk72.charles.gui.lib;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JTable;

/** Moves the selected rows down by one. */
final class MoveSelectionDownListener implements ActionListener {
    private final JTable table;

    MoveSelectionDownListener(JTable table) {
        this.table = table;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // A step of +1 moves down. The up button uses the same helper with -1.
        SelectionButtonsListener.moveSelection(table, 1);
    }
}
