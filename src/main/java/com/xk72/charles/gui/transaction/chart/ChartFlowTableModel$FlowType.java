package com.xk72.charles.gui.transaction.chart;

/** Which way a piece of flow data went. */
enum ChartFlowTableModel$FlowType {
    REQUEST("请求"), RESPONSE("响应");

    private final String displayName;

    /**
     * toString returns this name, which FlowInfo puts in front of the size.
     */
    ChartFlowTableModel$FlowType(String displayName) {
        this.displayName = displayName;
    }

    @Override
    public String toString() {
        return displayName;
    }
}
