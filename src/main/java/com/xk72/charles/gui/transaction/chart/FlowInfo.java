package com.xk72.charles.gui.transaction.chart;

/** A flow bucket as a bar placed on the span from the first start to the last end. */
final class FlowInfo extends ChartValue {
    private final ChartFlowTableModel model;
    private FlowBucket bucket;

    FlowInfo(ChartFlowTableModel model) {
        this.model = model;
    }

    /**
     * This must be set before the value is read for a row, since every getter reads `bucket`.
     */
    void setBucket(FlowBucket bucket) {
        this.bucket = bucket;
    }

    private double span() {
        // At least 1 ms, so a span of zero does not divide by zero.
        return Math.max(1, model.end - model.start);
    }

    @Override
    double getStart() {
        return (bucket.start - model.start) / span();
    }

    @Override
    double getLength() {
        // A bucket that ends before it starts gets no length. With model start 0, end 2000 and a
        // bucket from 500 to 1000, the bar starts at 0.25 and has length 0.25.
        return Math.max(0, bucket.end - bucket.start) / span();
    }

    @Override
    String getLabel() {
        return bucket.type + " " + model.formatter.formatSize(bucket.bytes);
    }
}
