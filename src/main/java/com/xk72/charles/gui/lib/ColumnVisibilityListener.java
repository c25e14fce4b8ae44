package com.xk72.charles.gui.lib;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/** A header-menu check box showing or hiding one column. */
final class ColumnVisibilityListener implements ItemListener {
    private final ColumnHeaderMenuListener menu;
    private final TableColumn column;

    ColumnVisibilityListener(ColumnHeaderMenuListener menu, TableColumnModel columnModel, TableColumn column) {
        this.menu = menu;
        this.column = column;
    }

    @Override
    public void itemStateChanged(ItemEvent e) {
        // Checking and unchecking both go through the table, which shows or hides the column.
        menu.table.setColumnVisible(column, e.getStateChange() == ItemEvent.SELECTED);
    }
}
