package com.xk72.charles.gui.lib;

/** A table model that gives sortable values in place of the displayed ones. */
public interface ComparableTableModel {
    Class<?> getComparableColumnClass(int column);

    /**
     * Sort value for a cell; it may differ from the value displayed.
     */
    Object getComparableValueAt(int row, int column);
}
