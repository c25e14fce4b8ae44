package com.xk72.charles.gui.transaction.chart;

import com.xk72.charles.gui.transaction.viewers.TransactionTimings;
import com.xk72.charles.model.Transaction;

import java.util.Comparator;

/**
 * Transactions in start order, each a bar from its start to its end on the span of them all.
 */
public class ChartTimelineTableModel extends AbstractChartTableModel {
    private static final String[] columnNames = {"#", "资源", "时间线"};
    private static final Class<?>[] columnClasses = {Integer.class, Transaction.class, TimelineValue.class};
    long start;
    long end;

    public ChartTimelineTableModel() {
        super(columnNames, columnClasses, 1);
        info = new TimelineValue();
    }

    @Override
    protected void update() {
        // Start times are non-null here because collect() skips transactions without one.
        transactions.sort(Comparator.comparing(Transaction::getStartTime));
        // The initial values let the first transaction set both bounds. Unfinished transactions
        // stretch the end to the current time.
        start = Long.MAX_VALUE;
        end = 0;
        long now = System.currentTimeMillis();
        for (Transaction t : transactions) {
            start = Math.min(start, t.getStartTime().getTime());
            end = Math.max(end, t.getEndTime() != null ? t.getEndTime().getTime() : now);
        }
    }

    @Override
    protected Object getFooterValueAt(int row, int col) {
        if (col == 1) {
            return "总持续时间";
        }
        // With no transactions, `start` is still Long.MAX_VALUE, so no duration is shown.
        return col == 2 && !transactions.isEmpty() ? formatter.formatDuration(end - start) : null;
    }

    final class TimelineValue extends ChartValue {
        /**
         * At least 1 ms, so transactions that all share one instant do not divide by zero.
         */
        private double span() {
            return Math.max(1, end - start);
        }

        @Override
        double getStart() {
            // With start 1000 and end 3000, a transaction starting at 1500 begins at 0.25.
            return (transactions.get(row).getStartTime().getTime() - start) / span();
        }

        @Override
        double getLength() {
            Transaction t = transactions.get(row);
            // An unfinished transaction runs to `end`, which update() already stretched to the
            // time it ran.
            long e = t.getEndTime() != null ? t.getEndTime().getTime() : end;
            return (e - t.getStartTime().getTime()) / span();
        }

        @Override
        String getLabel() {
            // While no duration is known, "…" is shown.
            Long d = TransactionTimings.duration(transactions.get(row), null);
            return d == null ? "…" : formatter.formatDuration(d);
        }
    }
}
