package com.xk72.charles.gui.transaction.frames;

import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.charles.gui.session.selection.SelectionListener;
import com.xk72.charles.gui.transaction.TransactionPanel;
import com.xk72.charles.gui.transaction.TransactionTab;
import com.xk72.charles.gui.transaction.general.SummaryTreeTablePanel;
import com.xk72.charles.model.ModelDescendantListener;
import com.xk72.charles.model.ModelEvent;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Transaction;

import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JTabbedPane;

/**
 * A frame panel of tabs about one model node. Every tab whose component names its owner in the
 * "myClientProperty" client property (a TransactionPanel, a TransactionTab or a summary panel)
 * is given the node.
 */
public abstract class AbstractTransactionViewFrame extends AbstractFramePanel implements ModelDescendantListener {
    protected final JTabbedPane tabbedPane = new JTabbedPane();
    private ModelNode modelNode;

    protected AbstractTransactionViewFrame(SelectionListener selectionListener) {
        super(selectionListener);
        UIUtils.applyStyle(tabbedPane);
    }

    protected abstract void showNode(Object node);

    @Override
    protected final void displayTransaction(Object value) {
        showNode(value);
    }

    public void setModelNode(ModelNode node) {
        if (modelNode != null) {
            modelNode.removeModelDescendantListener(this);
        }
        modelNode = node;
        if (node != null) {
            node.addModelDescendantListener(this);
        }
        setValue(node);
    }

    public ModelNode getModelNode() {
        return modelNode;
    }

    @Override
    public Component getComponent() {
        return tabbedPane;
    }

    public void viewNodes(ModelNode[] nodes) {
        Transaction transaction = nodes != null && nodes.length > 0 && nodes[0] instanceof Transaction ? (Transaction) nodes[0] : null;
        for (int i = 0; i < tabbedPane.getTabCount(); i++) {
            Component c = tabbedPane.getComponentAt(i);
            Object owner = c instanceof JComponent ? ((JComponent) c).getClientProperty("myClientProperty") : null;
            if (owner instanceof TransactionPanel) {
                ((TransactionPanel) owner).show(transaction);
            } else if (owner instanceof TransactionTab) {
                ((TransactionTab) owner).setNodes(nodes);
            } else if (owner instanceof SummaryTreeTablePanel) {
                ((SummaryTreeTablePanel) owner).updateNodes(nodes);
            }
        }
    }

    /** Shows the current node again. */
    public void refresh() {
        if (modelNode != null) {
            showNode(modelNode);
        }
    }

    @Override
    public void dispose() {
        setModelNode(null);
    }

    @Override
    public void modelDescendantAdded(ModelEvent event) {
    }

    @Override
    public void modelDescendantRemoved(ModelEvent event) {
    }

    @Override
    public void modelDescendantChanged(ModelEvent event) {
    }
}
