package com.xk72.charles.gui.transaction.chart;

/** A response size as a bar against the largest. */
final class SizeValue extends ChartValue {
    private final ChartSizeTableModel model;

    SizeValue(ChartSizeTableModel model) {
        this.model = model;
    }

    private long size() {
        return model.transactions.get(row).getTotalResponseSize();
    }

    @Override
    double getLength() {
        // 512 of a 2048 maximum gives 0.25. A zero maximum gives no bar.
        return model.maxSize == 0 ? 0 : (double) size() / model.maxSize;
    }

    @Override
    String getLabel() {
        return model.formatter.formatSize(size());
    }
}
