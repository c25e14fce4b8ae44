package com.xk72.charles.gui.transaction.frames;

import com.xk72.charles.gui.menus.ViewMenu;
import com.xk72.charles.gui.session.selection.SelectionListener;
import com.xk72.charles.gui.transaction.TransactionTabs;
import com.xk72.charles.gui.transaction.general.SummaryTreeTablePanel;
import com.xk72.charles.gui.transaction.general.TransactionDetailsViewer;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Transaction;

/**
 * A transaction shown in a frame other than a session: overview, request and response tabs.
 */
public class TransactionViewFrame extends AbstractTransactionViewFrame {
    /**
     * Assigned once in the constructor, from the same pane the overview tab sits on.
     */
    private final TransactionTabs transactionTabs;

    public TransactionViewFrame(SelectionListener selectionListener) {
        super(selectionListener);
        SummaryTreeTablePanel overview = new SummaryTreeTablePanel(new TransactionDetailsViewer());
        tabbedPane.add(overview.getTitle(), overview.getComponent());
        // The overview tab is added to the pane before the pane is handed to TransactionTabs.
        transactionTabs = new TransactionTabs(tabbedPane);
    }

    public void setTransaction(Transaction transaction) {
        setModelNode(transaction);
    }

    public TransactionTabs getTransactionTabs() {
        return transactionTabs;
    }

    @Override
    public boolean accepts(Object value) {
        return value instanceof Transaction;
    }

    @Override
    protected void showNode(Object node) {
        // A Transaction is a ModelNode, so every value accepted by accepts passes this cast. Any
        // other type throws ClassCastException.
        viewNodes(new ModelNode[]{(ModelNode) node});
    }

    @Override
    protected void addMenuItems(ViewMenu viewMenu) {
    }
}
