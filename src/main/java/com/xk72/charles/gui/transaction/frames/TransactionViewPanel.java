package com.xk72.charles.gui.transaction.frames;

import com.xk72.charles.gui.find.ModelNodeHit;
import com.xk72.charles.gui.session.selection.SelectionListener;
import com.xk72.charles.gui.transaction.RequestEditorPanel;
import com.xk72.charles.gui.transaction.ResponseEditorPanel;
import com.xk72.charles.gui.transaction.TransactionPanel;
import com.xk72.charles.gui.transaction.TransactionViewerFactory;
import com.xk72.charles.gui.transaction.chart.ChartPanel;
import com.xk72.charles.gui.transaction.general.SummaryTreeTablePanel;
import com.xk72.charles.gui.transaction.general.TransactionDetailsViewer;
import com.xk72.charles.gui.transaction.summary.SummaryTab;
import com.xk72.charles.model.ModelEvent;
import com.xk72.charles.model.ModelListener;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Transaction;

import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;

/**
 * The selected transaction: overview, contents (request above or beside the response), summary
 * and chart. Follows changes to the transaction (more data, a new "view as" type).
 */
public class TransactionViewPanel extends AbstractViewPanel implements ModelListener {
    protected final SummaryTreeTablePanel overview = new SummaryTreeTablePanel(new TransactionDetailsViewer());
    protected final TransactionPanel requestPanel;
    protected final TransactionPanel responsePanel;
    private final JSplitPane contents;
    private final SummaryTab summaryTab;
    private final ChartPanel chartPanel;
    private Transaction transaction;
    private boolean refreshQueued;

    public TransactionViewPanel(SelectionListener selectionListener) {
        this(selectionListener, new RequestEditorPanel(TransactionViewerFactory.createRequestViewers(), TransactionViewerFactory.createRequestBodyViewers(), false),
                new ResponseEditorPanel(TransactionViewerFactory.createResponseViewers(), TransactionViewerFactory.createResponseBodyViewers(), false));
    }

    protected TransactionViewPanel(SelectionListener selectionListener, TransactionPanel requestPanel, TransactionPanel responsePanel) {
        this.requestPanel = requestPanel;
        this.responsePanel = responsePanel;
        contents = new JSplitPane(JSplitPane.VERTICAL_SPLIT, requestPanel.getComponent(), responsePanel.getComponent());
        contents.setResizeWeight(0.4);
        contents.setBorder(null);
        summaryTab = new SummaryTab(selectionListener);
        chartPanel = new ChartPanel(selectionListener);
        tabbedPane.add(overview.getTitle(), overview.getComponent());
        tabbedPane.add("内容", contents);
        tabbedPane.add(summaryTab.getTitle(), summaryTab.getComponent());
        tabbedPane.add(chartPanel.getTitle(), chartPanel.getComponent());
        tabbedPane.setSelectedIndex(1);
    }

    /** The frame's layout: 0 puts the navigator beside this panel, so request sits above response. */
    public void setOrientation(int orientation) {
        contents.setOrientation(orientation == 0 ? JSplitPane.VERTICAL_SPLIT : JSplitPane.HORIZONTAL_SPLIT);
    }

    public Transaction getTransaction() {
        return transaction;
    }

    public TransactionPanel getRequestPanel() {
        return requestPanel;
    }

    public TransactionPanel getResponsePanel() {
        return responsePanel;
    }

    public void show(Transaction transaction) {
        if (this.transaction != transaction) {
            if (this.transaction != null) {
                this.transaction.removeModelListener(this);
            }
            this.transaction = transaction;
            if (transaction != null) {
                transaction.addModelListener(this);
            }
        }
        refresh();
    }

    protected void refresh() {
        ModelNode[] nodes = transaction == null ? null : new ModelNode[]{transaction};
        requestPanel.show(transaction);
        responsePanel.show(transaction);
        if (nodes != null) {
            overview.updateNodes(nodes);
            summaryTab.setNodes(nodes);
            chartPanel.setNodes(nodes);
        } else {
            overview.clear();
            summaryTab.clear();
            chartPanel.clear();
        }
    }

    /** Shows the contents tab with the hit selected in the viewer that shows it best. */
    public void showHit(ModelNodeHit hit) {
        tabbedPane.setSelectedComponent(contents);
        if ((hit.getWhere() & (1 | 2 | 16)) != 0) {
            requestPanel.showHit(hit);
        } else {
            responsePanel.showHit(hit);
        }
    }

    public void clear() {
        show(null);
    }

    @Override
    public void dispose() {
        if (transaction != null) {
            transaction.removeModelListener(this);
            // so that showing the same transaction again listens to it again
            transaction = null;
        }
    }

    private void queueRefresh() {
        if (!refreshQueued) {
            refreshQueued = true;
            SwingUtilities.invokeLater(() -> {
                refreshQueued = false;
                refresh();
            });
        }
    }

    @Override
    public void modelChildAdded(ModelEvent event) {
    }

    @Override
    public void modelChildRemoved(ModelEvent event) {
    }

    @Override
    public void modelChanged(ModelEvent event) {
        queueRefresh();
    }
}
