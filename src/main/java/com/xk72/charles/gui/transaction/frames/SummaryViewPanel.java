package com.xk72.charles.gui.transaction.frames;

import com.xk72.charles.gui.session.selection.SelectionListener;
import com.xk72.charles.gui.transaction.TransactionTab;
import com.xk72.charles.gui.transaction.chart.ChartPanel;
import com.xk72.charles.gui.transaction.general.SummaryBase;
import com.xk72.charles.gui.transaction.general.SummaryTreeModel;
import com.xk72.charles.gui.transaction.general.SummaryTreeTablePanel;
import com.xk72.charles.gui.transaction.summary.SummaryTab;
import com.xk72.charles.model.ModelNode;

/**
 * Several selected nodes: their overview, the summary table of their transactions and the charts.
 */
public class SummaryViewPanel extends AbstractViewPanel {
    private final SummaryTreeTablePanel overview;
    private final TransactionTab[] tabs;

    public SummaryViewPanel(SelectionListener selectionListener) {
        this(selectionListener, new SummaryTreeModel());
    }

    protected SummaryViewPanel(SelectionListener selectionListener, SummaryBase base) {
        overview = new SummaryTreeTablePanel(base);
        tabs = new TransactionTab[]{new SummaryTab(selectionListener), new ChartPanel(selectionListener)};
        tabbedPane.add(overview.getTitle(), overview.getComponent());
        for (TransactionTab tab : tabs) {
            tabbedPane.add(tab.getTitle(), tab.getComponent());
        }
    }

    public void show(ModelNode[] nodes) {
        overview.updateNodes(nodes);
        for (TransactionTab tab : tabs) {
            if (tab.isAvailable()) {
                tab.setNodes(nodes);
            }
        }
    }

    public void clear() {
        overview.clear();
        for (TransactionTab tab : tabs) {
            tab.clear();
        }
    }
}
