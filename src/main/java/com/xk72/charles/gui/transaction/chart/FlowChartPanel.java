package com.xk72.charles.gui.transaction.chart;

import com.xk72.charles.gui.lib.TableUtils;
import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.charles.gui.transaction.lib.TransactionFileNameTableCellRenderer;
import com.xk72.charles.model.ModelNode;

import java.awt.BorderLayout;

import javax.swing.JPanel;

/**
 * When the bytes of each transaction went over the wire: one bar per piece of flow data.
 */
public class FlowChartPanel extends JPanel {
    private final ChartFlowTableModel model = new ChartFlowTableModel();

    public FlowChartPanel() {
        super(new BorderLayout());
        // The key under which this table's column states are stored.
        ChartJTable table = new ChartJTable$ThreeCol(model, "ChartPanel.FLOW_TABLE_COLUMN_STATES");
        UIUtils.applyStyle(table);
        table.getColumnModel().getColumn(1).setCellRenderer(new TransactionFileNameTableCellRenderer());
        // The bar column leaves 110 px for labels, which hold a direction as well as a size.
        table.getColumnModel().getColumn(2).setCellRenderer(new DefaultChartTableCellRenderer(110));
        table.setShowVerticalLines(false);
        TableUtils.configureTable(table);
        // The table is not in a scroll pane, so its header is added by hand.
        add(table.getTableHeader(), BorderLayout.NORTH);
        add(table, BorderLayout.CENTER);
    }

    public void view(ModelNode[] nodes) {
        model.view(nodes);
    }
}
