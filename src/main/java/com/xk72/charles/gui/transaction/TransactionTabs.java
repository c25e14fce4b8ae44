package com.xk72.charles.gui.transaction;

import com.xk72.charles.model.Transaction;

import javax.swing.JTabbedPane;

/**
 * Adds a request tab and a response tab, each with its viewers, to a tabbed pane.
 */
public class TransactionTabs {
    protected final JTabbedPane tabbedPane;
    private final TransactionPanel requestPanel;
    private final TransactionPanel responsePanel;

    public TransactionTabs(JTabbedPane tabbedPane) {
        this.tabbedPane = tabbedPane;
        // Each panel gets its own viewer instances, since a viewer holds its component. false
        // makes both panels read-only.
        requestPanel = new RequestEditorPanel(TransactionViewerFactory.createRequestViewers(), TransactionViewerFactory.createRequestBodyViewers(), false);
        responsePanel = new ResponseEditorPanel(TransactionViewerFactory.createResponseViewers(), TransactionViewerFactory.createResponseBodyViewers(), false);
        // Request tab first, then the response tab.
        tabbedPane.add(requestPanel.getTitle(), requestPanel.getComponent());
        tabbedPane.add(responsePanel.getTitle(), responsePanel.getComponent());
    }

    public TransactionPanel getRequestPanel() {
        return requestPanel;
    }

    public TransactionPanel getResponsePanel() {
        return responsePanel;
    }

    public void show(Transaction transaction) {
        // Both sides show the same transaction. A null transaction empties both panels.
        requestPanel.show(transaction);
        responsePanel.show(transaction);
    }

    public void clear() {
        requestPanel.clear();
        responsePanel.clear();
    }
}
