package com.xk72.charles.gui.transaction.chart;

import com.xk72.charles.model.Transaction;

/** Bytes of one transaction sent or received between two times; ordered by start. */
final class FlowBucket implements Comparable<FlowBucket> {
    final Transaction transaction;
    final ChartFlowTableModel$FlowType type;
    final long start;
    final long end;
    final long bytes;

    FlowBucket(Transaction transaction, ChartFlowTableModel$FlowType type, long start, long end, long bytes) {
        this.transaction = transaction;
        this.type = type;
        this.start = start;
        this.end = end;
        this.bytes = bytes;
    }

    /**
     * Only the start is compared, so buckets that start at the same time compare as equal.
     */
    @Override
    public int compareTo(FlowBucket o) {
        return Long.compare(start, o.start);
    }
}
