package com.xk72.charles.gui.transaction.chart;

import com.xk72.charles.model.Transaction;

import java.util.Comparator;

/** Shortest first. */
final class DurationComparator implements Comparator<Transaction> {
    @Override
    public int compare(Transaction a, Transaction b) {
        // Long.compare avoids the overflow a subtraction of two longs could cause.
        return Long.compare(ChartDurationTableModel.durationOf(a), ChartDurationTableModel.durationOf(b));
    }
}
