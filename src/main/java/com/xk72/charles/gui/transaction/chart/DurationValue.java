package com.xk72.charles.gui.transaction.chart;

/** A duration as a bar against the longest. */
final class DurationValue extends ChartValue {
    private final ChartDurationTableModel model;

    DurationValue(ChartDurationTableModel model) {
        this.model = model;
    }

    private long duration() {
        return ChartDurationTableModel.durationOf(model.transactions.get(row));
    }

    @Override
    double getLength() {
        // 250 ms of a 1000 ms maximum gives 0.25. A zero maximum gives no bar.
        return model.maxDuration == 0 ? 0 : (double) duration() / model.maxDuration;
    }

    @Override
    String getLabel() {
        return model.formatter.formatDuration(duration());
    }
}
