package com.xk72.charles.gui.lib;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import com.xk72.charles.gui.session.tables.ExtensibleSessionSequenceTableModel;

/** Header menu: delete the custom column clicked on (a model index). */
final class MemoryJTable$4$3 extends AbstractAction {
    private final ExtensibleSessionSequenceTableModel model;
    private final int column;

    MemoryJTable$4$3(ColumnHeaderMenuListener menu, String name, ExtensibleSessionSequenceTableModel model, int column) {
        super(name);
        this.model = model;
        this.column = column;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        model.removeCustomColumn(column);
    }
}
