package com.xk72.charles.gui.transaction;

import com.xk72.charles.gui.transaction.viewers.TransactionViewer;

import java.util.List;

/**
 * The response of a transaction shown with viewers or edited with editors.
 */
public class ResponseEditorPanel extends RequestEditorPanel {

    /**
     * With no default viewer, a new transaction opens on its first tab unless a configured or
     * same-titled viewer takes precedence.
     */
    public ResponseEditorPanel(List<? extends TransactionViewer> viewers, List<? extends TransactionViewer> bodyViewers, boolean editable) {
        this(viewers, bodyViewers, null, editable);
    }

    public ResponseEditorPanel(List<? extends TransactionViewer> viewers, List<? extends TransactionViewer> bodyViewers,
                               TransactionViewer defaultViewer, boolean editable) {
        // The 2 is the side type, and TransactionPanel treats 2 as the response.
        super(2, viewers, bodyViewers, defaultViewer, editable);
    }
}
