package com.xk72.charles.gui.transaction.chart;

import javax.swing.table.TableModel;

/** A chart table of a label column and a bar column. */
public class ChartJTable$TwoCol extends ChartJTable {
    /**
     * The bar column is twice as wide as the label column.
     */
    public ChartJTable$TwoCol(TableModel model, String columnStatesKey) {
        super(model, columnStatesKey);
        getColumnModel().getColumn(0).setPreferredWidth(200);
        getColumnModel().getColumn(1).setPreferredWidth(400);
    }
}
