package com.xk72.charles.gui.lib;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * Table model over a list of row objects; subclasses give the columns.
 */
public abstract class AbstractRowsTableModel<T> extends AbstractTableModel implements EditableRowModel<T> {
    protected List<T> rows;

    protected AbstractRowsTableModel() {
        this(new ArrayList<>());
    }

    protected AbstractRowsTableModel(List<T> rows) {
        this.rows = rows;
    }

    @Override
    public int getRowCount() {
        return rows.size();
    }

    @Override
    public abstract T newRow();

    @Override
    public int addRow(T row) {
        rows.add(row);
        int index = rows.size() - 1;
        // Always appends, so the new index is the old size, e.g. 3 rows before gives index 3.
        fireTableRowsInserted(index, index);
        return index;
    }

    @Override
    public boolean isRemovable(int row) {
        return true;
    }

    @Override
    public void removeRows(int[] selectedRows, int[] removableRows) {
        // Removes from the highest index down so earlier removals don't shift later ones, e.g.
        // {3,1}: 3 then 1.
        int[] sorted = removableRows.clone();
        java.util.Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            removeRow(sorted[i]);
        }
    }

    @Override
    public void removeRow(int row) {
        rows.remove(row);
        fireTableRowsDeleted(row, row);
    }

    @Override
    public T getRowAt(int row) {
        return rows.get(row);
    }

    @Override
    public void setRowAt(int row, T value) {
        rows.set(row, value);
        fireTableRowsUpdated(row, row);
    }

    @Override
    public int[] moveRows(int[] selected, int target) {
        int[] sorted = selected.clone();
        java.util.Arrays.sort(sorted);
        List<T> moving = new ArrayList<>();
        // Removed highest first and inserted at 0, so the moved rows keep their original order.
        for (int i = sorted.length - 1; i >= 0; i--) {
            moving.add(0, rows.remove(sorted[i]));
        }
        // target counts positions after the removal and is clamped to 0..size; e.g. 5 rows, moving
        // {0,1} to 9 puts them at 3 and 4.
        int at = Math.max(0, Math.min(target, rows.size()));
        rows.addAll(at, moving);
        fireTableDataChanged();
        int[] result = new int[moving.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = at + i;
        }
        return result;
    }

    /** A copy of the rows. */
    @Override
    public List<T> getRows() {
        return new ArrayList<>(rows);
    }

    @Override
    public void setRows(List<T> rows) {
        // Keeps a copy, so later changes to the caller's list don't reach the table.
        this.rows = new ArrayList<>(rows);
        fireTableDataChanged();
    }

    /** A row object changed in place. */
    public void setDirty() {
        fireTableDataChanged();
    }
}
