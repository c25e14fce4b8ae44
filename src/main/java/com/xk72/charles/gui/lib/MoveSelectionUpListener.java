package com.xk72.charles.gui.lib;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JTable;

/** Moves the selected rows up by one. */
final class MoveSelectionUpListener implements ActionListener {
    private final JTable table;

    MoveSelectionUpListener(JTable table) {
        this.table = table;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // A step of -1 moves up. The down button uses the same helper with +1.
        SelectionButtonsListener.moveSelection(table, -1);
    }
}
