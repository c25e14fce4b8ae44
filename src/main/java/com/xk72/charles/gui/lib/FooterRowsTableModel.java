package com.xk72.charles.gui.lib;

/** A table model whose last rows (e.g. totals) stay at the bottom when sorted. */
public interface FooterRowsTableModel {
    /**
     * Number of rows at the end of the model that stay at the bottom when sorting.
     */
    int getFooterRows();
}
