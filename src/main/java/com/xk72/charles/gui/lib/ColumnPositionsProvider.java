package com.xk72.charles.gui.lib;

/** A table model that says where its columns start (negative = hidden) and their full names. */
public interface ColumnPositionsProvider {
    /**
     * One entry per model column; a negative value means the column starts hidden.
     */
    int[] getInitialPositions();

    String getColumnFullName(int column);
}
