package com.xk72.charles.gui.lib;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JTable;

/** Moves the selected rows down by one. */
final class AddRemoveUpDownTableHelper$2 implements ActionListener {
    private final JTable table;

    AddRemoveUpDownTableHelper$2(JTable table) {
        this.table = table;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        SelectionButtonsListener.moveSelection(table, 1);
    }
}
