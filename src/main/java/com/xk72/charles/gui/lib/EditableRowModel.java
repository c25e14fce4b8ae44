package com.xk72.charles.gui.lib;

import java.util.List;

import javax.swing.table.TableModel;

/**
 * A table model whose rows are objects the user can add, remove, edit and reorder.
 */
public interface EditableRowModel<T> extends TableModel {
    /** A fresh row for the user to fill in. */
    T newRow();

    /** Appends the row; returns its model index. */
    int addRow(T row);

    /**
     * Asked per selected row before removeRows; rows answering false are left in place.
     */
    boolean isRemovable(int row);

    /** Removes the removable ones among the selected rows (model indices). */
    void removeRows(int[] selectedRows, int[] removableRows);

    default void removeRow(int row) {
        // Passes the row as both selected and removable, without asking isRemovable.
        removeRows(new int[]{row}, new int[]{row});
    }

    /**
     * This and the optional operations below throw unless the model overrides them;
     * AbstractRowsTableModel implements them all.
     */
    default T getRowAt(int row) {
        throw new UnsupportedOperationException();
    }

    default void setRowAt(int row, T value) {
        throw new UnsupportedOperationException();
    }

    /** Moves the rows so the first lands at target; returns their new indices. */
    default int[] moveRows(int[] rows, int target) {
        throw new UnsupportedOperationException();
    }

    default List<T> getRows() {
        throw new UnsupportedOperationException();
    }

    default void setRows(List<T> rows) {
        throw new UnsupportedOperationException();
    }
}
