package com.xk72.charles.gui.transaction.chart;

import com.xk72.charles.gui.lib.FooterRowsTableModel;
import com.xk72.charles.gui.transaction.general.SummaryBase;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Transaction;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * Rows of transactions (#, resource, bar) with footer rows below. Subclasses order the
 * transactions and work out the scale in update().
 */
public abstract class AbstractChartTableModel extends AbstractTableModel implements FooterRowsTableModel {
    /**
     * Entries are by column index. The default getValueAt expects column 0 as row number, 1 as
     * transaction and 2 as bar.
     */
    private final String[] columnNames;
    private final Class<?>[] columnClasses;
    protected final int footerRows;
    protected final List<Transaction> transactions = new ArrayList<>();
    protected final SummaryBase.Formatter formatter = new SummaryBase.Formatter();
    /** The bar value of column 2, pointed at each row as it is asked for. */
    protected ChartValue info;

    protected AbstractChartTableModel(String[] columnNames, Class<?>[] columnClasses, int footerRows) {
        this.columnNames = columnNames;
        this.columnClasses = columnClasses;
        this.footerRows = footerRows;
    }

    /**
     * Clearing, collecting and update() all happen under one lock, so getValueAt never sees a
     * half-built or unsorted list. The change is fired after the lock is released.
     */
    public void view(ModelNode[] nodes) {
        synchronized (transactions) {
            transactions.clear();
            if (nodes != null) {
                for (ModelNode node : nodes) {
                    collect(node);
                }
            }
            update();
        }
        fireTableDataChanged();
    }

    /**
     * This walks the tree depth first. Null nodes and transactions without a start time are
     * skipped, so subclasses may rely on getStartTime() being non-null.
     */
    private void collect(ModelNode node) {
        if (node instanceof Transaction) {
            if (((Transaction) node).getStartTime() != null) {
                transactions.add((Transaction) node);
            }
        } else if (node != null) {
            for (ModelNode child : node.getChildren()) {
                collect(child);
            }
        }
    }

    /**
     * Called with the `transactions` lock held, after the list has been refilled.
     */
    protected abstract void update();

    protected abstract Object getFooterValueAt(int row, int col);

    @Override
    public int getFooterRows() {
        return footerRows;
    }

    @Override
    public int getRowCount() {
        // Footer rows follow the transaction rows.
        return transactions.size() + footerRows;
    }

    @Override
    public int getColumnCount() {
        return columnNames.length;
    }

    @Override
    public String getColumnName(int column) {
        return columnNames[column];
    }

    @Override
    public Class<?> getColumnClass(int column) {
        return columnClasses[column];
    }

    @Override
    public Object getValueAt(int rowIndex, int colIndex) {
        synchronized (transactions) {
            if (rowIndex < 0) {
                return null;
            }
            // With 3 transactions, row 3 is footer row 0.
            if (rowIndex >= transactions.size()) {
                return getFooterValueAt(rowIndex - transactions.size(), colIndex);
            }
            switch (colIndex) {
                case 0:
                    // Row numbers shown start at 1.
                    return rowIndex + 1;
                case 1:
                    return transactions.get(rowIndex);
                case 2:
                    // The same `info` instance is pointed at each row as it is asked for.
                    return info == null ? null : info.at(rowIndex);
                default:
                    return null;
            }
        }
    }
}
