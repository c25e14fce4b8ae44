package com.xk72.charles.gui.lib;

import javax.swing.JTable;

/**
 * Carries out the add and edit buttons of a table's button panel.
 */
public interface PanelHelp<T> {
    /** Adds a row; returns its model index, or -1 when nothing was added. */
    int addRow(JTable table);

    /** Edits the model row; true when it changed. */
    boolean editRow(JTable table, int row);
}
