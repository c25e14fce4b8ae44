package com.xk72.charles.gui.lib;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/** Header menu: forget the column layout. */
final class MemoryJTable$4$4 extends AbstractAction {
    private final ColumnHeaderMenuListener menu;

    MemoryJTable$4$4(ColumnHeaderMenuListener menu, String name) {
        super(name);
        this.menu = menu;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        menu.table.resetColumns();
    }
}
