package com.xk72.charles.gui.lib;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/** Header menu: clear the sort. */
final class MemoryJTable$4$1 extends AbstractAction {
    private final ColumnHeaderMenuListener menu;

    MemoryJTable$4$1(ColumnHeaderMenuListener menu, String name) {
        super(name);
        this.menu = menu;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        menu.table.clearSort();
    }
}
