package com.xk72.charles.gui.transaction.chart;

import com.xk72.charles.model.Transaction;

import java.util.Comparator;

/** Smallest response first. */
final class SizeComparator implements Comparator<Transaction> {
    @Override
    public int compare(Transaction a, Transaction b) {
        // Long.compare avoids the overflow a subtraction of two longs could cause.
        return Long.compare(a.getTotalResponseSize(), b.getTotalResponseSize());
    }
}
