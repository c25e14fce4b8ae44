package com.xk72.charles.gui.transaction.chart;

/** A table value that has its own tool tip. */
interface ToolTipSource {
    /**
     * ChartValue returns its label here.
     */
    String getToolTip();
}
