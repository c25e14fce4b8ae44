package com.xk72.charles.gui.transaction.chart;

import javax.swing.table.TableModel;

/** A chart table of a row number, a resource and a bar column. */
public class ChartJTable$ThreeCol extends ChartJTable {
    /**
     * Column 0 holds only the row number, so it is capped at 60 px. The bar column gets most of
     * the width.
     */
    public ChartJTable$ThreeCol(TableModel model, String columnStatesKey) {
        super(model, columnStatesKey);
        getColumnModel().getColumn(0).setPreferredWidth(40);
        getColumnModel().getColumn(0).setMaxWidth(60);
        getColumnModel().getColumn(1).setPreferredWidth(250);
        getColumnModel().getColumn(2).setPreferredWidth(400);
    }
}
