package com.xk72.charles.gui.transaction.chart;

/**
 * The bar of a chart row: where it starts and how long it is, as fractions of the cell width,
 * with its label. A model hands out one instance, pointed at the row being drawn.
 */
abstract class ChartValue implements ToolTipSource {
    /**
     * Set by at(). Every row shares this instance, so a caller must read its values before the
     * next at().
     */
    protected int row;

    ChartValue at(int row) {
        this.row = row;
        return this;
    }

    /**
     * By default, a bar starts at the left edge of the cell.
     */
    double getStart() {
        return 0;
    }

    abstract double getLength();

    abstract String getLabel();

    @Override
    public String getToolTip() {
        return getLabel();
    }

    @Override
    public String toString() {
        return getLabel();
    }
}
